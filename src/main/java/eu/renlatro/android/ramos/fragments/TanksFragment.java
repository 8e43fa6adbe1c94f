/*
 * Lists the tanks of one station from the local tank table, filtered by the id of the Station
 * passed under "station" in the fragment arguments. A background task refreshes that station's
 * tanks when the activity is created and again on each Update menu press. When the task returns a
 * non-null result while the fragment is still added, the adapter gets a new cursor and the
 * last-update line is redrawn. Tapping a row builds a Tank from the cursor and opens the level
 * screen with it. The database opened in onCreate and the adapter's cursor are closed in
 * onDestroy.
 */
package eu.renlatro.android.ramos.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.activities.LevelActivity;
import eu.renlatro.android.ramos.adapter.TanksAdapter;
import eu.renlatro.android.ramos.async.UpdateTanksAsyncTask;
import eu.renlatro.android.ramos.data.Station;
import eu.renlatro.android.ramos.data.Tank;
import eu.renlatro.android.ramos.helper.DatabaseHelper;

import java.text.DateFormat;
import java.util.Date;

public class TanksFragment extends SherlockListFragment {

	/**
	 * Read from the arguments in onCreate; its id selects the tank rows and is passed to every
	 * update task.
	 */
	private Station mStation;
	private SQLiteDatabase mDatabase;
	private TanksAdapter mAdapter;

	private Cursor getCursor(){
		// Matches tank rows whose stationId equals the station's id, passed as a string argument;
		// each call returns a new cursor for changeCursor.
		return mDatabase.query("tank", null, "stationId=?", new String[]{mStation.id+""}, null, null, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// Requires an arguments bundle holding a Station under "station"; without one,
		// getArguments returns null and this line throws.
		mStation = (Station) getArguments().getSerializable("station");
		
		mDatabase = new DatabaseHelper(getActivity()).getReadableDatabase();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tanks, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        mAdapter = new TanksAdapter(getActivity(), getCursor());
		setListAdapter(mAdapter);
		
		// The list shows the stored rows at once while the task refreshes them; a null result
		// leaves both the rows and the timestamp as they are.
		new UpdateTanksAsyncTask(getActivity(), mStation.id){
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (!isAdded()) return; // the screen has been left meanwhile
				if(result!=null){
					mAdapter.changeCursor(TanksFragment.this.getCursor());
					setLastUpdateText();
				}
			}
		}.execute();
		
		// Shows the stored time right away, before the task finishes.
		setLastUpdateText();
	}
	
	private void setLastUpdateText(){
		// Reads the time from the "last_upadte_tanks" preference, which defaults to 0; at 0 the
		// line is hidden, and otherwise it shows in the locale's date-time format.
		TextView lastupdate = (TextView) getView().findViewById(R.id.lastupdate);
		DateFormat df = DateFormat.getDateTimeInstance();
		long lastUpdate = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("last_upadte_tanks", 0);
		lastupdate.setVisibility(lastUpdate==0?View.GONE:View.VISIBLE);
		lastupdate.setText(getString(R.string.lastupdate, df.format(new Date(lastUpdate))));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// changeCursor has already closed every earlier cursor, so only the current one is left to
		// close before the database.
		if(!mAdapter.getCursor().isClosed()) mAdapter.getCursor().close();
		mDatabase.close();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.tanks, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.update:
				// Same callback as in onActivityCreated: the list reloads and the timestamp is
				// redrawn only on a non-null result while the fragment is still added.
				new UpdateTanksAsyncTask(getActivity(), mStation.id){
					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
						if (!isAdded()) return; // the screen has been left meanwhile
						if(result!=null){
							mAdapter.changeCursor(TanksFragment.this.getCursor());
							setLastUpdateText();
						}
					}
				}.execute();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		try{
			// For a CursorAdapter, getItem returns the shared cursor moved to this position, so
			// the Tank is read from the tapped row; if the read fails it is logged and no screen
			// opens.
			Cursor c = (Cursor)mAdapter.getItem(position);
			Tank tank = new Tank();
			tank.updateFromCursor(c);
			
			startActivity(new Intent(getActivity(), LevelActivity.class).putExtra("tank", tank));
		}catch(Exception e){
			Log.e(getClass().getSimpleName(), "Error updating tank from cursor", e);
		}
	}
}
