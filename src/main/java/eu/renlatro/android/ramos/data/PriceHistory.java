/*
 * Holds one price history row (amount, set time, dismissed value, station, brand and diff) and
 * copies it between a Cursor row and ContentValues.
 */
package eu.renlatro.android.ramos.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;

/**
 * No equals override, so list lookups compare instances by identity.
 */
public class PriceHistory extends BaseDataItem implements Serializable {
    
    private static final long serialVersionUID = 1L;

    public int dbId;

    public float amount;

    public long setTime;
    
    public long dismissed;

    public int stationId;

    public String brand;

    public float diff;

    @Override
    public void updateFromCursor(Cursor c) {
        
        // Columns are read in order until an exception, which is logged; if reading dismissed
        // fails, stationId, brand and diff keep their earlier values.
        try {
            dbId = c.getInt(c.getColumnIndex("_id"));
            amount = c.getFloat(c.getColumnIndex("amount"));
            setTime = c.getLong(c.getColumnIndex("setTime"));
            dismissed = c.getLong(c.getColumnIndex("dismissed"));
            stationId = c.getInt(c.getColumnIndex("stationId"));
            brand = c.getString(c.getColumnIndex("brand"));
            diff = c.getFloat(c.getColumnIndex("diff"));
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "Error updating from cursor", ex);
        }
    }

    @Override
    public ContentValues createContentValues() {
        // _id is left out, so dbId never reaches the database.
        ContentValues values = new ContentValues();
        values.put("amount", amount);
        values.put("setTime", setTime);
        values.put("dismissed", dismissed);
        values.put("stationId", stationId);
        values.put("brand", brand);
        values.put("diff", diff);
        return values;
    }

}
