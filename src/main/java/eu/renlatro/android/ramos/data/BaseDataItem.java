/*
 * Contract for rows that map between a database Cursor and ContentValues.
 */
package eu.renlatro.android.ramos.data;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class BaseDataItem {
    public abstract void updateFromCursor(Cursor c);
    
    public abstract ContentValues createContentValues();
}
