/*
 * Binds rows of a special-price cursor into item_specialprice views, reading the name, price and
 * lastUpdate columns directly from the cursor. The price uses a German-locale format with exactly
 * three fraction digits, so 1.2 shows as "1,200". lastUpdate is read as epoch milliseconds and
 * shown in the default date-time format.
 */
package eu.renlatro.android.ramos.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.renlatro.android.ramos.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

public class SpecialPricesAdapter extends CursorAdapter {

	private DecimalFormat	mDecimalFormat;

	public SpecialPricesAdapter( Context context, Cursor cursor ) {
		// Passing true turns on auto-requery, so the cursor is requeried when its content changes.
		super( context, cursor, true );
		this.mDecimalFormat = (DecimalFormat)DecimalFormat.getInstance( Locale.GERMANY );
		this.mDecimalFormat.setMaximumFractionDigits( 3 );
		this.mDecimalFormat.setMinimumFractionDigits( 3 );
	}

	@Override
	public void bindView( View view, Context context, Cursor cursor ) {
		( ( TextView )view.findViewById( R.id.name ) ).setText( cursor.getString( cursor.getColumnIndex( "name" ) ) );
		( ( TextView )view.findViewById( R.id.price ) ).setText( context.getString( R.string.format_euro, this.mDecimalFormat.format( cursor.getFloat( cursor.getColumnIndex( "price" ) ) ) ) );
		( ( TextView )view.findViewById( R.id.lastupdate ) ).setText( DateFormat.getDateTimeInstance().format( new Date( cursor.getLong( cursor.getColumnIndex( "lastUpdate" ) ) ) ) );
	}

	@Override
	public View newView( Context context, Cursor cursor, ViewGroup parent ) {
		return LayoutInflater.from( context ).inflate( R.layout.item_specialprice, parent, false );
	}
}
