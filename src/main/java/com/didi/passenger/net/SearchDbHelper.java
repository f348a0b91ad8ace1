/*
 * SQLite helper for one database at schema version 1, holding one table of address strings.
 */
package com.didi.passenger.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Keeps the addresses the passenger has sent, for suggestions. */
public class SearchDbHelper extends SQLiteOpenHelper {

	public SearchDbHelper(Context context, String name) {
		// Version 1 with a null cursor factory, so SQLite's default cursor is used.
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The AUTOINCREMENT key gives each stored address its own row id, so the same text can be
		// stored more than once.
		db.execSQL("CREATE TABLE spacetable (_id INTEGER PRIMARY KEY AUTOINCREMENT, space TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
