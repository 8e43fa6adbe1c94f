/*
 * Shows every row of the station table as a pin on a map view, with a balloon that opens the
 * station screen when tapped. The map view is supplied through createTapControlledMapView and is
 * attached in onViewCreated only if that call came first; without it, the view setup and refresh
 * do nothing. refresh rebuilds the one overlay over a new cursor kept in mCursor, and the overlay
 * reads its count, items and taps through that field, so the cursor must stay open while the
 * overlay is shown. After each rebuild the map centres on the first station, then on a recent GPS
 * fix or on a fix requested from the location manager.
 */
package eu.renlatro.android.ramos.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.maps.TapControlledMapView;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.activities.StationActivity;
import eu.renlatro.android.ramos.activities.StationsActivity;
import eu.renlatro.android.ramos.data.Station;
import eu.renlatro.android.ramos.helper.DatabaseHelper;

public class StationsMapFragment extends SherlockFragment implements View.OnClickListener, LocationListener {

	private SQLiteDatabase mDatabase;
	private LocationManager mLocationManager;
	
	/**
	 * Shared by refresh, the map centring and every overlay callback; it is closed and replaced
	 * only in refresh, and closed in onDestroy.
	 */
	private Cursor mCursor;
	private MapView mMapView;
	
	/**
	 * Must be called before the view is created, so that onViewCreated finds the map view and
	 * attaches it; the activity is the view's context.
	 */
	public void createTapControlledMapView(StationsActivity activity) {
		mMapView = new TapControlledMapView(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		mDatabase = new DatabaseHelper(getActivity()).getReadableDatabase();
		// Opened here so onDestroy has a cursor to close; refresh closes this one and replaces it
		// before building the first overlay.
		mCursor = mDatabase.query("station", null, null, null, null, null, null);	  
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stops a location request that no fix has answered yet.
		mLocationManager.removeUpdates(this);
		mCursor.close();
		mDatabase.close();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mapmode, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (mMapView != null) {
			mMapView.setBuiltInZoomControls(true);
			// The zoom level is set once here; later animateTo calls move the centre without
			// changing the zoom.
			mMapView.getController().setZoom(10);
			mMapView.setClickable(true);
			
			((ViewGroup)view.findViewById(R.id.map_wrapper)).addView(mMapView);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		refresh();
	}
	
	@Override
	public void onDetach() {
    	super.onDetach();

    	// Empties the map's current parent, so the same map view can be added to a new parent when
    	// the view is created again; a view that already has a parent cannot be added to another.
    	if(mMapView != null && mMapView.getParent() != null){
    		((ViewGroup) mMapView.getParent()).removeAllViews();
    	}
	}
	
	/**
	 * Animates to the first row's coordinates, then to the last GPS fix if that fix is less than a
	 * day old, and otherwise registers this fragment for GPS updates. Degrees are scaled to
	 * integer microdegrees, so 48.137 becomes 48137000. Any exception from the cursor, the station
	 * or the location calls is only logged, and the map stays where it is.
	 */
	private void moveMapToFirstStationThenCurrentLocation(){
		try{
			mCursor.moveToFirst();
			Station station = new Station();
			station.updateFromCursor(mCursor);
			mMapView.getController().animateTo(new GeoPoint((int) (station.latitude * 1E6), (int) (station.longitude * 1E6)));
			
			Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// only trust a last known location younger than one day
			if(location != null && System.currentTimeMillis()-location.getTime() < DateUtils.DAY_IN_MILLIS){
				mMapView.getController().animateTo(new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6)));
			}else{
				Log.d(getClass().getSimpleName(), "Last known location unknown or too old, requesting current location");
				// A minimum time and distance of 0 ask for every fix; updates stop in
				// onLocationChanged after the first one, or in onDestroy.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}
		}catch(Exception e){
			Log.e(getClass().getSimpleName(), "Error moving map to first station", e);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		}
	}
	
	public void refresh(){
		// Returns early when no map view was supplied or no cursor has been opened yet.
		if(mMapView == null || mCursor == null) return;
		
		// Clearing first leaves no overlay that still reads the cursor closed below.
		mMapView.getOverlays().clear();
		// Must be assigned before the overlay is built, because its constructor reads items
		// through mCursor. The overlays that read the previous cursor are gone, so it is closed.
		mCursor.close();
		mCursor = mDatabase.query("station", null, null, null, null, null, null);	  
		
		// The constructor calls populate, which builds every pin from the new cursor at once, so
		// later changes to the table show only after another refresh.
		mMapView.getOverlays().add(new StationsOverlay());
		
		moveMapToFirstStationThenCurrentLocation();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.stations_map, menu);
	}

	@Override
	public void onProviderDisabled(String provider) {}
	
	@Override
	public void onProviderEnabled(String provider) {}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	@Override
	public void onLocationChanged(Location l) {
		Log.d(getClass().getSimpleName(), "Got new location: " + l);
		
		// Centres on the new fix in microdegrees, then unregisters, so only the first fix after a
		// request moves the map.
		mMapView.getController().animateTo(new GeoPoint((int) (l.getLatitude() * 1e6), (int) (l.getLongitude() * 1e6)));
		mLocationManager.removeUpdates(this);
	}

	/**
	 * Reads the enclosing fragment's mCursor directly, so item indexes are cursor positions.
	 */
	private class StationsOverlay extends BalloonItemizedOverlay<OverlayItem> {
		
		public StationsOverlay(){
			// boundCenter sets the pin's bounds so that the image is centred on its point;
			// populate must run before the overlay is drawn, and it calls size and createItem for
			// each index.
			super(boundCenter(getResources().getDrawable(R.drawable.red_pin)), mMapView);
			populate();
		}
		
		/**
		 * The item count equals the row count of the current cursor.
		 */
		public int size(){
			return mCursor.getCount();
		}
		
		@Override
		protected OverlayItem createItem(int i) {
			Station station = new Station();
			mCursor.moveToPosition(i);
			
			// A failed read is only logged, and the item is still built from whatever fields the
			// station holds.
			try{
				station.updateFromCursor(mCursor);
			}catch(Exception e){
				Log.e(getClass().getSimpleName(), "Error updating station from cursor", e);
			}
			
			// The title is the station name and the snippet reads "<street>, <zip> <city>".
			OverlayItem item = new OverlayItem(new GeoPoint((int) (station.latitude * 1E6), (int) (station.longitude * 1E6)), station.name, station.street+", "+station.zip+" "+station.city);
			
			// A non-null icon names a file in the assets icons folder; if the file cannot be
			// opened, the default red pin stays.
			if(station.icon!=null) try{
				item.setMarker(boundCenter(new BitmapDrawable(getResources(), BitmapFactory.decodeStream(getResources().getAssets().open("icons/"+station.icon)))));	
			}catch(Exception e){
				Log.e(getClass().getSimpleName(), "Error loading custom icon", e);
			}
			
			return item;
		}
		
        @Override
        protected boolean onBalloonTap(int index, OverlayItem item) {
        	try{
        		// Rereads the tapped row by its index, because the overlay item holds only a
        		// point, a title and a snippet, not the database id.
        		mCursor.moveToPosition(index);
    			Station station = new Station();
    			station.updateFromCursor(mCursor);
        		startActivity(new Intent(getActivity(), StationActivity.class).putExtra("dbId", (long) station.dbId));
        		return true;
        	}catch(Exception e){
        		Log.e(getClass().getSimpleName(), "Error updating station from cursor", e);
        		return false;
        	}
        }
        
    	@Override
    	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    		// Both draw variants pass false for shadow, so pins are never drawn with a shadow.
    		super.draw(canvas, mapView, false);
    	}
    	
    	@Override
    	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
    		return super.draw(canvas, mapView, false, when);
    	}
	}
}
