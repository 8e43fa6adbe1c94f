/*
 * Binds the brand column of each tank cursor row to the name view of an item_tank row, with flags
 * 0 so automatic requery and content observing stay off.
 */
package eu.renlatro.android.ramos.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

import eu.renlatro.android.ramos.R;

public class TanksAdapter extends SimpleCursorAdapter {

	public TanksAdapter( Context context, Cursor cursor ) {
		super( context, R.layout.item_tank, cursor, new String[] { "brand" }, new int[] { R.id.name }, 0 );
	}
}
