package eu.renlatro.android.ramos.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.activities.LoginActivity;
import eu.renlatro.android.ramos.activities.StationsActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app from its launcher, as Android would, against the REST stand-in that is already
 * running (README), logs in with -Dramos.name and -Dramos.password, and prints the stations that
 * the stations screen lists. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.name)).setText(System.getProperty("ramos.name", ""));
		((TextView) login.findViewById(R.id.password)).setText(System.getProperty("ramos.password", ""));
		login.findViewById(R.id.login).performClick();
		runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		if (!login.isFinishing()) {
			System.out.println("Login failed: " + ShadowToast.getTextOfLatestToast());
			return;
		}

		Activity stations = Robolectric.buildActivity(StationsActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		ListView list = (ListView) stations.findViewById(android.R.id.list);
		System.out.println(list.getAdapter().getCount() + " stations:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.name)).getText() + " - "
					+ ((TextView) row.findViewById(R.id.address)).getText());
		}
	}

	/** The host's part: runs the main thread while the app's tasks work in the background. */
	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		do {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		} while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
	}
}
