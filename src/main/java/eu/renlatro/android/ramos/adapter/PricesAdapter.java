/*
 * Shows an expandable list where each group row is one brand at a station, with its current price,
 * last update time and an up or down arrow. Each group's children are its three newest
 * pricehistory rows. Group and child cursor rows become Brand and PriceHistory objects before
 * binding, and the group binder queries the shared database to choose the arrow. Tapping a group's
 * star opens SpecialPricesActivity for that brand.
 */
package eu.renlatro.android.ramos.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.activities.SpecialPricesActivity;
import eu.renlatro.android.ramos.data.Brand;
import eu.renlatro.android.ramos.data.PriceHistory;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

public class PricesAdapter extends CursorTreeAdapter {

	private Context					mContext;
	private SQLiteDatabase			mDatabase;
	private DecimalFormat			mDecimalFormat;

	public PricesAdapter( Cursor cursor, Context context, SQLiteDatabase database ) {
		super( cursor, context, true );
		this.mContext = context;
		this.mDatabase = database;
		// Prices use a German-locale format with exactly three fraction digits, so 1.5 becomes
		// "1,500" before it goes into the format_euro string.
		this.mDecimalFormat = (DecimalFormat)DecimalFormat.getInstance( Locale.GERMANY );
		this.mDecimalFormat.setMaximumFractionDigits( 3 );
		this.mDecimalFormat.setMinimumFractionDigits( 3 );
	}

	@Override
	protected void bindChildView( View view, final Context context, Cursor cursor, boolean isLastChild ) {
		final PriceHistory priceHistory = new PriceHistory();
		priceHistory.updateFromCursor( cursor );
		TextView price = ( TextView )view.findViewById( R.id.price );
		price.setText( context.getString( R.string.format_euro, this.mDecimalFormat.format( priceHistory.amount ) ) );
		TextView lastUpdate = ( TextView )view.findViewById( R.id.lastupdate );
		lastUpdate.setText( DateFormat.getDateTimeInstance().format( new Date( priceHistory.setTime ) ) );
		ImageView arrow = ( ImageView )view.findViewById( R.id.arrow );
		// Only a positive diff gives the up arrow; zero or negative gives down. SetPriceAsyncTask
		// stores diff as old minus new price, so a change from 1.50 to 1.45 stores about 0.05 and
		// shows up.
		arrow.setImageResource( priceHistory.diff > 0.0f ? R.drawable.arrow_small_up : R.drawable.arrow_small_down );
		// The background is set on every bind because a recycled child view can move between last
		// and non-last positions.
		if (isLastChild) {
			view.findViewById( R.id.child_background ).setBackgroundResource( R.drawable.price_last_child_background );
		}
		else {
			view.findViewById( R.id.child_background ).setBackgroundResource( R.drawable.price_child_background );
		}
	}

	@Override
	protected void bindGroupView( View view, Context context, Cursor cursor, boolean isExpanded ) {
		final Brand brand = new Brand();
		brand.updateFromCursor( cursor );
		( ( TextView )view.findViewById( R.id.name ) ).setText( brand.name );
		TextView price = ( TextView )view.findViewById( R.id.price );
		price.setText( context.getString( R.string.format_euro, this.mDecimalFormat.format( brand.price ) ) );
		TextView lastUpdate = ( TextView )view.findViewById( R.id.lastupdate );
		lastUpdate.setText( DateFormat.getDateTimeInstance().format( new Date( brand.lastUpdate ) ) );
		Cursor cursorSpecials = this.mDatabase.query( "specialprice", null, "stationId=? AND brand=?", new String[] { brand.stationId + "", brand.name }, null, null, null );
		View star = view.findViewById( R.id.star );
		// Each bind creates a new Brand, so this listener captures this row's brand and sends it
		// as the "brand" extra.
		star.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				PricesAdapter.this.mContext.startActivity( new Intent( PricesAdapter.this.mContext, SpecialPricesActivity.class ).putExtra( "brand", brand ) );
			}
		} );

		cursorSpecials.close();
		// Pfeile
		ImageView arrow = ( ImageView )view.findViewById( R.id.arrow );
		// Only the newest history row for this station and brand is read, ordered by setTime
		// descending.
		Cursor cursorPrices = this.mDatabase.query( "pricehistory", null, "stationId=? AND brand=?", new String[] { brand.stationId + "", brand.name }, null, null, "setTime DESC", "1" );
		if ( cursorPrices.moveToFirst() ) {
			// The newest history amount is the price before the last change: a current 1.45
			// against 1.50 shows the down arrow, and equal prices also show down.
			if ( brand.price > cursorPrices.getFloat( cursorPrices.getColumnIndex( "amount" ) ) ) {
				arrow.setImageResource( R.drawable.arrow_up );
			}
			else {
				arrow.setImageResource( R.drawable.arrow_down );
			}
			arrow.setVisibility( View.VISIBLE );
		}
		else {
			// Without history the arrow is INVISIBLE rather than GONE, so the row keeps its space.
			arrow.setVisibility( View.INVISIBLE );
		}
		cursorPrices.close();
	}

	@Override
	protected Cursor getChildrenCursor( Cursor groupCursor ) {
		// Reads stationId and name from the current group row, so the group cursor must contain
		// both columns; children are limited to three, newest first.
		return this.mDatabase.query( "pricehistory", null, "stationId=? AND brand=?",
				new String[] { groupCursor.getInt( groupCursor.getColumnIndex( "stationId" ) ) + "", groupCursor.getString( groupCursor.getColumnIndex( "name" ) ) }, null, null, "setTime DESC", "3" );
	}

	@Override
	protected View newChildView( Context context, Cursor cursor, boolean isLastChild, ViewGroup parent ) {
		// The last child gets its own layout, matching the background chosen in bindChildView.
		if (isLastChild) {
			return LayoutInflater.from( context ).inflate( R.layout.item_price_last_child, parent, false );
		}
		else {
			return LayoutInflater.from( context ).inflate( R.layout.item_price_child, parent, false );
		}
	}

	@Override
	protected View newGroupView( Context context, Cursor cursor, boolean isExpanded, ViewGroup parent ) {
		return LayoutInflater.from( context ).inflate( R.layout.item_price_group, parent, false );
	}
}
