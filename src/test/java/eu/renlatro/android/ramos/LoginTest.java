/*
 * Drives the login flow end to end against the test server. It covers form login, automatic login
 * on the next start, relogin after the server is restarted, a wrong password, and logout through
 * the home item. Each test checks the stored token preference, the number of rows in the user
 * table, and which screen finishes or starts next.
 */
package eu.renlatro.android.ramos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TextView;

import eu.renlatro.android.ramos.activities.LoginActivity;
import eu.renlatro.android.ramos.activities.StationActivity;
import eu.renlatro.android.ramos.activities.StationsActivity;
import eu.renlatro.android.ramos.activities.TanksActivity;
import eu.renlatro.android.ramos.helper.DatabaseHelper;
import eu.renlatro.android.ramos.stub.RestServer;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

	@Test
	public void launcherShowsTheForm() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNotNull(login.findViewById(R.id.name));
		assertNotNull(login.findViewById(R.id.password));
		assertNotNull(login.findViewById(R.id.login));
	}

	@Test
	public void loginStoresTokenAndNextStartSkipsTheForm() {
		LoginActivity login = submitLogin("anna", "tank4you");
		assertTrue(login.isFinishing());
		next(login, StationsActivity.class);
		assertNotNull(token());
		// A successful login leaves exactly one row in the user table.
		assertEquals(1, users());

		// With the name saved and no logout mark, a fresh launcher logs in by itself and finishes
		// without a click.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		settle();
		assertTrue(again.isFinishing());
		next(again, StationsActivity.class);
	}

	@Test
	public void expiredTokenLogsTheStoredUserInAgain() throws Exception {
		StationActivity station = openStation(0);
		String oldToken = token();
		// A restarted server with the same data makes the tank download fail with the 412 error
		// checked below, which sends the user to the login screen.
		server.stop();
		server = new RestServer(RestServer.DEFAULT_PORT, new File("stubs/server/data.xml"));

		station.findViewById(R.id.levels).performClick();
		TanksActivity tanks = next(station, TanksActivity.class);
		settle();
		assertEquals(tanks.getString(R.string.rest_error_412), ShadowToast.getTextOfLatestToast());
		// The relogin screen logs in by itself with the saved name, finishes, and starts no
		// further screen, so the tanks screen resumes with a new token.
		LoginActivity relogin = next(tanks, LoginActivity.class);
		settle();
		assertTrue(relogin.isFinishing());
		assertNull(shadowOf(relogin).getNextStartedActivity());
		assertNotEquals(oldToken, token());

		// With the new token, the tanks screen's update succeeds and lists one tank.
		shadowOf(tanks).clickMenuItem(R.id.update);
		settle();
		assertEquals(1, listView(tanks).getAdapter().getCount());
	}

	@Test
	public void reloginTakesTheEnteredPasswordNotTheStoredOne() throws Exception {
		StationActivity station = openStation(0);
		server.stop();
		server = new RestServer(RestServer.DEFAULT_PORT, new File("stubs/server/data.xml"));
		// A changed server password makes the automatic relogin fail with 401, because it sends no
		// password, so the form stays open.
		server.users.get("anna").setAttribute("password", "super4you");

		station.findViewById(R.id.levels).performClick();
		TanksActivity tanks = next(station, TanksActivity.class);
		settle();
		LoginActivity relogin = next(tanks, LoginActivity.class);
		settle();
		assertFalse(relogin.isFinishing());
		assertEquals(relogin.getString(R.string.rest_error_401), ShadowToast.getTextOfLatestToast());

		((TextView) relogin.findViewById(R.id.name)).setText("anna");
		((TextView) relogin.findViewById(R.id.password)).setText("wrong");
		// A wrong password keeps the form open, and only the new password finishes it.
		relogin.findViewById(R.id.login).performClick();
		settle();
		assertFalse(relogin.isFinishing());
		((TextView) relogin.findViewById(R.id.password)).setText("super4you");
		relogin.findViewById(R.id.login).performClick();
		settle();
		assertTrue(relogin.isFinishing());
	}

	@Test
	public void homeLogsOutAndTheNextStartShowsTheForm() {
		StationsActivity stations = loginToStations();
		// The home item logs out: it finishes the list, sets was_logout, empties the user table
		// and opens the form.
		shadowOf(stations).clickMenuItem(android.R.id.home);
		assertTrue(stations.isFinishing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(stations).getBoolean("was_logout", false));
		assertEquals(0, users());

		LoginActivity form = next(stations, LoginActivity.class);
		settle();
		assertFalse(form.isFinishing());
		// Because was_logout is set, a later launch also stays on the form.
		LoginActivity restart = Robolectric.buildActivity(LoginActivity.class).setup().get();
		settle();
		assertFalse(restart.isFinishing());
	}

	private static long users() {
		// Counts the user table's rows through the app's own DatabaseHelper and closes the
		// connection afterwards.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		long users = DatabaseUtils.queryNumEntries(db, "user");
		db.close();
		return users;
	}

	private String token() {
		// Reads the token that RESTHelper sends with each request.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("token", null);
	}

	@Test
	public void wrongPasswordStaysOnTheForm() {
		// The server answers 401, so a toast shows and the form stays.
		LoginActivity login = submitLogin("anna", "wrong");
		assertFalse(login.isFinishing());
		assertEquals(login.getString(R.string.rest_error_401), ShadowToast.getTextOfLatestToast());
	}
}
