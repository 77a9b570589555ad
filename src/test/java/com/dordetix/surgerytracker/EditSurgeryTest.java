/*
 * Robolectric tests of the surgery list and edit screens, and of the SurgeryDAO and SurgeryPicsDAO
 * rules beneath them. Surgeries and pictures are inserted straight through the DAOs, then opened
 * from the drawer's list. openList sends every AsyncTask the screens start into the background
 * list instead of running it. tapRow then runs the oldest queued task on its own thread after the
 * edit screen is drawn, and idles so the result is delivered. Tests that restart or rotate a
 * screen run the queued tasks themselves, always taking the oldest first.
 */
package com.dordetix.surgerytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.dordetix.surgerytracker.core.AppUserData;
import com.dordetix.surgerytracker.core.EditSurgeryActivity;
import com.dordetix.surgerytracker.core.ListSurgeryActivity;
import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.HospitalDAO;
import com.dordetix.surgerytracker.core.db.ProcedureDAO;
import com.dordetix.surgerytracker.core.db.Surgery;
import com.dordetix.surgerytracker.core.db.SurgeryDAO;
import com.dordetix.surgerytracker.core.db.SurgeryPics;
import com.dordetix.surgerytracker.core.db.SurgeryPicsDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Lists surgeries, edits one with its pictures, deletes one; the DAO rules beneath. */
@RunWith(RobolectricTestRunner.class)
public class EditSurgeryTest {

  /**
   * One hour in milliseconds, used to space surgery dates.
   */
  private static final long HOUR = 3600000L;

  private final Context context = RuntimeEnvironment.getApplication();
  /** AsyncTasks the screens start; run once the screen is drawn, as a slower query would end. */
  private final List<Runnable> background = new ArrayList<Runnable>();

  /**
   * Every surgery gets the procedure "Cataract", created once through addIfDoesNotExist. It gets
   * 30 minutes, 500 and insured, and a patient id of "P" plus the name. The DAO's returned copy
   * carries the id.
   */
  private Surgery surgery(long hospitalId, String patient, long time) {
    Surgery s = new Surgery();
    s.setSurgeryDate(new Date(time));
    s.setHospitalFk(hospitalId);
    s.setPatientId("P" + patient);
    s.setPatientName(patient);
    s.setProcedureFk(new ProcedureDAO(context).addIfDoesNotExist("Cataract").getId());
    s.setTimeSpentMin(30);
    s.setAmount(500);
    s.setPatientInsured(true);
    s.setNote("note");
    return new SurgeryDAO(context).add(s);
  }

  /**
   * Only the surgery id and date, path and tag are set. Hospital and patient id stay unset.
   */
  private static SurgeryPics pic(Surgery s, String loc, String tag) {
    SurgeryPics sp = new SurgeryPics();
    sp.setSurgeryId(s.getId());
    sp.setSurgeryDate(s.getSurgeryDate());
    sp.setPicLoc(loc);
    sp.setPicTag(tag);
    return sp;
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Home → drawer "list surgeries". */
  private ActivityController<ListSurgeryActivity> openList(Activity home) {
    // The override must be in place before the list is opened, so the tasks the screens start are
    // collected and none runs until a test takes it.
    ShadowPausedAsyncTask.overrideExecutor(background::add);
    home.findViewById(R.id.menuDrawerListSurgery).performClick();
    ActivityController<ListSurgeryActivity> lc = Robolectric.buildActivity(
        ListSurgeryActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    idle();
    return lc;
  }

  /** Taps the first row; the edit screen's picture query ends off the UI thread once it is drawn. */
  private EditSurgeryActivity tapRow(ListSurgeryActivity list) throws Exception {
    ((ListView) list.findViewById(R.id.listView)).getChildAt(0).performClick();
    EditSurgeryActivity edit = TestApp.startNext(list);
    idle();
    // remove(0) takes the oldest queued task, which these tests treat as the edit screen's picture
    // query. Joining the thread makes it finish before idling delivers its result.
    Thread query = new Thread(background.remove(0));
    query.start();
    query.join();
    idle();
    return edit;
  }

  /** Answers the camera the screen asked for with a real picture at the path it gave. */
  private File takePicture(EditSurgeryActivity edit, int button) throws Exception {
    edit.findViewById(button).performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    // getNextStartedActivityForResult gives the camera intent the screen started for a result,
    // which is then answered with receiveResult.
    Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    File file = TestApp.writePicture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
    idle();
    return file;
  }

  /** List: chosen hospital's surgeries, newest first; a row opens with its fields and picture; edits saved. */
  @Test
  public void listTapEditFieldAndTagIsSaved() throws Exception {
    Activity home = TestApp.startHome();
    Hospital chosen = new HospitalDAO(context).getAll(false).get(0);
    long now = System.currentTimeMillis();
    // Old is 24 h back, New is 1 h back, and Elsewhere is at another hospital id, now. Only the
    // first two may be listed.
    surgery(chosen.getId(), "Old", now - 24 * HOUR);
    Surgery newest = surgery(chosen.getId(), "New", now - HOUR);
    surgery(chosen.getId() + 1, "Elsewhere", now);
    // The stored picture is written in the app's external files dir, as a camera would write it.
    File stored = TestApp.writePicture(context.getExternalFilesDir(null) + "/stored.jpg");
    new SurgeryPicsDAO(context).add(pic(newest, stored.getAbsolutePath(), "before"));
    ActivityController<ListSurgeryActivity> lc = openList(home);

    ListView rows = (ListView) lc.get().findViewById(R.id.listView);
    // Only the chosen hospital's two surgeries are listed, newest first.
    assertEquals(2, rows.getCount());
    assertEquals("PNew New", text(rows.getChildAt(0), R.id.surgeryRowPatientTextView));
    assertEquals("Cataract", text(rows.getChildAt(0), R.id.surgeryRowProcedureTextView));
    assertEquals("POld Old", text(rows.getChildAt(1), R.id.surgeryRowPatientTextView));

    EditSurgeryActivity edit = tapRow(lc.get());
    // The list is paused and stopped, as it would be with the edit screen over it.
    lc.pause().stop();
    View form = edit.getWindow().getDecorView();
    assertEquals("New", text(form, R.id.patientNameEditText));
    assertEquals("Cataract", text(form, R.id.procudureAutoCompleteTextView));
    // 30 minutes shows as "00:30" followed by the time_min unit.
    assertEquals("00:30 " + context.getString(R.string.time_min),
        text(form, R.id.timeSpentTextViewValue) + " " + text(form, R.id.timeSpentTextViewMeasure));
    assertEquals("500", text(form, R.id.amountEditText));
    assertEquals("note", text(form, R.id.noteEditText));
    assertTrue(((CheckBox) edit.findViewById(R.id.insuredCheckBox)).isChecked());
    assertEquals(chosen, ((Spinner) edit.findViewById(R.id.hospitalSpinner)).getSelectedItem());
    HorizontalListView pics = (HorizontalListView) edit.findViewById(R.id.takeSurgeryPicsListview);
    // The picture query has run, so the strip holds the one stored picture with its tag.
    assertEquals(1, pics.getChildCount());
    assertEquals("before", text(pics.getChildAt(0), R.id.surgeryPicTagTextView));

    ((EditText) edit.findViewById(R.id.patientNameEditText)).setText("Renamed");
    // Tapping the picture opens its tag dialog. A new tag is typed and confirmed before submit.
    pics.performItemClick(pics.getChildAt(0), 0, 0);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((TextView) dialog.findViewById(R.id.tagAutoCompleteTextView)).setText("after");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    shadowOf(edit).clickMenuItem(R.id.menu_submit);
    assertTrue(edit.isFinishing());

    // getLast for the chosen hospital returns newest first, so index 0 is the edited surgery.
    Surgery saved = new SurgeryDAO(context).getLast(chosen, null, 0).get(0);
    assertEquals(newest.getId(), saved.getId());
    assertEquals("Renamed", saved.getPatientName());
    // getTime()/60000 drops seconds and millis, so the date must be unchanged only to the minute.
    assertEquals(newest.getSurgeryDate().getTime() / 60000, saved.getSurgeryDate().getTime() / 60000);
    assertEquals("after", new SurgeryPicsDAO(context).getAll(newest.getId()).get(0).getPicTag());
    // Bringing the list back must show the new name, so the list reloads its rows on return.
    lc.restart().start().resume();
    idle();
    assertEquals("PNew Renamed", text(rows.getChildAt(0), R.id.surgeryRowPatientTextView));
  }

  /** A picture, then a case sheet, each lands where taken; an emptied procedure adds no "". */
  @Test
  public void picturesAndCaseSheetAreStoredWithTheSurgery() throws Exception {
    TestApp.installCameraAndScanner();
    Activity home = TestApp.startHome();
    Surgery s = surgery(new HospitalDAO(context).getAll(false).get(0).getId(), "Cam",
        System.currentTimeMillis());
    EditSurgeryActivity edit = tapRow(openList(home).get());

    // A picture is taken first, then a case sheet. Each file must end up in its own place when
    // stored.
    File picture = takePicture(edit, R.id.takeSurgeryPicsImageButton);
    File caseSheet = takePicture(edit, R.id.takeCaseSheetPicImageButton);
    ((EditText) edit.findViewById(R.id.procudureAutoCompleteTextView)).setText("");
    shadowOf(edit).clickMenuItem(R.id.menu_submit);

    Surgery saved = new SurgeryDAO(context).getLast();
    assertEquals(caseSheet.getAbsolutePath(), saved.getCaseSheetLoc());
    List<SurgeryPics> pics = new SurgeryPicsDAO(context).getAll(s.getId());
    assertEquals(1, pics.size());
    assertEquals(picture.getAbsolutePath(), pics.get(0).getPicLoc());
    // A picture added on the edit screen takes the surgery's patient id.
    assertEquals("PCam", pics.get(0).getPatientId());
    assertEquals(s.getProcedureFk(), saved.getProcedureFk());
    assertFalse(new ProcedureDAO(context).getAllAsString().contains(""));
  }

  /** Changes made before the camera stay when the screen is back; a new picture stays through a rotation. */
  @Test
  public void changesStayAfterTheCameraAndPicturesThroughARotation() throws Exception {
    TestApp.installCameraAndScanner();
    Activity home = TestApp.startHome();
    Hospital city = new Hospital();
    city.setName("City Clinic");
    // add returns the hospital with its new id, which the final check compares against.
    city = new HospitalDAO(context).add(city);
    Surgery s = surgery(new HospitalDAO(context).getAll(false).get(0).getId(), "Turn",
        System.currentTimeMillis());
    File stored = TestApp.writePicture(context.getExternalFilesDir(null) + "/stored.jpg");
    new SurgeryPicsDAO(context).add(pic(s, stored.getAbsolutePath(), "before"));
    ListSurgeryActivity list = openList(home).get();
    ((ListView) list.findViewById(R.id.listView)).getChildAt(0).performClick();
    // A controller is kept so the lifecycle can be driven. Here the queued query runs on the test
    // thread.
    ActivityController<EditSurgeryActivity> ec = Robolectric.buildActivity(
        EditSurgeryActivity.class, shadowOf(list).getNextStartedActivity()).setup();
    background.remove(0).run();
    idle();

    Spinner hospitals = (Spinner) ec.get().findViewById(R.id.hospitalSpinner);
    // City Clinic was added after the seeded hospital, so it sits at position 1.
    hospitals.setSelection(1);
    ((Spinner) ec.get().findViewById(R.id.otherDrTypeSpinner)).setSelection(2);
    ((EditText) ec.get().findViewById(R.id.procudureAutoCompleteTextView)).setText("Biopsy");
    File picture = takePicture(ec.get(), R.id.takeSurgeryPicsImageButton);
    // The full stop-and-return cycle stands for the trip to the camera. The choices made before it
    // must survive.
    ec.pause().stop().restart().start().resume();
    assertEquals(city, hospitals.getSelectedItem());
    assertEquals(2, ((Spinner) ec.get().findViewById(R.id.otherDrTypeSpinner)).getSelectedItemPosition());
    assertEquals("Biopsy", text(ec.get().getWindow().getDecorView(), R.id.procudureAutoCompleteTextView));

    Configuration turned = new Configuration(context.getResources().getConfiguration());
    turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // The rotation creates a new instance, which queues its picture query again. That query is run
    // before submit.
    ec.configurationChange(turned);
    background.remove(0).run();
    idle();
    shadowOf(ec.get()).clickMenuItem(R.id.menu_submit);
    Surgery saved = new SurgeryDAO(context).getLast();
    assertEquals(city.getId(), saved.getHospitalFk());
    assertEquals(new ProcedureDAO(context).getByName("Biopsy").getId(), saved.getProcedureFk());
    List<SurgeryPics> pics = new SurgeryPicsDAO(context).getAll(s.getId());
    // Two pictures are stored. Their order is not fixed, so either may be the new one.
    assertEquals(2, pics.size());
    assertTrue(pics.get(0).getPicLoc().equals(picture.getAbsolutePath())
        || pics.get(1).getPicLoc().equals(picture.getAbsolutePath()));
  }

  /** Expired trial: the edit screen says so; delete asks, "No" keeps, "Yes" removes. */
  @Test
  public void deleteAfterConfirmation() throws Exception {
    Activity home = TestApp.startHome();
    Surgery s = surgery(new HospitalDAO(context).getAll(false).get(0).getId(), "Gone",
        System.currentTimeMillis());
    ActivityController<ListSurgeryActivity> lc = openList(home);
    // The trial is ended after the list opens and before the row is tapped. The edit screen then
    // shows the expired text as a toast.
    AppUserData.setExpiryDate(context, System.currentTimeMillis() - 1000);
    EditSurgeryActivity edit = tapRow(lc.get());
    assertEquals(context.getString(R.string.trial_expired_dia_msg), ShadowToast.getTextOfLatestToast());

    shadowOf(edit).clickMenuItem(R.id.menu_delete);
    // The negative button keeps both the surgery and the open screen.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals(s.getId(), new SurgeryDAO(context).getLast().getId());
    assertFalse(edit.isFinishing());

    shadowOf(edit).clickMenuItem(R.id.menu_delete);
    // The positive button deletes the surgery and finishes the screen.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertNull(new SurgeryDAO(context).getLast());
    assertTrue(edit.isFinishing());
    // The list, brought back, must reload and show no rows.
    lc.pause().stop().restart().start().resume();
    assertEquals(0, ((ListView) lc.get().findViewById(R.id.listView)).getCount());
  }

  /** getLast: hospital (none/"all" = every one), month [1st, next 1st), limit; update keeps the id. */
  @Test
  public void surgeryDaoListsByHospitalAndMonthAndUpdatesInPlace() {
    SurgeryDAO dao = new SurgeryDAO(context);
    Calendar c = Calendar.getInstance();
    // clear() zeroes every field, so march is exactly midnight on 1 March in local time.
    c.clear();
    c.set(2024, Calendar.MARCH, 1);
    long march = c.getTimeInMillis();
    c.add(Calendar.MONTH, 1);
    long april = c.getTimeInMillis();
    // First is at 1 March 00:00 and Last is 1 ms before April. April is at 1 April and Elsewhere
    // is at hospital 2.
    Surgery first = surgery(1, "First", march);
    Surgery last = surgery(1, "Last", april - 1);
    surgery(1, "April", april);
    surgery(2, "Elsewhere", march + HOUR);
    Hospital one = new Hospital();
    one.setId(1);

    // A date on 11 March selects the month [1 March, 1 April). That gives Last, then First, newest
    // first, and leaves out April, whose date is the open end.
    List<Surgery> inMarch = dao.getLast(one, new Date(march + 240 * HOUR), 0);
    assertEquals(2, inMarch.size());
    assertEquals(last.getId(), inMarch.get(0).getId());
    assertEquals(first.getId(), inMarch.get(1).getId());
    // With no date, hospital 1 has all three. Limit 1 returns one, and a null hospital returns all
    // four.
    assertEquals(3, dao.getLast(one, null, 0).size());
    assertEquals(1, dao.getLast(one, null, 1).size());
    assertEquals(4, dao.getLast(null, null, 0).size());
    // Id -1 also lists every hospital. First, the earliest date, comes last at index 3.
    one.setId(-1);
    first.setPatientName("Changed");
    // update must keep the id and change the stored name.
    dao.update(first);
    List<Surgery> all = dao.getLast(one, null, 0);
    assertEquals(4, all.size());
    assertEquals(first.getId(), all.get(3).getId());
    assertEquals("Changed", all.get(3).getPatientName());
  }

  /** Pictures are kept per surgery; update changes the tag of the one matched by surgery and path. */
  @Test
  public void surgeryPicsDaoKeepsPicturesPerSurgery() {
    SurgeryPicsDAO dao = new SurgeryPicsDAO(context);
    Surgery one = surgery(1, "One", System.currentTimeMillis());
    Surgery two = surgery(1, "Two", System.currentTimeMillis());
    dao.add(pic(one, "/a.jpg", "x"));
    dao.add(pic(one, "/b.jpg", "y"));
    // The same path under two surgeries: the surgery id keeps them apart.
    dao.add(pic(two, "/a.jpg", "z"));

    // The update is matched by surgery and path, so only surgery one's "/a.jpg" changes tag. Its
    // "/b.jpg" keeps "y" and surgery two keeps "z".
    dao.update(pic(one, "/a.jpg", "changed"));
    List<SurgeryPics> ofOne = dao.getAll(one.getId());
    assertEquals(2, ofOne.size());
    for (SurgeryPics p : ofOne) {
      assertEquals(p.getPicLoc().equals("/a.jpg") ? "changed" : "y", p.getPicTag());
    }
    assertEquals("z", dao.getAll(two.getId()).get(0).getPicTag());
  }
}
