/*
 * Holds one tank of a station, with capacity, levels and brand, and copies it between a Cursor row
 * and ContentValues. The string id comes from the id attribute of the server's tank element. It is
 * the only field equals compares, which lets the tank sync find local rows missing from the server
 * list.
 */
package eu.renlatro.android.ramos.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;

public class Tank extends BaseDataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public int dbId;

    public int stationId;

    /**
     * Text id, unlike Station's int id; compared with String.equals.
     */
    public String id;

    /**
     * Whole number; the sync task truncates the parsed value.
     */
    public int capacity;

    public float maxLevel;

    public float minLevel;

    public float currentLevel;

    public String brand;

    @Override
    public void updateFromCursor(Cursor c) {

        // An exception stops the reads and is logged, leaving the remaining fields as before.
        try {
            dbId = c.getInt(c.getColumnIndex("_id"));
            capacity = c.getInt(c.getColumnIndex("capacity"));
            maxLevel = c.getFloat(c.getColumnIndex("maxLevel"));
            minLevel = c.getFloat(c.getColumnIndex("minLevel"));
            currentLevel = c.getFloat(c.getColumnIndex("currentLevel"));
            brand = c.getString(c.getColumnIndex("brand"));
            stationId = c.getInt(c.getColumnIndex("stationId"));
            id = c.getString(c.getColumnIndex("id"));
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "Error updating from cursor", ex);
        }
    }

    @Override
    public ContentValues createContentValues() {
        ContentValues values = new ContentValues();
        values.put("capacity", capacity);
        values.put("maxLevel", maxLevel);
        values.put("minLevel", minLevel);
        values.put("currentLevel", currentLevel);
        values.put("brand", brand);
        values.put("stationId", stationId);
        values.put("id", id);
        return values;
    }

    @Override
    public String toString() {
        // Uses Object's identity hash, so equal tanks can print different markers.
        return "[Tank @" + hashCode() + " id=" + id + " brand=" + brand + " stationId=" + stationId + "]";
    }

    public boolean equals(Object o) {
        return o != null && o instanceof Tank ? id.equals(((Tank) o).id) : false;
    }
}
