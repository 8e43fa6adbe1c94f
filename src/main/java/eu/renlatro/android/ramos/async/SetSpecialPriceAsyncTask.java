/*
 * Sets a special price for a named entry under a station's brand. It PUTs XML with the entry name
 * and new price to the brand's "special" REST resource. It then inserts or updates the matching
 * specialprice row with the new price and the current time. The database is written only after the
 * PUT returns without throwing.
 */
package eu.renlatro.android.ramos.async;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.data.SpecialPrice;
import eu.renlatro.android.ramos.helper.DatabaseHelper;
import eu.renlatro.android.ramos.helper.RESTHelper;

import java.io.StringWriter;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlSerializer;

/**
 * AsyncTask zum Setzen eines Sonderpreises
 * 
 */
public class SetSpecialPriceAsyncTask extends ModalAsyncTask {
	
	private String		Tag="SetSpecialPriceAsyncTask";
	private SpecialPrice	mSpecialPrice;
	private float			mNewPrice;

	public SetSpecialPriceAsyncTask( Activity activity, SpecialPrice specialPrice, float newPrice ) {
		super( activity, activity.getString( R.string.pleasewait ), null );
		this.mSpecialPrice = specialPrice;
		this.mNewPrice = newPrice;
	}

	@Override
	protected Object performBackgroundTask() throws Exception {
		// an REST uebertragen
		String url = this.mActivity.getString( R.string.rest_base_url ) + "station/" + this.mSpecialPrice.stationId + "/" + URLEncoder.encode( this.mSpecialPrice.brand, "UTF-8" ).replace( "+", "%20" ) + "/special";
		// URLEncoder uses form encoding, which turns spaces into "+", so those are replaced by
		// %20: "Super Plus" becomes "Super%20Plus". A literal plus is already encoded as %2B, so
		// only spaces change.
		RESTHelper.put( this.mActivity, url, this.createXMLContent() );
		// in DB speichern
		SQLiteDatabase db = new DatabaseHelper( this.mActivity ).getWritableDatabase();
		// Sonderpreis
		this.mSpecialPrice.price = this.mNewPrice;
		this.mSpecialPrice.lastUpdate = System.currentTimeMillis();
		// A row is identified by stationId, brand and name together; the match count decides
		// between insert and update.
		Cursor c = db.query( "specialprice", null, "stationId=? AND brand=? AND name=?", new String[] { this.mSpecialPrice.stationId + "", this.mSpecialPrice.brand, this.mSpecialPrice.name }, null, null, null );
    if ( c.getCount() == 0 ) {
      db.insert( "specialprice", null, this.mSpecialPrice.createContentValues() );
    } else {
      db.update( "specialprice", this.mSpecialPrice.createContentValues(), "stationId=? AND brand=? AND name=?", new String[] { this.mSpecialPrice.stationId + "", this.mSpecialPrice.brand,
          this.mSpecialPrice.name } );
    }
    c.close();
		db.close();
		return Boolean.TRUE;
	}

	private String createXMLContent() throws Exception {
		StringWriter writer = new StringWriter();
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput( writer );
		xml.startDocument( "UTF-8", true );
		xml.startTag( null, "specialPrice" );
		// The name goes in an attribute of specialPrice and the price in a child element, in float
		// string form such as "1.299".
		xml.attribute( null, "name", this.mSpecialPrice.name );
		xml.startTag( null, "price" );
		xml.text( this.mNewPrice + "" );
		xml.endTag( null, "price" );
		xml.endTag( null, "specialPrice" );
		xml.endDocument();
		return writer.toString();
	}
}
