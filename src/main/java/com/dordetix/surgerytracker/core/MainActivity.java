package com.dordetix.surgerytracker.core;

import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.HospitalCellLocDAO;
import com.dordetix.surgerytracker.core.iab.STBilling;
import com.dordetix.surgerytracker.core.view.HospitalScrollViewMaker;
import com.dordetix.surgerytracker.util.MenuDrawerUtil;
import com.dordetix.surgerytracker.util.PhoneInfo;

import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * Home screen: runs the first-run setup (seed data, trial/billing) and shows the row of
 * hospitals ranked for this cell location, whose chosen one the drawer actions preselect.
 */
public class MainActivity extends SherlockFragmentActivity {

    private static final String TAG = "surgerytracker.MainActivity";
    private MenuDrawer menuDrawer;

    private LinearLayout hospitalLinearLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Seeds a hospital once per device, then starts the trial on first run (sets the billing
        // tracker too).
        AppHelper.init(this);
        STBilling.init(this);

        // setupMenu must run before findViewById, which looks the row up in the layout it
        // installs.
        menuDrawer = MenuDrawerUtil.setupMenu(this, R.layout.activity_main, R.layout.menu_drawer_main);

        hospitalLinearLayout = (LinearLayout) findViewById(R.id.hospitalLinearLayout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The drawer is opened once, on the first run, to show where the actions are.
        if (!AppUserData.hasMenuHelpShown(this)) {
            menuDrawer.openMenu();
        }
    }

    /**
     * Rebuilds the hospital row, ranked for the current cell location, since hospitals may have
     * been added, edited or deleted while away.
     */
    public void updateUI() {
        HospitalCellLocDAO hcldao = new HospitalCellLocDAO(this);
        // Asks for at most 3 hospitals, ranked for the phone's current cell.
        List<Hospital> hospitals = hcldao.getTopHospitalForThisLoc(3, PhoneInfo.getCellInfo(this), true);
        Log.d(TAG, "hospitals: " + hospitals.size());
        // makeViews keeps the hospital chosen before if it is still among these, so a refresh does
        // not reset the user's pick.
        HospitalScrollViewMaker.makeViews(this, hospitalLinearLayout, hospitals);
    }

    //------------- Start Menu Listener --------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = AppHelper.onOptionsItemSelected(item, this);

        if (!flag) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Home has no parent, so Up only toggles the drawer.
                    menuDrawer.toggleMenu();
                    // Returns true because Up is handled here, which keeps the superclass from
                    // acting on it too.
                    flag = true;
                    break;
                default:
                    flag = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return flag;
    }
//------------- End Menu Listener --------------

    @Override
    public void onBackPressed() {
        // Back first closes an open or opening drawer instead of leaving the activity.
        final int drawerState = menuDrawer.getDrawerState();
        if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
            menuDrawer.closeMenu();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the row on every resume, including the first show after onCreate.
        updateUI();
    }

    @Override
    protected void onDestroy() {
        // Stops the billing set up in onCreate before the activity goes. ViewAccountActivity sets
        // the helper up again if it opens without one.
        STBilling.stop(this);
        super.onDestroy();
    }
}
