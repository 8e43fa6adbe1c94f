/*
 * Downloads the full station list as XML and mirrors it into the "station" table, building a new
 * Station per station element and upserting it when the element ends. Pictures sent base64 encoded
 * are decoded and saved to a file named after the station id, whose path is stored in their place.
 * On update the stored icon is kept, and so is a stored picture ending in "-local". After a
 * complete parse, every stored station missing from the response is deleted, and the shared
 * database is closed whether or not parsing succeeds.
 */
package eu.renlatro.android.ramos.async;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import eu.renlatro.android.ramos.Constants;
import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.data.Station;
import eu.renlatro.android.ramos.helper.DatabaseHelper;
import eu.renlatro.android.ramos.helper.Helper;
import eu.renlatro.android.ramos.helper.RESTHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class UpdateStationsAsyncTask extends ModalAsyncTask {

    /**
     * Station of the element being parsed; replaced at each station start tag and filled by the
     * child listeners.
     */
    private Station mStation;
    /**
     * Decoded picture of the current station, cleared at each start tag so one station's picture
     * never carries over to the next.
     */
    private byte[] mPictureData;

    public UpdateStationsAsyncTask(Activity activity) {
        super(activity, activity.getString(R.string.pleasewait), null);
    }

    @Override
    protected Object performBackgroundTask() throws Exception {
        String result = RESTHelper.get(mActivity, mActivity.getString(R.string.rest_base_url) + "stations");

        final SQLiteDatabase db = new DatabaseHelper(mActivity).getWritableDatabase();

        // Every parsed station, used after the parse to decide which stored stations to delete.
        final List<Station> stations = new ArrayList<Station>();

        RootElement root = new RootElement("stations");
        root.getChild("station").setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                Log.d(getClass().getSimpleName(), "Updating station: " + mStation);

                // Save picture
                if (mPictureData != null) {
                    try {
                        // The picture goes to Constants.PICTURE_DIR under the station id; on
                        // success its absolute path replaces the picture value before the station
                        // is listed and stored, and a write error is only logged.
                        File file = new File(Constants.PICTURE_DIR, mStation.id + "");
                        file.getParentFile().mkdirs();
                        OutputStream out = new FileOutputStream(file);
                        try {
                            out.write(mPictureData);
                        }
                        finally {
                            out.close();
                        }

                        // Store filename in database
                        mStation.picture = file.getAbsolutePath();
                    }
                    catch (Exception e) {
                        Log.e(getClass().getSimpleName(), "Error saving picture to sdcard", e);
                    }
                }

                // Added before the database write, so the list holds the saved picture path when
                // there is one.
                stations.add(mStation);

                Cursor c = db.query("station",
                        null,
                        "id=?",
                        new String[] { mStation.id + ""},
                        null, null, null);

                // Upsert keyed by id; a new station is inserted with all values, the icon
                // included.
                if (c.getCount() == 0)
                    db.insert("station", null, mStation.createContentValues());
                else {
                    c.moveToFirst();
                    Station storedStation = new Station();
                    // The stored row is loaded only to inspect its picture.
                    storedStation.updateFromCursor(c);

                    ContentValues values = mStation.createContentValues();
                    // Icon is left out of updates, so a stored icon survives every refresh.
                    values.remove("icon");

                    // The local picture stays in the row, while mStation in the list keeps the
                    // remote value.
                    if (storedStation.picture != null && storedStation.picture.endsWith("-local")) {
                        Log.d(getClass().getSimpleName(), "Station " + storedStation.name + " has a local picture");
                        values.remove("picture");
                    }

                    db.update("station", values, "id=?", new String[] { mStation.id + "" });
                }
                c.close();
            }
        });
        root.getChild("station").setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                mStation = new Station();
                // The id comes from the attribute; a missing or non-numeric id makes
                // Integer.parseInt throw NumberFormatException.
                mStation.id = Integer.parseInt(attributes.getValue("id"));

                mPictureData = null;
            }
        });
        root.getChild("station").getChild("name").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.name = body;
            }
        });
        root.getChild("station").getChild("address").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // Expects "street, zip city": "Main Street 5, 12345 Springfield" gives street
                // "Main Street 5", zip "12345" and city "Springfield"; later city, zip or street
                // elements overwrite these.
                String[] parts = body.split(",");
                mStation.street = parts[0].trim();
                parts = parts[1].trim().split(" ");
                mStation.zip = parts[0].trim();
                mStation.city = parts[1].trim();
            }
        });
        root.getChild("station").getChild("city").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.city = body;
            }
        });
        root.getChild("station").getChild("zip").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.zip = body;
            }
        });
        root.getChild("station").getChild("street").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.street = body;
            }
        });
        root.getChild("station").getChild("latitude").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.latitude = Float.parseFloat(body);
            }
        });
        root.getChild("station").getChild("longitude").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.longitude = Float.parseFloat(body);
            }
        });
        root.getChild("station").getChild("phone").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.phone = body;
            }
        });
        root.getChild("station").getChild("email").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.email = body;
            }
        });
        root.getChild("station").getChild("picture").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                try {
                    // A decode failure is only logged and leaves mPictureData null, so no file is
                    // written for this station.
                    mPictureData = Helper.base64_decode(body);
                }
                catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Error decoding picture", e);
                }
            }
        });

        try {
            // Listeners run synchronously and each station is written at its end tag, so a failure
            // midway keeps the stations written before it and skips the deletion.
            Xml.parse(result, root.getContentHandler());

            // Remove deleted stations
            removeDeletedStations(stations, db);
        }
        finally {
            db.close();
        }

        return Boolean.TRUE;
    }

    /**
     * Scans all station rows and deletes by id each one that Station.equals matches with no entry
     * in the parsed list; an empty list removes every station.
     */
    private void removeDeletedStations(List<Station> stations, SQLiteDatabase db) {
        Log.d(getClass().getSimpleName(), "Checking for deleted stations");
        Cursor c = db.query("station", null, null, null, null, null, null);
        while (c.moveToNext()) {
            Station station = new Station();
            station.updateFromCursor(c);

            if (!stations.contains(station)) {
                Log.d(getClass().getSimpleName(), "Station " + station + " seems to have been deleted, removing from database");
                db.delete("station", "id=?", new String[] { station.id + "" });
            }
        }
        c.close();

    }
}
