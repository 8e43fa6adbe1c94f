/*
 * Lists the image files in the assets folder "icons" as the adapter's string items and shows each
 * one as a decoded bitmap in an item_icon row. Items are bare file names, so getView rebuilds the
 * asset path as "icons/" plus the name.
 */
package eu.renlatro.android.ramos.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import eu.renlatro.android.ramos.R;

import java.io.InputStream;

public class IconsAdapter extends ArrayAdapter<String> {

	public IconsAdapter( Context context ) {
		super( context, R.layout.item_icon );
		try {
			// If listing throws, the error is logged and the adapter keeps whatever items were
			// added before the failure, possibly none.
			String[] icons = context.getAssets().list( "icons" );
			for ( String icon : icons ) {
				this.add( icon );
			}
		} catch ( Exception ex ) {
			Log.e( this.getClass().getSimpleName(), "Error listing icons", ex );
		}
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		// A fresh row is inflated on every call; convertView is not reused.
		View row = LayoutInflater.from( this.getContext() ).inflate( R.layout.item_icon, parent, false );
		try {
			ImageView icon = ( ImageView )row.findViewById( R.id.icon );
			InputStream in = this.getContext().getAssets().open( "icons/" + this.getItem( position ) );
			icon.setImageBitmap( BitmapFactory.decodeStream( in ) );
			in.close();
		} catch ( Exception ex ) {
			Log.e( this.getClass().getSimpleName(), "Error loading icon", ex );
		}
		return row;
	}
}
