/*
 * Maintains the procudure lookup table of procedure names and returns rows as Procedure objects or
 * as plain strings. As in the other DAOs here, each method opens the database through a private
 * MySQLiteHelper and closes cursor and database in finally. addIfDoesNotExist combines getByName
 * and add so that a free-typed name reuses an existing row, while add and init insert
 * unconditionally. getById resolves a stored procedure_fk back to its row.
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

public class ProcedureDAO {

	// Database fields
	private MySQLiteHelper dbHelper;
	private String[] allColumns = { MySQLiteHelper.COLUMN_ID,
			MySQLiteHelper.COLUMN_PROCUDURE_NAME };

	
	private static final String TAG = "surgerytracker.ProcudureDAO";  
	
	public ProcedureDAO(Context context) {
		this.dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * Column positions follow allColumns: 0 is _id, 1 is the name.
	 */
	private Procedure cursorToProcudure(Cursor cursor) {
		Procedure listitem = new Procedure();
		listitem.setId(cursor.getLong(0));
		listitem.setName(cursor.getString(1));
		return listitem;
	}

	/**
	 * Trims before both the lookup and the insert, so " Knee " and "Knee" map to one row; SQLite's
	 * default comparison is case-sensitive, so "knee" would still get a new row. The check and the
	 * insert each open the database separately.
	 */
	public Procedure addIfDoesNotExist(String s) {
		s = s.trim();
		//first check is it exist already
		Procedure procedure = this.getByName(s);
		if(procedure == null) {
			//not exist
			procedure = this.add(s);
		}
		return procedure;
	}
	
	
	/**
	 * Stores the name exactly as given, without trimming, then reads the new row back by the id
	 * that insert returned.
	 */
	public Procedure add(String name) {
		Procedure listitem = null;
		Cursor cursor = null;
		SQLiteDatabase database = null;
		
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_PROCUDURE_NAME, name);

		try {
			database = dbHelper.getWritableDatabase();
			long insertId = database.insert(MySQLiteHelper.TABLE_PROCUDURE, null,
				values);
			cursor = database.query(MySQLiteHelper.TABLE_PROCUDURE,
				allColumns, MySQLiteHelper.COLUMN_ID + " = " + insertId, null,
				null, null, null);
			cursor.moveToFirst();
			listitem = cursorToProcudure(cursor);
			return listitem;
		} finally {
			if(cursor != null) {cursor.close();cursor=null;}
			if(database != null) {database.close();}
		}		
	}

	public void delete(Procedure procedure) {
		long id = procedure.getId();
		// The id is logged before the delete executes; a missing row just deletes nothing.
		Log.d(TAG, "Procudure deleted with id: " + id);
		SQLiteDatabase database = null;
		
		try {
			database = dbHelper.getWritableDatabase();
			database.delete(MySQLiteHelper.TABLE_PROCUDURE, MySQLiteHelper.COLUMN_ID
				+ " = " + id,null);
		} finally {
			if(database != null) {database.close();}
		}
	}

	public Procedure getByName(String name) {
		Procedure listitem = null;
	    Cursor cursor = null;
	    SQLiteDatabase database = null;
	    
	    try {
	    	String[] args = {name};
	    	
			database = dbHelper.getReadableDatabase();
			// The name is passed as a bound ? argument rather than spliced into the SQL, so quotes
			// in a name need no escaping; the first matching row is returned, or null when none
			// matches.
			cursor = database.query(MySQLiteHelper.TABLE_PROCUDURE,
				allColumns, MySQLiteHelper.COLUMN_PROCUDURE_NAME + "=?", args,
				null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				listitem = cursorToProcudure(cursor);
			} 
			return listitem;
	    } finally {
			if(cursor != null) {cursor.close();cursor=null;}
			if(database != null) {database.close();}
	    }
	}

	
	/**
	 * Returns null when no row has this id; Surgery.getCsvRow relies on that to fall back to
	 * writing the raw id.
	 */
	public Procedure getById(long id) {
		Procedure listitem = null;
	    Cursor cursor = null;
	    SQLiteDatabase database = null;
		try {		
			database = dbHelper.getReadableDatabase();
			String[] args = null;
			cursor = database.query(MySQLiteHelper.TABLE_PROCUDURE,
				allColumns, MySQLiteHelper.COLUMN_ID + "=" + id, args,
				null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				listitem = cursorToProcudure(cursor);
			} 
			return listitem;
	    } finally {
			if(cursor != null) {cursor.close();cursor=null;}
			if(database != null) {database.close();}
	    }
	}
	
	/**
	 * Init with default values
	 */
	public void init(Context c) {
		// Each call inserts the three resource names again, with no duplicate check.
		this.add(c.getString(R.string.procedure_0));
		this.add(c.getString(R.string.procedure_1));
		this.add(c.getString(R.string.procedure_2));
	}

	public List<String> getAllAsString() {
		List<String> list = new ArrayList<String>();
		Cursor cursor = null;
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getReadableDatabase();
			// Sorted ascending by name, unlike getAll, which leaves row order to SQLite.
			cursor = database.query(MySQLiteHelper.TABLE_PROCUDURE,
				allColumns, null, null, null, null, MySQLiteHelper.COLUMN_PROCUDURE_NAME);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Procedure procedure = cursorToProcudure(cursor);
				list.add(procedure.getName());
				cursor.moveToNext();
			}
			
			return list;
		} finally {
			if(cursor != null) {cursor.close();cursor=null;}
			if(database != null) {database.close();}
		} 
	}
		
	public List<Procedure> getAll() {
		List<Procedure> list = new ArrayList<Procedure>();
		Cursor cursor = null;
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.query(MySQLiteHelper.TABLE_PROCUDURE,
				allColumns, null, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Procedure procedure = cursorToProcudure(cursor);
				list.add(procedure);
				cursor.moveToNext();
			}
			
			return list;
		} finally {
			if(cursor != null) {cursor.close();cursor=null;}
			if(database != null) {database.close();}
		}        
	}
		
}
