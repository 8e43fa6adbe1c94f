package eu.renlatro.android.ramos.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * A screen that shows one fragment, with the intent's extras as the fragment's arguments.
 */
public abstract class FragmentHostActivity extends SherlockFragmentActivity {

	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fragment restored after a configuration change is replaced by a fresh one, so the map
		// screen always gets its map view.
		Fragment fragment = createFragment();
		fragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}
}
