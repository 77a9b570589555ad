/*
 * Reads and writes the other_dr_type lookup table, whose rows map an _id to a display name, and
 * turns each row into an OtherDrType object. Every public method opens the database through this
 * object's own MySQLiteHelper, runs one insert, delete or query, and closes the cursor and the
 * database in a finally block, so no connection outlives a call. init seeds three names from
 * string resources by calling add.
 */
package com.dordetix.surgerytracker.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dordetix.surgerytracker.core.R;

import java.util.ArrayList;
import java.util.List;

public class OtherDrTypeDAO {

	// Database fields
	private MySQLiteHelper dbHelper;
	private String[] allColumns = { MySQLiteHelper.COLUMN_ID,
			MySQLiteHelper.COLUMN_OTHER_DR_TYPE_NAME };

	
	private static final String TAG = "surgerytracker.OtherDrTypeDAO";  
	
	public OtherDrTypeDAO(Context context) {
		this.dbHelper = new MySQLiteHelper(context);
	}

	
	/**
	 * Inserts the three default names with no existence check, so each call adds three more rows.
	 */
	public void init(Context c) {
		this.add(c.getString(R.string.other_dr_type_0));
		this.add(c.getString(R.string.other_dr_type_1));
		this.add(c.getString(R.string.other_dr_type_2));
	}
	
	/**
	 * Reads by position, so column 0 must be _id and column 1 the name, the order fixed by
	 * allColumns.
	 */
	private OtherDrType cursorToOtherDrType(Cursor cursor) {
		OtherDrType otherDrType = new OtherDrType();
		otherDrType.setId(cursor.getLong(0));
		otherDrType.setName(cursor.getString(1));
		return otherDrType;
	}

	public OtherDrType add(String name) {
		OtherDrType otherDrType = null;
		Cursor cursor = null;
		SQLiteDatabase database = null;
		
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_OTHER_DR_TYPE_NAME, name);

		try {
			database = dbHelper.getWritableDatabase();
			// insert returns the new row id; querying that id back gives the caller the stored row
			// with its id, not only the input name.
			long insertId = database.insert(MySQLiteHelper.TABLE_OTHER_DR_TYPE, null,
				values);
			cursor = database.query(MySQLiteHelper.TABLE_OTHER_DR_TYPE,
				allColumns, MySQLiteHelper.COLUMN_ID + " = " + insertId, null,
				null, null, null);
			cursor.moveToFirst();
			otherDrType = cursorToOtherDrType(cursor);
			return otherDrType;
		} finally {
			if(cursor != null) {cursor.close();cursor=null;}
			if(database != null) {database.close();}
		}		
	}

	public void delete(OtherDrType otherDrType) {
		long id = otherDrType.getId();
		// The id is logged before the delete runs; an id with no matching row deletes nothing.
		Log.d(TAG, "OtherDrType deleted with id: " + id);
		SQLiteDatabase database = null;
		
		try {
			database = dbHelper.getWritableDatabase();
			database.delete(MySQLiteHelper.TABLE_OTHER_DR_TYPE, MySQLiteHelper.COLUMN_ID
				+ " = " + id,null);
		} finally {
			if(database != null) {database.close();}
		}
	}

	public List<OtherDrType> getAll() {
		List<OtherDrType> list = new ArrayList<OtherDrType>();
		Cursor cursor = null;
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.query(MySQLiteHelper.TABLE_OTHER_DR_TYPE,
				allColumns, null, null, null, null, null);
			cursor.moveToFirst();
			// Walks from the first row until past the last; an empty table gives an empty list,
			// and rows come in no set order.
			while (!cursor.isAfterLast()) {
				OtherDrType otherDrType = cursorToOtherDrType(cursor);
				list.add(otherDrType);
				cursor.moveToNext();
			}
			
			return list;
		} finally {
			if(cursor != null) {cursor.close();cursor=null;}
			if(database != null) {database.close();}
		}        
	}
	
	public OtherDrType getById(long id) {
		OtherDrType listitem = null;
	    Cursor cursor = null;
	    SQLiteDatabase database = null;
		try {		
			database = dbHelper.getReadableDatabase();
			String[] args = null;
			cursor = database.query(MySQLiteHelper.TABLE_OTHER_DR_TYPE,
				allColumns, MySQLiteHelper.COLUMN_ID + "=" + id, args,
				null, null, null);
			cursor.moveToFirst();
			// An id with no matching row leaves the cursor past the end, so null is returned
			// instead of an object.
			if (!cursor.isAfterLast()) {
				listitem = cursorToOtherDrType(cursor);
			} 
			return listitem;
	    } finally {
			if(cursor != null) {cursor.close();cursor=null;}
			if(database != null) {database.close();}
	    }
	}
}
