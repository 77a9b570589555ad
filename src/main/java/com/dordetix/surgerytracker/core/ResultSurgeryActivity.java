/*
 * Lists the surgeries that match a SearchParam passed as an intent extra. onCreate reads the
 * parameter, sets up the drawer and the ListView, then calls updateUI, which runs
 * SurgeryDAO.search and binds the results through a SurgeryListAdapter. A plain updateUI call does
 * nothing once an adapter is bound, while a forced call clears it and searches again. An empty
 * result shows a toast and closes the screen. Home, the submit item and back behave as in the
 * monthly summary screen.
 */
package com.dordetix.surgerytracker.core;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dordetix.surgerytracker.core.db.SearchParam;
import com.dordetix.surgerytracker.core.db.Surgery;
import com.dordetix.surgerytracker.core.db.SurgeryDAO;
import com.dordetix.surgerytracker.core.view.SurgeryListAdapter;
import com.dordetix.surgerytracker.util.MenuDrawerUtil;
import com.dordetix.surgerytracker.util.UIUtil;

import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

public class ResultSurgeryActivity extends SherlockFragmentActivity {

  private static final String TAG = "surgerytracker.ResultSurgeryActivity";
  private MenuDrawer menuDrawer;

  private ListView listView = null;
  private SurgeryListAdapter surgeryListAdapter = null;

  /**
   * Stays null when no extra is passed; updateUI then skips its whole body and the list stays
   * empty.
   */
  private SearchParam searchParam = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      searchParam = (SearchParam) extras.getSerializable("SearchParam");
    }

    Log.d(TAG, "searchParam: " + searchParam);

    menuDrawer = MenuDrawerUtil.setupMenu(this, R.layout.activity_result_surgery, R.layout.menu_drawer_main);

    listView = (ListView) findViewById(R.id.listView);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    updateUI();
  }

  public void updateUI() {
    updateUI(false);
  }

  public void updateUI(boolean force) {

    Log.d(TAG, "searchParam: " + searchParam);

    if (searchParam != null) {

      if (!force) {
        // Without force, a bound adapter in either the list or the field means the search already
        // ran, so it is not repeated.
        if (listView.getAdapter() != null || surgeryListAdapter != null) {
          return;
        }
      } else {
        // Both are cleared so that no stale rows remain while the new search runs.
        listView.setAdapter(null);
        surgeryListAdapter = null;
      }

      SurgeryDAO surgeryDAO = new SurgeryDAO(this);
      List<Surgery> surgeries = surgeryDAO.search(searchParam);

      // The adapter takes an array, so rows appear in the order search returned them.
      Surgery[] objects = surgeries.toArray(new Surgery[0]);
      surgeryListAdapter = new SurgeryListAdapter(this, R.layout.view_surgery_row, objects);
      // Gives the adapter a reference to this activity.
      surgeryListAdapter.setActivity(this);
      listView.setAdapter(surgeryListAdapter);

      // The empty adapter is still bound, but the user sees a toast and the screen closes instead
      // of showing an empty list.
      if (surgeries == null || surgeries.size() == 0) {
        UIUtil.showToast(this, this.getString(R.string.no_records_surgery));
        finish();
      }
    }
  }

  //------------- Start Menu Listener --------------
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.list_surgery, menu);
    return true;
  }

  @SuppressLint("NewApi")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // AppHelper handles the item first, and the switch runs only when it did not.
    boolean flag = AppHelper.onOptionsItemSelected(item, this);

    if (!flag) {
      switch (item.getItemId()) {
        case android.R.id.home:

          if (UIUtil.isShowStaticMenuDrawer(this)) {
            NavUtils.navigateUpFromSameTask(this);
          } else {
            menuDrawer.toggleMenu();
          }

          flag = true;

          break;
        case R.id.menu_submit:
          // Closes the screen and returns false, because flag is not set in this case.
          finish();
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
    final int drawerState = menuDrawer.getDrawerState();
    // An open or opening drawer is closed first; back leaves the screen only when the drawer is
    // closed.
    if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
      menuDrawer.closeMenu();
      return;
    }

    super.onBackPressed();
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
