/*
 * Gathers device, network and SIM details from the telephony service and build constants into one
 * shared PhoneInfo, and lets callers stamp the latest location fix onto that same object.
 * updateLocation goes through getInstance, so the first location update also triggers the one-time
 * telephony read, and every holder of the instance sees the GPS fields change. getCellInfo stands
 * apart: it queries the telephony service on every call and returns a fresh CellLocInfo for the
 * serving GSM or CDMA cell, or null when the cell id comes back as -1.
 */
package com.dordetix.surgerytracker.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

public class PhoneInfo {
    private static final String TAG = "surgerytracker.PhoneInfo";
    /**
     * Stays null until getInstance finishes building an object; from then on every getInstance
     * call returns this one.
     */
    private static PhoneInfo instance = null;

    private String deviceID;
    private String netCountryIsoCode;
    private String netOperator;
    private String netSubId;
    private boolean netRoaming;
    private String simSrNum;

    private String androidVersion;
    private String phoneMaker;
    private String phoneModel;

    /**
     * The GPS fields hold only the most recent fix passed to updateLocation and stay at zero until
     * the first one arrives.
     */
    private float gpsAccuracy;
    private double gpsLatitude;
    private double gpsLongitude;
    private long gpsTime;

    /**
     * A null location returns null without creating or touching the shared object; otherwise all
     * four GPS fields are overwritten in place, so earlier callers holding the instance see the
     * new fix too.
     */
    public static PhoneInfo updateLocation(Context context, Location loc) {
        if(loc == null) {
            return null;
        }
        PhoneInfo pi = PhoneInfo.getInstance(context);
        pi.setGpsAccuracy(loc.getAccuracy());
        pi.setGpsLatitude(loc.getLatitude());
        pi.setGpsLongitude(loc.getLongitude());
        pi.setGpsTime(loc.getTime());

        return pi;
    }

    /**
     * Builds the singleton on the first call and returns the same object afterwards. The device
     * and network fields are read only once, so later SIM or network changes are not reflected.
     * There is no synchronization, so two threads racing on the first call can each build an
     * instance. The instance is kept only once it is built, so a call that throws part way leaves
     * none behind and the next call reads the phone again.
     */
    @SuppressLint("NewApi")
    public static PhoneInfo getInstance(Context context) {
        if(instance != null) {
            return instance;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // This local shadows the static field, so the half-filled object stays out of reach of
        // other calls until the assignment at the end.
        PhoneInfo instance = new PhoneInfo();

        Log.d(TAG, "TM deviceID: " + tm.getDeviceId());
        // The telephony device id wins over the hardware serial, and the prefix records which
        // source was used, e.g. an id of X becomes "tdid:X". With a null id below API 9, deviceID
        // is left null.
        if(tm.getDeviceId() != null) {
            instance.setDeviceID("tdid:" + tm.getDeviceId());
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            //API 9
            Log.d(TAG, "h/w serial: " + Build.SERIAL);
            instance.setDeviceID("srnm:" + Build.SERIAL);
        }
        Log.d(TAG, "DeviceID: " + instance.getDeviceID());

        Log.d(TAG, "NetworkCountryIso: " + tm.getNetworkCountryIso());
        instance.setNetCountryIsoCode(tm.getNetworkCountryIso());

        Log.d(TAG, "NetworkOperator: " + tm.getNetworkOperator());
        Log.d(TAG, "NetworkOperatorName: " + tm.getNetworkOperatorName());
        // Joins the numeric operator code and the operator name with a slash, e.g. 12345 and Net
        // give "12345/Net"; a null part shows up as the text "null".
        instance.setNetOperator(tm.getNetworkOperator() + "/"
                + tm.getNetworkOperatorName());

        Log.d(TAG, "SubscriberId: " + tm.getSubscriberId());
        instance.setNetSubId(tm.getSubscriberId());

        Log.d(TAG, "NetworkRoaming: " + tm.isNetworkRoaming());
        instance.setNetRoaming(tm.isNetworkRoaming());

        Log.d(TAG, "SimSerialNumber: " + tm.getSimSerialNumber());
        instance.setSimSrNum(tm.getSimSerialNumber());

        Log.d(TAG, "Andorid Rel: " + Build.VERSION.RELEASE);
        instance.setAndroidVersion(Build.VERSION.RELEASE);

        Log.d(TAG, "Phone Model: " + Build.MODEL);
        instance.setPhoneModel(Build.MODEL);
        Log.d(TAG, "Phone Man: " + Build.MANUFACTURER);
        instance.setPhoneMaker(Build.MANUFACTURER);

        PhoneInfo.instance = instance;
        return instance;
    }

    /**
     * Operator id and name are filled in before the type checks, so a cell location that is
     * neither GSM nor CDMA, including a null one, yields an object with only those two fields and
     * no cell type or id.
     */
    public static CellLocInfo getCellInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        CellLocation cl = tm.getCellLocation();

        CellLocInfo cli = new CellLocInfo();
        cli.setNetworkOperatorId(tm.getNetworkOperator());
        cli.setNetworkOperatorName(tm.getNetworkOperatorName());

        if(cl instanceof GsmCellLocation) {
            GsmCellLocation gsmc = (GsmCellLocation) cl;
            Log.d(TAG, "GsmCellLocation: " + gsmc);

            // A cid of -1 means the cell is unknown; the whole result becomes null, discarding the
            // operator fields already set.
            if(gsmc.getCid() == -1) {
                cli = null; //can't get cell info
            } else {
                Log.d(TAG, "GsmCellLocation cid: " + gsmc.getCid());
                Log.d(TAG, "GsmCellLocation lac: " + gsmc.getLac());
                Log.d(TAG, "GsmCellLocation psc: " + gsmc.getPsc());
                cli.setCellType("GSM");
                // The cid is stored as a decimal string, e.g. 4321 becomes "4321"; the LAC goes in
                // its own field and the PSC is only logged.
                cli.setCellId(gsmc.getCid() + "");
                cli.setCellLac(gsmc.getLac());
            }
        } else if(cl instanceof CdmaCellLocation) {
            CdmaCellLocation cdmac = (CdmaCellLocation) cl;
            Log.d(TAG, "CdmaCellLocation: " + cdmac);
            if(cdmac.getBaseStationId() == -1) {
                cli = null; //can't get cell info
            } else {
                Log.d(TAG, "CdmaCellLocation bid: " + cdmac.getBaseStationId());
                Log.d(TAG, "CdmaCellLocation sid: " + cdmac.getSystemId());
                Log.d(TAG, "CdmaCellLocation nid: " + cdmac.getNetworkId());

                cli.setCellType("CDMA");
                // CDMA sets no LAC; instead the id packs base station, system and network ids,
                // e.g. 100, 200 and 300 give "100/200/300".
                cli.setCellId(cdmac.getBaseStationId() + "/" +
                        cdmac.getSystemId() +
                        "/" +
                        cdmac.getNetworkId()
                        );
            }
        }

        return cli;
    }

    /**
     * Null when the telephony id was null and the device is below API 9.
     */
    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getNetCountryIsoCode() {
        return netCountryIsoCode;
    }

    public void setNetCountryIsoCode(String netCountryIsoCode) {
        this.netCountryIsoCode = netCountryIsoCode;
    }

    public String getNetOperator() {
        return netOperator;
    }

    public void setNetOperator(String netOperator) {
        this.netOperator = netOperator;
    }

    public String getNetSubId() {
        return netSubId;
    }

    public void setNetSubId(String netSubId) {
        this.netSubId = netSubId;
    }

    public boolean isNetRoaming() {
        return netRoaming;
    }

    public void setNetRoaming(boolean netRoaming) {
        this.netRoaming = netRoaming;
    }

    public String getSimSrNum() {
        return simSrNum;
    }

    public void setSimSrNum(String simSrNum) {
        this.simSrNum = simSrNum;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getPhoneMaker() {
        return phoneMaker;
    }

    public void setPhoneMaker(String phoneMaker) {
        this.phoneMaker = phoneMaker;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public float getGpsAccuracy() {
        return gpsAccuracy;
    }

    public void setGpsAccuracy(float gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
    }

    public double getGpsLatitude() {
        return gpsLatitude;
    }

    public void setGpsLatitude(double gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public double getGpsLongitude() {
        return gpsLongitude;
    }

    public void setGpsLongitude(double gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    /**
     * Taken from Location.getTime, so milliseconds since the epoch, or 0 before any update.
     */
    public long getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(long gpsTime) {
        this.gpsTime = gpsTime;
    }
}
