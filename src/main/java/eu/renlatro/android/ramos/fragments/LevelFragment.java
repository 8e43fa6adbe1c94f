/*
 * Shows one tank's fill state, which comes in through the fragment arguments: its brand, its
 * remaining capacity, its minimum and maximum levels, and a LevelView gauge. The first display
 * uses the Tank object exactly as it was passed in. The action-bar update item runs
 * UpdateTanksAsyncTask for the tank's station. When that task succeeds, the fragment rereads this
 * tank's row from the local "tank" table and redraws every field.
 */
package eu.renlatro.android.ramos.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.async.UpdateTanksAsyncTask;
import eu.renlatro.android.ramos.data.Tank;
import eu.renlatro.android.ramos.helper.DatabaseHelper;
import eu.renlatro.android.ramos.helper.Helper;
import eu.renlatro.android.ramos.ui.LevelView;

public class LevelFragment extends SherlockFragment {
	private Tank mTank;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setHasOptionsMenu(true);
		// The arguments bundle must carry a serialized Tank under "tank", because every later step
		// reads mTank.
		mTank = (Tank) getArguments().getSerializable("tank");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.level, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Passes false so the first render uses the passed-in values and skips the database read;
		// the call must come after the view exists, because refresh looks its widgets up through
		// getView().
		this.refresh(false);
	}

	private void refresh(boolean fromCursor) {
		if ( fromCursor ) {
			SQLiteDatabase database = new DatabaseHelper(getActivity()).getReadableDatabase();
			// A tank row is matched on both station id and brand, and the first matching row
			// overwrites the fields of mTank in place.
			Cursor c = database.query("tank", null, "stationId=? AND brand=?", new String[] { "" + mTank.stationId, mTank.brand }, null, null, null);
			c.moveToFirst();
			mTank.updateFromCursor(c);
			c.close();
			database.close();
		}

		((TextView) this.getView().findViewById(R.id.brand)).setText(mTank.brand);
		((TextView) this.getView().findViewById(R.id.status)).setText(getString(R.string.format_status, mTank.maxLevel - mTank.currentLevel));
		((TextView) this.getView().findViewById(R.id.minlevel)).setText(getString(R.string.format_minlevel, mTank.minLevel));
		((TextView) this.getView().findViewById(R.id.maxlevel)).setText(getString(R.string.format_maxlevel, mTank.maxLevel));

		LevelView levelView = (LevelView) this.getView().findViewById(R.id.level);
		levelView.setCurrentLevel(mTank.currentLevel);
		levelView.setMaxLevel(mTank.maxLevel);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.level, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch ( item.getItemId() ) {
		// Update tank level
		case R.id.update: {

			// The task is created per click and bound to this tank's station id.
			new UpdateTanksAsyncTask(getActivity(), mTank.stationId) {
				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					if (!isAdded()) return; // the screen has been left meanwhile

					if ( result instanceof Exception ) {
						Helper.showToastForRESTException(LevelFragment.this.getActivity(), (Exception) result);
					}
					else {
						// Rereads from the database so the labels and gauge show the levels now
						// stored there, not the stale argument values.
						LevelFragment.this.refresh(true);
					}
				}
			}.execute();

		} result = true; break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
