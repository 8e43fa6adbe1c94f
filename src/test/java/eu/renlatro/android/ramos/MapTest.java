/*
 * Checks the stations map: where it centers, which markers it draws, that tapping a marker opens
 * that station, and that the location listener goes away with the map screen. Which center it uses
 * depends on the age of the last known GPS fix.
 */
package eu.renlatro.android.ramos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.DateUtils;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import eu.renlatro.android.ramos.activities.StationActivity;
import eu.renlatro.android.ramos.activities.StationsActivity;
import eu.renlatro.android.ramos.activities.StationsMapActivity;
import eu.renlatro.android.ramos.helper.DatabaseHelper;

import org.junit.Test;

public class MapTest extends AppTestCase {

	/**
	 * Plants a GPS fix taken locationAge milliseconds ago, switches the list to map mode, and
	 * returns the map view inside map_wrapper.
	 */
	private MapView openMap(StationsActivity stations, long locationAge) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.137);
		here.setLongitude(11.575);
		here.setTime(System.currentTimeMillis() - locationAge);
		shadowOf((LocationManager) stations.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		shadowOf(stations).clickMenuItem(R.id.mapmode);
		StationsMapActivity map = next(stations, StationsMapActivity.class);
		return (MapView) ((ViewGroup) map.findViewById(R.id.map_wrapper)).getChildAt(0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void mapShowsEveryStationAndOpensTheTappedOne() {
		StationsActivity stations = loginToStations();
		shadowOf(stations.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Only station 1 gets an icon in the local database, so only its marker is expected to
		// carry a bitmap.
		SQLiteDatabase db = new DatabaseHelper(stations).getWritableDatabase();
		ContentValues icon = new ContentValues();
		icon.put("icon", "blue.png");
		db.update("station", icon, "id=?", new String[] { "1" });
		db.close();

		// With a fix two days old, the map centers on the coordinates asserted below at zoom level
		// 10, not on the fix.
		MapView mapView = openMap(stations, 2 * DateUtils.DAY_IN_MILLIS);
		assertEquals(10, mapView.getZoomLevel());
		// getLatitudeE6 gives degrees times one million as an int, hence the (int)(x * 1E6)
		// conversion.
		assertEquals((int) (49.4521f * 1E6), mapView.getMapCenter().getLatitudeE6());
		assertEquals((int) (11.0767f * 1E6), mapView.getMapCenter().getLongitudeE6());
		BalloonItemizedOverlay<OverlayItem> overlay = (BalloonItemizedOverlay<OverlayItem>) mapView.getOverlays().get(0);
		// There is one marker per station. The first marker, Nordring, carries the icon bitmap,
		// and the second has no marker drawable of its own.
		assertEquals(3, overlay.size());
		assertEquals("Nordring", overlay.getItem(0).getTitle());
		assertTrue(overlay.getItem(0).getMarker(0) instanceof BitmapDrawable);
		assertNull(overlay.getItem(1).getMarker(0));

		// Tapping the second marker opens its station, whose name becomes the action bar title.
		overlay.onTap(1);
		StationActivity station = next((StationsMapActivity) mapView.getContext(), StationActivity.class);
		settle();
		assertEquals("Am Hafen", ((SherlockFragmentActivity) station).getSupportActionBar().getTitle());

		LocationManager locationManager = (LocationManager) stations.getSystemService(Context.LOCATION_SERVICE);
		// The map screen holds one location listener while shown and none after pause, stop and
		// destroy.
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
		leave((StationsMapActivity) mapView.getContext());
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

		// A fix only one minute old becomes the center: 48.137 degrees gives 48137000.
		assertEquals(48137000, openMap(stations, 60000L).getMapCenter().getLatitudeE6());
	}
}
