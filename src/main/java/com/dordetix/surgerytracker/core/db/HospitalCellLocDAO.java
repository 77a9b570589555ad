/*
 * Stores and queries the hospital_cell_loc table, which links hospitals to the mobile cells
 * (operator, cell type, cell id and location area code) seen while the device was at them, with an
 * updated date and a last-used date on each row. Writes build ContentValues from a
 * HospitalCellLoc, and reads turn cursor rows back into HospitalCellLoc objects. The three
 * getTopBy queries each return rows newest used_date first. getTopHospitalForThisLoc chains them
 * into a ranked hospital list for the current cell, looking each row's hospital up through
 * HospitalDAO. Each public method opens its own database handle and closes it before returning.
 */
package com.dordetix.surgerytracker.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dordetix.surgerytracker.util.CellLocInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HospitalCellLocDAO {

    private static final String TAG = "surgerytracker.HospitalCellLocDAO";
    
    // Database fields
    private MySQLiteHelper dbHelper;
    /**
     * The order matters: cursorToHospitalCellLoc reads columns by index 0 to 7 in exactly this
     * order, so adding or moving a column means changing those indexes too.
     */
    private String[] allColumns = {
        "hospital_id", 
            "nw_op_id", 
                "nw_op_name", 
                    "cell_type", 
                        "cell_id", 
                            "cell_lac", 
                                "updated_date",                
                                "used_date"
             
    };
    /**
     * Kept so getTopHospitalForThisLoc can build a HospitalDAO on the same context to resolve
     * hospital ids.
     */
    private Context context;
    
    public HospitalCellLocDAO(Context context) {
        this.context = context;
        dbHelper = new MySQLiteHelper(context);
    }
    
    /**
     * Returns null when the cursor is null or already past its last row. The query loops below
     * only call it while isAfterLast is false, so they never add a null.
     */
    private HospitalCellLoc cursorToHospitalCellLoc(Cursor cursor) {
        HospitalCellLoc hospitalCellLoc=null;
        if(cursor!=null && !cursor.isAfterLast()) {
            hospitalCellLoc = new HospitalCellLoc();
            hospitalCellLoc.setHospitalId(cursor.getLong(0));
            
            CellLocInfo cli = new CellLocInfo();
            cli.setNetworkOperatorId(cursor.getString(1));
            cli.setNetworkOperatorName(cursor.getString(2));
            cli.setCellType(cursor.getString(3));
            cli.setCellId(cursor.getString(4));
            cli.setCellLac(cursor.getInt(5));
            hospitalCellLoc.setCellLocInfo(cli);
            
            // Both dates are stored as epoch milliseconds in long columns. A stored 0 would come
            // back as the 1970 epoch, not as null.
            long date = cursor.getLong(6);
            hospitalCellLoc.setUpdatedDate(new Date(date));
            date = cursor.getLong(7);
            hospitalCellLoc.setUsedDate(new Date(date));
        }
        return hospitalCellLoc;
    }
    
    /**
     * Expects a non-null CellLocInfo and both dates set, since it dereferences them directly. add
     * sets the dates itself, but a caller of updateLastUsedTime must pass an object that already
     * has an updated date.
     */
    private ContentValues getContentValues(HospitalCellLoc hospitalCellLoc) {
        ContentValues values = new ContentValues();
        values.put("hospital_id", hospitalCellLoc.getHospitalId());
        values.put("nw_op_id", hospitalCellLoc.getCellLocInfo().getNetworkOperatorId());
        values.put("nw_op_name", hospitalCellLoc.getCellLocInfo().getNetworkOperatorName());
        values.put("cell_type", hospitalCellLoc.getCellLocInfo().getCellType());
        values.put("cell_id", hospitalCellLoc.getCellLocInfo().getCellId());
        values.put("cell_lac", hospitalCellLoc.getCellLocInfo().getCellLac());
        
        values.put("updated_date", 
                            hospitalCellLoc.getUpdatedDate().getTime());
        values.put("used_date", 
                hospitalCellLoc.getUsedDate().getTime());
        return values;
    }

    public void add(HospitalCellLoc hospitalCellLoc) {
        // One instant is used for both dates, so a new row starts with used_date equal to
        // updated_date and ranks as the newest in the used_date desc queries.
        Date now = new Date();
        
        hospitalCellLoc.setUpdatedDate(now);
        hospitalCellLoc.setUsedDate(now);
        
        ContentValues values = getContentValues(hospitalCellLoc);
        
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.insert("hospital_cell_loc", null,
                            values);
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
            if(database!=null) {
                database.close();
            }
        }
    }

    /**
     * Moving used_date to now makes this row sort first in getTopByCid, getTopByCidLac and
     * getTopByLastUsed. Every column is rewritten from the object, including updated_date, so the
     * object should hold the row's current values.
     */
    public void updateLastUsedTime(HospitalCellLoc hospitalCellLoc) {
        long id = hospitalCellLoc.getHospitalId();
        hospitalCellLoc.setUsedDate(new Date());
        Log.d(TAG, "HospitalCellLoc update with id: " + id);
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues values = getContentValues(hospitalCellLoc);
            
            // These four columns together identify a row, so only rows whose cell id, hospital id,
            // area code and operator id all match are updated. The cell type and operator name
            // play no part.
            String where = "cell_id=? and hospital_id  = ? and cell_lac=? and nw_op_id=?";
            
            // Each value is turned into text with string concatenation, so a null cell id or
            // operator id is sent as the text "null".
            String whereArgs[] = new String[]{
                    ""+hospitalCellLoc.getCellLocInfo().getCellId(), 
                    ""+hospitalCellLoc.getHospitalId(),
                    ""+hospitalCellLoc.getCellLocInfo().getCellLac(),
                    ""+hospitalCellLoc.getCellLocInfo().getNetworkOperatorId()};
            
            int c = database.update("hospital_cell_loc", 
                        values,
                        where, 
                        whereArgs);
            Log.d(TAG, "update count: "+c);
        } finally {
            if(database!=null) {
                database.close();
            }
            
        }
    }

    /**
     * Removes every cell row of the hospital, whatever the cell. HospitalDAO.processCellLoc calls
     * it when a hospital no longer saves its location, which includes after the hospital is
     * deleted.
     */
    public void delete(Hospital hospital) {
        long id = hospital.getId();
        Log.d(TAG, "hospitalCellLoc delete with h id: " + id);
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();

            String where = "hospital_id  = ?";
            String whereArgs[] = new String[]{
                ""+id
                };
            int c = database
                    .delete("hospital_cell_loc", 
                        where, whereArgs);
            Log.d(TAG, "delete count: "+c);
            
        } finally {
            if(database!=null) {
                database.close();
            }
        }
    }

    public void delete(HospitalCellLoc hospitalCellLoc) {
        long id = hospitalCellLoc.getHospitalId();
        Log.d(TAG, "HospitalCellLoc delete with id: " + id);
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();

            // Uses the same four-column match as updateLastUsedTime, so only the one learned cell
            // is removed and the hospital's other cells stay.
            String where = "cell_id=? and hospital_id  = ? and cell_lac=? and nw_op_id=?";
            String whereArgs[] = new String[]{
                    ""+hospitalCellLoc.getCellLocInfo().getCellId(), 
                    ""+hospitalCellLoc.getHospitalId(),
                    ""+hospitalCellLoc.getCellLocInfo().getCellLac(),
                    ""+hospitalCellLoc.getCellLocInfo().getNetworkOperatorId()};
            int c = database
                    .delete("hospital_cell_loc", 
                        where, whereArgs);
            Log.d(TAG, "delete count: "+c);
            
        } finally {
            if(database!=null) {
                database.close();
            }
        }
    }
    
    /**
     * The dummy "all" entry goes first and does not count toward required. For example, with
     * required 3 the list can hold up to 4 entries.
     */
    public List<Hospital> getTopHospitalForThisLoc(boolean addDummy, int required, 
                    CellLocInfo cellLocInfo, boolean loadAllRest) {
        List<Hospital> hospitalList = new ArrayList<Hospital>();
        HospitalDAO hospitalDAO = new HospitalDAO(context);
        
        if(addDummy)hospitalList.add(hospitalDAO.getAllDummyEntry());
        
        List<Hospital> hL = getTopHospitalForThisLoc(required, cellLocInfo, loadAllRest);
        if(hL!=null) {
            hospitalList.addAll(hL);
        }   
        return hospitalList;
    }
    
    /**
     * Fills up to required hospitals in four tiers, each tried only while the list is still short.
     * The tiers are rows matching cell id and area code, then rows matching cell id alone, then
     * the most recently used rows of any cell, and finally plain hospital rows. A hospital already
     * in the list is never added again. loadAllRest makes the last tier append every remaining
     * hospital instead of just the shortfall.
     */
    public List<Hospital> getTopHospitalForThisLoc(
                            int required, 
                            CellLocInfo cellLocInfo, 
                            boolean loadAllRest) {
        
        List<Hospital> hospitalList = new ArrayList<Hospital>();
        HospitalDAO hospitalDAO = new HospitalDAO(context);
        
        //get matching cid+lac
        List<HospitalCellLoc> l = getTopByCidLac(required, cellLocInfo);
        
        Hospital hospital;
        int i;
        Log.d(TAG, "By CidLac "+hospitalList.size());
        if(l!=null) {
            for(i=0; i<l.size(); i++) {
                HospitalCellLoc hcl = l.get(i);
                // getById returns null for a hospital_cell_loc row whose hospital no longer
                // exists. Such a row is skipped here and in the later tiers.
                hospital = hospitalDAO.getById(hcl.getHospitalId());
                // A hospital with several matching cell rows appears once. contains relies on
                // Hospital's equals.
                if(hospital!=null && !hospitalList.contains(hospital)) {
                    Log.d(TAG, "adding "+hospital.getName());
                    hospitalList.add(hospital);
                }            
            }
        }
        // Example: with required 5, if the cell-and-area tier yields 2 distinct hospitals, remain
        // is 3 and the cell-only query asks for 3 rows.
        int remain = required-hospitalList.size();
        if(remain>0) {
            // Only remain rows are fetched, and rows for hospitals already listed are dropped, so
            // this tier can add fewer than remain hospitals.
            l = getTopByCid(remain, cellLocInfo);
            Log.d(TAG, "By Cid "+hospitalList.size());
            if(l!=null) {
                for(i=0; i<l.size(); i++) {
                    HospitalCellLoc hcl = l.get(i);
                    hospital = hospitalDAO.getById(hcl.getHospitalId());
                    if(hospital!=null && !hospitalList.contains(hospital)) {
                        Log.d(TAG, "adding "+hospital.getName());
                        hospitalList.add(hospital);
                    }                     
                }
            }
            
            remain = required-hospitalList.size();
            if(remain>0) {
                 // These rows are not filtered by cell, so this tier falls back to the hospitals
                 // used most recently anywhere.
                 List<HospitalCellLoc> hl = getTopByLastUsed(remain);
                 Log.d(TAG, "By last used C "+hospitalList.size());
                 if(hl!=null) {
                     for(i=0; i<hl.size(); i++) {
                         HospitalCellLoc hcl = hl.get(i);
                         hospital = hospitalDAO.getById(hcl.getHospitalId());
                         if(hospital!=null && !hospitalList.contains(hospital)) {
                             Log.d(TAG, "adding "+hospital.getName());
                             hospitalList.add(hospital);
                         }
                     }
                 }
                 remain = required-hospitalList.size();
                 if(remain>0) {
                     List<Hospital> hl2;
                     // Without loadAllRest only the shortfall is requested. getLast has no ORDER
                     // BY, so rows come in SQLite's own order, and rows for hospitals already
                     // listed can leave the result short of required. With loadAllRest, a limit of
                     // 0 makes getLast return every hospital.
                     if(!loadAllRest) {
                         hl2 = hospitalDAO.getLast(false, required-hospitalList.size());
                     } else {
                         hl2 = hospitalDAO.getLast(false, 0);
                     }
                     
                     Log.d(TAG, "By last used H "+hospitalList.size());
                     if(hl2!=null) {
                         for(i=0; i<hl2.size(); i++) {
                             hospital = hl2.get(i);
                             // No null check is needed here, because getLast builds every element
                             // with cursorToHospital, which always returns an object.
                             if(!hospitalList.contains(hospital)) {
                                 Log.d(TAG, "adding "+hospital.getName());
                                 hospitalList.add(hospital);
                             }      
                         }
                     }
                 }
            }
        }
        
        return hospitalList;
    }
    
    /**
     * Matches on cell id and hospital id only, so the same cell id seen under another area code or
     * operator still counts as known. A null cellLocInfo gives false without touching the
     * database.
     */
    public boolean isHospitalInListByCid(Hospital hospital, CellLocInfo cellLocInfo) {
        if(cellLocInfo==null) {
            return false;
        }
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getReadableDatabase();
            String where = "cell_id=? and hospital_id=?";
            String whereArgs[] = new String[]{
                        ""+cellLocInfo.getCellId(), ""+hospital.getId()
                };
            
            cursor = database.query("hospital_cell_loc",
                        allColumns, 
                        where, 
                        whereArgs, 
                        null, 
                        null, 
                        "used_date desc",
                        null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the method
            // falls through and returns false.
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                cursorToHospitalCellLoc(cursor);
                return true;
            }                       
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
            if(database!=null) {
                database.close();
            }
        }
        
        return false;
    }
    
    /**
     * Returns null only for a null cellLocInfo; otherwise it returns a list that may be empty. A
     * limit of 0 or less means no SQL LIMIT, so all matching rows come back, newest used_date
     * first.
     */
    public List<HospitalCellLoc> getTopByCid(int limit, CellLocInfo cellLocInfo) {
        if(cellLocInfo==null) {
            return null;
        }
        
        List<HospitalCellLoc> locList = null;
        
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            
            locList = new ArrayList<HospitalCellLoc>();
            
            database = dbHelper.getReadableDatabase();
            String where = "cell_id=?";
            String whereArgs[] = new String[]{
                        ""+cellLocInfo.getCellId()
                };
            if(limit>0) {
                cursor = database.query("hospital_cell_loc",
                    allColumns, where, whereArgs, null, null, 
                        "used_date desc", 
                             ""+limit);
            } else {
                cursor = database.query("hospital_cell_loc",
                        allColumns, where, whereArgs, null, null, 
                            "used_date desc", 
                                 null);
            }

            cursor.moveToFirst();               
            while (!cursor.isAfterLast()) {
                HospitalCellLoc hcl = cursorToHospitalCellLoc(cursor);
                locList.add(hcl);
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
        
        return locList;
    }
    
    /**
     * Narrower than getTopByCid because the area code must match as well. It follows the same
     * null, limit and ordering rules.
     */
    public List<HospitalCellLoc> getTopByCidLac(int limit, CellLocInfo cellLocInfo) {
        if(cellLocInfo==null) {
            return null;
        }
        
        List<HospitalCellLoc> locList = null;
        
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            
            locList = new ArrayList<HospitalCellLoc>();
            
            database = dbHelper.getReadableDatabase();
            String where = "cell_id=? and cell_lac=?";
            String whereArgs[] = new String[]{
                        ""+cellLocInfo.getCellId(), ""+cellLocInfo.getCellLac()
                };
            if(limit>0) {
                cursor = database.query("hospital_cell_loc",
                    allColumns, where, whereArgs, null, null, 
                        "used_date desc", 
                             ""+limit);
            } else {
                cursor = database.query("hospital_cell_loc",
                        allColumns, where, whereArgs, null, null, 
                            "used_date desc", 
                                 null);
            }

            cursor.moveToFirst();               
            while (!cursor.isAfterLast()) {
                HospitalCellLoc hcl = cursorToHospitalCellLoc(cursor);
                locList.add(hcl);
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
        
        return locList;
    }
    
    /**
     * Has no WHERE clause, so it ranks rows of every hospital and cell by used_date alone. A limit
     * of 0 or less returns the whole table.
     */
    public List<HospitalCellLoc> getTopByLastUsed(int limit) {

        List<HospitalCellLoc> locList = new ArrayList<HospitalCellLoc>();
        
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getReadableDatabase();
            String where = null;
            String whereArgs[] = null;
            if(limit>0) {
                cursor = database.query("hospital_cell_loc",
                    allColumns, where, whereArgs, null, null, 
                        "used_date desc", 
                             ""+limit);
            } else {
                cursor = database.query("hospital_cell_loc",
                        allColumns, where, whereArgs, null, null, 
                            "used_date desc", 
                                 null);
            }

            cursor.moveToFirst();               
            while (!cursor.isAfterLast()) {
                HospitalCellLoc hcl = cursorToHospitalCellLoc(cursor);
                locList.add(hcl);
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
        return locList;
    }
}
