/*
 * Collects a hospital name and two location flags from a form shown inside the navigation drawer.
 * On submit it builds a new Hospital, stores it through HospitalDAO, sends an analytics event and
 * closes. Menu selections go first to AppHelper for the shared items; the drawer state also
 * decides what home and back do.
 */
package com.dordetix.surgerytracker.core;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.HospitalDAO;
import com.dordetix.surgerytracker.util.MenuDrawerUtil;
import com.dordetix.surgerytracker.util.UIUtil;

import net.simonvt.menudrawer.MenuDrawer;

public class AddHospitalActivity extends SherlockActivity {
    private EditText nameEditText = null;
    private CheckBox saveLocationCheckBox = null;
    private CheckBox learnLocationCheckBox = null;
    private MenuDrawer menuDrawer = null;
    private Tracker tracker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application-wide tracker used for the add event below.
        tracker = ((MyApplication) getApplication()).getTracker();

        // The same form layout is reused by EditHospitalActivity, so view ids must stay in step
        // between the two.
        menuDrawer = MenuDrawerUtil.setupMenu(this, R.layout.activity_add_hospital, R.layout.menu_drawer_main);

        nameEditText = (EditText) findViewById(R.id.nameEditText);
        saveLocationCheckBox = (CheckBox) findViewById(R.id.saveLocationCheckBox);
        learnLocationCheckBox = (CheckBox) findViewById(R.id.learnLocationCheckBox);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_add_hospital, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = AppHelper.onOptionsItemSelected(item, this);
        if (!flag) {
            int itemId = item.getItemId();
            // With a static drawer shown, home navigates up to the parent screen; otherwise it
            // toggles the sliding drawer.
            if (itemId == android.R.id.home) {
                if (UIUtil.isShowStaticMenuDrawer(this)) {
                    NavUtils.navigateUpFromSameTask(this);
                } else {
                    menuDrawer.toggleMenu();
                }
                flag = true;
            } else if (itemId == R.id.menu_submit) {

                // The name is taken as typed, so an empty field yields a hospital with an empty
                // name.
                HospitalDAO dao = new HospitalDAO(this);
                Hospital h = new Hospital();

                h.setName(nameEditText.getText().toString());
                h.setSaveLocation(saveLocationCheckBox.isChecked());
                h.setLearnLocation(learnLocationCheckBox.isChecked());

                dao.add(h);

                // Records one hospital_add event under ui_action/hospital after the row has been
                // added.
                tracker.send(new HitBuilders.EventBuilder()
                		.setCategory("ui_action")
                		.setAction("hospital")
                		.setLabel("hospital_add")
                		.setValue(1)
                		.build());

                finish();
            } else if (itemId == R.id.menu_cancel) {
                finish();
            } else {
                flag = super.onOptionsItemSelected(item);
            }
        }
        return flag;
    }

    @Override
    public void onBackPressed() {
        // An open or opening drawer is closed instead of leaving the screen.
        final int drawerState = menuDrawer.getDrawerState();
        if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
            menuDrawer.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
