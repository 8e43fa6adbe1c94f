/*
 * Changes a brand's price in two steps. It first PUTs an XML body with the new price to the
 * brand's station resource. It then records the old price as a pricehistory row and writes the new
 * price and time to the brand row. A failing PUT throws before the database is touched.
 */
package eu.renlatro.android.ramos.async;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Xml;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.data.Brand;
import eu.renlatro.android.ramos.data.PriceHistory;
import eu.renlatro.android.ramos.helper.DatabaseHelper;
import eu.renlatro.android.ramos.helper.RESTHelper;

import java.io.StringWriter;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlSerializer;

/**
 * AsyncTask zum Setzen eines Preises
 * 
 */
public class SetPriceAsyncTask extends ModalAsyncTask {
	
	private String		Tag="SetPriceAsyncTask";
	private Brand	mBrand;
	private float		mNewPrice;

	public SetPriceAsyncTask( Activity activity, Brand brand, float newPrice ) {
		super( activity, activity.getString( R.string.pleasewait ), null );
		this.mBrand = brand;
		this.mNewPrice = newPrice;
	}

	@Override
	protected Object performBackgroundTask() throws Exception {
		Log.v(Tag, mBrand.name + " wird zu:");
		
		// The request URL replaces only spaces in the brand name with %20 and leaves other
		// characters as they are, so "Super Plus" becomes "Super%20Plus".
		Log.v(Tag, URLEncoder.encode(mBrand.name,"UTF-8"));
		// an REST uebertragen
		RESTHelper.put( this.mActivity, this.mActivity.getString( R.string.rest_base_url ) + "station/" + this.mBrand.stationId + "/" + this.mBrand.name.replace( " ", "%20" ),
				this.createXMLContent() );
		// in DB speichern
		SQLiteDatabase db = new DatabaseHelper( this.mActivity ).getWritableDatabase();
		
		// PriceHistory
		PriceHistory priceHistory = new PriceHistory();
		priceHistory.brand = this.mBrand.name;
		// The history row keeps the previous price and its setTime, while dismissed records when
		// that price was replaced.
		priceHistory.setTime = this.mBrand.lastUpdate;
		priceHistory.dismissed = System.currentTimeMillis();
		priceHistory.stationId = this.mBrand.stationId;		
		priceHistory.amount = this.mBrand.price;
		// diff is old minus new, so lowering 1.50 to 1.45 stores about 0.05, and a raise stores a
		// negative value.
		priceHistory.diff = this.mBrand.price - mNewPrice;
		db.insert( "pricehistory", null, priceHistory.createContentValues() );		
		
		// Brand
		this.mBrand.price = this.mNewPrice;
		this.mBrand.lastUpdate = System.currentTimeMillis();
		// The brand row is matched by stationId and name together.
		db.update( "brand", this.mBrand.createContentValues(), "stationId=? AND name=?", new String[] { this.mBrand.stationId + "", this.mBrand.name } );
		db.close();
		return Boolean.TRUE;
	}

	private String createXMLContent() throws Exception {
		StringWriter writer = new StringWriter();
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput( writer );
		// Passing true writes standalone="yes" into the XML declaration.
		xml.startDocument( "UTF-8", true );
		xml.startTag( null, "brandPrice" );
		xml.startTag( null, "price" );
		// The price text is the float's Java string form with a dot, such as "1.459", independent
		// of the German display format.
		xml.text( mNewPrice +"" );
		xml.endTag( null, "price" );
		xml.endTag( null, "brandPrice" );
		xml.endDocument();
		return writer.toString();
	}
}
