/*
 * Supplies FragmentHostActivity with a fresh TanksFragment each time this screen is created.
 */
package eu.renlatro.android.ramos.activities;

import android.support.v4.app.Fragment;

import eu.renlatro.android.ramos.fragments.TanksFragment;

public class TanksActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		return new TanksFragment();
	}
}
