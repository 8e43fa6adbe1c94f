/*
 * Downloads one station's brand list as XML, parses it with android.sax listeners and mirrors it
 * into the local SQLite "brand" and "specialprice" tables. A start listener puts a fresh Brand or
 * SpecialPrice into a field, child text listeners fill it in, and the end listener inserts or
 * updates the row keyed by station and name. After the parse, the station's stored brands that the
 * response no longer contains are deleted. On completion, a successful run records the update time
 * in the default shared preferences, and an exception result is shown as a toast.
 */
package eu.renlatro.android.ramos.async;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import eu.renlatro.android.ramos.R;
import eu.renlatro.android.ramos.data.Brand;
import eu.renlatro.android.ramos.data.SpecialPrice;
import eu.renlatro.android.ramos.helper.DatabaseHelper;
import eu.renlatro.android.ramos.helper.Helper;
import eu.renlatro.android.ramos.helper.RESTHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class UpdateBrandsAsyncTask extends ModalAsyncTask {

    /**
     * Station whose brands are fetched; it is copied into every parsed Brand and SpecialPrice and
     * is part of the key for every query and delete.
     */
    private int mStationId;
    /**
     * Brand being parsed, replaced at each brand start tag and filled by the child listeners until
     * its end tag, so all brand listeners depend on the parser's event order.
     */
    private Brand mBrand;
    /**
     * Special price being parsed, built the same way inside the current brand.
     */
    private SpecialPrice mSpecialPrice;

    public UpdateBrandsAsyncTask(Activity activity, int stationId) {
        super(activity, activity.getString(R.string.pleasewait), null);
        this.mStationId = stationId;
    }

    @Override
    protected Object performBackgroundTask() throws Exception {
        // Get brands
        String result = RESTHelper.get(mActivity, mActivity.getString(R.string.rest_base_url) + "station/" + mStationId + "/brands");

        // Collects every parsed brand so removeDeletedBrands can tell afterwards which stored rows
        // the server no longer lists.
        final List<Brand> serverBrands = new ArrayList<Brand>();

        RootElement root = new RootElement("brands");
        root.getChild("brand").setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                // A new object per brand element keeps one brand's values from leaking into the
                // next; fields absent from the XML keep Brand's defaults.
                mBrand = new Brand();
                mBrand.stationId = mStationId;
            }
        });
        root.getChild("brand").setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                Log.d(getClass().getSimpleName(), "Updatind brand: " + mBrand);

                serverBrands.add(mBrand);

                // Each brand end opens and closes its own writable database, and rows are written
                // as they are parsed, so a parse that fails midway keeps the earlier brands and
                // skips the deletion step.
                SQLiteDatabase db = new DatabaseHelper(mActivity).getWritableDatabase();
                Cursor c = db.query("brand",
                        null,
                        "stationId=? AND name=?",
                        new String[] { mStationId + "", mBrand.name },
                        null, null, null);

                // Upsert keyed by station and name: with no matching row the brand is inserted,
                // otherwise the matching row is overwritten with all of its values.
                if (c.getCount() == 0) {
                    db.insert("brand", null, mBrand.createContentValues());
                }
                else {
                    db.update("brand", mBrand.createContentValues(), "stationId=? AND name=?", new String[] { mStationId + "", mBrand.name });
                }
                c.close();
                db.close();
            }
        });
        root.getChild("brand").getChild("name").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mBrand.name = body;
            }
        });
        root.getChild("brand").getChild("price").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // A price that Float.parseFloat cannot read throws NumberFormatException, which
                // this listener does not catch.
                mBrand.price = Float.parseFloat(body);
            }
        });
        root.getChild("brand").getChild("lastUpdate").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                try {
                    // A new SimpleDateFormat is built per call from the pattern resource; on
                    // ParseException the text is only logged and lastUpdate keeps its previous
                    // value.
                    mBrand.lastUpdate = new SimpleDateFormat(mActivity.getString(R.string.rest_date_format)).parse(body).getTime();
                }
                catch (ParseException e) {
                    Log.w(getClass().getSimpleName(), "Error parsing date:" + body, e);
                }
            }
        });

        // Path brands/brand/specialPrices/specialPrice; a special price is identified by its
        // "name" attribute, not by a child element.
        Element specialPrice = root.getChild("brand").getChild("specialPrices").getChild("specialPrice");

        specialPrice.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                mSpecialPrice = new SpecialPrice();
                mSpecialPrice.stationId = mStationId;
                // Copies the brand name as known at this point, so the brand's name element must
                // come before its specialPrices for the key to be set.
                mSpecialPrice.brand = mBrand.name;
                mSpecialPrice.name = attributes.getValue("name");
            }
        });
        specialPrice.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                Log.d(getClass().getSimpleName(), "Updating special price: " + mSpecialPrice);

                // Same per-element upsert as for brands, keyed by station, brand and name;
                // removeDeletedBrands only deletes brand rows, so special-price rows are not
                // removed here.
                SQLiteDatabase db = new DatabaseHelper(mActivity).getWritableDatabase();
                Cursor c = db.query("specialprice",
                        null,
                        "stationId=? AND brand=? AND name=?",
                        new String[] { mStationId + "", mSpecialPrice.brand, mSpecialPrice.name },
                        null, null, null);

                if (c.getCount() == 0) {
                    db.insert("specialprice", null, mSpecialPrice.createContentValues());
                }
                else {
                    db.update("specialprice",
                            mSpecialPrice.createContentValues(),
                            "stationId=? AND brand=? AND name=?",
                            new String[] { mStationId + "", mSpecialPrice.brand, mSpecialPrice.name });
                }
                c.close();
                db.close();
            }
        });
        specialPrice.getChild("price").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                mSpecialPrice.price = Float.parseFloat(body);
            }
        });
        specialPrice.getChild("lastUpdate").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                try {
                    mSpecialPrice.lastUpdate = new SimpleDateFormat(mActivity.getString(R.string.rest_date_format)).parse(body).getTime();
                }
                catch (ParseException e) {
                    Log.w(getClass().getSimpleName(), "Error parsing date: " + body, e);
                }
            }
        });

        // All listeners above run synchronously inside this call, so every row for the parsed
        // elements is written by the time it returns.
        Xml.parse(result, root.getContentHandler());

        // Remove deleted brands
        SQLiteDatabase db = new DatabaseHelper(mActivity).getWritableDatabase();
        // Reached only after a complete parse; if Xml.parse throws, no brand is deleted.
        removeDeletedBrands(serverBrands, db);
        db.close();

        // A non-null result that is not an Exception makes onPostExecute store the update time.
        return Boolean.TRUE;
    }

    /**
     * Reads every stored brand of mStationId and deletes, by station and name, each one missing
     * from the parsed list.
     */
    private void removeDeletedBrands(List<Brand> serverBrands, SQLiteDatabase db) {
        Log.d(getClass().getSimpleName(), "Checking for deleted brands");
        Cursor c = db.query("brand", null, "stationId=?", new String[] { mStationId + "" }, null, null, null);
        while (c.moveToNext()) {
            Brand localBrand = new Brand();
            localBrand.updateFromCursor(c);

            // Every brand row of this station is matched with Brand.equals against the brands
            // parsed from this response, so an empty response removes all of the station's brands.
            if (!serverBrands.contains(localBrand)) {
                Log.d(getClass().getSimpleName(), "Brand " + localBrand + " seems to have been deleted, removing from database");
                db.delete("brand", "stationId=? AND name=?", new String[] { localBrand.stationId + "", localBrand.name });
            }
        }
        c.close();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        // An Exception result shows a REST error toast; any other non-null result stores the
        // current time in milliseconds under "last_update_prices".
        if (result instanceof Exception)
            Helper.showToastForRESTException(mActivity, (Exception) result);
        else if (result != null)
            PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putLong("last_update_prices", System.currentTimeMillis()).commit();
    }
}
