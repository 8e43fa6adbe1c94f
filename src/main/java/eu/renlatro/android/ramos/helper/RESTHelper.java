/*
 * Builds the request URL, opens an HttpURLConnection, adds the saved token and an optional UTF-8
 * XML body, and turns any status outside 200 to 299 into a RESTException that carries the status.
 * get() appends URL-encoded parameters and put() sends a body. Both go through request(), which
 * reads the whole answer as UTF-8 and disconnects whether the call returns or throws.
 */
package eu.renlatro.android.ramos.helper;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Calls the REST server with the token of the last login (preference "token") in the header
 * "token", and returns the body of the answer.
 */
public class RESTHelper {

	/**
	 * The server answered with a status outside 2xx.
	 */
	public static class RESTException extends Exception {
		private static final long serialVersionUID = 1L;

		public int statusCode;

		public RESTException(int statusCode, String url) {
			super("HTTP " + statusCode + " for " + url);
			this.statusCode = statusCode;
		}
	}

	public static String get(Context ctx, String url) throws Exception {
		return get(ctx, url, null);
	}

	public static String get(Context ctx, String url, Map<String, String> params) throws Exception {
		StringBuilder query = new StringBuilder(url);
		if (params != null) {
			// If the URL already has a query, the parameters continue it with '&'. For example,
			// "a?x=1" with {y: 2} gives "a?x=1&y=2".
			char separator = url.contains("?") ? '&' : '?';
			for (Map.Entry<String, String> param : params.entrySet()) {
				query.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
				separator = '&';
			}
		}
		return request(ctx, "GET", query.toString(), null);
	}

	public static String put(Context ctx, String url, String xml) throws Exception {
		return request(ctx, "PUT", url, xml);
	}

	private static String request(Context ctx, String method, String url, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			String token = PreferenceManager.getDefaultSharedPreferences(ctx).getString("token", null);
			// Without a stored token, as before the first login, the request goes out with no
			// token header.
			if (token != null) {
				connection.setRequestProperty("token", token);
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// getResponseCode sends the request and waits for the answer, so any body must already
			// be written and closed at this point.
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new RESTException(status, url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int count;
			while ((count = in.read(buf)) != -1) {
				answer.write(buf, 0, count);
			}
			in.close();
			return answer.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
