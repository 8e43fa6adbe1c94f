/*
 * Shows one station read from the local "station" table by the row id in the "dbId" argument: its
 * address, contact details and picture. From here the user can open prices or tank levels, dial,
 * send email, or pick, capture or delete a local picture. The value "#REFRESH#" in the picture
 * field marks a station whose data must be fetched again. onViewCreated either draws the local
 * data or runs UpdateStationAsyncTask, and the delete path writes that marker. New pictures are
 * downscaled, stored as JPEG in a file named after the station id plus "-local", and the file path
 * is saved to the database. refresh redraws the views, optionally re-reading the row first, and
 * loads the bitmap on a background thread.
 */
package eu.renlatro.android.ramos.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import eu.renlatro.android.ramos.Constants;
import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.activities.PricesActivity;
import eu.renlatro.android.ramos.activities.TanksActivity;
import eu.renlatro.android.ramos.async.UpdateStationAsyncTask;
import eu.renlatro.android.ramos.data.Station;
import eu.renlatro.android.ramos.helper.DatabaseHelper;
import eu.renlatro.android.ramos.helper.Helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StationFragment extends SherlockFragment implements OnClickListener {

	/**
	 * Loaded in onCreate, and replaced by the Station returned from update tasks.
	 */
	private Station mStation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		try {
			SQLiteDatabase db = new DatabaseHelper(getActivity())
					.getReadableDatabase();
			// Looks up the row by the local "_id" key, whereas refresh and saveNewPicture use the
			// "id" column. Failures here, including an empty cursor, are only logged.
			Cursor c = db.query("station", null, "_id=?",
					new String[] { getArguments().getLong("dbId") + "" }, null,
					null, null);
			c.moveToFirst();
			mStation = new Station();
			mStation.updateFromCursor(c);
			c.close();

			db.close();
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(),
					"Error updating station from cursor", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.station, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.prices).setOnClickListener(this);
		view.findViewById(R.id.levels).setOnClickListener(this);
		view.findViewById(R.id.phone_wrapper).setOnClickListener(this);
		view.findViewById(R.id.email_wrapper).setOnClickListener(this);
		view.findViewById(R.id.picture).setOnClickListener(this);

		// Fetch data from API if missing
		if (mStation.email != null
				&& (!"".equals(mStation.email)
						|| mStation.phone != null && !"".equals(mStation.phone)
						|| mStation.picture != null)
				&& !"#REFRESH#".equals(mStation.picture))
			refresh(false);
		else {
			// The fetch branch runs when email is null; when email and phone are both empty and
			// picture is null; or when picture already holds the marker. Otherwise the stored data
			// is drawn without a fetch.
			mStation.picture = "#REFRESH#"; // This invalidates the
											// station. Not too
											// beautiful but will work
			new UpdateStationAsyncTask(getActivity(), mStation) {
				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					if (!isAdded()) return; // the screen has been left meanwhile

					if (result instanceof Exception) {
						Helper.showToastForRESTException(getActivity(),
								(Exception) result);
						// With no usable station data, a failed fetch closes the whole screen
						// instead of leaving it empty.
						getActivity().finish();
					} else if (result != null && result instanceof Station) {
						mStation = (Station) result;
						// The marker is cleared from the returned object before refresh(true)
						// re-reads the row by "id" and redraws.
						if ("#REFRESH#".equals(mStation.picture))
							mStation.picture = null;
						refresh(true);
					}
				}
			}.execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.picture:
			new AlertDialog.Builder(getActivity()).setItems(
					R.array.picture_menu, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Menu index 0 deletes the picture, 1 picks an image (request code 0)
							// and 2 takes a photo (request code 1); onActivityResult matches these
							// codes. Deletion is offered only for paths ending in "-local", the
							// suffix saveNewPicture uses.
							if (which == 0) {
								if (mStation.picture != null
										&& mStation.picture.endsWith("-local"))
									showDeleteImageDialog();
								else
									new AlertDialog.Builder(getActivity())
											.setMessage(
													R.string.no_local_picture)
											.setIcon(
													android.R.drawable.ic_dialog_alert)
											.setTitle(R.string.picture_delete)
											.setNeutralButton(R.string.ok, null)
											.show();
							} else if (which == 1) {
								Intent intent = new Intent(Intent.ACTION_PICK);
								intent.setType("image/*");
								startActivityForResult(
										Intent.createChooser(intent, ""), 0);
							} else if (which == 2) {
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera writes the full image to the fixed "capture" file,
								// which request code 1 reads back; no data Uri is used for it.
								intent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(
												Constants.PICTURE_DIR, "capture")));
								startActivityForResult(
										Intent.createChooser(intent, ""), 1);
							}
						}
					}).show();
			break;
		case R.id.phone_wrapper:
			// The phone number is passed unchanged in a tel URI, inside a chooser with an empty
			// title.
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel://" + mStation.phone)), ""));
			break;
		case R.id.email_wrapper:
			Intent intent = new Intent(Intent.ACTION_SENDTO,
					Uri.fromParts("mailto", mStation.email, null));
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			intent.putExtra(Intent.EXTRA_TEXT, "");
			startActivity(Intent.createChooser(intent, ""));
			break;
		case R.id.prices:
			// Both screens receive the current in-memory station as the "station" extra.
			startActivity(new Intent(getActivity(), PricesActivity.class)
					.putExtra("station", mStation));
			break;
		case R.id.levels:
			startActivity(new Intent(getActivity(), TanksActivity.class)
					.putExtra("station", mStation));
			break;
		}
	}

	protected void showDeleteImageDialog() {
		new AlertDialog.Builder(getActivity())
				.setMessage(R.string.picture_delete_confirm)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.picture_delete)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Delete file
								new File(mStation.picture).delete();
								mStation.picture = "#REFRESH#";

								// Remove link to picture
								ContentValues values = new ContentValues();
								values.put("picture", "#REFRESH#");
								SQLiteDatabase db = new DatabaseHelper(
										getActivity()).getWritableDatabase();
								db.update("station", values, "_id=?",
										new String[] { mStation.dbId + "" });
								db.close();

								// Change image to the standard, "not loaded"
								// yet image
								((ImageView) getView().findViewById(
										R.id.picture))
										.setImageResource(android.R.drawable.ic_menu_gallery);
							}
						}).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			if (resultCode == Activity.RESULT_OK) {
				// Doubles the sample size until the width fits: at width 1200, the value goes 1
				// (1200), then 2 (600), then 4 (300), and stops because 300 is not greater than
				// 300.
				int scale = 1;
				if (requestCode == 0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first decode only reads the bounds; the stream is used up by that, so it
					// is opened a second time for the real decode.
					options.inJustDecodeBounds = true;
					InputStream in = getActivity().getContentResolver()
							.openInputStream(data.getData());
					BitmapFactory.decodeStream(in, null, options);
					in.close();

					while (options.outWidth / scale > 300) {
						scale *= 2;
					}
					options.inJustDecodeBounds = false;
					options.inSampleSize = scale;

					in = getActivity().getContentResolver().openInputStream(
							data.getData());
					Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
					in.close();

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Compressed at JPEG quality 75; the bitmap can be recycled right away because
					// the bytes now hold the image.
					bitmap.compress(CompressFormat.JPEG, 75, baos);

					bitmap.recycle();
					saveNewPicture(new ByteArrayInputStream(baos.toByteArray()));
				} else if (requestCode == 1) {
					// Reads the file that the camera intent was told to write to.
					File file = new File(Constants.PICTURE_DIR, "capture");

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getAbsolutePath(), options);

					while (options.outWidth / scale > 300) {
						scale *= 2;
					}
					options.inJustDecodeBounds = false;
					options.inSampleSize = scale;

					Bitmap bitmap = BitmapFactory.decodeFile(
							file.getAbsolutePath(), options);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(CompressFormat.JPEG, 75, baos);

					bitmap.recycle();
					saveNewPicture(new ByteArrayInputStream(baos.toByteArray()));
				}
			}
		} catch (Exception e) {
			// Any failure in either branch, such as a failed decode, ends here; results other than
			// RESULT_OK are ignored without a message.
			Log.e(getClass().getSimpleName(), "Error saving new picture", e);
			Toast.makeText(getActivity(), getString(R.string.error),
					Toast.LENGTH_LONG).show();
		}
	}

	private void saveNewPicture(InputStream in) throws Exception {
		// One file per station id, overwritten by each new picture; its "-local" suffix is what
		// enables deletion.
		File file = new File(Constants.PICTURE_DIR, mStation.id + "-local");
		OutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[1024];
		int count;

		// Copies the data in 1024-byte chunks until read returns -1.
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);

		in.close();
		out.close();

		SQLiteDatabase db = new DatabaseHelper(getActivity())
				.getWritableDatabase();
		// Update picture and write to local database.
		mStation.picture = file.getAbsolutePath();
		// Rewrites the whole row matched by the "id" column from the in-memory station, including
		// the new file path; refresh(false) then redraws from memory.
		db.update("station", mStation.createContentValues(), "id=?",
				new String[] { mStation.id + "" });
		db.close();

		refresh(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.station, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.update:
			// Unlike the fetch in onViewCreated, a failure here only shows a toast and keeps the
			// screen open.
			new UpdateStationAsyncTask(getActivity(), mStation) {
				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					if (!isAdded()) return; // the screen has been left meanwhile

					if (result instanceof Exception)
						Helper.showToastForRESTException(getActivity(),
								(Exception) result);
					else if (result != null && result instanceof Station) {
						mStation = (Station) result;
						refresh(true);
					}
				}
			}.execute();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	protected void refresh(boolean fromCursor) {
		// Re-reads the row matched by "id"; if no row matches, the in-memory values are kept.
		if (fromCursor) {
			SQLiteDatabase db = new DatabaseHelper(getActivity())
					.getReadableDatabase();
			Cursor c = db.query("station", null, "id=?",
					new String[] { mStation.id + "" }, null, null, null);
			if (c.moveToFirst())
				mStation.updateFromCursor(c);
			c.close();
			db.close();
		}

		((SherlockFragmentActivity) getActivity()).getSupportActionBar()
				.setTitle(mStation.name);
		((TextView) getView().findViewById(R.id.street))
				.setText(mStation.street);
		((TextView) getView().findViewById(R.id.city)).setText(mStation.city);
		((TextView) getView().findViewById(R.id.zip)).setText(mStation.zip);
		((TextView) getView().findViewById(R.id.phone)).setText(mStation.phone);
		((TextView) getView().findViewById(R.id.email)).setText(mStation.email);

		final ImageView picture = (ImageView) getView().findViewById(
				R.id.picture);

		// Messy thread stuff to load the bitmap from file and put it onto the
		// ImageView
		final Handler handler = new Handler();
		// Decoding the file runs off the calling thread. The Handler, created on the thread that
		// calls refresh, posts the result back to set the image, and a null bitmap leaves the
		// current image in place.
		new Thread() {
			public void run() {
				try {
					final Bitmap bitmap = BitmapFactory
							.decodeFile(mStation.picture);

					if (bitmap != null) {
						handler.post(new Runnable() {
							public void run() {
								picture.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), "Error loading picture",
							e);
				}
			}
		}.start();
	}
}
