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
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.Surgery;
import com.dordetix.surgerytracker.core.db.SurgeryDAO;
import com.dordetix.surgerytracker.core.view.SurgeryListAdapter;
import com.dordetix.surgerytracker.util.MenuDrawerUtil;
import com.dordetix.surgerytracker.util.UIUtil;

import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * Lists the surgeries of the hospital passed in the intent, newest first; with no hospital, or
 * the "all" entry, every surgery is listed. The list is reloaded whenever the screen is shown.
 */
public class ListSurgeryActivity extends SherlockFragmentActivity {

  private static final String TAG = "surgerytracker.ListSurgeryActivity";
  private MenuDrawer menuDrawer;

  private ListView listView = null;
  private SurgeryListAdapter surgeryListAdapter = null;

  private Hospital hospital = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      hospital = (Hospital) extras.getSerializable("Hospital");
    }

    Log.d(TAG, "hospital: " + hospital);

    menuDrawer = MenuDrawerUtil.setupMenu(this, R.layout.activity_result_surgery, R.layout.menu_drawer_main);

    listView = (ListView) findViewById(R.id.listView);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  public void updateUI() {
    SurgeryDAO surgeryDAO = new SurgeryDAO(this);
    // A null hospital or id -1 means no hospital filter; a null month and limit 0 mean no limit.
    List<Surgery> surgeries = surgeryDAO.getLast(hospital, null, 0);

    Surgery[] objects = surgeries.toArray(new Surgery[0]);
    surgeryListAdapter = new SurgeryListAdapter(this, R.layout.view_surgery_row, objects);
    surgeryListAdapter.setActivity(this);
    listView.setAdapter(surgeryListAdapter);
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
    updateUI();
  }
}
