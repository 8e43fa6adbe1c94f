/*
 * Logs a user in by asking the REST "login" endpoint for a token, stores that user in the local
 * "user" table and saves the token under "token" in the default shared preferences.
 * performBackgroundTask runs under ModalAsyncTask's progress dialog and uses the stored row to
 * decide whether a server request is needed. Every path that does not throw returns Boolean.TRUE.
 */
package eu.renlatro.android.ramos.async;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.data.User;
import eu.renlatro.android.ramos.helper.DatabaseHelper;
import eu.renlatro.android.ramos.helper.RESTHelper;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * AsyncTask zum Login. Falls User noch nicht auf dem Geraet ist, wird er hier
 * angelegt, sonst wird nur der Token aktualisiert.
 * 
 */
public class LoginAsyncTask extends ModalAsyncTask {

	/**
	 * Holds the entered credentials at first; during the task it is replaced by the server's user
	 * or refilled from the stored row.
	 */
	private User	mUser;

	public LoginAsyncTask( Activity activity, User user ) {
		super( activity, activity.getString( R.string.pleasewait ), null );
		this.mUser = user;
	}

	private User getToken( String name, String pw ) throws Exception {
		Map<String, String> parameter = new HashMap<String, String>();
		parameter.put( "login", name );
		parameter.put( "password", pw );
		String tokenXML = RESTHelper.get( this.mActivity, this.mActivity.getString( R.string.rest_base_url ) + "login", parameter );
		InputSource src = new InputSource();
		src.setCharacterStream( new StringReader( tokenXML ) );
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Asks the parser to reject any document with a DOCTYPE; if the parser does not support
		// that feature, parsing goes on without it.
		try {
			// DTDs (und damit externe Entities) nicht zulassen
			factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
		} catch ( ParserConfigurationException ex ) {
			// vom Parser nicht unterstuetzt
		}
		Document doc = factory.newDocumentBuilder().parse( src );
		User user = new User();
		// The response must contain firstName, lastName and token elements, each with a text
		// child; if one is missing this throws, and doInBackground returns the exception.
		user.firstName = doc.getDocumentElement().getElementsByTagName( "firstName" ).item( 0 ).getFirstChild().getNodeValue();
		user.lastName = doc.getDocumentElement().getElementsByTagName( "lastName" ).item( 0 ).getFirstChild().getNodeValue();
		user.token = doc.getDocumentElement().getElementsByTagName( "token" ).item( 0 ).getFirstChild().getNodeValue();
		// Name and password come from the arguments, not from the response.
		user.password = pw;
		user.name = name;
		return user;
	}

	@Override
	protected Object performBackgroundTask() throws Exception {
		// Open DB
		SQLiteDatabase db = new DatabaseHelper( this.mActivity ).getReadableDatabase();
		Cursor c = db.query( "user", null, "name=?", new String[] { this.mUser.name }, null, null, null );
		try {
			// No stored row for this name means a first login, so the server is asked and its user
			// is inserted.
			if ( c.getCount() == 0 ) {
				this.mUser = this.getToken( this.mUser.name, this.mUser.password );
				db.insert( "user", null, this.mUser.createContentValues() );
				PreferenceManager.getDefaultSharedPreferences( this.mActivity ).edit().putString( "token", this.mUser.token ).commit();
				return Boolean.TRUE;
			} else {
				// ein eingegebenes Passwort, das vom gespeicherten abweicht, prueft der Server
				String password = this.mUser.password;
				// The typed password was saved before this point because updateFromCursor
				// overwrites mUser with the stored values, including the stored password.
				c.moveToFirst();
				this.mUser.updateFromCursor( c );
				// A new token is fetched when the stored token is null or empty, when the activity
				// was started with "isRelogin" true, or when a typed password differs from the
				// stored one. For example, stored "a" and typed "b" sends "b", and the update
				// writes "b" to the row.
				if ( this.mUser.token == null || "".equals( this.mUser.token ) || this.mActivity.getIntent().getBooleanExtra( "isRelogin", false )
						|| password != null && !password.equals( this.mUser.password ) ) {
					// A null typed password falls back to the stored one.
					this.mUser = this.getToken( this.mUser.name, password != null ? password : this.mUser.password );
					db.update( "user", this.mUser.createContentValues(), "name=?", new String[] { this.mUser.name } );
					PreferenceManager.getDefaultSharedPreferences( this.mActivity ).edit().putString( "token", this.mUser.token ).commit();
					return Boolean.TRUE;
				} else {
					PreferenceManager.getDefaultSharedPreferences( this.mActivity ).edit().putString( "token", this.mUser.token ).commit();
					return Boolean.TRUE;
				}
			}
		} finally {
			// Cursor and database are closed on every path, including when getToken throws.
			c.close();
			db.close();
		}
	}
}
