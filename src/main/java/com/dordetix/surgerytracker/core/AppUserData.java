/*
 * Keeps per-user app state in one private preferences file: account and purchase types, trial
 * install and expiry dates, the init marker, the last chosen doctor type and a one-time help flag.
 * Each setter commits at once, so a read right after it sees the new value. setCachedAccountType
 * also starts the trial clock, which isExpired later compares against the current time.
 */
package com.dordetix.surgerytracker.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

public class AppUserData {
    private static final String TAG = "surgerytracker.AppUserData";
    /**
     * Name of the preferences file every accessor here reads and writes.
     */
    public static final String PREFS_NAME = "AppUserData";

    public static boolean isExpired(Context context) {
        boolean flag = false;

        String cachedAccountType = getCachedAccountType(context);

        // classic never expires, trial expires after its expiry date, anything else is expired
        if ("classic".equals(cachedAccountType)) {
            flag = false;
        } else if ("trial".equals(cachedAccountType)) {
            // Both values are epoch milliseconds; a trial whose expiry was never stored reads as
            // -1, so now is greater and the trial counts as expired.
            long now = System.currentTimeMillis();
            long lastDate = getExpiryDate(context);
            if (now > lastDate) {
                flag = true;
            }
        } else {
            flag = true;
        }

        return flag;
    }

    public static void setPurchaseType(Context context, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("purchaseType", value);
        editor.commit();
    }

    public static String getPurchaseType(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        String pt = settings.getString("purchaseType", null);
        return pt;
    }

    public static void setAccountType(Context context, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("accountType", value);
        editor.commit();
    }

    public static String getAccountType(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        String accountType = settings.getString("accountType", null);
        return accountType;
    }

    public static void setCachedAccountType(Context context, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("cachedAccountType", value);
        editor.commit();

        // The trial dates are set only on the first "trial" value, while no install date is
        // stored, so switching to trial again never extends the trial.
        long installDate = getInstallDate(context);
        if ("trial".equals(value) && installDate == -1) {
            setInstallDate(context, System.currentTimeMillis());
            // The trial length comes from a string resource, e.g. "14" gives an expiry 14 days
            // from now; Calendar handles month and year rollover. A non-numeric value throws after
            // the account type has already been saved.
            int trialDays = Integer.parseInt(context
                    .getString(R.string.trial_period_day));
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, trialDays);
            setExpiryDate(context, c.getTime().getTime());
        }
    }

    public static String getCachedAccountType(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        String accountType = settings.getString("cachedAccountType", null);
        return accountType;
    }

    public static void setInstallDate(Context context, long value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("installDate", value);
        editor.commit();
    }

    public static long getInstallDate(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        // -1 means no install date recorded yet, which is what starts the trial above.
        long installDate = settings.getLong("installDate", -1);
        return installDate;
    }

    public static long getExpiryDate(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        long expiryDate = settings.getLong("expiryDate", -1);
        return expiryDate;
    }

    public static void setExpiryDate(Context context, long value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("expiryDate", value);
        editor.commit();
    }

    public static void setDeviceInitVersion(Context context, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("deviceInitVersion", value);
        Log.d(TAG, "deviceInitVersion: " + value);
        editor.commit();
    }

    public static String getDeviceInitVersion(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        String deviceInitVersion = settings
                .getString("deviceInitVersion", null);
        return deviceInitVersion;
    }

    public static void setLastOtherDrType(Context context, long value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("otherDrType_id", value);
        Log.d(TAG, "otherDrType_id: " + value);
        editor.commit();
    }

    public static long getLastOtherDrType(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        // Defaults to 0 when nothing was chosen yet.
        long otherDrType_id = settings.getLong("otherDrType_id", 0);
        return otherDrType_id;
    }

    /**
     * Read-and-set: the first call stores 1 and returns false, every later call returns true, so
     * callers show the help only on a false result.
     */
    public static boolean hasMenuHelpShown(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        int v = settings.getInt("menuHelpShown", 0);
        boolean flag = false;
        if(v == 1) flag = true;

        if(v == 0) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("menuHelpShown", 1);
            editor.commit();
        }
        return flag;
    }
}
