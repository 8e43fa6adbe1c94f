package eu.renlatro.android.ramos.activities;

import android.support.v4.app.Fragment;

import eu.renlatro.android.ramos.fragments.StationsMapFragment;

/**
 * The stations on a map; the map view is made for this activity before the fragment's view.
 */
public class StationsMapActivity extends StationsActivity {

	@Override
	protected Fragment createFragment() {
		StationsMapFragment fragment = new StationsMapFragment();
		fragment.createTapControlledMapView(this);
		return fragment;
	}
}
