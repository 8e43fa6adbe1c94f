/*
 * Supplies a new LevelFragment each time FragmentHostActivity builds this screen.
 */
package eu.renlatro.android.ramos.activities;

import android.support.v4.app.Fragment;

import eu.renlatro.android.ramos.fragments.LevelFragment;

public class LevelActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		return new LevelFragment();
	}
}
