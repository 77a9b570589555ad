/*
 * Edits or deletes a hospital passed in the start intent, using the same form as the add screen
 * inside the navigation drawer. onCreate fills the form from the received Hospital. Submit copies
 * the form back into that object and updates it through HospitalDAO, while delete asks for
 * confirmation first. Each change sends an analytics event and closes the screen.
 */
package com.dordetix.surgerytracker.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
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

public class EditHospitalActivity extends SherlockActivity {
    private static final String TAG = "surgerytracker.EditHospitalActivity";
    private EditText nameEditText = null;
    /**
     * Received through the intent extras under the key "Hospital"; callers must supply it, as the
     * form setup below reads it without a null check.
     */
    private Hospital hospital = null;
    private CheckBox saveLocationCheckBox = null;
    private CheckBox learnLocationCheckBox = null;
    private MenuDrawer menuDrawer = null;
    private Tracker tracker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = ((MyApplication) getApplication()).getTracker();

        // Reuses the add-hospital layout, so the view ids looked up below are shared with
        // AddHospitalActivity.
        menuDrawer = MenuDrawerUtil.setupMenu(this, R.layout.activity_add_hospital, R.layout.menu_drawer_main);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            hospital = (Hospital) extras.getSerializable("Hospital");
            Log.d(TAG, "hospital: " + hospital.getName());
            Log.d(TAG, "hospital sl: " + hospital.isSaveLocation());
            Log.d(TAG, "hospital ll: " + hospital.isLearnLocation());
        }

        nameEditText = (EditText) findViewById(R.id.nameEditText);
        // Prefills the form so unchanged fields are written back unchanged on submit.
        nameEditText.setText(hospital.getName());

        saveLocationCheckBox = (CheckBox) findViewById(R.id.saveLocationCheckBox);
        saveLocationCheckBox.setChecked(hospital.isSaveLocation());

        learnLocationCheckBox = (CheckBox) findViewById(R.id.learnLocationCheckBox);
        learnLocationCheckBox.setChecked(hospital.isLearnLocation());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_edit_hospital, menu);
        return true;
    }

    /**
     * Returns true when AppHelper handled the item or for home; for other items it returns the
     * local flag, which submit, delete and cancel leave false.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean flag = AppHelper.onOptionsItemSelected(item, this);
        if (!flag) {
            int itemId = item.getItemId();

            if (itemId == android.R.id.home) {
                if (UIUtil.isShowStaticMenuDrawer(this)) {
                    NavUtils.navigateUpFromSameTask(this);
                } else {
                    menuDrawer.toggleMenu();
                }
                return true;
            } else if (itemId == R.id.menu_submit) {
                // The received object is changed in place and passed to update, so the edit
                // applies to the record it came from.
                hospital.setName(nameEditText.getText().toString());
                hospital.setSaveLocation(saveLocationCheckBox.isChecked());
                hospital.setLearnLocation(learnLocationCheckBox.isChecked());

                HospitalDAO dao = new HospitalDAO(this);
                dao.update(hospital);

                // One hospital_update event is sent after the update.
                tracker.send(new HitBuilders.EventBuilder()
                		.setCategory("ui_action")
                		.setAction("hospital")
                		.setLabel("hospital_update")
                		.setValue(1)
                		.build());

                finish();
            } else if (itemId == R.id.menu_delete) {

                AlertDialog.Builder builder;
                try {
                    builder = new AlertDialog.Builder(this);
                } catch (Throwable th) {
                    Log.e(TAG, "does not support theam " + th);
                    builder = new AlertDialog.Builder(this);
                }

                // The dialog listener needs the activity to create the DAO.
                final Activity activity = this;
                builder.setIcon(null)
                        .setTitle(R.string.dia_confirm_title)
                        .setMessage(R.string.dia_delete_msg)
                        .setInverseBackgroundForced(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                HospitalDAO dao = new HospitalDAO(activity);
                                dao.delete(hospital);

                                tracker.send(new HitBuilders.EventBuilder()
                                		.setCategory("ui_action")
                                		.setAction("hospital")
                                		.setLabel("hospital_delete")
                                		.setValue(1)
                                		.build());

                                finish();
                            }
                        }).setNegativeButton("No", null)
                        .show();
            } else if (itemId == R.id.menu_cancel) {
                finish();
            } else {
                flag = super.onOptionsItemSelected(item);
            }
            return flag;
        }
        return true;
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
