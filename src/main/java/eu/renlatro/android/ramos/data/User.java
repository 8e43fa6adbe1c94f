/*
 * Holds a user's names, password and token, and copies them to and from a database row using the
 * same column names in both directions.
 */
package eu.renlatro.android.ramos.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;

public class User extends BaseDataItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String firstName;

    public String lastName;

    public String name;

    public String password;

    public String token;

    @Override
    public void updateFromCursor(Cursor c) {
        // A failed read is only logged, as in the other data items.
        try {
            // A failing column stops the reads, so fields read before it hold the new values and
            // the rest keep their old ones.
            firstName = c.getString(c.getColumnIndex("firstName"));
            lastName = c.getString(c.getColumnIndex("lastName"));
            name = c.getString(c.getColumnIndex("name"));
            password = c.getString(c.getColumnIndex("password"));
            token = c.getString(c.getColumnIndex("token"));
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "Error updating from cursor", ex);
        }
    }

    @Override
    public ContentValues createContentValues() {
        // The keys match the columns read in updateFromCursor, so writing and reading back
        // restores every field.
        ContentValues values = new ContentValues();
        values.put("firstName", firstName);
        values.put("lastName", lastName);
        values.put("name", name);
        values.put("password", password);
        values.put("token", token);
        return values;
    }
}
