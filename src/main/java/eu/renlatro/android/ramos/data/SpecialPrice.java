/*
 * Holds one named special price of a station and brand and copies it between a Cursor row and
 * ContentValues, in the same way as Brand.
 */
package eu.renlatro.android.ramos.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;

/**
 * Without an equals override, instances compare by identity.
 */
public class SpecialPrice extends BaseDataItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int dbId;

    public int stationId;

    public String name;

    public float price;

    public long lastUpdate;

    public String brand;

    @Override
    public void updateFromCursor(Cursor c) {
        
        // Any exception ends the reads and is logged; fields after the failing one are left as
        // they were.
        try {
            dbId = c.getInt(c.getColumnIndex("_id"));
            name = c.getString(c.getColumnIndex("name"));
            price = c.getFloat(c.getColumnIndex("price"));
            lastUpdate = c.getLong(c.getColumnIndex("lastUpdate"));
            stationId = c.getInt(c.getColumnIndex("stationId"));
            brand = c.getString(c.getColumnIndex("brand"));
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "Error updating from cursor", ex);
        }
    }

    @Override
    public ContentValues createContentValues() {
        // Every field but dbId is written.
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("price", price);
        values.put("lastUpdate", lastUpdate);
        values.put("brand", brand);
        values.put("stationId", stationId);
        return values;
    }
}
