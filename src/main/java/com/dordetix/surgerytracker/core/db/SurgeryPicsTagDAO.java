package com.dordetix.surgerytracker.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dordetix.surgerytracker.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Access Object for the surgery pic tag.
 *
 */
public class SurgeryPicsTagDAO {
    //The static string to determine the tag for log messages
    private static final String TAG = "surgerytracker.SurgeryPicsTagDAO";
    private MySQLiteHelper dbHelper;
    private String[] allColumns = {
            "_id",
            "name"};

    /**
     * Constructor function
     * @param context reference is needed here to get connections to the database
     */
    public SurgeryPicsTagDAO(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }
    
	private SurgeryPicsTag cursorToSurgeryPicsTag(Cursor cursor) {
        SurgeryPicsTag surgeryPicsTag = new SurgeryPicsTag();
        surgeryPicsTag.setId(cursor.getLong(0));
        surgeryPicsTag.setName(cursor.getString(1));
	    return surgeryPicsTag;
	}

    /**
     * Function to insert the surgery picture tag if there isn't one that exists already
     * @param name is the tag name
     * @return the existing or newly added SurgeryPicsTag
     */
    public SurgeryPicsTag addIfDoesNotExist(final String name) {
        // Throws NullPointerException on a null name. Trimming means " Face " and "Face" map to
        // the same tag.
        String tagName = name.trim();

        // The lookup and the insert run on separate connections, so two concurrent callers can
        // both add the same name.
        SurgeryPicsTag pst = this.getByName(tagName);
        if (pst == null) {
            pst = this.add(tagName);
        }

        return pst;
    }

    /**
     * Function to add the SurgeryPicsTag to the database
     * @param name is the tag name
     * @return the newly added SurgeryPicsTag
     */
	public SurgeryPicsTag add(final String name) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {

            ContentValues values = new ContentValues();
            values.put("name", name);

			db = dbHelper.getWritableDatabase();
			// The new row is read back by its returned id, so the caller gets the stored _id and
			// name.
			long insertId = db.insert("surgery_pics_tag", null,
					values);
			cursor = db.query("surgery_pics_tag",
					allColumns, "_id" + " = " + insertId, null,
					null, null, null);

			// When the insert fails, insertId is -1, the query finds nothing and reading column 0
			// of an empty cursor fails.
			cursor.moveToFirst();
			SurgeryPicsTag newSurgeryPicsTag = cursorToSurgeryPicsTag(cursor);

            return newSurgeryPicsTag;
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
	}

    /**
     * Function to delete the SurgeryPicsTag in the database
     * @param surgeryPicsTag the SurgeryPicsTag to delete
     */
	public void delete(final SurgeryPicsTag surgeryPicsTag) {
		SQLiteDatabase db = null;
		long id = surgeryPicsTag.getId();
		Log.d(TAG, "SurgeryPicsTag deleted with id: " + id);
		try {
			db = dbHelper.getWritableDatabase();
			db.delete("surgery_pics_tag",
					"_id" + " = " + id, null);
		} finally {
			if (db != null)
				db.close();
		}
	}

    /**
     * Function to gets the SurgeryPicsTag that has the name that's being searched for
     * @param name of the SurgeryPicsTag being searched for
     * @return null if none is found, surgeryPicsTag if found
     */
    public SurgeryPicsTag getByName(final String name) {
        SurgeryPicsTag surgeryPicsTag=null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            String[] selectionArgs = {name};

            db = dbHelper.getReadableDatabase();
            // Exact, case-sensitive match on the name; only the first matching row is returned.
            cursor = db.query("surgery_pics_tag",
                    allColumns,
                    "name"+"=?",
                    selectionArgs,
                    null,
                    null,
                    null);

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                surgeryPicsTag = cursorToSurgeryPicsTag(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return surgeryPicsTag;
    }

    /**
     * Getter for a SurgeryPicsTag by it's ID
     * @param id of the SurgeryPicsTag being searched for
     * @return null if none is found, surgeryPicsTag if found
     */
    public SurgeryPicsTag getById(final long id) {
        SurgeryPicsTag surgeryPicsTag=null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            String[] selectionArgs = null;

            db = dbHelper.getReadableDatabase();
            cursor = db.query("surgery_pics_tag",
                    allColumns,
                    "_id"+"="+id,
                    selectionArgs,
                    null,
                    null,
                    null);

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                surgeryPicsTag = cursorToSurgeryPicsTag(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return surgeryPicsTag;
    }
    
	/**
	 * Adds each default tag with add, not addIfDoesNotExist, so calling this twice stores every
	 * default name twice.
	 */
	public void init(Context activity)  {
		this.add(activity.getString(R.string.surgery_pics_tag_0));
		this.add(activity.getString(R.string.surgery_pics_tag_1));
		this.add(activity.getString(R.string.surgery_pics_tag_2));
		this.add(activity.getString(R.string.surgery_pics_tag_3));
		this.add(activity.getString(R.string.surgery_pics_tag_4));
		this.add(activity.getString(R.string.surgery_pics_tag_5));
		this.add(activity.getString(R.string.surgery_pics_tag_6));
	}
	
	public List<String> getAllAsString() {
		List<String> surgeryPicsTags = new ArrayList<String>();
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();

			// Names sorted by the name column, unlike getAll, which has no set order.
			cursor = db.query("surgery_pics_tag",
					allColumns, null, null, null, null, "name");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				SurgeryPicsTag surgeryPicsTag = cursorToSurgeryPicsTag(cursor);
				surgeryPicsTags.add(surgeryPicsTag.getName());
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return surgeryPicsTags;
	}
	
	public List<SurgeryPicsTag> getAll() {
		List<SurgeryPicsTag> surgeryPicsTags = new ArrayList<SurgeryPicsTag>();
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();

			cursor = db.query("surgery_pics_tag",
					allColumns, null, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				SurgeryPicsTag surgeryPicsTag = cursorToSurgeryPicsTag(cursor);
				surgeryPicsTags.add(surgeryPicsTag);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return surgeryPicsTags;
	}

}
