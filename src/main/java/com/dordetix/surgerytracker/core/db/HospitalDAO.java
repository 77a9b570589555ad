/*
 * Stores hospitals in the hospitals table and keeps their learned cell locations in step through
 * HospitalCellLocDAO. add, update and delete each end by calling processCellLoc, after their
 * database handle is closed. It either starts a background thread that records the current cell
 * every two minutes for a configured number of minutes, or deletes the hospital's cell rows when
 * the hospital no longer saves its location. addCellIfReq is the static, synchronized step that
 * thread repeats. getLast, getAll and getById read rows back, and getAllDummyEntry builds an
 * unsaved "all hospitals" entry.
 */
package com.dordetix.surgerytracker.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.util.CellLocInfo;
import com.dordetix.surgerytracker.util.PhoneInfo;
import com.dordetix.surgerytracker.util.UIUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HospitalDAO {

    private static final String TAG = "surgerytracker.HospitalDAO";
    
    // Database fields
    private MySQLiteHelper dbHelper;
    /**
     * cursorToHospital reads these columns by index 0 to 4 in this order.
     */
    private String[] allColumns = {
        "_id", 
            "name", 
                "save_location",                
                "updated_date",
                "used_date"
             
    };
    private Context context;
    
    public HospitalDAO(Context context) {
        this.context = context;
        dbHelper = new MySQLiteHelper(context);
    }
    
    /**
     * Inserts one hospital named from the hospital_0 string resource through add, so cell-location
     * handling runs for it as well.
     */
    public void init(Context context) {
        Hospital hospital = new Hospital();
        hospital.setName(context.getString(R.string.hospital_0));
        add(hospital);
    }
    
    private Hospital cursorToHospital(Cursor cursor) {
        Hospital hospital = new Hospital();
        hospital.setId(cursor.getLong(0));
        hospital.setName(cursor.getString(1));
        // save_location is stored as 1 or 0, and any other stored value reads as false.
        hospital.setSaveLocation(cursor.getInt(2)==1?true:false);
        
        long date = cursor.getLong(3);
        hospital.setUpdatedDate(new Date(date));
        date = cursor.getLong(4);
        hospital.setUsedDate(new Date(date));
        
        return hospital;
    }
    
    /**
     * Leaves _id out, so insert lets SQLite assign it and update names the row in its WHERE clause
     * instead. Both dates must be set, because they are dereferenced.
     */
    private ContentValues getContentValues(Hospital hospital) {
        ContentValues values = new ContentValues();
        values.put("name", hospital.getName());
        values.put("save_location",
                        (hospital.isSaveLocation()?1:0));
        
        values.put("updated_date", 
                            hospital.getUpdatedDate().getTime());
        values.put("used_date", 
                hospital.getUsedDate().getTime());
        return values;
    }

    public Hospital add(Hospital hospital) {
        Date now = new Date();
        
        hospital.setUpdatedDate(now);
        hospital.setUsedDate(now);
        
        ContentValues values = getContentValues(hospital);
        
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            long insertId = database
                    .insert("hospitals", null,
                            values);
            
            // The learn flag is not a column, so it is saved here and put back on the object
            // re-read from the database. processCellLoc needs it to decide whether to start
            // learning.
            boolean learn = hospital.isLearnLocation();
            // Re-reading by the new row id returns the stored values together with the generated
            // id.
            cursor = database.query("hospitals",
                    allColumns, "_id = " + insertId, null,
                    null, null, null);
            cursor.moveToFirst();
            hospital = cursorToHospital(cursor);
            hospital.setLearnLocation(learn);
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
            if(database!=null) {
                database.close();
            }
            // Runs in finally after the database is closed, so it sees the re-read hospital with
            // its real id. If the insert throws, it runs on the object that was passed in.
            processCellLoc(hospital);
        }
        
        return hospital;
    }

    public void processCellLoc(Hospital hospital) {
        Log.d(TAG, "processCellLoc : hospital : "+hospital.getName()+":"+hospital.getId());
        Log.d(TAG, "processCellLoc s: "+hospital.isSaveLocation()+" l: "+hospital.isLearnLocation());
        // Saving with learning starts a thread. Saving without learning does nothing here. Not
        // saving removes all cell rows for the hospital.
        if(hospital.isSaveLocation()) { //true
            if(hospital.isLearnLocation()) { //add cell loc
                // The duration comes from a string resource and must hold a whole number, or
                // parseInt throws before any thread starts.
                String timeInMin = context.getString(R.string.learn_hospital_location_duration_min);
                final int maxTime = Integer.parseInt(timeInMin);
                
                Thread t = new Thread() {
                    @Override
                    public void run() {                        
                        long startTime = System.currentTimeMillis();
                        while(true) {
                            // Stops once the hospital is deleted or no longer saves its location,
                            // so no cell is recorded for it afterwards.
                            Hospital current = new HospitalDAO(context).getById(hospital.getId());
                            // The hospital is re-read on each pass, so deleting it or turning off
                            // save_location ends learning at its next check.
                            if(current==null || !current.isSaveLocation()) {
                                break;
                            }
                            HospitalDAO.addCellIfReq(context, hospital);
                            try {
                                // An interrupt only cuts this two-minute sleep short. The
                                // exception is logged and the loop carries on with the
                                // elapsed-time check.
                                Thread.sleep(2 * 60 * 1000L);
                            } catch(InterruptedException e) {
                                Log.e(TAG, "Error: "+e);
                            }
                            long diffTime = System.currentTimeMillis() - startTime;
                            if(diffTime > 0) {
                                // Elapsed time is converted to whole minutes. Example: with a
                                // duration of 10, cells are checked at about 0, 2, 4, 6 and 8
                                // minutes, and after the fifth sleep the elapsed time of 10 ends
                                // the loop.
                                diffTime = diffTime/1000/60;
                            }
                            Log.d(TAG,"diffTime: "+diffTime);
                            if(diffTime >= maxTime) {
                                break;
                            }
                        }                        
                    }
                };
                t.start();
            }
        } else { //false
            //remove from hospitalCellLoc
            Log.d(TAG, "removing from HospitalCellLocDAO");
            HospitalCellLocDAO hcldao = new HospitalCellLocDAO(context);
            hcldao.delete(hospital);            
        }    
    }
    
    
    /**
     * Records the current cell for the hospital unless that cell id is already stored for it.
     * Returns true only when a new row was added, and false when no cell info is available.
     * Learning threads take turns here, so one started twice for a hospital stores no cell twice.
     */
    public static synchronized boolean addCellIfReq(Context context, Hospital hospital) {
        // Stays false when there is no cell info or the cell id is already stored for this
        // hospital.
        boolean added = false;
        
        //check if we have this cid in the list?
        CellLocInfo cellLocInfo = PhoneInfo.getCellInfo(context);
        // A result without a cell id (neither GSM nor CDMA) is no cell info either.
        if(cellLocInfo!=null && cellLocInfo.getCellId()!=null) {
            //check if this hospitalCellLoc already exists for this hospital
            HospitalCellLocDAO hcldao = new HospitalCellLocDAO(context);
            // The check ignores the area code, so one row is kept per cell id for each hospital.
            if(!hcldao.isHospitalInListByCid(hospital, cellLocInfo)) {
                // add this hospitalCellLoc to this hospital
                HospitalCellLoc hcl = new HospitalCellLoc();
                hcl.setHospitalId(hospital.getId());
                hcl.setCellLocInfo(cellLocInfo);
                // add stamps the row's updated and used dates with the current time.
                hcldao.add(hcl);   
                Log.d(TAG, "We added a new cell info for "+hospital.getName());
                UIUtil.showToast(context, "We added a new cell info for "+hospital.getName());
                added = true;
            } else {
                Log.d(TAG, "we have this cell already for this hospital "+
                        hospital.getName()+", "+cellLocInfo.getCellId());
            }
        }
        
        return added;
    }
    
    /**
     * Matches the row by id, and processCellLoc afterwards applies any change to save_location or
     * the learn flag. Turning saving off deletes the cell rows, and turning learning on starts a
     * new thread.
     */
    public void update(Hospital hospital) {
        long id = hospital.getId();
        
        Log.d(TAG, "Hospital update with id: " + id);
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues values = getContentValues(hospital);
            database.update("hospitals", values,
                    "_id = " + id, null);
        } finally {
            if(database!=null) {
                database.close();
            }
            processCellLoc(hospital);
        }
    }

    public void delete(Hospital hospital) {
        long id = hospital.getId();
        Log.d(TAG, "Hospital deleted with id: " + id);
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();

            database.delete("hospitals",
                    "_id = " + id, null);
            // Clearing the flag sends processCellLoc down its removal branch, so the deleted
            // hospital's cell rows go too.
            hospital.setSaveLocation(false);
        } finally {
            if(database!=null) {
                database.close();
            }
            processCellLoc(hospital);
        }
        
    }

    /**
     * A limit of 0 makes getLast return every hospital.
     */
    public List<Hospital> getAll(boolean addAll) {
        return getLast(addAll, 0);        
    }
    
    public Hospital getAllDummyEntry() {
        Hospital hospital = new Hospital();
        // The id -1 marks an entry that is never stored and stands for all hospitals in lists.
        hospital.setId(-1);
        hospital.setName(context.getString(R.string.hospital_all));
        hospital.setSaveLocation(true);
        hospital.setLearnLocation(false);
        return hospital;
    }
    
    public List<Hospital> getLast(boolean addAll, int limit) {
        List<Hospital> hospitals = new ArrayList<Hospital>();
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getReadableDatabase();
            
            // Only a positive limit adds a SQL LIMIT. There is no ORDER BY, so which rows come
            // back is SQLite's own order.
            if(limit>0) {
                cursor = database.query("hospitals",
                    allColumns, null, null, null, null, null, ""+limit);
            } else {
                cursor = database.query("hospitals",
                        allColumns, null, null, null, null, null);
            }

            cursor.moveToFirst();
            
            // The dummy entry goes first and is not counted against the limit.
            if(addAll) {
                hospitals.add(getAllDummyEntry());
            }
            
            while (!cursor.isAfterLast()) {
                Hospital hospital = cursorToHospital(cursor);
                hospitals.add(hospital);
                cursor.moveToNext();
                
            }
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
            if(database!=null) {
                database.close();
            }            
        }
        
        return hospitals;
    }

    /**
     * Returns null when no row has this id, which callers use to detect deleted hospitals.
     */
    public Hospital getById(long id) {
        Hospital hospital = null;
        Cursor cursor = null;
        SQLiteDatabase database = null;
        String args[] = null;
        try {
            database = dbHelper.getReadableDatabase();
            cursor = database.query("hospitals",
                    allColumns, "_id="+id, args, null, null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                hospital = cursorToHospital(cursor);
            }
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
            if(database!=null) {
                database.close();
            }
        }
        
        return hospital;
    }
}
