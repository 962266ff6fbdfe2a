/*
 * SQLite open helper for the DCDB database with three tables: accounts with incoming and SMTP
 * settings, pop rows of sender, subject, date and a unique UID, and favorite rows of UID, name,
 * email and phone. A fresh install creates all three tables. An older database is brought to
 * version 6 by a chain of upgrade steps, each run through upgradeStep so that a failing step is
 * logged instead of stopping the rest.
 */
package com.dc.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
	 * each new schema change needs a matching oldVersion block there.
	 */
	public static final int DATABASE_VERSION = 6;
	private static final String DATABASE_NAME = "DCDB";
	private static final String POP_TABLE_NAME = "pop";
	private static final String FAV_TABLE_NAME = "favorite";
	private static final String ACCOUNTS_TABLE_NAME = "accounts";
	/**
	 * IF NOT EXISTS lets these same statements serve as upgrade steps for databases that may
	 * already have the table.
	 */
	private static final String POP_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "+ POP_TABLE_NAME +" (SENDER TEXT not null, SUBJECT TEXT not null, DATE TEXT not null, UID TEXT not null unique);";
	private static final String FAV_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "+ FAV_TABLE_NAME +" (UID TEXT not null unique, NAME TEXT not null, EMAIL TEXT not null, PHONE TEXT not null);";
	private static final String ACCOUNTS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "+  ACCOUNTS_TABLE_NAME+" (EMAIL TEXT unique, PASSWORD TEXT, PROTOCOL TEXT, HOST TEXT, PORT TEXT, SMTPHOST TEXT, SMTPPORT TEXT, SMTP_PROTOCOL TEXT, SSL TEXT);";
	private static final String DROP_ALL = "DROP TABLE IF EXISTS " + POP_TABLE_NAME + 
			";DROP TABLE IF EXISTS " + FAV_TABLE_NAME + ";DROP TABLE IF EXISTS " + ACCOUNTS_TABLE_NAME + ";";
	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ACCOUNTS_TABLE_CREATE);
		db.execSQL(POP_TABLE_CREATE);
		db.execSQL(FAV_TABLE_CREATE);
		Log.i("DC", "Created Database");
	}
	
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps add up: a database at version 4 runs both blocks. A step that fails, for example
		// because its column is already there, is only logged and the later steps still run.
		try {
			if ( oldVersion < 5 ) {
				String alterSql1 = "ALTER TABLE "+ACCOUNTS_TABLE_NAME+" ADD COLUMN SMTPHOST TEXT;";
				String alterSql2 = "ALTER TABLE "+ACCOUNTS_TABLE_NAME+" ADD COLUMN SMTPPORT TEXT;";
				upgradeStep(db, alterSql1);
				upgradeStep(db, alterSql2);
				upgradeStep(db, POP_TABLE_CREATE);
				upgradeStep(db, FAV_TABLE_CREATE);
			}
			if ( oldVersion < 6 ) {
				// The DEFAULT gives rows already in the table the value 'smtps' for the new
				// column.
				String alterSql3 = "ALTER TABLE "+ACCOUNTS_TABLE_NAME+" ADD COLUMN SMTP_PROTOCOL TEXT DEFAULT 'smtps';";
				upgradeStep(db, alterSql3);
			}
		} catch ( Exception e ) {
			Log.w( "DC", "Database could already be up to date.", e );
		}
	}

	/**
	 * Runs one upgrade step; one that fails is logged, so that the steps after it still run.
	 */
	public static void upgradeStep(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		} catch ( Exception e ) {
			Log.w( "DC", "Database could already be up to date.", e );
		}
	}
}
