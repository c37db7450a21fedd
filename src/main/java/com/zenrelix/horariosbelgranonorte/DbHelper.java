/*
 * Opens the schedule database that SQLiteAssetHelper provides from the app's assets under DB_NAME,
 * with schema version DB_VERSION. When an upgrade is needed, onUpgrade runs the statements in
 * sqlList in order and logs each one.
 */
package com.zenrelix.horariosbelgranonorte;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;

public class DbHelper extends SQLiteAssetHelper {
	static final String DB_NAME = "horarios-belgrano-20241022.db";
	static final int DB_VERSION = 1;
	static final String TAG = "DbHelper";
	Context context;

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ArrayList<String> sqlList = new ArrayList<String>();
		sqlList.add("");
		// Statements run in list order on the db passed in; a failing one throws SQLException and
		// the rest are not run.
		for (int i = 0 ; i < sqlList.size(); i++) {
			db.execSQL(sqlList.get(i));
			Log.d(TAG, "onUpdated sql: " + sqlList.get(i));
		}
	}
}
