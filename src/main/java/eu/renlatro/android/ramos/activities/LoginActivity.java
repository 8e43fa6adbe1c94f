/*
 * Runs a login through LoginAsyncTask, either from the form or, on start, for the remembered name
 * with no password. On success it remembers the name and clears the logout mark. A relogin request
 * then just finishes so the calling screen resumes; otherwise the stations screen opens first. An
 * exception result shows a toast and leaves the form in place.
 */
package eu.renlatro.android.ramos.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.async.LoginAsyncTask;
import eu.renlatro.android.ramos.data.User;
import eu.renlatro.android.ramos.helper.Helper;

/**
 * The launcher. Logs the stored user ("name") in without the form unless the last session ended
 * with a logout ("was_logout"); with "isRelogin" it fetches a fresh token and goes back.
 */
public class LoginActivity extends SherlockFragmentActivity implements View.OnClickListener {

	private SharedPreferences mPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		findViewById(R.id.login).setOnClickListener(this);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String name = mPreferences.getString("name", null);
		// savedInstanceState is null only on a first start, so a screen recreated after a
		// configuration change does not log in a second time.
		if (savedInstanceState == null && name != null && !mPreferences.getBoolean("was_logout", false)) {
			login(name, null);
		}
	}

	@Override
	public void onClick(View v) {
		login(((TextView) findViewById(R.id.name)).getText().toString(),
				((TextView) findViewById(R.id.password)).getText().toString());
	}

	private void login(final String name, String password) {
		User user = new User();
		user.name = name;
		user.password = password;
		new LoginAsyncTask(this, user) {
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);

				// A null result is neither an error nor a success and leaves the form as it is.
				if (result instanceof Exception) {
					Helper.showToastForRESTException(LoginActivity.this, (Exception) result);
				} else if (result != null) {
					// commit() writes the preferences synchronously, and dropping was_logout lets
					// the next launch skip the form.
					mPreferences.edit().putString("name", name).remove("was_logout").commit();
					if (!getIntent().getBooleanExtra("isRelogin", false)) {
						startActivity(new Intent(LoginActivity.this, StationsActivity.class));
					}
					finish();
				}
			}
		}.execute();
	}
}
