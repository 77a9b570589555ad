package com.dordetix.surgerytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dordetix.surgerytracker.core.AddHospitalActivity;
import com.dordetix.surgerytracker.core.AddSurgeryActivity;
import com.dordetix.surgerytracker.core.EditHospitalActivity;
import com.dordetix.surgerytracker.core.ListHospitalActivity;
import com.dordetix.surgerytracker.core.MainActivity;
import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.HospitalCellLoc;
import com.dordetix.surgerytracker.core.db.HospitalCellLocDAO;
import com.dordetix.surgerytracker.core.db.HospitalDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Hospitals as a user keeps them: add, list, edit and delete from the drawer, and the cell towers
 * learned for them that rank them on the surgery screens.
 */
@RunWith(RobolectricTestRunner.class)
public class HospitalTest {

  /** Add: the drawer's form stores the hospital and, with learning on, records the current cell. */
  @Test
  public void addHospitalStoresItAndLearnsTheCurrentCell() throws Exception {
    MainActivity home = TestApp.startHome();
    inCell(home, 7, 1);
    AddHospitalActivity add = open(home, R.id.menuDrawerAddHospital);
    ((EditText) add.findViewById(R.id.nameEditText)).setText("City Clinic");
    add.findViewById(R.id.saveLocationCheckBox).performClick();
    add.findViewById(R.id.learnLocationCheckBox).performClick();
    shadowOf(add).clickMenuItem(R.id.menu_submit);

    assertTrue(add.isFinishing());
    Hospital h = byName(home, "City Clinic");
    assertTrue(h.isSaveLocation());
    List<HospitalCellLoc> cells = cells(home, h);
    // The cell is written by a background thread, so this polls up to 100 times at 50 ms, about 5
    // s, before reading.
    for (int i = 0; i < 100 && cells.isEmpty(); i++) {
      Thread.sleep(50);
      cells = cells(home, h);
    }
    assertEquals("7", cells.get(0).getCellLocInfo().getCellId());
    // Deleting it ends the learning thread at its next sample.
    new HospitalDAO(home).delete(h);

    // An empty name is stored as typed.
    add = open(home, R.id.menuDrawerAddHospital);
    // Nothing is typed and no box is clicked, so the stored hospital has an empty name and saving
    // off.
    shadowOf(add).clickMenuItem(R.id.menu_submit);
    assertFalse(byName(home, "").isSaveLocation());
  }

  /** List: every hospital by name; a tapped one opens for editing; the list shows the edit when shown again. */
  @Test
  public void listShowsHospitalsAndTheirEdits() {
    MainActivity home = TestApp.startHome();
    new HospitalDAO(home).add(named("City Clinic", false));
    home.findViewById(R.id.menuDrawerListHospital).performClick();
    Intent intent = shadowOf(home).getNextStartedActivity();
    ActivityController<ListHospitalActivity> controller =
        Robolectric.buildActivity(ListHospitalActivity.class, intent).setup();
    // The seeded hospital's name comes from resources and is always listed first.
    String seeded = home.getString(R.string.hospital_0);
    assertEquals(Arrays.asList(seeded, "City Clinic"), names(controller.get()));

    EditHospitalActivity edit = tap(controller.get(), 1);
    EditText name = (EditText) edit.findViewById(R.id.nameEditText);
    assertEquals("City Clinic", name.getText().toString());
    name.setText("City Hospital");
    shadowOf(edit).clickMenuItem(R.id.menu_submit);
    assertTrue(edit.isFinishing());

    // Stopping and restarting the same instance checks that the list reloads on return, not only
    // on create.
    controller.pause().stop().restart().start().resume();
    assertEquals(Arrays.asList(seeded, "City Hospital"), names(controller.get()));
  }

  /** Edit: the form shows "save location"; turning it off stores that and removes the hospital's cells. */
  @Test
  public void editSaveLocationOffRemovesTheCells() {
    MainActivity home = TestApp.startHome();
    inCell(home, 7, 1);
    HospitalDAO dao = new HospitalDAO(home);
    Hospital h = dao.add(named("City Clinic", true));
    // A true result means the cell was stored, which the edit below must then remove.
    assertTrue(HospitalDAO.addCellIfReq(home, h));

    EditHospitalActivity edit = tap(open(home, R.id.menuDrawerListHospital), 1);
    CheckBox save = (CheckBox) edit.findViewById(R.id.saveLocationCheckBox);
    // The checkbox mirrors the stored flag.
    assertTrue(save.isChecked());
    save.performClick();
    shadowOf(edit).clickMenuItem(R.id.menu_submit);

    assertFalse(dao.getById(h.getId()).isSaveLocation());
    assertTrue(cells(home, h).isEmpty());
  }

  /** Delete: the item asks first; No keeps the hospital, Yes removes it and its cells. */
  @Test
  public void deleteAsksAndYesRemovesTheHospitalAndItsCells() {
    MainActivity home = TestApp.startHome();
    inCell(home, 7, 1);
    HospitalDAO dao = new HospitalDAO(home);
    Hospital h = dao.add(named("City Clinic", true));
    HospitalDAO.addCellIfReq(home, h);
    EditHospitalActivity edit = tap(open(home, R.id.menuDrawerListHospital), 1);

    answerDelete(edit, DialogInterface.BUTTON_NEGATIVE);
    assertFalse(edit.isFinishing());
    assertNotNull(dao.getById(h.getId()));

    answerDelete(edit, DialogInterface.BUTTON_POSITIVE);
    assertTrue(edit.isFinishing());
    assertNull(dao.getById(h.getId()));
    assertTrue(cells(home, h).isEmpty());
  }

  /** Ranking: in the cell recorded for hospital B, B comes first on the add-surgery screen's spinner; a deleted one's cell is passed over. */
  @Test
  public void inItsCellAHospitalComesFirstOnAddSurgery() {
    MainActivity home = TestApp.startHome();
    HospitalDAO dao = new HospitalDAO(home);
    Hospital b = dao.add(named("B", true));
    Hospital gone = dao.add(named("Gone", true));
    dao.delete(gone);
    inCell(home, 20, 2);
    // A learning thread's last pass, after its hospital was deleted.
    HospitalDAO.addCellIfReq(home, gone);
    HospitalDAO.addCellIfReq(home, b);

    AddSurgeryActivity surgery = open(home, R.id.menuDrawerAddSurgery);
    Spinner spinner = (Spinner) surgery.findViewById(R.id.hospitalSpinner);
    assertEquals(b, spinner.getAdapter().getItem(0));
    // The count equals the stored hospitals, so that cell adds no spinner entry.
    assertEquals(dao.getAll(false).size(), spinner.getCount());
  }

  /** A cell is recorded once per hospital and cell id; isHospitalInListByCid ignores the area code. */
  @Test
  public void cellIsRecordedOncePerHospitalAndCellId() {
    Context context = TestApp.startHome();
    HospitalDAO dao = new HospitalDAO(context);
    Hospital h = dao.add(named("A", true));
    Hospital other = dao.add(named("B", true));

    inCell(context, 7, 1);
    assertTrue(HospitalDAO.addCellIfReq(context, h));
    // The same cell id in another area counts as already recorded for this hospital, but not for
    // another hospital.
    inCell(context, 7, 2);
    assertFalse(HospitalDAO.addCellIfReq(context, h));
    assertTrue(HospitalDAO.addCellIfReq(context, other));
    inCell(context, 8, 2);
    assertTrue(HospitalDAO.addCellIfReq(context, h));
    assertEquals(2, cells(context, h).size());
    assertEquals(1, cells(context, other).size());
  }

  /** updateLastUsedTime moves a cell to the front of the most recently used ones. */
  @Test
  public void updateLastUsedTimeMovesTheCellToTheFront() throws Exception {
    Context context = TestApp.startHome();
    Hospital h = new HospitalDAO(context).add(named("A", true));
    inCell(context, 7, 1);
    HospitalDAO.addCellIfReq(context, h);
    // The sleeps keep the last-used times of the two cells distinct, so their order is fixed.
    Thread.sleep(5);
    inCell(context, 8, 1);
    HospitalDAO.addCellIfReq(context, h);
    HospitalCellLocDAO hcldao = new HospitalCellLocDAO(context);
    List<HospitalCellLoc> used = hcldao.getTopByLastUsed(0);
    assertEquals("8", used.get(0).getCellLocInfo().getCellId());

    Thread.sleep(5);
    // used.get(1) is the older cell, id 7.
    hcldao.updateLastUsedTime(used.get(1));
    used = hcldao.getTopByLastUsed(0);
    assertEquals(2, used.size());
    assertEquals("7", used.get(0).getCellLocInfo().getCellId());
  }

  /** processCellLoc, with saving off, clears that hospital's cells and no other's. */
  @Test
  public void processCellLocClearsOnlyThisHospitalsCellsWhenSavingIsOff() {
    Context context = TestApp.startHome();
    HospitalDAO dao = new HospitalDAO(context);
    Hospital h = dao.add(named("A", true));
    Hospital other = dao.add(named("B", true));
    inCell(context, 7, 1);
    HospitalDAO.addCellIfReq(context, h);
    HospitalDAO.addCellIfReq(context, other);

    h.setSaveLocation(false);
    dao.processCellLoc(h);
    assertTrue(cells(context, h).isEmpty());
    assertEquals(1, cells(context, other).size());
  }

  /** Where the phone gives no usable cell, addCellIfReq stores nothing, says so, and shows no toast. */
  @Test
  public void noCellInfoRecordsNothing() {
    Context context = TestApp.startHome();
    Hospital h = new HospitalDAO(context).add(named("A", true));
    // An operator alone, with no cell location, gives nothing to record.
    shadowOf(phone(context)).setNetworkOperator("310260");
    assertFalse(HospitalDAO.addCellIfReq(context, h));
    // Cell id and area of -1 mean no usable cell.
    inCell(context, -1, -1);
    assertFalse(HospitalDAO.addCellIfReq(context, h));

    // Runs any posted toast before it is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(new HospitalCellLocDAO(context).getTopByLastUsed(0).isEmpty());
    assertFalse(ShadowToast.showedToast("We added a new cell info for A"));
  }

  /** Learning stops for a hospital deleted or no longer saving: no cell rows for it, and home still opens. */
  @Test
  public void learningRecordsNothingForADeletedOrUnsavedHospital() throws Exception {
    MainActivity home = TestApp.startHome();
    inCell(home, 7, 1);
    HospitalDAO dao = new HospitalDAO(home);
    Hospital deleted = dao.add(named("A", true));
    dao.delete(deleted);
    Hospital unsaved = dao.add(named("B", false));
    // Threads running before this call are kept aside, so only those started by processCellLoc are
    // awaited.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    for (Hospital stale : new Hospital[] {deleted, unsaved}) {
      // The learning thread's copy still says save and learn.
      stale.setSaveLocation(true);
      stale.setLearnLocation(true);
      dao.processCellLoc(stale);
    }
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      // Only threads of HospitalDAO's own classes, whose names start with its name, are joined,
      // for up to 5 s each.
      if (!before.contains(t) && t.getClass().getName().startsWith(HospitalDAO.class.getName())) {
        t.join(5000);
      }
    }
    assertTrue(new HospitalCellLocDAO(home).getTopByLastUsed(0).isEmpty());
    assertNotNull(TestApp.startHome());
  }

  private static TelephonyManager phone(Context context) {
    return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
  }

  /** Puts the phone in GSM cell cid of area lac, on a registered network. */
  private static void inCell(Context context, int cid, int lac) {
    GsmCellLocation location = new GsmCellLocation();
    // Android takes the area code first, the reverse of this helper's parameters.
    location.setLacAndCid(lac, cid);
    shadowOf(phone(context)).setNetworkOperator("310260");
    shadowOf(phone(context)).setCellLocation(location);
  }

  private static Hospital named(String name, boolean saveLocation) {
    Hospital h = new Hospital();
    h.setName(name);
    h.setSaveLocation(saveLocation);
    return h;
  }

  private static Hospital byName(Context context, String name) {
    for (Hospital h : new HospitalDAO(context).getAll(false)) {
      if (name.equals(h.getName())) {
        return h;
      }
    }
    throw new AssertionError("no hospital named '" + name + "'");
  }

  private static List<HospitalCellLoc> cells(Context context, Hospital h) {
    List<HospitalCellLoc> cells = new ArrayList<>();
    for (HospitalCellLoc hcl : new HospitalCellLocDAO(context).getTopByLastUsed(0)) {
      if (hcl.getHospitalId() == h.getId()) {
        cells.add(hcl);
      }
    }
    return cells;
  }

  /** Clicks a drawer entry and builds the screen it starts. */
  private static <T extends Activity> T open(Activity from, int entry) {
    from.findViewById(entry).performClick();
    // Runs work the click posted, so a start made through the looper is recorded before it is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    return TestApp.startNext(from);
  }

  private static List<String> names(ListHospitalActivity list) {
    ListView listView = (ListView) list.findViewById(R.id.listView);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < listView.getCount(); i++) {
      names.add(listView.getItemAtPosition(i).toString());
    }
    return names;
  }

  /** Taps row position of the hospital list and builds the edit screen it opens. */
  private static EditHospitalActivity tap(ListHospitalActivity list, int position) {
    ListView listView = (ListView) list.findViewById(R.id.listView);
    // performItemClick needs a row view, so one is built from the adapter. The position is passed
    // as the id as well.
    listView.performItemClick(
        listView.getAdapter().getView(position, null, listView), position, position);
    return TestApp.startNext(list);
  }

  private static void answerDelete(EditHospitalActivity edit, int button) {
    shadowOf(edit).clickMenuItem(R.id.menu_delete);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(edit.getString(R.string.dia_delete_msg),
        shadowOf(dialog).getMessage().toString());
    dialog.getButton(button).performClick();
    // Runs the work posted by the button so its effect is visible to the caller.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
