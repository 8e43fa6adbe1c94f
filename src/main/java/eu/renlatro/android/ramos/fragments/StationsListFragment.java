/*
 * Lists every row of the local station table sorted by name, narrows the list by a substring typed
 * into a filter field, and opens the station screen for a tapped row. The database is opened in
 * onCreate. The adapter is built in onActivityCreated and later gets new cursors from onResume,
 * refresh, the filter and the icon dialog. Both the database and the adapter's cursor are closed
 * in onDestroy. An empty table triggers a background download whose completion reloads the list, a
 * long press opens a dialog that sets or clears the row's icon column, and the home button logs
 * the user out.
 */
package eu.renlatro.android.ramos.fragments;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.activities.LoginActivity;
import eu.renlatro.android.ramos.activities.StationActivity;
import eu.renlatro.android.ramos.activities.StationsMapActivity;
import eu.renlatro.android.ramos.adapter.IconsAdapter;
import eu.renlatro.android.ramos.adapter.StationsAdapter;
import eu.renlatro.android.ramos.async.UpdateStationsAsyncTask;
import eu.renlatro.android.ramos.helper.DatabaseHelper;

public class StationsListFragment extends SherlockListFragment implements AdapterView.OnItemLongClickListener {
	
	/**
	 * Looked up in onViewCreated; every edit to its text replaces the adapter's cursor with a LIKE
	 * query on the name column.
	 */
	private EditText mFilter;
	private StationsAdapter mAdapter;
	/**
	 * Opened in onCreate and closed in onDestroy; getCursor, the filter and both icon writes all
	 * go through this one handle.
	 */
	private SQLiteDatabase mDatabase;
	
	/**
	 * Every column of every station row, ordered alphabetically by name; each call returns a new
	 * cursor, which the caller hands to the adapter.
	 */
	private Cursor getCursor(){
		return mDatabase.query("station", null, null, null, null, null, "name ASC");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		mDatabase = new DatabaseHelper(getActivity()).getReadableDatabase();
		
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// changeCursor closes the cursor it replaces, so only the adapter's current cursor is
		// still open and must be closed here, before the database it reads from.
		if(!mAdapter.getCursor().isClosed()) mAdapter.getCursor().close();
		mDatabase.close();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Requeries each time the screen comes back, so changes written to the table while another
		// screen was in front are shown; the null check skips this while no adapter exists.
		if(mAdapter!=null){
			mAdapter.changeCursor(getCursor());
		}
		
		getListView().requestFocus();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stations, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mFilter = (EditText) view.findViewById(R.id.filter);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        mAdapter = new StationsAdapter(getActivity(), getCursor());
		setListAdapter(mAdapter);
			
		// A count of zero means the local table is empty; only then is the station list
		// downloaded, and completion swaps in a fresh sorted cursor through refresh.
		if(mAdapter.getCount()==0){
			new UpdateStationsAsyncTask(getActivity()){
				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					if (!isAdded()) return; // the screen has been left meanwhile
					StationsListFragment.this.refresh();
				}
			}.execute();
		}
		
		mFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Wraps the typed text in percent signs so it matches anywhere in the name: typing
				// "ost" queries name like '%ost%'. The text is passed as a bound argument, and an
				// empty field gives '%%', which matches every non-null name.
				mAdapter.changeCursor(mDatabase.query("station", null, "name like ?", new String[]{"%" + s + "%"}, null, null, null));
			}
		});
		
		getListView().setOnItemLongClickListener(this);
		getListView().requestFocus();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// CursorAdapter takes the row id from the _id column, so id is the station's database key
		// and reaches the station screen as the "dbId" extra.
		startActivity(new Intent(getActivity(), StationActivity.class).putExtra("dbId", id));		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.mapmode:
				startActivity(new Intent(getActivity(), StationsMapActivity.class));
				break;
			case android.R.id.home:
				// Home acts as logout: commit stores was_logout synchronously, then the user row
				// whose name equals the stored "name" preference is deleted.
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("was_logout", true).commit();
				SQLiteDatabase db = new DatabaseHelper(getActivity()).getWritableDatabase();
				db.delete("user", "name=?", new String[]{PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("name", "")});
				db.close();
				
				// NEW_TASK together with CLEAR_TASK removes every activity of the task, so
				// pressing back on the login screen cannot return here; finish also ends the
				// current activity.
				startActivity(new Intent(getActivity(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                getActivity().finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.stations_list, menu);
	}
	
	/**
	 * Called by the download callback and the delete button to reload the full sorted list.
	 */
	public void refresh(){
		mAdapter.changeCursor(getCursor());
	}

	/**
	 * Shows a cancelable grid of icons for one station; picking an icon writes its name into that
	 * row's icon column, the delete button sets the column to NULL, and both paths close the
	 * dialog and reload the list.
	 */
	private void showIconDialog(final long stationDbId) {
		final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_icons, null);
		final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
		dialog.setContentView(v);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		
		// 20 dp converted to pixels for the screen density, e.g. 40 px at density 2.0; used as the
		// margin on each side of the dialog.
		final int border = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

		final IconsAdapter adapter = new IconsAdapter(getActivity());
		GridView grid = (GridView) v.findViewById(R.id.grid);
		grid.setVerticalScrollBarEnabled(false);
		// swallow move events so the grid does not scroll
		grid.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming only ACTION_MOVE stops drags, while down and up events still reach the
				// grid, so taps keep selecting items.
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String icon = adapter.getItem(position);
				
				ContentValues values = new ContentValues();
				values.put("icon", icon);
				// The long row id is passed as a string argument that matches the _id column.
				mDatabase.update("station", values, "_id=?", new String[]{stationDbId+""});
				
				dialog.dismiss();
				
				mAdapter.changeCursor(getCursor());
			}
		});
		grid.setAdapter(adapter);
		
		// Posted to the decor view so it runs after the first layout, when getHeight reports the
		// measured height; the width becomes the screen width minus both margins, e.g. 1080 - 2*40
		// = 1000 px.
		dialog.getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				dialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels-(border*2), dialog.getWindow().getDecorView().getHeight());
			}
		});
		
		dialog.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A failed dismiss is only logged, so the icon is still cleared and the list still
				// reloads.
				try{
					dialog.dismiss();
				}catch(Exception e){
					Log.w(getClass().getSimpleName(), "Error dismissing dialog");
				}
				
				ContentValues values = new ContentValues();
				values.putNull("icon");
				mDatabase.update("station", values, "_id=?", new String[]{stationDbId+""});
				
				refresh();
			}
		});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long stationDbId) {
		showIconDialog(stationDbId);
		// Returning true consumes the long press, so onListItemClick is not also called for the
		// same gesture.
		return true;
	}
}
