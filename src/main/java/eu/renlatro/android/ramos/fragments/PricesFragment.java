/*
 * Lists the price of each brand at one station in an ExpandableListView, with every group kept
 * expanded. Tapping a group, or trying to collapse it, opens a dialog where the price is edited as
 * four digits. A single readable database is opened in onCreate, shared with PricesAdapter and by
 * getGroupCursor, and closed in onDestroy. onActivityCreated builds the adapter and must run after
 * onCreate has opened the database and onViewCreated has found the list. Brand refreshes and price
 * submissions run as async tasks, and their results swap in a fresh group cursor.
 */
package eu.renlatro.android.ramos.fragments;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.adapter.PricesAdapter;
import eu.renlatro.android.ramos.async.SetPriceAsyncTask;
import eu.renlatro.android.ramos.async.UpdateBrandsAsyncTask;
import eu.renlatro.android.ramos.data.Brand;
import eu.renlatro.android.ramos.data.Station;
import eu.renlatro.android.ramos.helper.DatabaseHelper;
import eu.renlatro.android.ramos.ui.NumberPickerOnAddClickListener;
import eu.renlatro.android.ramos.ui.NumberPickerOnSubClickListener;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

public class PricesFragment extends SherlockFragment implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupCollapseListener {

	// DEBUG - Tag
	private String Tag = PricesFragment.class.getSimpleName();

	private ExpandableListView mExpandableListView;
	private PricesAdapter mAdapter;
	private Station mStation;
	/**
	 * Opened in onCreate and closed in onDestroy; the adapter and every group cursor read through
	 * it.
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * Returns a new cursor on each call, and the adapter takes it over as its group cursor.
	 */
	private Cursor getGroupCursor() {
		return mDatabase.query("brand", null, "stationId=?", new String[] { "" + mStation.id }, null, null, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setHasOptionsMenu(true);
		mStation = (Station) getArguments().getSerializable("station");
		mDatabase = new DatabaseHelper(getActivity()).getReadableDatabase();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Depends on onActivityCreated having created mAdapter.
		if ( mAdapter.getCursor().isClosed() == false ) {
			mAdapter.getCursor().close();
		}
		mDatabase.close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.prices, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mExpandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdapter = new PricesAdapter(getGroupCursor(), getActivity(), mDatabase);
		mExpandableListView.setAdapter(mAdapter);
		mExpandableListView.setOnGroupClickListener(this);
		mExpandableListView.setOnGroupCollapseListener(this);

		// Groups start expanded, and the two listeners below keep them that way.
		for ( int i = 0; i < mAdapter.getGroupCount(); i++ ) {
			mExpandableListView.expandGroup(i);
		}

		// Looks for newer brand data as soon as the screen opens; a null result leaves the list as
		// it is.
		new UpdateBrandsAsyncTask(getActivity(), mStation.id) {
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (!isAdded()) return; // the screen has been left meanwhile

				if ( result != null ) {
					mAdapter.setGroupCursor(getGroupCursor());
					mAdapter.notifyDataSetChanged(true);
					setLastUpdateText();
				}
			}
		}.execute();

		// Shows the stored timestamp at once, without waiting for the task above.
		this.setLastUpdateText();
	}

	private void setLastUpdateText() {
		TextView lastUpdate = (TextView) this.getView().findViewById(R.id.lastupdate);
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		long lastUpdateMillis = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("last_update_prices", 0);
		// The default of 0 means no update time is stored, so the label is hidden.
		lastUpdate.setVisibility(lastUpdateMillis == 0 ? View.GONE : View.VISIBLE);
		lastUpdate.setText(getString(R.string.lastupdate, dateFormat.format(new Date(lastUpdateMillis))));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.prices, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch ( item.getItemId() ) {
		// Check for price updates
		case R.id.update: {

			new UpdateBrandsAsyncTask(getActivity(), mStation.id) {
				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					if (!isAdded()) return; // the screen has been left meanwhile

					if ( result != null ) {
						mAdapter.setGroupCursor(getGroupCursor());
						mAdapter.notifyDataSetChanged(true);
						setLastUpdateText();
					}
				}
			}.execute();

		} result = true; break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Make sure group stays expanded
		mExpandableListView.expandGroup(groupPosition);

		// Open dialog for entering new price
		showChangePriceDialog(groupPosition);

		// Returning true consumes the click, so the list does not toggle the group itself.
		return true;
	}

	private void showChangePriceDialog(int groupPosition) {
		try {
			// Get brand from cursor
			Cursor cursor = mAdapter.getGroup(groupPosition);
			final Brand brand = new Brand();
			brand.updateFromCursor(cursor);

			// Create dialog input view
			View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_set_price, null);

			// The German locale uses a comma as the decimal separator, and three fraction digits
			// are forced. For example, 1.549 formats to "1,549", and indices 0, 2, 3 and 4 give
			// '1', '5', '4' and '9'. Index 1, the comma, is skipped, which assumes a one-digit
			// integer part.
			final DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(Locale.GERMANY);
			format.setMinimumFractionDigits(3);
			format.setMaximumFractionDigits(3);
			String s = format.format(brand.price);
			final TextView number1 = (TextView) v.findViewById(R.id.number1);
			final TextView number2 = (TextView) v.findViewById(R.id.number2);
			final TextView number3 = (TextView) v.findViewById(R.id.number3);
			final TextView number4 = (TextView) v.findViewById(R.id.number4);
			number1.setText("" + s.charAt(0));
			number2.setText("" + s.charAt(2));
			number3.setText("" + s.charAt(3));
			number4.setText("" + s.charAt(4));

			// Each digit view gets its own increment and decrement listener, which edit that
			// view's text.
			v.findViewById(R.id.add1).setOnClickListener(new NumberPickerOnAddClickListener(number1));
			v.findViewById(R.id.add2).setOnClickListener(new NumberPickerOnAddClickListener(number2));
			v.findViewById(R.id.add3).setOnClickListener(new NumberPickerOnAddClickListener(number3));
			v.findViewById(R.id.add4).setOnClickListener(new NumberPickerOnAddClickListener(number4));
			v.findViewById(R.id.sub1).setOnClickListener(new NumberPickerOnSubClickListener(number1));
			v.findViewById(R.id.sub2).setOnClickListener(new NumberPickerOnSubClickListener(number2));
			v.findViewById(R.id.sub3).setOnClickListener(new NumberPickerOnSubClickListener(number3));
			v.findViewById(R.id.sub4).setOnClickListener(new NumberPickerOnSubClickListener(number4));

			((TextView) v.findViewById(R.id.title)).setText(brand.name);

			// Create and show dialog window
			final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
			// The buttons are looked up through the dialog, so this must follow setContentView.
			dialog.setContentView(v);
			dialog.show();

			// Set listeners for cancel and ok buttons
			dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Rebuilds a string such as "1,549" from the four digits and parses it with
					// the same German format, giving 1.549.
					try {
						// Submit new price
						float price = format.parse(number1.getText().toString() + "," + number2.getText().toString() + number3.getText().toString() + number4.getText().toString()).floatValue();

						// An unchanged price skips the network call; the dialog closes and a short
						// toast is shown.
						if ( price != brand.price ) {
							new SetPriceAsyncTask(getActivity(), brand, price) {
								@Override
								protected void onPostExecute(Object result) {
									super.onPostExecute(result);
									if (!isAdded()) return; // the screen has been left meanwhile

									// On failure the dialog stays open, so the user can change the
									// digits and try again.
									if ( result instanceof Exception ) {
										Exception e = (Exception) result;
										Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
										Log.e(Tag, "Error submitting new price", e);
									}
									else {
										// Dismissed only after a successful submit, then a fresh
										// group cursor is swapped in to show the new price.
										dialog.dismiss();

										// Update adapter
										mAdapter.setGroupCursor(getGroupCursor());
										mAdapter.notifyDataSetChanged(true);
									}
								}
							}.execute();
						}
						else {
							dialog.dismiss();
							Toast.makeText(getActivity(), getString(R.string.nopricechange), Toast.LENGTH_SHORT).show();
						}
					}

					catch (Exception e) {
						// Reached if the digits do not parse or the task cannot be started; the
						// dialog stays open.
						Log.e(getClass().getSimpleName(), "Error submitting new price", e);
						Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		catch (Exception e) {
			// If the brand cannot be read from the cursor, no dialog is shown and the error is
			// only logged.
			Log.e(getClass().getSimpleName(), "Error updating brand from cursor", e);
		}
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		// A collapse is undone at once and handled like a group click, so the group stays open and
		// the price dialog appears.
		mExpandableListView.expandGroup(groupPosition);
		showChangePriceDialog(groupPosition);
	}
}
