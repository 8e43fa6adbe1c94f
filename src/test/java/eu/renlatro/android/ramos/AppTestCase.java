package eu.renlatro.android.ramos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import eu.renlatro.android.ramos.activities.LoginActivity;
import eu.renlatro.android.ramos.activities.StationActivity;
import eu.renlatro.android.ramos.activities.StationsActivity;
import eu.renlatro.android.ramos.stub.RestServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the REST stand-in on the port of rest_base_url, and runs the app's AsyncTasks on a
 * background thread that settle() drives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected RestServer server;
	private PausedExecutorService mExecutor;

	@Before
	public void startServer() throws Exception {
		server = new RestServer(RestServer.DEFAULT_PORT, new File("stubs/server/data.xml"));
		mExecutor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(mExecutor);
	}

	@After
	public void stopServer() {
		server.stop();
		mExecutor.shutdownNow();
	}

	/** Runs the queued tasks and what they post to the main thread until nothing is left. */
	protected void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (mExecutor.runAll() > 0);
	}

	/** Opens the activity that `from` started last, as Android would. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Leaves a screen as Android does when it goes away: pause, stop, destroy. */
	protected static void leave(Activity activity) {
		Instrumentation instrumentation = new Instrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		instrumentation.callActivityOnDestroy(activity);
	}

	protected static ListView listView(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected LoginActivity submitLogin(String name, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.name)).setText(name);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		settle();
		return login;
	}

	/** From the app's start: logs anna in and returns the stations screen, its list downloaded. */
	protected StationsActivity loginToStations() {
		LoginActivity login = submitLogin("anna", "tank4you");
		assertTrue(login.isFinishing());
		StationsActivity stations = next(login, StationsActivity.class);
		settle();
		return stations;
	}

	/** Logs in and opens the station at that position of the sorted list. */
	protected StationActivity openStation(int position) {
		StationsActivity stations = loginToStations();
		shadowOf(listView(stations)).performItemClick(position);
		StationActivity station = next(stations, StationActivity.class);
		settle();
		return station;
	}

	/** Opens Nordring and the screen behind that button of it, its data downloaded. */
	protected <T extends Activity> T openFromNordring(int button, Class<T> type) {
		StationActivity station = openStation(2);
		station.findViewById(button).performClick();
		T screen = next(station, type);
		settle();
		return screen;
	}
}
