/*
 * Supplies a new StationFragment for FragmentHostActivity to show, with the intent's extras as its
 * arguments.
 */
package eu.renlatro.android.ramos.activities;

import android.support.v4.app.Fragment;

import eu.renlatro.android.ramos.fragments.StationFragment;

public class StationActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		return new StationFragment();
	}
}
