/*
 * Fetches a single station as XML, parses it with android.sax listeners into the Station given to
 * the constructor, stores it in the "station" table and returns it. When the station's picture
 * field holds "#REFRESH#", the request asks for the picture, which arrives base64 encoded, is
 * decoded and written to a file named after the station id. All listeners share one writable
 * database that is opened before the parse and closed after it, even when the parse fails. On
 * update, the icon column is never overwritten and a stored picture ending in "-local" takes
 * precedence over the remote one.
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
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class UpdateStationAsyncTask extends ModalAsyncTask {

    /**
     * Station being refreshed; the listeners fill this same object and it is returned, so the
     * caller's instance is changed in place.
     */
    private Station mStation;
    /**
     * Decoded picture bytes of the station element; reset at its start tag, so a failed decode or
     * a missing picture element writes no file.
     */
    private byte[] mPictureData;

    public UpdateStationAsyncTask(Activity activity, Station station) {
        super(activity, activity.getString(R.string.pleasewait), null);
        this.mStation = station;
    }

    @Override
    protected Object performBackgroundTask() throws Exception {
        // Stays null unless a picture is wanted, so the usual GET carries no extra parameters.
        Map<String, String> params = null;
        if ("#REFRESH#".equals(mStation.picture)) {
            Log.d(getClass().getSimpleName(), "Picture requested");
            params = new HashMap<String, String>();
            params.put("needpicture", "1");
        }

        String result = RESTHelper.get(mActivity, mActivity.getString(R.string.rest_base_url) + "station/" + mStation.id, params);

        // Shared by the end listener, which needs it final to capture it.
        final SQLiteDatabase db = new DatabaseHelper(mActivity).getWritableDatabase();

        RootElement root = new RootElement("station");
        root.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                Log.d(getClass().getSimpleName(), "Updating station: " + mStation);

                // Save picture
                if (mPictureData != null) {
                    try {
                        // The file name is the station id under Constants.PICTURE_DIR, with
                        // missing directories created first; on success its absolute path replaces
                        // the picture value that is stored, and any I/O error is only logged,
                        // leaving the picture value as received.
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

                Cursor c = db.query("station",
                        null,
                        "id=?",
                        new String[] { mStation.id + ""},
                        null, null, null);

                // Upsert keyed by id: a missing row is inserted with all values, the icon
                // included.
                if (c.getCount() == 0)
                    db.insert("station", null, mStation.createContentValues());
                else {
                    ContentValues values = mStation.createContentValues();

                    c.moveToFirst();
                    // The picture column is looked up by name in the first matching row.
                    String picture = c.getString(c.getColumnIndex("picture"));
                    // A stored picture ending in "-local" is kept, in the returned Station too,
                    // and the remote value is dropped from the update.
                    if (picture != null && picture.endsWith("-local")) {
                        Log.d(getClass().getSimpleName(), "Station '" + mStation.name + "' has a local picture, not updating remote picture");
                        values.remove("picture");
                        mStation.picture = picture;
                    }

                    // Leaving icon out of the update keeps the stored icon across refreshes.
                    values.remove("icon");

                    // Reached when a picture was asked for but no file was saved and no local
                    // picture exists; the placeholder is cleared in both the object and the row,
                    // so "#REFRESH#" with no picture element ends as picture null.
                    if ("#REFRESH#".equals(mStation.picture)) {
                        mStation.picture = null;
                        values.putNull("picture");
                    }

                    db.update("station", values, "id=?", new String[] { mStation.id + "" });
                }
                c.close();
            }
        });
        root.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                // Only the id comes from the start tag; mStation is reused, so fields absent from
                // the XML keep their earlier values.
                mStation.id = Integer.parseInt(attributes.getValue("id"));

                mPictureData = null;
            }
        });
        root.getChild("name").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.name = body;
            }
        });
        root.getChild("address").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // Expects "street, zip city": "Main Street 5, 12345 Springfield" gives street
                // "Main Street 5", zip "12345" and city "Springfield"; separate city, zip or
                // street elements parsed later overwrite these.
                String[] parts = body.split(",");
                mStation.street = parts[0].trim();
                parts = parts[1].trim().split(" ");
                mStation.zip = parts[0].trim();
                mStation.city = parts[1].trim();
            }
        });
        root.getChild("city").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.city = body;
            }
        });
        root.getChild("zip").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.zip = body;
            }
        });
        root.getChild("street").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.street = body;
            }
        });
        root.getChild("latitude").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.latitude = Float.parseFloat(body);
            }
        });
        root.getChild("longitude").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.longitude = Float.parseFloat(body);
            }
        });
        root.getChild("phone").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.phone = body;
            }
        });
        root.getChild("email").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mStation.email = body;
            }
        });
        root.getChild("picture").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                try {
                    // A decode failure is only logged and leaves mPictureData null, so no file is
                    // written.
                    mPictureData = Helper.base64_decode(body);
                }
                catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Error decoding picture", e);
                }
            }
        });

        try {
            Xml.parse(result, root.getContentHandler());
        }
        finally {
            db.close();
        }

        // Returned so the caller sees the values as stored, including a saved picture path or a
        // kept local picture.
        return mStation;
    }
}
