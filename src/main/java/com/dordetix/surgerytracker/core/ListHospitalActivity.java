/*
 * Hospital list screen whose contents are rebuilt on every onResume by updateUI, which reads all
 * hospitals from HospitalDAO and sets a fresh ArrayAdapter on the list. onCreate only wires the
 * drawer, the row click and the Up button, so nothing is shown until the first onResume. The Back
 * button and the Up item both work through the drawer state kept in menuDrawer.
 */
package com.dordetix.surgerytracker.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.HospitalDAO;
import com.dordetix.surgerytracker.util.MenuDrawerUtil;
import com.dordetix.surgerytracker.util.UIUtil;

import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * Lists every hospital by name; tapping one opens it for editing. The list is reloaded whenever
 * the screen is shown again, so edits and deletes appear.
 */
public class ListHospitalActivity extends SherlockActivity {
    private static final String TAG = "surgerytracker.ListHospitalActivity";
    private MenuDrawer menuDrawer = null;

    private ListView listView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The drawer wraps the activity_result_surgery layout, and the listView lookup below
        // depends on that content already being in place.
        menuDrawer = MenuDrawerUtil.setupMenu(this, R.layout.activity_result_surgery, R.layout.menu_drawer_main);

        listView = (ListView) findViewById(R.id.listView);

        // Inside the anonymous listener, this would be the listener, so the activity is captured
        // here for the call to goToEditHospital.
        final Activity activity = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter set in updateUI holds Hospital objects, so the item at any position
                // can be cast to Hospital.
                UIUtil.goToEditHospital(activity, (Hospital) parent.getItemAtPosition(position));
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * A new adapter replaces the old one on each call instead of being updated in place; each row
     * shows Hospital.toString, which is the hospital name.
     */
    public void updateUI() {
        HospitalDAO dao = new HospitalDAO(this);
        List<Hospital> hospitals = dao.getAll(false);
        listView.setAdapter(new ArrayAdapter<Hospital>(this, android.R.layout.simple_list_item_1, hospitals));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.list_surgery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // AppHelper gets the first chance at shared menu items, and this screen's own items are
        // checked only when it returns false.
        boolean flag = AppHelper.onOptionsItemSelected(item, this);
        if (!flag) {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                // With a static drawer, Up simply finishes (no parent is declared for this
                // screen); otherwise it toggles the drawer.
                if (UIUtil.isShowStaticMenuDrawer(this)) {
                    finish();
                } else {
                    menuDrawer.toggleMenu();
                }
                flag = true;
            } else if (itemId == R.id.menu_submit) {
                finish();
            } else {
                flag = super.onOptionsItemSelected(item);
            }
        }
        return flag;
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open or still opening, Back only closes it, and the screen is left
        // on the next press.
        final int drawerState = menuDrawer.getDrawerState();
        if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
            menuDrawer.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }
}
