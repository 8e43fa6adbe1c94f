package eu.renlatro.android.ramos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import eu.renlatro.android.ramos.activities.LoginActivity;
import eu.renlatro.android.ramos.activities.StationsActivity;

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
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("token", null));

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		settle();
		assertTrue(again.isFinishing());
		next(again, StationsActivity.class);
	}

	@Test
	public void wrongPasswordStaysOnTheForm() {
		LoginActivity login = submitLogin("anna", "wrong");
		assertFalse(login.isFinishing());
		assertEquals(login.getString(R.string.rest_error_401), ShadowToast.getTextOfLatestToast());
	}
}
