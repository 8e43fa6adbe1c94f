/*
 * Holds one station record with address, contact and location fields and copies it between a
 * Cursor row and ContentValues. The server id is kept apart from the local dbId, and equality uses
 * the server id only.
 */
package eu.renlatro.android.ramos.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;

public class Station extends BaseDataItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Local row key read from _id; createContentValues does not write it back.
     */
    public int dbId;

    /**
     * Server-side station id, stored in the id column and compared by equals.
     */
    public int id;

    public String name;

    public String city;

    public float latitude;

    public float longitude;

    public String email;

    public String phone;

    public String zip;

    public String street;

    public String icon;

    public String picture;

    @Override
    public void updateFromCursor(Cursor c) {
        // Columns are read in a fixed order; an exception is logged and leaves every field after
        // it unchanged.
        try {
            dbId = c.getInt(c.getColumnIndex("_id"));
            city = c.getString(c.getColumnIndex("city"));
            email = c.getString(c.getColumnIndex("email"));
            icon = c.getString(c.getColumnIndex("icon"));
            id = c.getInt(c.getColumnIndex("id"));
            latitude = c.getFloat(c.getColumnIndex("latitude"));
            longitude = c.getFloat(c.getColumnIndex("longitude"));
            name = c.getString(c.getColumnIndex("name"));
            phone = c.getString(c.getColumnIndex("phone"));
            picture = c.getString(c.getColumnIndex("picture"));
            street = c.getString(c.getColumnIndex("street"));
            zip = c.getString(c.getColumnIndex("zip"));
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "Error updating from cursor", ex);
        }
    }

    @Override
    public ContentValues createContentValues() {
        // All fields but dbId are written, so updating a row never changes its _id.
        ContentValues values = new ContentValues();
        values.put("city", city);
        values.put("icon", icon);
        values.put("email", email);
        values.put("id", id);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("name", name);
        values.put("phone", phone);
        values.put("picture", picture);
        values.put("street", street);
        values.put("zip", zip);
        return values;
    }

    @Override
    public boolean equals(Object o) {
        // Stations with the same id are equal even if their name or location differ.
        return o != null && o instanceof Station && ((Station) o).id == id;
    }
    
    
}
