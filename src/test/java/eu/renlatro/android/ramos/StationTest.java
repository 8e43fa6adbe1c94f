/*
 * Exercises the station detail screen against the test server. It covers the fetched details and
 * picture, a 404 for a removed station, choosing, replacing and deleting a local picture, the
 * phone, mail, prices and tanks buttons, and that downloads for one station keep the database rows
 * of another. Pictures are written as PNGs and told apart by the width they are shown with.
 */
package eu.renlatro.android.ramos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import eu.renlatro.android.ramos.activities.PricesActivity;
import eu.renlatro.android.ramos.activities.StationActivity;
import eu.renlatro.android.ramos.activities.StationsActivity;
import eu.renlatro.android.ramos.activities.TanksActivity;
import eu.renlatro.android.ramos.async.UpdateStationsAsyncTask;
import eu.renlatro.android.ramos.data.Station;
import eu.renlatro.android.ramos.helper.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StationTest extends AppTestCase {

	private static String storedPicture(Activity activity) {
		// Reads the picture column of station 1 straight from the app's database.
		SQLiteDatabase db = new DatabaseHelper(activity).getReadableDatabase();
		Cursor c = db.query("station", new String[] { "picture" }, "id=1", null, null, null, null);
		c.moveToFirst();
		String picture = c.getString(0);
		c.close();
		db.close();
		return picture;
	}

	/** Waits for a picture that wide, which StationFragment decodes on its own thread. */
	private static void assertPictureShown(Activity activity, int width) throws InterruptedException {
		ImageView picture = (ImageView) activity.findViewById(R.id.picture);
		// Polls up to 100 times, 20 ms apart, idling the main looper each time, so for about two
		// seconds at most, until a bitmap of that width appears.
		for (int i = 0; i < 100 && !(picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == width); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(width, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
	}

	private static File writePng(File file, int width) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// Writes an empty bitmap of the given width and 600 pixels high as a PNG at full quality.
		Bitmap.createBitmap(width, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private static void pickFromPictureMenu(Activity activity, int item) {
		activity.findViewById(R.id.picture).performClick();
		// Tapping the picture opens a menu. In these tests item 0 deletes the local picture, 1
		// picks one from the gallery and 2 takes a photo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void detailsAndPictureAreFetchedAndUpdated() throws Exception {
		StationActivity activity = openStation(2);
		assertEquals("Nordring", ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle());
		assertEquals("Nordring 12", text(activity, R.id.street));
		assertEquals("90402", text(activity, R.id.zip));
		assertEquals("Nürnberg", text(activity, R.id.city));
		assertEquals("0911 445566", text(activity, R.id.phone));
		assertEquals("nordring@example.org", text(activity, R.id.email));
		// The server's picture is saved in PICTURE_DIR under the station id, 1, and that path goes
		// into the picture column.
		assertEquals(new File(Constants.PICTURE_DIR, "1").getAbsolutePath(), storedPicture(activity));
		assertPictureShown(activity, 40);

		// After the phone number is changed on the server, an update refreshes the shown number.
		server.stations.get(1).phone = "0911 000000";
		shadowOf(activity).clickMenuItem(R.id.update);
		settle();
		assertEquals("0911 000000", text(activity, R.id.phone));
	}

	@Test
	public void unknownStationShows404AndCloses() {
		StationsActivity stations = loginToStations();
		// With the station removed from the server, its detail download fails with 404, and the
		// screen shows the toast and closes.
		server.stations.remove(3);
		shadowOf(listView(stations)).performItemClick(1);
		StationActivity station = next(stations, StationActivity.class);
		settle();
		assertEquals(station.getString(R.string.rest_error_404), ShadowToast.getTextOfLatestToast());
		assertTrue(station.isFinishing());
	}

	@Test
	public void localPictureIsSavedKeptAndDeleted() throws Exception {
		StationActivity activity = openStation(2);
		pickFromPictureMenu(activity, 0);
		// With no local picture yet, the delete item only shows a message.
		assertEquals(activity.getString(R.string.no_local_picture), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The 800-pixel PNG is copied to "1-local" and shown 200 wide. The 1200-pixel photo below
		// is shown 300 wide, a quarter each time.
		File photo = writePng(new File(activity.getCacheDir(), "photo.png"), 800);
		pickFromPictureMenu(activity, 1);
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// The pick is wrapped in a chooser, so the real intent is the EXTRA_INTENT of what was
		// started.
		assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		File local = new File(Constants.PICTURE_DIR, "1-local");
		assertTrue(local.exists());
		assertEquals(local.getAbsolutePath(), storedPicture(activity));
		assertPictureShown(activity, 200);

		// The camera writes into the capture file, so its result comes back with no data intent.
		writePng(new File(Constants.PICTURE_DIR, "capture"), 1200);
		pickFromPictureMenu(activity, 2);
		IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) capture.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertPictureShown(activity, 300);

		// Updating the station keeps the local picture path instead of the server's picture.
		shadowOf(activity).clickMenuItem(R.id.update);
		settle();
		assertEquals(local.getAbsolutePath(), storedPicture(activity));
		// the list's download clears the mail address, so the station is fetched with its picture
		server.stations.get(1).picture = null;
		new UpdateStationsAsyncTask(activity).execute();
		settle();
		// A new station screen fetches the station again, and the stored path still names the
		// local file.
		Robolectric.buildActivity(StationActivity.class, activity.getIntent()).setup();
		settle();
		assertEquals(local.getAbsolutePath(), storedPicture(activity));

		pickFromPictureMenu(activity, 0);
		// Confirming the delete removes the file and resets the column to the value asserted
		// below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(local.exists());
		assertEquals("#REFRESH#", storedPicture(activity));
	}

	@Test
	public void phoneMailPricesAndLevelsStartTheirScreens() {
		StationActivity activity = openStation(2);
		activity.findViewById(R.id.phone_wrapper).performClick();
		// Phone and mail also go through choosers, and the dial intent uses a tel URI ending in
		// the shown number.
		Intent dial = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
		assertTrue(dial.getData().toString().endsWith("0911 445566"));

		activity.findViewById(R.id.email_wrapper).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("nordring@example.org", mail.getData().getSchemeSpecificPart());

		activity.findViewById(R.id.prices).performClick();
		// The prices and tanks screens get the station as the serializable extra "station", here
		// with id 1.
		assertEquals(1, ((Station) next(activity, PricesActivity.class).getIntent().getSerializableExtra("station")).id);
		activity.findViewById(R.id.levels).performClick();
		assertEquals(1, ((Station) next(activity, TanksActivity.class).getIntent().getSerializableExtra("station")).id);
	}

	@Test
	public void downloadsOfOneStationKeepTheDataOfTheOthers() {
		StationsActivity stations = loginToStations();
		// Opens Nordring first and then the station at position 0, downloading the prices and
		// tanks of each.
		for (int position : new int[] { 2, 0 }) {
			shadowOf(listView(stations)).performItemClick(position);
			StationActivity station = next(stations, StationActivity.class);
			settle();
			station.findViewById(R.id.prices).performClick();
			next(station, PricesActivity.class);
			station.findViewById(R.id.levels).performClick();
			next(station, TanksActivity.class);
			settle();
		}
		SQLiteDatabase db = new DatabaseHelper(stations).getReadableDatabase();
		// Nordring's three brands and two tanks must survive the second station's downloads, since
		// rows are counted by stationId.
		assertEquals(3, DatabaseUtils.queryNumEntries(db, "brand", "stationId=1"));
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "tank", "stationId=1"));
		db.close();
	}
}
