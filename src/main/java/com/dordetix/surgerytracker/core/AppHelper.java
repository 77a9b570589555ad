/*
 * Holds setup and menu handling shared by the activities: a once-per-device seeding of the
 * hospital table, and handling of the about and feedback menu items.
 */
package com.dordetix.surgerytracker.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.HospitalDAO;
import com.dordetix.surgerytracker.util.UIUtil;

import java.util.List;

public class AppHelper {
    private static final String TAG = "surgerytracker.AppHelper";

    // version marker stored once the initial data has been set up
    private static String initFinalVersion = "1";

    /**
     * Safe to call at every start: once the init marker is stored, later calls do nothing.
     */
    public static void init(Context c) {
        String currentVersion = AppUserData.getDeviceInitVersion(c);
        Log.d(TAG, "currentVersion: " + currentVersion);

        // initialize the hospital table only once per device
        if (currentVersion == null) {
            // only fill the table if it holds no hospitals yet
            HospitalDAO hospitalDAO = new HospitalDAO(c);
            List<Hospital> lables = hospitalDAO.getAll(false);
            if (lables == null || lables.isEmpty()) {
                hospitalDAO.init(c);
                lables = hospitalDAO.getAll(false);
            }

            // The marker is written even when the table already held hospitals, so seeding is
            // never attempted again on this device.
            AppUserData.setDeviceInitVersion(c, initFinalVersion);
        }
    }

    /**
     * Returns true only for the about and feedback items; any other item returns false so the
     * calling activity handles it.
     */
    public static boolean onOptionsItemSelected(MenuItem item, Activity activity) {
        boolean flag = true;

        int itemId = item.getItemId();
        if (itemId == R.id.menu_about) {
            UIUtil.showAbout(activity);
        } else if (itemId == R.id.menu_feedback) {
            UIUtil.showFeedback(activity);
        } else {
            flag = false;
        }

        return flag;
    }

}
