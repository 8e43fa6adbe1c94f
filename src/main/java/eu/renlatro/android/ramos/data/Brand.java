/*
 * Holds one brand price row of a station and converts it to and from the database; two brands are
 * equal when their station and name match.
 */
package eu.renlatro.android.ramos.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;

public class Brand extends BaseDataItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String Tag = "Brand";

    public int dbId;

    public int stationId;

    public String name;

    public float price;

    public long lastUpdate;

    @Override
    public void updateFromCursor(Cursor c) {
        
        // Reads stop at the first exception, which is logged; fields not yet read keep their
        // earlier values.
        try {
            dbId = c.getInt(c.getColumnIndex("_id"));
            name = c.getString(c.getColumnIndex("name"));
            Log.v(Tag, "Name: " + name);
            price = c.getFloat(c.getColumnIndex("price"));
            lastUpdate = c.getLong(c.getColumnIndex("lastUpdate"));
            stationId = c.getInt(c.getColumnIndex("stationId"));
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "Error updating from cursor", ex);
        }
    }

    @Override
    public ContentValues createContentValues() {
        // dbId is not written, so inserts and updates leave the _id column to the table.
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("price", price);
        values.put("lastUpdate", lastUpdate);
        values.put("stationId", stationId);
        return values;
    }

    
    @Override
    public String toString() {
        // hashCode is Object's identity hash here, so two equal brands print different markers.
        return "[Brand @" + hashCode() + " stationId=" + stationId + " name=" + name + "]"; 
    }
    
    @Override
    public boolean equals(Object obj) {
        // Two brands with the same stationId and name are equal whatever their price or
        // lastUpdate.
        if (obj != null && obj instanceof Brand) {
            Brand other = (Brand) obj;
            return other.stationId == stationId && other.name.equals(name);
        } else {
            return false;
        }
    }
}
