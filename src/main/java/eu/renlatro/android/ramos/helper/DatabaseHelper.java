/*
 * Defines the local SQLite schema. When the database file named "db" is first created,
 * SQLiteOpenHelper calls onCreate, which builds six independent tables, each with an autoincrement
 * _id key, and then calls insertDummyData. The tables point to each other only through plain
 * stationId and brand columns. There are no foreign keys, so nothing checks that a referenced
 * station or brand row exists.
 */
package eu.renlatro.android.ramos.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context ctx) {
		// Passing null as the cursor factory selects the default cursors. Version 1 is the number
		// compared with the stored version to decide whether onUpgrade runs.
		super(ctx, "db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No table references another, so the order of these calls does not affect whether
		// creation succeeds.
		createBrandTable(db);
		createPriceHistoryTable(db);
		createSpecialPriceTable(db);
		createStationTable(db);
		createTankTable(db);
		createUserTable(db);
		insertDummyData(db);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	private void insertDummyData(SQLiteDatabase db) {
	}

	private void createUserTable(SQLiteDatabase db) {
		// The "_id" column name follows the Android convention that CursorAdapter requires for a
		// row id column.
		db.execSQL("create table user("
				+ "_id integer primary key autoincrement, "
				+ "firstName text, "
				+ "lastName text, "
				+ "name text, "
				+ "password text, "
				+ "token text)");
	}

	private void createTankTable(SQLiteDatabase db) {
		// The text column id is separate from the local _id key. stationId links a tank to a
		// station row by value only.
		db.execSQL("create table tank("
				+ "_id integer primary key autoincrement, "
				+ "capacity integer, "
				+ "currentLevel float, "
				+ "maxLevel float, "
				+ "minLevel float, "
				+ "brand text, " 
				+ "stationId integer, "
				+ "id text)");
	}

	private void createStationTable(SQLiteDatabase db) {
		db.execSQL("create table station("
				+ "_id integer primary key autoincrement, " 
				+ "city text, "
				+ "email text, "
				+ "icon text, "
				+ "id integer, "
				+ "latitude float, " 
				+ "longitude float, "
				+ "name text, "
				+ "phone text, "
				+ "picture text, "
				+ "street text, " 
				+ "zip text)");

	}

	private void createSpecialPriceTable(SQLiteDatabase db) {
		// SQLite gives the declared type "long" NUMERIC affinity and "float" REAL affinity,
		// because neither is a native type name; integers and decimals are still stored as
		// numbers.
		db.execSQL("create table specialprice("
				+ "_id integer primary key autoincrement, "
				+ "lastUpdate long, "
				+ "name text, "
				+ "price float, "
				+ "stationId integer, "
				+ "brand text)");
	}

	private void createPriceHistoryTable(SQLiteDatabase db) {
		db.execSQL("create table pricehistory(" 
				+ "_id integer primary key autoincrement, "
				+ "amount float, " 
				+ "dismissed long, "
				+ "setTime long, " 
				+ "stationId integer, " 
				+ "brand text, "
				+ "diff float)");
	}

	private void createBrandTable(SQLiteDatabase db) {
		db.execSQL("create table brand("
				+ "_id integer primary key autoincrement, " 
				+ "lastUpdate long, "
				+ "name text, " 
				+ "price float, " 
				+ "stationId integer)");
	}

}
