/*
 * Defines the SQLite schema as CREATE TABLE strings and passes them to SQLiteOpenHelper, which
 * opens surgerytracker.db and calls onCreate when the file does not exist yet, or onUpgrade when
 * the stored version is lower than DATABASE_VERSION. The public table and column constants are the
 * names the DAO classes build their queries from, so renaming one changes both the schema and
 * those queries. The statements declare dates as real numbers and yes/no flags as integers.
 */
package com.dordetix.surgerytracker.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_HOSPITALS = "hospitals";
	
	public static final String TABLE_HOSPITAL_CELL_LOC = "hospital_cell_loc";

	public static final String TABLE_SURGERY = "surgery";
	
	public static final String TABLE_OTHER_DR_TYPE = "other_dr_type";
	public static final String COLUMN_OTHER_DR_TYPE_NAME = "name";
	
	public static final String TABLE_PROCUDURE = "procudure";
	public static final String COLUMN_PROCUDURE_NAME = "name";
	
	/**
	 * "_id" is the key column name Android's CursorAdapter expects, and every table here with an
	 * autoincrement key uses it.
	 */
	public static final String COLUMN_ID = "_id";

	public static final String TABLE_SURGERY_PICS = "surgery_pics";
	public static final String TABLE_SURGERY_PICS_TAG = "surgery_pics_tag";
	
	private static final String TAG = "surgerytracker.MySQLiteHelper";

	private static final String DATABASE_NAME = "surgerytracker.db";

	/*
	 * DATABASE_VERSION 2 - adds the surgery_pics and surgery_pics_tag tables
	 */
	private static final int DATABASE_VERSION = 2;
	private Context context;
	
	// Database creation sql statement
	private static final String DATABASE_CREATE_HOSPITALS = "create table "
		      + TABLE_HOSPITALS + "(" 
		      + COLUMN_ID + " integer primary key autoincrement, "
		      + " name" + " text not null, "
		      + "save_location" + " integer null"
		      + ",updated_date real null"
		      + ", used_date real null"
		      + " );";
	
	/**
	 * Rows here have no key of their own; each ties a hospital_id to one cell identity (operator,
	 * cell type, cell id, LAC), so one hospital can own many rows.
	 */
	private static final String DATABASE_CREATE_HOSPITAL_CELL_LOC = "create table "
		      + TABLE_HOSPITAL_CELL_LOC + "( " 
		      + "hospital_id" + " integer not null, "
		      + " nw_op_id" + " text not null, "
		      + "nw_op_name" + " text null, "
		      + "cell_type" + " text not null, "
		      + "cell_id" + " text not null, "
		      + "cell_lac" + " integer not null"
		      + ",updated_date real null"
		      + ", used_date real null"
		      + " );";
	
	private static final String DATABASE_CREATE_SURGERY = "create table " 
		      + TABLE_SURGERY + "(" 
		      + COLUMN_ID + " integer primary key autoincrement, "
		      + "surgery_date" + " real not null, "
		      + "hospital_fk" + " integer null, "
		      + "case_sheet_loc" + " text null, "
		      + "other_dr_type_fk" + " integer null, "
		      + "other_dr_name" + " text null, "
		      + "patient_id" + " text null, "
		      + "patient_name" + " text null, "
		      + "procedure_fk" + " integer null, "
		      + "time_spent_min" + " integer null, "
		      + "amount" + " integer null, "
		      + "patient_insured" + " integer null, "
		      + "payment_received" + " integer null, "
		      + "receipt_issued" + " integer null, "
		      + "note" + " text null "
		      + ");";

	private static final String DATABASE_CREATE_OTHER_DR_TYPE = "create table " 
		      + TABLE_OTHER_DR_TYPE + "(" 
		      + COLUMN_ID + " integer primary key autoincrement, "
		      + COLUMN_OTHER_DR_TYPE_NAME + " text not null"
		      + ");";

	private static final String DATABASE_CREATE_PROCUDURE = "create table " 
		      + TABLE_PROCUDURE + "(" 
		      + COLUMN_ID + " integer primary key autoincrement, "
		      + COLUMN_PROCUDURE_NAME + " text not null"
		      + ");";

	/**
	 * Picture rows carry no primary key; they point to their surgery by surgery_id and copy its
	 * date, hospital and patient id next to the picture location and tag.
	 */
	private static final String DATABASE_CREATE_SURGERY_PICS = "create table " 
		      + TABLE_SURGERY_PICS + "(" 
		      + "surgery_id" + " integer not null, "
		      + "" + "surgery_date" + " real not null, "
		      + "hospital_fk" + " integer null, "
		      + "pic_loc" + " text null, "
		      + "pic_tag" + " text null, "
		      + "patient_id" + " text null "
		      + ");";

	/**
	 * The name column is declared through COLUMN_OTHER_DR_TYPE_NAME, whose value is "name", so
	 * this table has the same _id/name shape as the other lookup tables.
	 */
	private static final String DATABASE_CREATE_SURGERY_PICS_TAG = "create table " 
		      + TABLE_SURGERY_PICS_TAG + "(" 
		      + COLUMN_ID + " integer primary key autoincrement,  "
		      + COLUMN_OTHER_DR_TYPE_NAME + " text not null"
		      + ");";

	/**
	 * The context goes to SQLiteOpenHelper, which opens the database lazily on the first
	 * getReadableDatabase or getWritableDatabase call, not here.
	 */
	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs once on a fresh install and creates all seven tables, including the two version-2
		// picture tables, so a new database starts directly at version 2 with no upgrade step.
		database.execSQL(DATABASE_CREATE_HOSPITALS);
		database.execSQL(DATABASE_CREATE_HOSPITAL_CELL_LOC);
		database.execSQL(DATABASE_CREATE_OTHER_DR_TYPE);
		database.execSQL(DATABASE_CREATE_PROCUDURE);
		database.execSQL(DATABASE_CREATE_SURGERY);
		database.execSQL(DATABASE_CREATE_SURGERY_PICS);
		database.execSQL(DATABASE_CREATE_SURGERY_PICS_TAG);
	}

	@Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(TAG, "Upgrading database from version " + oldVersion
	        + " to " + newVersion + "..");
		
		// Only the step from version 1 to 2 is handled: it adds the two picture tables and leaves
		// existing rows untouched; any other version pair only writes the log message above.
		if (oldVersion == 1 && newVersion == 2) {			
			db.execSQL(DATABASE_CREATE_SURGERY_PICS);
			db.execSQL(DATABASE_CREATE_SURGERY_PICS_TAG);
		}
	  }
	
}
