/*
 * Hands FragmentHostActivity a fresh PricesFragment to fill this screen's content area.
 */
package eu.renlatro.android.ramos.activities;

import android.support.v4.app.Fragment;

import eu.renlatro.android.ramos.fragments.PricesFragment;

public class PricesActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		return new PricesFragment();
	}
}
