/*
 * Static utilities used across the app: loading a bundled asset into memory, Base64 conversion
 * through Apache Commons Codec looked up at runtime, and turning REST failures into a short toast.
 * The toast helper also handles a 412 status by sending the user back to the login screen, marked
 * as a relogin.
 */
package eu.renlatro.android.ramos.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.activities.LoginActivity;
import eu.renlatro.android.ramos.helper.RESTHelper.RESTException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

public class Helper {

	/**
	 * Copies the asset in 1024-byte chunks into an in-memory buffer until read returns -1. A
	 * missing asset makes open throw, and that exception passes up to the caller.
	 */
	public static byte[] readAssetFile(Context ctx, String name)
			throws Exception {
		AssetManager mgr = ctx.getAssets();
		InputStream in = mgr.open(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int count = 0;
		while ((count = in.read(buf)) != -1) {
			out.write(buf, 0, count);
		}
		in.close();
		out.close();
		return out.toByteArray();
	}

	/*
	 * Base64 en/decoding via reflection on a 3rd party lib
	 */
	public static byte[] base64_decode(String input) throws Exception {
		// Because the codec class is looked up by name, a missing library shows up only at call
		// time, as ClassNotFoundException. invoke receives the Class object as its receiver, which
		// a static method ignores.
		Class<?> base64 = Class.forName("org.apache.commons.codec.binary.Base64");
		Method m = base64.getMethod("decodeBase64", byte[].class);
		// getBytes uses the platform default charset; Base64 text is ASCII, so it maps byte for
		// byte.
		return (byte[]) m.invoke(base64, input.getBytes());
	}

	public static String base64_encode(byte[] input) throws Exception {
		Class<?> base64 = Class.forName("org.apache.commons.codec.binary.Base64");
		Method m = base64.getMethod("encodeBase64", byte[].class);
		return new String((byte[]) m.invoke(base64, input));
	}

	/**
	 * Status codes other than 404, 412, 403 and 401, and any exception that is not a
	 * RESTException, keep the rest_error_unknown message.
	 */
	public static void showToastForRESTException(Context ctx, Exception e) {
		// check for RESTExceptions and print more detailed messages to the user
		int resourceID = R.string.rest_error_unknown;
		if (e instanceof RESTException) {
			if (((RESTException) e).statusCode == 404) {
				resourceID = R.string.rest_error_404;
			} else if (((RESTException) e).statusCode == 412) {
				resourceID = R.string.rest_error_412;
				Log.d(Helper.class.getSimpleName(), "Login expired, launching login activity to relogin");
				// The login screen starts in addition to the toast below, not instead of it. The
				// isRelogin extra is set to true to mark this launch.
				Intent loginActivityIntent = new Intent(ctx.getApplicationContext(), LoginActivity.class);
				loginActivityIntent.putExtra("isRelogin", true);
				ctx.startActivity(loginActivityIntent);

			} else if (((RESTException) e).statusCode == 403) {
				resourceID = R.string.rest_error_403;
			} else if (((RESTException) e).statusCode == 401) {
				resourceID = R.string.rest_error_401;
			}
		}

		Toast.makeText(ctx, ctx.getString(resourceID), Toast.LENGTH_SHORT).show();
	}
}
