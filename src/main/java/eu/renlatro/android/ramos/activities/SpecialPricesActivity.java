/*
 * Gives FragmentHostActivity a new SpecialPricesFragment to place in the content area on each
 * creation.
 */
package eu.renlatro.android.ramos.activities;

import android.support.v4.app.Fragment;

import eu.renlatro.android.ramos.fragments.SpecialPricesFragment;

public class SpecialPricesActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		return new SpecialPricesFragment();
	}
}
