/*
 * Lists station rows from a cursor, each with its name, an address line and an optional icon from
 * the assets folder "icons". Fast-scroll sections come from an AlphabetIndexer over the name
 * column. The indexer is built from the cursor given to the constructor, so that cursor must be
 * non-null and contain "name".
 */
package eu.renlatro.android.ramos.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.data.Station;

import java.io.InputStream;

public class StationsAdapter extends CursorAdapter implements SectionIndexer {

	private Context			mContext;
	private AlphabetIndexer	mAlphabetIndexer;

	public StationsAdapter( Context context, Cursor cursor ) {
		super( context, cursor, true );
		this.mContext = context;
		// Each character of the alphabet string is one section; the first section is a space,
		// followed by A to Z and further characters.
		this.mAlphabetIndexer = new AlphabetIndexer( cursor, cursor.getColumnIndex( "name" ), " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c3\u201e\u00c3\u2013\u00c3\u0153" );
	}

	@Override
	public void bindView( View view, Context context, Cursor cursor ) {
		Station station = new Station();
		// The address line is built as "street, zip city", so street S, zip Z and city C give "S,
		// Z C".
		station.updateFromCursor( cursor );
		( ( TextView )view.findViewById( R.id.name ) ).setText( station.name );
		( ( TextView )view.findViewById( R.id.address ) ).setText( station.street + ", " + station.zip + " " + station.city );

		ImageView icon = ( ImageView )view.findViewById( R.id.icon );
		// A null or empty icon name hides the image with GONE, so the row leaves no gap for it; a
		// load failure does the same after logging.
		if ( station.icon != null && !"".equals( station.icon ) ) {
			try {
				InputStream in = this.mContext.getAssets().open( "icons/" + station.icon );
				icon.setImageBitmap( BitmapFactory.decodeStream( in ) );
				in.close();
				icon.setVisibility( View.VISIBLE );
			} catch ( Exception ex ) {
				Log.e( this.getClass().getSimpleName(), "Error loading icon", ex );
				icon.setVisibility( View.GONE );
			}
		} else {
			icon.setVisibility( View.GONE );
		}
	}

	@Override
	public View newView( Context context, Cursor cursor, ViewGroup parent ) {
		return LayoutInflater.from( context ).inflate( R.layout.item_station, parent, false );
	}

	@Override
	public int getPositionForSection( int section ) {
		return this.mAlphabetIndexer.getPositionForSection( section );
	}

	@Override
	public int getSectionForPosition( int position ) {
		// Falls back to section 0 when the indexer throws for a position, logging a warning
		// instead of passing the exception to the list.
		int retVal = 0;
		try {
			retVal = this.mAlphabetIndexer.getSectionForPosition( position );
		} catch ( Exception e ) {
			Log.w( this.getClass().getSimpleName(), "Error getting section for position", e );
		}
		return retVal;
	}

	@Override
	public Object[] getSections() {
		return this.mAlphabetIndexer.getSections();
	}
}
