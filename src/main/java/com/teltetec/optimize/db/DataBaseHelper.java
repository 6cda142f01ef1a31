/*
 * Creates and upgrades the SQLite database holding clean records and a table named for protected
 * entries.
 */
package com.teltetec.optimize.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

	public final String TB_CLEANDATA = "table_cleandata";
	public final String TB_PRETECT = "table_pretect";

	public static final String DB_NAME = "optimize.db";
	/**
	 * The constructor takes name and version from its caller; these constants apply only where
	 * callers pass them.
	 */
	public static final int VERSION = 2;// 版本

	public DataBaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory cursorFactory, int version) {

		super(context, name, cursorFactory, version);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// _id INTEGER PRIMARY KEY aliases the rowid, so SQLite assigns it on insert when it is
		// left out.
		db.execSQL("CREATE TABLE table_cleandata(" + "_id" + " INTEGER PRIMARY KEY," + "cleansize"
				+ " LONG, " + "cleandate" + " LONG" + ");");
		db.execSQL("CREATE TABLE table_pretect(" + "_id" + " INTEGER PRIMARY KEY," + "protect"
				+ " varchar(50));");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Any version increase drops both tables and recreates them, discarding every stored row.
		db.execSQL("DROP TABLE IF EXISTS " + TB_CLEANDATA);
		db.execSQL("DROP TABLE IF EXISTS " + TB_PRETECT);

		onCreate(db);

	}

}
