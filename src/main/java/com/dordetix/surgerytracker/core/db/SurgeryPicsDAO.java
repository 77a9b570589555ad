package com.dordetix.surgerytracker.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Data Access Object for SurgeryPics.
 *
 */
public class SurgeryPicsDAO {
    //The static string to determine the tag for log messages
    private static final String TAG = "surgerytracker.SurgeryPicsDAO";
    /**
     * Each DAO owns its own helper; every method opens a database and closes it in its own finally
     * block, so no connection outlives a call.
     */
    private MySQLiteHelper dbHelper;
    /**
     * Order must match the column indexes read in cursorToSurgeryPics: surgery_id is 0, patient_id is
     * 5.
     */
    private String[] allColumns = { 
    		"surgery_id", 
    		"surgery_date", 
    		"hospital_fk",
            "pic_loc",
            "pic_tag",
            "patient_id"};

    /**
     * Constructor function
     * @param context reference is needed here to get connections to the database
     */
    public SurgeryPicsDAO(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }
    
	private SurgeryPics cursorToSurgeryPics(Cursor cursor) {
		SurgeryPics surgeryPics = new SurgeryPics();
		surgeryPics.setSurgeryId(cursor.getLong(0));
		// The date is stored as epoch milliseconds, so 1000 in the column reads back as one second
		// after the epoch.
		long dateL = cursor.getLong(1);
		surgeryPics.setSurgeryDate(new Date(dateL));
		surgeryPics.setHospitalFk(cursor.getLong(2));
        surgeryPics.setPicLoc(cursor.getString(3));
        surgeryPics.setPicTag(cursor.getString(4));
        surgeryPics.setPatientId(cursor.getString(5));

		return surgeryPics;
	}
    
	private ContentValues getContentValues(final SurgeryPics surgeryPics) {
		ContentValues values = new ContentValues();
		values.put("surgery_id", surgeryPics.getSurgeryId());
		// Throws NullPointerException when the surgery date is null, before any database is
		// opened.
		values.put("surgery_date", surgeryPics.getSurgeryDate().getTime());
		values.put("hospital_fk", surgeryPics.getHospitalFk());
        values.put("pic_loc", surgeryPics.getPicLoc());
        values.put("pic_tag", surgeryPics.getPicTag());
        values.put("patient_id", surgeryPics.getPatientId());

		return values;
	}

    /**
     * Function to add the surgery pics
     * @param surgeryPics contains the SurgeryPics info
     */
	public void add(final SurgeryPics surgeryPics) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {

			ContentValues values = getContentValues(surgeryPics);
			
			db = dbHelper.getWritableDatabase();
			// Rows are keyed by surgery_id plus pic_loc, so one surgery can hold many pictures.
			// The insert result is not checked, so a failed insert goes unnoticed by the caller.
			db.insert("surgery_pics", null,
					values);
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
	}

    /**
     * Function to update the surgery pics
     * @param surgeryPics contains the SurgeryPics info
     */
	public void update(final SurgeryPics surgeryPics) {
		SQLiteDatabase db = null;
		long id=surgeryPics.getSurgeryId();
		Log.d(TAG, "surgeryPics update with id: " + id);

		try {
			ContentValues values = getContentValues(surgeryPics);
			
			db = dbHelper.getWritableDatabase();
			// Only the row with both this surgery_id and this pic_loc changes. Since pic_loc is
			// part of the match, a changed pic_loc updates nothing.
			db.update("surgery_pics", values
					, "surgery_id"
					+ " = " + surgeryPics.getSurgeryId()
					+" and "+"pic_loc"
            + "=?",
					new String[]{String.valueOf(surgeryPics.getPicLoc())});
		} finally {
			if (db != null) db.close();
		}
	}

    /**
     * Function to delete the surgery pics
     * @param surgeryPics contains the SurgeryPics info
     */
	public void delete(final SurgeryPics surgeryPics) {
		SQLiteDatabase db = null;
		long id = surgeryPics.getSurgeryId();
		Log.d(TAG, "SurgeryPics deleted with id: " + id);
		try {
			db = dbHelper.getWritableDatabase();
			// String.valueOf turns a null pic_loc into the text "null", which matches no real null
			// column.
			db.delete("surgery_pics",
					"surgery_id"
					+ " = " + id
                    +" and "+"pic_loc"
                    + "=?", new String[]{String.valueOf(surgeryPics.getPicLoc())});
		} finally {
			if (db != null)
				db.close();
		}
	}

    /**
     * Function to get all Surgery Pics info
     * @param surgeryId the Surgery Pics info is related to that ID (parent id)
     * @return list of type SurgeryPics
     */
	public List<SurgeryPics> getAll(long surgeryId) {
		List<SurgeryPics> surgeryPicsList = new ArrayList<SurgeryPics>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();

			String selection = 
					"surgery_id"
					+" = "+surgeryId;

            Log.d(TAG, "selection: " + selection);

			// Newest surgery date first; returns an empty list when no rows match.
			cursor = db.query("surgery_pics",
					allColumns, selection, null, null, null,
					"surgery_date" + " desc", null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				SurgeryPics surgeryPics = cursorToSurgeryPics(cursor);
				surgeryPicsList.add(surgeryPics);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return surgeryPicsList;
	}


}
