/*
 * Downloads one station's tank list as XML from the REST service and stores each tank in the local
 * tank table. It then deletes that station's local rows whose tank is no longer listed. SAX
 * element listeners drive the parsing and share the mTank field: the tank start listener creates
 * it, the child text listeners fill it, and the tank end listener saves it and adds it to the
 * server list. Deletion has to wait until parsing ends, when that list is complete. onPostExecute
 * then reports an error or records the update time.
 */
package eu.renlatro.android.ramos.async;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.data.Tank;
import eu.renlatro.android.ramos.helper.DatabaseHelper;
import eu.renlatro.android.ramos.helper.Helper;
import eu.renlatro.android.ramos.helper.RESTHelper;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class UpdateTanksAsyncTask extends ModalAsyncTask {
    
    /**
     * Tank being built by the currently open tank element; it is replaced at each start tag, so
     * listeners only touch the tank whose element is open.
     */
    private Tank mTank;

    private int mStationId;

    public UpdateTanksAsyncTask(Activity activity, int stationId) {
        super(activity, activity.getString(R.string.pleasewait), null);
        
        mStationId = stationId;
    }

    @Override
    protected Object performBackgroundTask() throws Exception {
        
        // For example, with mStationId 7 the request is the base URL followed by station/7/tanks.
        String request = mActivity.getString(R.string.rest_base_url) + "station/" + mStationId + "/tanks";
        String response = RESTHelper.get(mActivity, request);
        
        final List<Tank> serverTanks = new ArrayList<Tank>();

        RootElement root = new RootElement("tanks");
        root.getChild("tank").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                mTank = new Tank();
                mTank.stationId = mStationId;
                mTank.id = attributes.getValue("id");
            }
        });
        root.getChild("tank").setEndElementListener(new EndElementListener() {
            public void end() {
                Log.d(getClass().getSimpleName(), "Updating tank: " + mTank);
                serverTanks.add(mTank);

                // Upsert keyed on stationId and brand, not on the tank id: a row of this station
                // with the same brand is overwritten, otherwise a new row is inserted. Each tank
                // opens and closes its own database handle.
                SQLiteDatabase db = new DatabaseHelper(mActivity).getWritableDatabase();
                Cursor c = db.query("tank", null,
                        "stationId=? AND brand=?",
                        new String[] { "" + mStationId, mTank.brand }, null, null, null);
                if (c.getCount() == 0) {
                    db.insert("tank", null, mTank.createContentValues());
                } else {
                    db.update("tank", mTank.createContentValues(),
                            "stationId=? AND brand=?",
                            new String[] { "" + mStationId, mTank.brand });
                }
                c.close();
                db.close();
            }
        });
        root.getChild("tank").getChild("brand").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                mTank.brand = body;
            }
        });
        root.getChild("tank").getChild("capacity").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Capacity is parsed as a float and truncated toward zero, so "1500.7" is stored
                // as 1500; a non-numeric body throws NumberFormatException out of the parse.
                mTank.capacity = (int) Float.parseFloat(body);
            }
        });
        root.getChild("tank").getChild("maxLevel").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                mTank.maxLevel = Float.parseFloat(body);
            }
        });
        root.getChild("tank").getChild("minLevel").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                mTank.minLevel = Float.parseFloat(body);
            }
        });
        root.getChild("tank").getChild("currentLevel").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                mTank.currentLevel = Float.parseFloat(body);
            }
        });
        // Listeners run synchronously during this call in document order, so each child text
        // listener has filled mTank before the tank end listener saves it.
        Xml.parse(response, root.getContentHandler());
        
        SQLiteDatabase db = new DatabaseHelper(mActivity).getWritableDatabase();
        // Runs only after parsing, when serverTanks holds every listed tank; run earlier, it would
        // delete rows for tanks not yet parsed.
        removeDeletedTanks(serverTanks, db);
        db.close();
        
        return Boolean.TRUE;
    }

    /**
     * Every tank row of this station is checked. A row whose id is not in the server list is
     * deleted, because Tank.equals compares id only.
     */
    private void removeDeletedTanks(List<Tank> serverTanks, SQLiteDatabase db) {
        // Check if a tank has been deleted (ie not contained in server list)
        Log.d(getClass().getSimpleName(), "Checking for deleted tanks");
        Cursor c = db.query("tank", null, "stationId=?", new String[] { "" + mStationId }, null, null, null);
        while (c.moveToNext()) {
            Tank localTank = new Tank();
            localTank.updateFromCursor(c);
            if (!serverTanks.contains(localTank)) {
                Log.d(getClass().getSimpleName(), "Tank " + localTank + " seems to have been deleted, removing from database");
                // The delete matches on id alone, so it removes rows with that id in any station.
                db.delete("tank",
                        "id=?",
                        new String[] { localTank.id });
            }
        }
        c.close();
    }
    
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        
        // An Exception result shows an error toast, a null result does nothing, and any other
        // result stores the current time in milliseconds under the preference key below.
        if (result instanceof Exception) {
            Helper.showToastForRESTException(mActivity, (Exception) result);
        } else if (result != null) {
            
            PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putLong("last_upadte_tanks", System.currentTimeMillis())
                .commit();
            
        }
    }

}
