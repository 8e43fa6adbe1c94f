/*
 * Lists the special prices stored locally in the "specialprice" table for the station and brand
 * that arrive in the fragment arguments. Tapping a row opens a four-digit picker dialog to change
 * that price, and the menu can add a new price or refresh the brand data. Each price change and
 * refresh runs an async task, and on success swaps the adapter's cursor for a fresh query. The
 * database opened in onCreate and the adapter's current cursor are both closed in onDestroy, so
 * getCursor only works between those two callbacks.
 */
package eu.renlatro.android.ramos.fragments;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.adapter.SpecialPricesAdapter;
import eu.renlatro.android.ramos.async.SetSpecialPriceAsyncTask;
import eu.renlatro.android.ramos.async.UpdateBrandsAsyncTask;
import eu.renlatro.android.ramos.data.Brand;
import eu.renlatro.android.ramos.data.SpecialPrice;
import eu.renlatro.android.ramos.helper.DatabaseHelper;
import eu.renlatro.android.ramos.helper.Helper;
import eu.renlatro.android.ramos.ui.NumberPickerOnAddClickListener;
import eu.renlatro.android.ramos.ui.NumberPickerOnSubClickListener;

import java.text.DecimalFormat;
import java.util.Locale;

public class SpecialPricesFragment extends SherlockListFragment {

	/**
	 * Read from the "brand" argument; its stationId and name filter the query and fill in new
	 * prices.
	 */
	private Brand mBrand;
	/**
	 * Opened read-only in onCreate and closed in onDestroy; getCursor depends on it being open.
	 */
	private SQLiteDatabase mDatabase;
	private SpecialPricesAdapter mAdapter;

	/**
	 * Selects every column of the rows that match both the station id and the brand name;
	 * appending "" turns the numeric id into a string selection argument. The caller owns the
	 * cursor, and each one is handed to the adapter.
	 */
	private Cursor getCursor() {
		return mDatabase.query("specialprice", null, "stationId=? AND brand=?",
				new String[] { mBrand.stationId + "", mBrand.name }, null, null,
				null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The arguments must carry a "brand" entry; without it mBrand is null and getCursor fails
		// with a NullPointerException.
		mBrand = (Brand) getArguments().getSerializable("brand");
		mDatabase = new DatabaseHelper(getActivity()).getReadableDatabase();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.specialprices, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdapter = new SpecialPricesAdapter(getActivity(), getCursor());
		setListAdapter(mAdapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only the adapter's current cursor needs closing here, because changeCursor closes each
		// cursor it replaces.
		Cursor cursor = mAdapter.getCursor();
		if (!cursor.isClosed())
			cursor.close();

		// Closed after the cursor that reads from it; tasks that finish later return early on the
		// isAdded check instead of querying this closed database.
		mDatabase.close();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		try {
			// The adapter item is cast to a Cursor for that row and copied into a fresh
			// SpecialPrice; any failure is only logged, and no dialog opens.
			Cursor cursor = (Cursor) mAdapter.getItem(position);
			SpecialPrice specialPrice = new SpecialPrice();
			specialPrice.updateFromCursor(cursor);
			showSetPriceDialog(specialPrice);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(),
					"Error updating special price from cursor", e);
		}
	}

	private void showSetPriceDialog(final SpecialPrice specialPrice) {
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_set_price, null);

		// The German locale uses a comma as the decimal separator, and three fixed fraction digits
		// make 1.459 format as "1,459".
		final DecimalFormat format = (DecimalFormat) DecimalFormat
				.getInstance(Locale.GERMANY);
		format.setMinimumFractionDigits(3);
		format.setMaximumFractionDigits(3);
		String formattedPrice = format.format(specialPrice.price);

		final TextView number1 = (TextView) v.findViewById(R.id.number1);
		final TextView number2 = (TextView) v.findViewById(R.id.number2);
		final TextView number3 = (TextView) v.findViewById(R.id.number3);
		final TextView number4 = (TextView) v.findViewById(R.id.number4);

		// The digit positions assume a single integer digit: for "1,459", index 0 is "1", index 1
		// is the comma, and indexes 2 to 4 are "4", "5" and "9".
		number1.setText(formattedPrice.charAt(0) + "");
		number2.setText(formattedPrice.charAt(2) + "");
		number3.setText(formattedPrice.charAt(3) + "");
		number4.setText(formattedPrice.charAt(4) + "");

		// Each add and sub button is bound to exactly one digit view, so the four digits are
		// edited independently.
		v.findViewById(R.id.add1).setOnClickListener(
				new NumberPickerOnAddClickListener(number1));
		v.findViewById(R.id.add2).setOnClickListener(
				new NumberPickerOnAddClickListener(number2));
		v.findViewById(R.id.add3).setOnClickListener(
				new NumberPickerOnAddClickListener(number3));
		v.findViewById(R.id.add4).setOnClickListener(
				new NumberPickerOnAddClickListener(number4));

		v.findViewById(R.id.sub1).setOnClickListener(
				new NumberPickerOnSubClickListener(number1));
		v.findViewById(R.id.sub2).setOnClickListener(
				new NumberPickerOnSubClickListener(number2));
		v.findViewById(R.id.sub3).setOnClickListener(
				new NumberPickerOnSubClickListener(number3));
		v.findViewById(R.id.sub4).setOnClickListener(
				new NumberPickerOnSubClickListener(number4));

		((TextView) v.findViewById(R.id.title)).setText(specialPrice.name);

		// The buttons are looked up through the dialog, so this lookup must come after
		// setContentView has attached the inflated layout.
		final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
		dialog.setContentView(v);
		dialog.show();

		dialog.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed first, so a parse error below still closes the dialog before the error
				// toast appears.
				dialog.dismiss();

				try {
					// Rebuilds the German form from the digits, for example "1", "4", "5", "9"
					// becomes "1,459", which the same format parses back to 1.459f.
					String stringPrice = number1.getText().toString() + ","
							+ number2.getText().toString()
							+ number3.getText().toString()
							+ number4.getText().toString();

					float price = format.parse(stringPrice).floatValue();

					// Exact float comparison; an unchanged price sends nothing and only shows a
					// toast, while the task gets both the original object and the new price.
					if (price != specialPrice.price) {
						new SetSpecialPriceAsyncTask(getActivity(),
								specialPrice, price) {
							@Override
							protected void onPostExecute(Object result) {
								super.onPostExecute(result);
								if (!isAdded()) return; // the screen has been left meanwhile

								// An exception result is turned into a toast; any other result
								// re-queries the table so the list shows the stored change.
								if (result instanceof Exception)
									Helper.showToastForRESTException(
											getActivity(), (Exception) result);
								else
									mAdapter.changeCursor(getCursor());
							}
						}.execute();
					} else {
						Toast.makeText(getActivity(),
								getString(R.string.nopricechange),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Log.e(getClass().getSimpleName(),
							"Error submitting new price", e);
					Toast.makeText(getActivity(), getString(R.string.error),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		dialog.findViewById(R.id.cancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}

	private void showAddPriceDialog() {
		// A new price is tied to this fragment's brand and station, and the picker starts from
		// whatever price a new SpecialPrice carries.
		final SpecialPrice specialPrice = new SpecialPrice();
		specialPrice.brand = mBrand.name;
		specialPrice.stationId = mBrand.stationId;

		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_add_price, null);

		final DecimalFormat format = (DecimalFormat) DecimalFormat
				.getInstance(Locale.GERMANY);
		format.setMinimumFractionDigits(3);
		format.setMaximumFractionDigits(3);
		// Uses the same three-digit German formatting and digit positions as the edit dialog.
		String formattedPrice = format.format(specialPrice.price);

		final TextView number1 = (TextView) v.findViewById(R.id.number1);
		final TextView number2 = (TextView) v.findViewById(R.id.number2);
		final TextView number3 = (TextView) v.findViewById(R.id.number3);
		final TextView number4 = (TextView) v.findViewById(R.id.number4);

		number1.setText(formattedPrice.charAt(0) + "");
		number2.setText(formattedPrice.charAt(2) + "");
		number3.setText(formattedPrice.charAt(3) + "");
		number4.setText(formattedPrice.charAt(4) + "");

		v.findViewById(R.id.add1).setOnClickListener(
				new NumberPickerOnAddClickListener(number1));
		v.findViewById(R.id.add2).setOnClickListener(
				new NumberPickerOnAddClickListener(number2));
		v.findViewById(R.id.add3).setOnClickListener(
				new NumberPickerOnAddClickListener(number3));
		v.findViewById(R.id.add4).setOnClickListener(
				new NumberPickerOnAddClickListener(number4));

		v.findViewById(R.id.sub1).setOnClickListener(
				new NumberPickerOnSubClickListener(number1));
		v.findViewById(R.id.sub2).setOnClickListener(
				new NumberPickerOnSubClickListener(number2));
		v.findViewById(R.id.sub3).setOnClickListener(
				new NumberPickerOnSubClickListener(number3));
		v.findViewById(R.id.sub4).setOnClickListener(
				new NumberPickerOnSubClickListener(number4));

		final TextView nameView = (TextView) v.findViewById(R.id.name);

		final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
		dialog.setContentView(v);
		dialog.show();

		dialog.findViewById(R.id.cancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		dialog.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				try {
					String name = nameView.getText().toString();

					String stringPrice = number1.getText().toString() + ","
							+ number2.getText().toString()
							+ number3.getText().toString()
							+ number4.getText().toString();

					float price = format.parse(stringPrice).floatValue();

					// An empty name throws, and the catch below turns it into the generic error
					// toast, so nothing is sent.
					if (name == null || "".equals(name))
						throw new IllegalArgumentException("'" + name
								+ "' is invalid");
					// The timestamp, name and price are written into the object before it is sent,
					// so the task receives the complete new entry.
					specialPrice.lastUpdate = System.currentTimeMillis();
					specialPrice.name = name;
					specialPrice.price = price;

					// The price argument is the object's own, just-set price, unlike the edit
					// dialog, which passes a separate new value.
					new SetSpecialPriceAsyncTask(getActivity(), specialPrice,
							specialPrice.price) {
						@Override
						protected void onPostExecute(Object result) {
							super.onPostExecute(result);
							if (!isAdded()) return; // the screen has been left meanwhile

							if (result instanceof Exception)
								Helper.showToastForRESTException(getActivity(),
										(Exception) result);
							else
								mAdapter.changeCursor(getCursor());
						}
					}.execute();
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(),
							"Error submitting new special price", e);
					Toast.makeText(getActivity(), getString(R.string.error),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.specialprices, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the two items handled here; any other item is left to the superclass.
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.update:
			// Refreshes the brand data for the whole station, then re-queries so the list reflects
			// what the task stored.
			new UpdateBrandsAsyncTask(getActivity(), mBrand.stationId) {
				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					if (!isAdded()) return; // the screen has been left meanwhile

					if (result instanceof Exception)
						Helper.showToastForRESTException(getActivity(),
								(Exception) result);
					else
						mAdapter.changeCursor(getCursor());
				}
			}.execute();
			break;
		case R.id.add:
			showAddPriceDialog();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
}
