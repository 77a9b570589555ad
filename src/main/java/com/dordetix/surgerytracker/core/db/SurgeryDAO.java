/*
 * Reads and writes rows of the surgery table through a database helper, turning each row into a
 * Surgery object and back. Writes build their column values in getContentValues, and reads map
 * each cursor row with cursorToSurgery, which depends on the column order of allColumns. Each
 * query or write opens its own database handle and closes it, along with any cursor, in a finally
 * block, so callers need no set-up beyond construction. The filtered reads build a where clause by
 * joining conditions with " and ". getMis calls getCountAndTotal once per flag filter to fill a
 * summary, and exportCsv writes filtered rows to a file on external storage.
 */
package com.dordetix.surgerytracker.core.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.util.UIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SurgeryDAO {
	private static final String TAG = "surgerytracker.SurgeryDAO";
	private MySQLiteHelper dbHelper;
	/**
	 * The order here must match the indexes read in cursorToSurgery: index 0 is _id, 1 is
	 * surgery_date, and so on up to 14 for note. Moving or inserting a column shifts every later
	 * index.
	 */
	private String[] allColumns = {
			"_id",
			"surgery_date",
			"hospital_fk",
			"case_sheet_loc",
			"other_dr_type_fk",
			"other_dr_name",
			"patient_id",
			"patient_name",
			"procedure_fk",
			"time_spent_min",
			"amount",
			"patient_insured",
			"payment_received",
			"receipt_issued",
			"note"
			};
	/**
	 * These two formats find month bounds. Formatting a date as MMM-yyyy and prefixing "01-" lets
	 * sdfDate parse it back as midnight on the first of that month. Both use the default locale
	 * and time zone and are shared by all instances.
	 */
	private static SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM-yyyy");
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MMM-yyyy");

	/**
	 * Only builds the helper; no database is opened until a method asks for one.
	 */
	public SurgeryDAO(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * Expects the cursor to be on a row queried with allColumns. Dates are stored as epoch
	 * milliseconds. Each of the three flags is stored as an integer, and any non-zero value reads
	 * as true.
	 */
	private Surgery cursorToSurgery(Cursor cursor) {
		Surgery surgery = new Surgery();
		surgery.setId(cursor.getLong(0));
		Date date = new Date(cursor.getLong(1));
		surgery.setSurgeryDate(date);
		surgery.setHospitalFk(cursor.getLong(2));
		surgery.setCaseSheetLoc(cursor.getString(3));
		surgery.setOtherDrTypeFk(cursor.getLong(4));
		surgery.setOtherDrName(cursor.getString(5));
		surgery.setPatientId(cursor.getString(6));
		surgery.setPatientName(cursor.getString(7));
		surgery.setProcedureFk(cursor.getLong(8));
		surgery.setTimeSpentMin(cursor.getInt(9));
		surgery.setAmount(cursor.getLong(10));
		surgery.setPatientInsured((cursor.getInt(11) == 0) ? false : true);
		surgery.setPaymentReceived((cursor.getInt(12) == 0) ? false : true);
		surgery.setReceiptIssued((cursor.getInt(13) == 0) ? false : true);
		surgery.setNote(cursor.getString(14));
		return surgery;
	}
	
	/**
	 * Leaves out _id, so insert lets the database assign it and update never rewrites it. The
	 * surgery date must be non-null because getTime is called on it. Flags become 1 or 0, which is
	 * what the =1 and =0 filters in getMis match.
	 */
	private ContentValues getContentValues(Surgery surgery) {
		ContentValues values = new ContentValues();
        values.put("surgery_date", surgery.getSurgeryDate().getTime());
        values.put("hospital_fk", surgery.getHospitalFk());
        values.put("case_sheet_loc", surgery.getCaseSheetLoc());
        values.put("other_dr_type_fk", surgery.getOtherDrTypeFk());
        values.put("other_dr_name", surgery.getOtherDrName());
        values.put("patient_id", surgery.getPatientId());
        values.put("patient_name", surgery.getPatientName());
        values.put("procedure_fk", surgery.getProcedureFk());
        values.put("time_spent_min", surgery.getTimeSpentMin());
        values.put("amount", surgery.getAmount());
        values.put("patient_insured", (surgery.isPatientInsured()) ? 1 : 0);
        values.put("payment_received", (surgery.isPaymentReceived()) ? 1 : 0);
        values.put("receipt_issued", (surgery.isReceiptIssued()) ? 1 : 0);
        values.put("note", surgery.getNote());
        return values;
	}

	/**
	 * Inserts the row, then reads it back by the id that insert returned. The result is a new
	 * Surgery built from the stored row and carries the assigned id; the object passed in is not
	 * given that id.
	 */
	public Surgery add(Surgery surgery) {
	    ContentValues values = getContentValues(surgery);
	    Cursor cursor = null;
	    SQLiteDatabase database = null;
	    try {
		    database = dbHelper.getWritableDatabase();
		    long id = database.insert("surgery", null, values);
		    cursor = database.query("surgery",
		        allColumns, "_id = " + id, null,
		        null, null, null);
		    cursor.moveToFirst();
		    surgery = cursorToSurgery(cursor);
	    } finally {
	    	if(cursor != null) {
	    		cursor.close();
	    	}
	    	if(database != null) {
	    		database.close();
	    	}
	    }
	    return surgery;
	}
	
	/**
	 * Overwrites every column except _id in the row whose _id equals the surgery's id. If no row
	 * has that id, nothing changes.
	 */
	public void update(Surgery surgery) {
		long id = surgery.getId();
		Log.d(TAG, "Surgery update with id: " + id);
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getWritableDatabase();
		    ContentValues values = getContentValues(surgery);
		    database.update("surgery", values, "_id = " + id, null);
		} finally {
			if(database != null) {
	    		database.close();
	    	}
		}
	}
	
	/**
	 * Only the id of the passed surgery is used to choose the row.
	 */
	public void delete(Surgery surgery) {
		long id = surgery.getId();
		Log.d(TAG, "Surgery deleted with id: " + id);
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getWritableDatabase();
			database.delete("surgery", "_id = " + id, null);
		} finally {
			if(database != null) {
	    		database.close();
	    	}
		}
	}

	/**
	 * Sorts by surgery_date descending with a limit of one to get the latest surgery. On an empty
	 * table isAfterLast is true right after moveToFirst, so the method returns null.
	 */
	public Surgery getLast() {
		Surgery surgery = null;
		Cursor cursor = null;
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getReadableDatabase();
		    cursor = database.query("surgery",
		        allColumns, null, null,
		        null, null, "surgery_date desc", "1");
		    cursor.moveToFirst();
		    if (!cursor.isAfterLast()) {
		    	surgery = cursorToSurgery(cursor);
		    }
		} finally {
			if(cursor != null) {
	    		cursor.close();
	    	}
			if(database != null) {
	    		database.close();
	    	}
		}
	    
	    return surgery;
	}
	
	/**
	 * Calls getCountAndTotal seven times with the same hospital and month. The first call has no
	 * extra filter; the other six cover the values 1 and 0 of payment_received, patient_insured
	 * and receipt_issued. Each call opens and closes its own database handle.
	 */
	public SurgeryMis getMis(Hospital hospital, Date month) {
		SurgeryMis mis = new SurgeryMis();
		String searchQuery = null;
		CountAndTotal countAndTotal = getCountAndTotal(hospital, month, searchQuery);
		mis.setTotal(countAndTotal);
		
		searchQuery = "payment_received=1";
		countAndTotal = getCountAndTotal(hospital, month, searchQuery);
		mis.setPaymentReceived(countAndTotal);

		searchQuery = "payment_received=0";
		countAndTotal = getCountAndTotal(hospital, month, searchQuery);
		mis.setPaymentNotReceived(countAndTotal);
		
		searchQuery = "patient_insured=1";
		countAndTotal = getCountAndTotal(hospital, month, searchQuery);
		mis.setInsured(countAndTotal);
		Log.d(TAG, "patient_insured: " + countAndTotal);
		
		searchQuery = "patient_insured=0";
		countAndTotal = getCountAndTotal(hospital, month, searchQuery);
		mis.setNotInsured(countAndTotal);
		Log.d(TAG, "patient not insured: " + countAndTotal);

		searchQuery = "receipt_issued=1";
		countAndTotal = getCountAndTotal(hospital, month, searchQuery);
		mis.setReceiptIssued(countAndTotal);
		Log.d(TAG, "receipt_issued: " + countAndTotal);
		
		searchQuery = "receipt_issued=0";
		countAndTotal = getCountAndTotal(hospital, month, searchQuery);
		mis.setReceiptNotIssued(countAndTotal);
		Log.d(TAG, "receipt not issued: " + countAndTotal);
		return mis;
	}
	
	/**
	 * Adds hospital and month conditions to an optional caller filter, then reads count(*) and
	 * sum(amount) from a single aggregate row. A null hospital, or a hospital id of -1, applies no
	 * hospital filter. A null month applies no date filter. The caller's searchQuery is inserted
	 * into the SQL text unchanged.
	 */
	public CountAndTotal getCountAndTotal(Hospital hospital, Date month, String searchQuery) {
		CountAndTotal ct = new CountAndTotal();
		Cursor cursor = null;
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getReadableDatabase();
			if(hospital != null && hospital.getId() != -1) {
				searchQuery = (searchQuery!=null?(searchQuery + " and "):"") + "hospital_fk = " + hospital.getId();
			}
		    // The bounds run from midnight on the first of the month up to, but not including, the
		    // first of the next month. For any day in a month, the range covers that whole month.
		    // In December, Calendar.add moves the upper bound to the January of the next year.
		    if(month != null) {
		    	Log.d(TAG, "month: " + month);
		    	try {
			    	searchQuery = (searchQuery!=null?(searchQuery + " and "):"")+ "surgery_date >= ";
			    	String monthDate = "01-" + sdfMonth.format(month);
			    	Date fromDate = sdfDate.parse(monthDate);
			    	Log.d(TAG, "fromDate: " + fromDate);
			    	searchQuery = searchQuery + fromDate.getTime();
			    	
			    	searchQuery = searchQuery + " and surgery_date < ";
			    	Calendar c = Calendar.getInstance();
			    	c.setTime(month);
			    	c.add(Calendar.MONTH, 1);
			    	monthDate = "01-" + sdfMonth.format(c.getTime());
			    	Date toDate = sdfDate.parse(monthDate);
			    	Log.d(TAG, "toDate: " + toDate);
			    	searchQuery = searchQuery + toDate.getTime();
		    	} catch (Exception e) {
		    		Log.e(TAG, "Error: " + e, e);
		    	}
		    }
			Log.d(TAG, "selection: " + searchQuery);
		    cursor = database.rawQuery("select count(*), sum(amount) " 
		    		+ "from surgery" 
		    		+ (searchQuery!=null?(" where " + searchQuery):""), null);
		    // An aggregate query returns one row even when nothing matches; in that case count is
		    // 0 and sum(amount) is NULL.
		    cursor.moveToFirst();
		    ct.setCount(cursor.getLong(0));
		    ct.setTotalSum(cursor.getLong(1));
		    Log.d(TAG, "Count: " + ct.getCount());
		    Log.d(TAG, "Total: " + ct.getTotalSum());
		} finally {
			if(cursor != null) {
	    		cursor.close();
	    	}
			if(database != null) {
	    		database.close();
	    	}
		}
	    return ct;
	}
	
	/**
	 * Lists surgeries newest first for an optional hospital and month, using the same hospital
	 * rule and month bounds as getCountAndTotal.
	 */
	public List<Surgery> getLast(Hospital hospital, Date month, int limit) {
		List<Surgery> surgeryList = new ArrayList<Surgery>();
		Cursor cursor = null;
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getReadableDatabase();
			String searchQuery = null;
			if(hospital != null && hospital.getId() != -1) {
				searchQuery = "hospital_fk = " + hospital.getId();
			}
		    if(month != null) {
		    	Log.d(TAG, "month: " + month);
		    	try {
			    	searchQuery = (searchQuery!=null?(searchQuery + " and "):"")+ "surgery_date >= ";
			    	String monthDate = "01-" + sdfMonth.format(month);
			    	Date fromDate = sdfDate.parse(monthDate);
			    	Log.d(TAG, "fromDate: " + fromDate);
			    	searchQuery = searchQuery + fromDate.getTime();
			    	
			    	searchQuery = searchQuery + " and surgery_date < ";
			    	Calendar c = Calendar.getInstance();
			    	c.setTime(month);
			    	c.add(Calendar.MONTH, 1);
			    	monthDate = "01-" + sdfMonth.format(c.getTime());
			    	Date toDate = sdfDate.parse(monthDate);
			    	Log.d(TAG, "toDate: " + toDate);
			    	searchQuery = searchQuery + toDate.getTime();
		    	} catch (Exception e) {
		    		Log.e(TAG, "Error: " + e, e);
		    	}
		    }
			Log.d(TAG, "selection: " + searchQuery);
		    
		    // A positive limit is passed as the LIMIT text, so a limit of 5 returns at most the
		    // five latest rows. A limit of zero or below returns every matching row.
		    if(limit > 0) {
		    	cursor = database.query("surgery",
				        allColumns, searchQuery, null,
				        null, null, "surgery_date desc", ""+limit);
		    } else {
		    	cursor = database.query("surgery",
				        allColumns, searchQuery, null,
				        null, null, "surgery_date desc", null);
		    }
		    // Walks every row in cursor order, so the list keeps the descending date order. An
		    // empty cursor gives an empty list.
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		    	Surgery surgery = cursorToSurgery(cursor);
			    surgeryList.add(surgery);
			    cursor.moveToNext();
		    }
		} finally {
			if(cursor != null) {
	    		cursor.close();
	    	}
			if(database != null) {
	    		database.close();
	    	}
		}
	    
	    return surgeryList;
	}
	
	/**
	 * Builds a where clause from each field that is set in the search parameters. Dates, ids and
	 * flags go straight into the SQL text. Patient id, patient name and other doctor's name are
	 * passed as ? arguments, added in the same order as their placeholders. Returns null for a
	 * null parameter object; otherwise it returns a list, newest first, that is empty when nothing
	 * matches.
	 */
	public List<Surgery> search(SearchParam searchParam) {
		List<Surgery> surgeryList = new ArrayList<Surgery>();
		Cursor cursor = null;
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getReadableDatabase();
			String searchQuery = null;
			List<String> selectionArgs = new ArrayList<String>();
	    	if(searchParam == null) {
	    		Log.d(TAG, "searchParam was null!");
	    		return null;
	    	}
	    	
	    	// The from-date is inclusive and compared as epoch milliseconds, the same form that
	    	// getContentValues stores.
	    	if(searchParam.getFromDate() != null) {
				Date date = searchParam.getFromDate();
				Log.d(TAG, "f date: "+date);
	    		try {
			    	searchQuery = (searchQuery!=null?(searchQuery + " and "):"")+ "surgery_date >= ";
			    	Log.d(TAG, "fromDate: "+date);
			    	searchQuery = searchQuery + date.getTime();
		    	} catch (Exception e) {
		    		Log.e(TAG, "Error: " + e, e);
		    	}
	    	}
			
	    	if(searchParam.getToDate() != null) {
				Date date = searchParam.getToDate();
				Log.d(TAG, "t date: "+date);
	    		try {
			    	// Each later clause is joined with " and " to any before it. The to-date is
			    	// inclusive (<=), unlike the exclusive month end above.
			    	searchQuery = (searchQuery!=null?(searchQuery + " and "):"") + "surgery_date <= ";
			    	Log.d(TAG, "toDate: "+date);
			    	searchQuery = searchQuery + date.getTime();
		    	} catch (Exception e) {
		    		Log.e(TAG, "Error: " + e, e);
		    	}
	    	}
	    	
	    	if(searchParam.getHospital() != null && searchParam.getHospital().getId() != -1) {
	    		searchQuery = (searchQuery!=null?(searchQuery + " and "):"") + "hospital_fk = " + searchParam.getHospital().getId();
	    	}
	    	
	    	// Blank or whitespace-only text is ignored, but the untrimmed value is what gets
	    	// matched. Patient id must match exactly.
	    	if(searchParam.getPatientId() != null && searchParam.getPatientId().trim().length()>0) {
	    		searchQuery = (searchQuery!=null?(searchQuery + " and "):"") + "patient_id = ?";
	    		selectionArgs.add(searchParam.getPatientId());
	    	}
	    	
	    	// Wrapping the text in % makes like match it anywhere in the column, so "an" matches
	    	// any name that contains "an".
	    	if(searchParam.getPatientName() != null && searchParam.getPatientName().trim().length()>0) {
	    		searchQuery = (searchQuery!=null?(searchQuery + " and "):"") + "patient_name like ?";
	    		selectionArgs.add("%" + searchParam.getPatientName() + "%");
	    	}
	    	
	    	// Unlike hospital and other doctor type, a procedure with id -1 is not treated as "no
	    	// filter".
	    	if(searchParam.getProcedure() != null) {
	    		searchQuery = (searchQuery!=null?(searchQuery + " and "):"") + "procedure_fk = " + searchParam.getProcedure().getId();
	    	}
	    	
	    	if(searchParam.getOtherDrType() != null && searchParam.getOtherDrType().getId() != -1) {
	    		searchQuery = (searchQuery!=null?(searchQuery + " and "):"") + "other_dr_type_fk = " + searchParam.getOtherDrType().getId();
	    	}

	    	if(searchParam.getOtherDrName() != null && searchParam.getOtherDrName().trim().length()>0) {
	    		searchQuery = (searchQuery!=null?(searchQuery + " and "):"") + "other_dr_name like ?";
	    		selectionArgs.add("%" + searchParam.getOtherDrName() + "%");
	    	}

	    	// A null value leaves the flag unfiltered. Any other value is appended to the SQL text
	    	// in its string form.
	    	if(searchParam.getPatientInsured() != null) {
	    		searchQuery = (searchQuery!=null?(searchQuery + " and "):"") + "patient_insured = " + searchParam.getPatientInsured();
	    	}
	    	
	    	if(searchParam.getPaymentReceived() != null) {
	    		searchQuery = (searchQuery!=null?(searchQuery + " and "):"") + "payment_received = " + searchParam.getPaymentReceived();
	    	}
	    	
	    	if(searchParam.getReceiptIssued() != null) {
	    		searchQuery = (searchQuery!=null?(searchQuery + " and "):"") + "receipt_issued = " + searchParam.getReceiptIssued();
	    	}
			Log.d(TAG, "selection: " + searchQuery);
		    
		    // selectionArgs may be empty, and a null searchQuery means the query returns every
		    // row.
		    cursor = database.query("surgery",
			        allColumns, searchQuery, selectionArgs.toArray(new String[0]),
			        null, null, "surgery_date desc", null);
		    
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		    	Surgery surgery = cursorToSurgery(cursor);
			    surgeryList.add(surgery);
			    cursor.moveToNext();
		    }
		} finally {
			if(cursor != null) {
	    		cursor.close();
	    	}
			if(database != null) {
	    		database.close();
	    	}
		}
	    
	    return surgeryList;
	}
	
	/**
	 * Writes surgeries that match the date range and hospital of the search parameters to
	 * SurgeryExport.csv in an app folder on external storage, replacing any earlier export. The
	 * other search fields are not applied. Returns the file, or null when the parameters are null,
	 * no row matches, or writing failed.
	 */
	public File exportCsv(Activity activity, SearchParam searchParam) {
		Cursor cursor = null;
		SQLiteDatabase database = null;
		File exportDir = null;
		File file = null;
		try {
			database = dbHelper.getReadableDatabase();
			String searchQuery = null;
	    	if(searchParam == null) {
	    		Log.d(TAG, "searchParam was null!");
	    		return file;
	    	}
	    	
	    	if(searchParam.getFromDate() != null) {
				Date date = searchParam.getFromDate();
				Log.d(TAG, "f date: "+date);
	    		try {
			    	searchQuery = (searchQuery!=null?(searchQuery + " and "):"")+ "surgery_date >= ";
			    	Log.d(TAG, "fromDate: "+date);
			    	searchQuery = searchQuery + date.getTime();
		    	} catch (Exception e) {
		    		Log.e(TAG, "Error: " + e, e);
		    	}
	    	}
			
	    	if(searchParam.getToDate() != null) {
				Date date = searchParam.getToDate();
				Log.d(TAG, "t date: "+date);
	    		try {
			    	searchQuery = (searchQuery!=null?(searchQuery + " and "):"") + "surgery_date <= ";
			    	Log.d(TAG, "toDate: "+date);
			    	searchQuery = searchQuery + date.getTime();
		    	} catch (Exception e) {
		    		Log.e(TAG, "Error: " + e, e);
		    	}
	    	}
	    	
	    	if(searchParam.getHospital() != null && searchParam.getHospital().getId() != -1) {
	    		searchQuery = (searchQuery!=null?(searchQuery + " and "):"") + "hospital_fk = " + searchParam.getHospital().getId();
	    	}
			Log.d(TAG, "selection: " + searchQuery);
		    
		    cursor = database.query("surgery",
			        allColumns, searchQuery, null,
			        null, null, "surgery_date desc", null);
		    
		    cursor.moveToFirst();
		    // The folder and file are created only when at least one row matches, so an empty
		    // result leaves any earlier export untouched.
		    if (!cursor.isAfterLast()) {
		    	exportDir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_dir));
		    	if (!exportDir.exists()) {
		    		exportDir.mkdirs();
		    	}
		    	Log.d(TAG, "exportDir: " + exportDir.getAbsolutePath());
				file = new File(exportDir, "SurgeryExport.csv");
				FileOutputStream fos = null;
				boolean written = false;
				try {
					fos = new FileOutputStream(file);
					// The header comes first, then one row per surgery from getCsvRow, all encoded
					// as UTF-8. The cursor is already on the first row because of the moveToFirst
					// above.
					fos.write(Surgery.getCsvHeader().getBytes("utf-8"));
					fos.flush();
					while (!cursor.isAfterLast()) {
				    	Surgery surgery = cursorToSurgery(cursor);
					    fos.write(surgery.getCsvRow(activity).getBytes("utf-8"));
					    cursor.moveToNext();
				    }
					fos.flush();
					written = true;
				} catch (IOException e) {
					Log.e(TAG, "Errror: " + e, e);
					UIUtil.showToast(activity, "We had an error: " + e.getMessage());
				} finally {
					if(fos != null) {
						try {
							fos.close();
						} catch (IOException e1) {
							Log.e(TAG, "IOErrror: " + e1, e1);
						}
					}
				}
				// a failed export leaves no partial file behind
				if(!written) {
					file.delete();
					file = null;
				}
		    }
		} finally {
			if(cursor != null) {
	    		cursor.close();
	    	}
			if(database != null) {
	    		database.close();
	    	}
		}
	    
	    return file;
	}
}
