package com.dordetix.surgerytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Window;
import com.dordetix.surgerytracker.core.*;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.HospitalCellLoc;
import com.dordetix.surgerytracker.core.db.HospitalCellLocDAO;
import com.dordetix.surgerytracker.core.db.HospitalDAO;
import com.dordetix.surgerytracker.core.view.HospitalScrollViewMaker;
import com.dordetix.surgerytracker.util.CellLocInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The home screen and the navigation every screen shares (drawer, options menu, Up and Back), used
 * from the launcher as a user does. AppStartTest covers the first launch's seeded hospital and trial.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeNavigationTest {

  /** Drawer entries but Home, in menu order; the first seven screens declare a parent. */
  private static final int[] ENTRIES = {R.id.menuDrawerAddHospital, R.id.menuDrawerAddSurgery,
      R.id.menuDrawerAddSurgeryCam, R.id.menuDrawerListSurgery, R.id.menuDrawerSearchSurgery,
      R.id.menuDrawerExportSurgery, R.id.menuDrawerMisSurgery, R.id.menuDrawerListHospital,
      R.id.menuDrawerViewAccount, R.id.menuDrawerFeedback, R.id.menuDrawerAbout};
  /**
   * Parallel to ENTRIES: SCREENS[i] is the class ENTRIES[i] starts, so both arrays must be
   * reordered together. The plain and camera add-surgery entries both open AddSurgeryActivity.
   */
  private static final Class<?>[] SCREENS = {AddHospitalActivity.class, AddSurgeryActivity.class,
      AddSurgeryActivity.class, ListSurgeryActivity.class, SearchSurgeryActivity.class,
      ExportSurgeryActivity.class, MisSurgeryActivity.class, ListHospitalActivity.class,
      ViewAccountActivity.class, FeedbackActivity.class, AboutActivity.class};

  private final Context context = RuntimeEnvironment.getApplication();
  private final HospitalDAO hospitalDAO = new HospitalDAO(context);

  /** Job: a second launch seeds nothing twice and opens no drawer; the row ranks the hospital seen at this cell first, and a tap chooses one. */
  @Test
  public void secondLaunchSeedsNothingTwiceAndRanksRowForThisCell() {
    // Set before the first launch so the cell recorded for the ward below is area 7, cell 100.
    // setLacAndCid takes the area code first.
    GsmCellLocation cell = new GsmCellLocation();
    cell.setLacAndCid(7, 100);
    shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
    MainActivity home = TestApp.startHome();
    MenuDrawer drawer = drawer(home);
    assertTrue(drawer.isMenuVisible());
    // With the drawer open, Back only closes it and home keeps running.
    home.onBackPressed();
    // Runs the queued main-looper work so the drawer state is settled before it is read.
    idle();
    assertFalse(drawer.isMenuVisible());
    assertFalse(home.isFinishing());

    // Read before the second launch, so an unchanged value shows the trial was not seeded again.
    long expiry = AppUserData.getExpiryDate(context);
    Hospital seeded = hospitalDAO.getAll(false).get(0);
    Hospital ward = addHospital("Ward");
    HospitalDAO.addCellIfReq(context, ward);

    home = TestApp.startHome();
    assertFalse(drawer(home).isMenuVisible());
    assertEquals(Arrays.asList(seeded, ward), hospitalDAO.getAll(false));
    assertEquals(expiry, AppUserData.getExpiryDate(context));
    LinearLayout row = (LinearLayout) home.findViewById(R.id.hospitalLinearLayout);
    assertEquals(2, row.getChildCount());
    // The ward comes first though it was added last, because its cell matches the current one.
    assertEquals(ward, row.getChildAt(0).getTag());
    row.getChildAt(1).performClick();
    assertEquals(seeded, HospitalScrollViewMaker.getLastDefaultView().getTag());
    row.getChildAt(0).performClick();
    assertEquals(ward, HospitalScrollViewMaker.getLastDefaultView().getTag());
  }

  /** Job: each of the twelve drawer entries opens its screen; the surgery ones carry the hospital chosen on the home screen. */
  @Test
  public void drawerEntriesOpenTheirScreensWithChosenHospital() {
    TestApp.startHome();
    Hospital ward = addHospital("Ward");
    // Started again so the row is built with the ward in it.
    MainActivity home = TestApp.startHome();
    LinearLayout row = (LinearLayout) home.findViewById(R.id.hospitalLinearLayout);
    // No cell is recorded in this test, so the ward stays after the seeded hospital.
    assertEquals(ward, row.getChildAt(1).getTag());
    row.getChildAt(1).performClick();

    // Declared outside the loop so the last screen opened can open Home afterwards.
    Activity screen = null;
    for (int i = 0; i < ENTRIES.length; i++) {
      screen = open(home, ENTRIES[i]);
      assertEquals(SCREENS[i], screen.getClass());
      // Indices 1 to 6 are the surgery entries, AddSurgery through MisSurgery.
      boolean surgery = i >= 1 && i <= 6;
      assertEquals(surgery ? ward : null, screen.getIntent().getSerializableExtra("Hospital"));
      Spinner hospitalSpinner = (Spinner) screen.findViewById(R.id.hospitalSpinner);
      // Only the screens that have a hospital spinner are checked for the chosen hospital.
      if (hospitalSpinner != null) {
        assertEquals(ward, hospitalSpinner.getSelectedItem());
      }
    }
    assertEquals(MainActivity.class, open(screen, R.id.menuDrawerHome).getClass());
  }

  /** Job: every screen's options menu holds About and Feedback, which open them; on a narrow screen Up opens the drawer, and Back closes it before leaving. */
  @Test
  public void everyScreenMenuHasAboutAndFeedbackAndUpOpensDrawer() {
    // The first launch opens the drawer. The second launch, used below, starts with it closed,
    // which the Up check relies on.
    TestApp.startHome();
    MainActivity home = TestApp.startHome();
    List<Activity> screens = new ArrayList<Activity>();
    for (int entry : ENTRIES) {
      screens.add(open(home, entry));
    }
    // Home is checked last, like the other screens.
    screens.add(home);

    for (Activity screen : screens) {
      // Builds the options menu by calling the panel callbacks the screen implements, as
      // ActionBarSherlock would.
      MenuBuilder menu = new MenuBuilder(screen);
      ((ActionBarSherlock.OnCreatePanelMenuListener) screen)
          .onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
      ActionBarSherlock.OnMenuItemSelectedListener listener =
          (ActionBarSherlock.OnMenuItemSelectedListener) screen;
      assertTrue(listener.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_about)));
      // Reading the next started activity also removes it, so each check sees only its own start.
      assertEquals(AboutActivity.class.getName(), nextClassName(screen));
      assertTrue(listener.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_feedback)));
      assertEquals(FeedbackActivity.class.getName(), nextClassName(screen));

      MenuDrawer drawer = drawer(screen);
      assertFalse(drawer.isMenuVisible());
      shadowOf(screen).clickMenuItem(android.R.id.home);
      idle();
      // The screen's name is the failure message, so a failing screen is named.
      assertTrue(screen.getClass().getSimpleName(), drawer.isMenuVisible());
      screen.onBackPressed();
      idle();
      assertFalse(drawer.isMenuVisible());
      assertFalse(screen.isFinishing());
      // The second Back, with the drawer closed, finishes the screen.
      screen.onBackPressed();
      assertTrue(screen.isFinishing());
    }
  }

  /** Job: on a wide screen Up leaves each screen, going up to the home screen where a parent is declared. */
  @Test
  @Config(qualifiers = "xlarge-land")
  public void upOnWideScreenGoesToParent() {
    MainActivity home = TestApp.startHome();
    List<Activity> screens = new ArrayList<Activity>();
    for (int entry : ENTRIES) {
      screens.add(open(home, entry));
    }
    ListView hospitals = (ListView) screens.get(7).findViewById(R.id.listView);
    // The list rows must be populated before row 0, the seeded hospital, can be clicked.
    shadowOf(hospitals).populateItems();
    shadowOf(hospitals).performItemClick(0);
    // Inserted at index 7, which shifts ListHospital to 8. Indices 0 to 7 are then the seven
    // screens with a declared parent plus the edit screen.
    screens.add(7, TestApp.startNext(screens.get(7)));
    assertEquals(EditHospitalActivity.class, screens.get(7).getClass());

    for (int i = 0; i < screens.size(); i++) {
      Activity screen = screens.get(i);
      shadowOf(screen).clickMenuItem(android.R.id.home);
      assertTrue(screen.isFinishing());
      // From index 8 on, Up only finishes the screen and starts nothing.
      assertEquals(i <= 7 ? MainActivity.class.getName() : null, nextClassName(screen));
    }
  }

  /** Rule: AppHelper.init seeds the default hospital only into an empty table and only once; with no hospital left the drawer passes none. */
  @Test
  public void seedingRunsOnceAndOnlyIntoEmptyTable() {
    // Added before the first launch, so the table is not empty and the default hospital is not
    // seeded.
    Hospital clinic = addHospital("Clinic");
    TestApp.startHome();
    assertEquals(Collections.singletonList(clinic), hospitalDAO.getAll(false));

    // With the table emptied, a later launch must still not seed the default hospital again.
    hospitalDAO.delete(clinic);
    MainActivity home = TestApp.startHome();
    assertTrue(hospitalDAO.getAll(false).isEmpty());
    assertEquals(0, ((LinearLayout) home.findViewById(R.id.hospitalLinearLayout)).getChildCount());
    Activity addSurgery = open(home, R.id.menuDrawerAddSurgery);
    assertNull(addSurgery.getIntent().getSerializableExtra("Hospital"));
  }

  /** Rule: hospitals rank by same cell and area, then same cell, then last used cell, then the rest, each once and no more than required. */
  @Test
  public void hospitalRankingTiersWithoutDuplicates() {
    TestApp.startHome();
    Hospital seeded = hospitalDAO.getAll(false).get(0);
    Hospital sameCell = addHospital("Same cell");
    Hospital sameArea = addHospital("Same cell and area");
    Hospital elsewhere = addHospital("Elsewhere");
    Hospital rest = addHospital("No cell");
    addCell(sameArea, "100", 7);
    addCell(sameCell, "100", 9);
    // A second row for the same hospital, matching by cell only. It must still appear once, in its
    // higher tier.
    addCell(sameArea, "100", 9);
    // Its only cell differs from here, so it can rank only through the last-used tier.
    addCell(elsewhere, "200", 1);

    HospitalCellLocDAO dao = new HospitalCellLocDAO(context);
    CellLocInfo here = cell("100", 7);
    assertEquals(Arrays.asList(sameArea, sameCell, elsewhere, seeded, rest),
        dao.getTopHospitalForThisLoc(10, here, false));
    assertEquals(Collections.singletonList(sameArea), dao.getTopHospitalForThisLoc(1, here, false));
  }

  private Hospital addHospital(String name) {
    Hospital hospital = new Hospital();
    hospital.setName(name);
    return hospitalDAO.add(hospital);
  }

  private void addCell(Hospital hospital, String cellId, int lac) {
    HospitalCellLoc hcl = new HospitalCellLoc();
    hcl.setHospitalId(hospital.getId());
    hcl.setCellLocInfo(cell(cellId, lac));
    new HospitalCellLocDAO(context).add(hcl);
  }

  private static CellLocInfo cell(String cellId, int lac) {
    CellLocInfo info = new CellLocInfo();
    info.setNetworkOperatorId("00101");
    info.setCellType("GSM");
    info.setCellId(cellId);
    info.setCellLac(lac);
    return info;
  }

  /** Taps a drawer entry on `from` and builds the screen it starts. */
  private static <T extends Activity> T open(Activity from, int entry) {
    from.findViewById(entry).performClick();
    return TestApp.startNext(from);
  }

  private static String nextClassName(Activity from) {
    Intent next = shadowOf(from).getNextStartedActivity();
    // Null when nothing was started.
    return next == null ? null : next.getComponent().getClassName();
  }

  private static MenuDrawer drawer(Activity activity) {
    return (MenuDrawer) activity.findViewById(net.simonvt.menudrawer.R.id.md__drawer);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
