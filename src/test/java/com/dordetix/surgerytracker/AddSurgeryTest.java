/*
 * Robolectric tests of the add-surgery form, working as a user does. Each test starts home, opens
 * the form from the drawer or the widget, fills fields, answers the camera, gallery or scanner
 * intents the form starts, and submits through the menu. The stored rows are then read back
 * through the DAOs. The tap and click helpers idle the main looper so that dialogs and their
 * handlers run before the next step. answerCamera writes a real picture where the form asked,
 * nextSecond keeps picture file names distinct, and submit takes the surgery with the highest id
 * as the one just stored.
 */
package com.dordetix.surgerytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordetix.surgerytracker.core.AddHospitalActivity;
import com.dordetix.surgerytracker.core.AddSurgeryActivity;
import com.dordetix.surgerytracker.core.AppUserData;
import com.dordetix.surgerytracker.core.MainActivity;
import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.ViewAccountActivity;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.HospitalDAO;
import com.dordetix.surgerytracker.core.db.OtherDrType;
import com.dordetix.surgerytracker.core.db.ProcedureDAO;
import com.dordetix.surgerytracker.core.db.Surgery;
import com.dordetix.surgerytracker.core.db.SurgeryDAO;
import com.dordetix.surgerytracker.core.db.SurgeryPics;
import com.dordetix.surgerytracker.core.db.SurgeryPicsDAO;
import com.dordetix.surgerytracker.core.db.SurgeryPicsTagDAO;
import com.dordetix.surgerytracker.core.widget.SurgeryTrackerWidgetProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Adds a surgery as a new user does after the home screen's first launch. The camera and scanner
 * apps are installed here, and the test answers for them.
 */
@RunWith(RobolectricTestRunner.class)
public class AddSurgeryTest {
  /**
   * The positive button is the OK of every date, time and confirm dialog these tests press.
   */
  private static final int OK = AlertDialog.BUTTON_POSITIVE;
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * This runs before each test so that the picture chooser and the scan intent find an app to
   * start.
   */
  @Before
  public void installCameraAndScanner() {
    TestApp.installCameraAndScanner();
  }

  /**
   * Idling runs everything queued on the main looper, such as dialog shows and posted click
   * handlers, so the assertions see finished work.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Clicks a view and returns the dialog shown last. */
  private static AlertDialog tap(View view) {
    // The dialog is read only after idling, because showing it may be posted rather than done
    // inside the click.
    view.performClick();
    idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    idle();
  }

  /**
   * Text is set directly, with no key events, the same as a user's finished input.
   */
  private static void type(Activity a, int id, String text) {
    ((TextView) a.findViewById(id)).setText(text);
  }

  /**
   * The texts of the views are joined with single spaces, and trim drops the last space. For
   * example, "01:15" and "hours" become "01:15 hours".
   */
  private static String text(Activity a, int... ids) {
    String s = "";
    for (int id : ids) {
      s += ((TextView) a.findViewById(id)).getText() + " ";
    }
    return s.trim();
  }

  private static AddSurgeryActivity openFromDrawer(MainActivity home) {
    home.findViewById(R.id.menuDrawerAddSurgery).performClick();
    // The form is built from the intent the drawer click started, then idled so its posted setup
    // finishes.
    AddSurgeryActivity add = TestApp.startNext(home);
    idle();
    return add;
  }

  /** Taps a camera button, picks the camera in the chooser and returns the camera's intent. */
  private static Intent chooseCamera(Activity a, int button) {
    // Chooser item 0 is taken as the camera. The gallery test uses item 1 for the gallery pick.
    shadowOf(tap(a.findViewById(button))).clickOnItem(0);
    // getNextStartedActivity removes the intent it returns, so a later call sees only newer
    // starts.
    return shadowOf(a).getNextStartedActivity();
  }

  /** The camera writes a small PNG to the file it was given and answers OK. */
  private static String answerCamera(Activity a, Intent camera) throws Exception {
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // No camera runs here, so the test writes the picture at the output path the form chose, as a
    // camera would.
    File file = TestApp.writePicture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    // The original intent is passed back so the form receives the result under the request it
    // made.
    shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
    idle();
    return file.getAbsolutePath();
  }

  /** Picture files are named by the second, so the next picture waits for the next second. */
  private static void nextSecond() throws InterruptedException {
    // The pattern is second-precise, like the picture names described above.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    String now = sdf.format(new Date());
    // The loop waits at most 150 × 10 ms, about 1.5 s, for the formatted second to change. If it
    // never changes, the test simply goes on.
    for (int i = 0; i < 150 && now.equals(sdf.format(new Date())); i++) {
      Thread.sleep(10);
    }
  }

  private static AlertDialog tapPicture(Activity a, int position) {
    AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.takeSurgeryPicsListview);
    // The clicked child, its position and an id equal to the position are passed, as a real tap on
    // that row would pass them.
    list.performItemClick(list.getChildAt(position), position, position);
    idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private Surgery submit(Activity add) {
    shadowOf(add).clickMenuItem(R.id.menu_submit);
    // Finishing shows that the form accepted the input. A rejected submit keeps the screen open.
    assertTrue(add.isFinishing());
    Surgery last = null;
    // getLast(null, null, 0) lists every surgery, as the DAO test in EditSurgeryTest shows. The
    // highest id is the row just added.
    for (Surgery s : new SurgeryDAO(context).getLast(null, null, 0)) {
      last = last == null || s.getId() > last.getId() ? s : last;
    }
    return last;
  }

  /** The whole form with a case sheet and two tagged pictures is stored as one surgery. */
  @Test
  public void fullSurgeryIsStoredWithEveryField() throws Exception {
    // The first start seeds the default hospital, so City Clinic is added second, and the second
    // start lists both on home.
    TestApp.startHome();
    Hospital city = new Hospital();
    city.setName("City Clinic");
    new HospitalDAO(context).add(city);
    MainActivity home = TestApp.startHome();
    // Child 0 holds the seeded hospital and child 1 holds City Clinic. The Hospital object is the
    // view's tag, and the form must preselect it.
    View chosen = ((LinearLayout) home.findViewById(R.id.hospitalLinearLayout)).getChildAt(1);
    chosen.performClick();
    AddSurgeryActivity add = openFromDrawer(home);
    assertEquals(chosen.getTag(), ((Spinner) add.findViewById(R.id.hospitalSpinner)).getSelectedItem());

    add.findViewById(R.id.dateSpinnerTextView).performClick();
    idle();
    ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2015, 2, 3);
    click((AlertDialog) ShadowDialog.getLatestDialog(), OK);
    add.findViewById(R.id.timeSpinnerTextView).performClick();
    idle();
    ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(14, 30);
    click((AlertDialog) ShadowDialog.getLatestDialog(), OK);
    assertEquals("Tue, 3 Mar 2015 02:30 PM",
        ((Spinner) add.findViewById(R.id.dateSpinner)).getSelectedItem() + " "
        + ((Spinner) add.findViewById(R.id.timeSpinner)).getSelectedItem());

    Spinner types = (Spinner) add.findViewById(R.id.otherDrTypeSpinner);
    assertEquals(3, types.getCount());
    types.setSelection(2);
    type(add, R.id.otherDrAutoCompleteTextView, "Dr Rao");
    type(add, R.id.patientIdEditText, "P-17");
    type(add, R.id.patientNameEditText, "Ann Lee");
    // The procedure button (id spelled as it stands) lists three procedures. Item 2 is later
    // asserted to be "Hernia repair".
    AlertDialog procedures = tap(add.findViewById(R.id.procudureImageButton));
    assertEquals(3, procedures.getListView().getCount());
    shadowOf(procedures).clickOnItem(2);
    ((SeekBar) add.findViewById(R.id.timeSpentSeekBar)).setProgress(5);
    assertEquals("01:15 hours", text(add, R.id.timeSpentTextViewValue, R.id.timeSpentTextViewMeasure));
    type(add, R.id.amountEditText, "1500");
    // Each box starts unchecked, so one click each gives "true true true".
    add.findViewById(R.id.insuredCheckBox).performClick();
    add.findViewById(R.id.paymentReceivedCheckBox).performClick();
    add.findViewById(R.id.receiptIssuedCheckBox).performClick();
    type(add, R.id.noteEditText, "no complications");

    // The case sheet comes first, then two surgery pictures, each in a new second so that no file
    // name repeats.
    String sheet = answerCamera(add, chooseCamera(add, R.id.takeCaseSheetPicImageButton));
    nextSecond();
    String pic1 = answerCamera(add, chooseCamera(add, R.id.takeSurgeryPicsImageButton));
    nextSecond();
    String pic2 = answerCamera(add, chooseCamera(add, R.id.takeSurgeryPicsImageButton));
    // Picture 0's dialog opens a tag list of seven names. The first is picked, and its text is
    // kept for the final check.
    AlertDialog shown = tapPicture(add, 0);
    AlertDialog tags = tap(shown.findViewById(R.id.tagImageButton));
    assertEquals(7, tags.getListView().getCount());
    String picked = (String) tags.getListView().getItemAtPosition(0);
    shadowOf(tags).clickOnItem(0);
    click(shown, OK);
    // Picture 1 gets a typed tag, "Wound", that is not in the list yet.
    shown = tapPicture(add, 1);
    ((TextView) shown.findViewById(R.id.tagAutoCompleteTextView)).setText("Wound");
    click(shown, OK);

    Surgery s = submit(add);
    // GregorianCalendar months also count from 0. The stored date carries no seconds beyond the
    // 14:30 that was set.
    assertEquals(new GregorianCalendar(2015, 2, 3, 14, 30).getTime(), s.getSurgeryDate());
    assertEquals(((Hospital) chosen.getTag()).getId(), s.getHospitalFk());
    assertEquals(((OtherDrType) types.getItemAtPosition(2)).getId(), s.getOtherDrTypeFk());
    assertEquals(new ProcedureDAO(context).getByName("Hernia repair").getId(), s.getProcedureFk());
    // One pipe-joined string compares all the plain fields in a single assertion.
    assertEquals("Dr Rao|P-17|Ann Lee|75|1500|true true true|no complications|" + sheet,
        s.getOtherDrName() + "|" + s.getPatientId() + "|" + s.getPatientName() + "|"
        + s.getTimeSpentMin() + "|" + s.getAmount() + "|" + s.isPatientInsured() + " "
        + s.isPaymentReceived() + " " + s.isReceiptIssued() + "|" + s.getNote() + "|"
        + s.getCaseSheetLoc());
    // A set is used because the order in which the pictures come back is not part of the rule.
    HashSet<String> pics = new HashSet<String>();
    for (SurgeryPics p : new SurgeryPicsDAO(context).getAll(s.getId())) {
      pics.add(p.getPicLoc() + "=" + p.getPicTag() + " " + p.getHospitalFk() + " "
          + p.getPatientId() + " " + p.getSurgeryDate().getTime());
    }
    // Each picture must carry the surgery's hospital, patient id and date as well as its own path
    // and tag.
    String same = " " + s.getHospitalFk() + " P-17 " + s.getSurgeryDate().getTime();
    assertEquals(new HashSet<String>(Arrays.asList(pic1 + "=" + picked + same, pic2 + "=Wound" + same)), pics);
    // Eight tags are stored: the seven listed plus the new "Wound".
    assertEquals(8, new SurgeryPicsTagDAO(context).getAllAsString().size());
  }

  /** Empty fee and procedure store 0 and none; the next form preselects the last doctor type; a fee is read trimmed. */
  @Test
  public void emptyFeeAndProcedureStoreNoneAndLastTypeIsPreselected() {
    MainActivity home = TestApp.startHome();
    AddSurgeryActivity add = openFromDrawer(home);
    ((Spinner) add.findViewById(R.id.otherDrTypeSpinner)).setSelection(1);
    ((SeekBar) add.findViewById(R.id.timeSpentSeekBar)).setProgress(2);
    // Two steps make 30 minutes. Under an hour, the unit shown is "min".
    assertEquals("00:30 min", text(add, R.id.timeSpentTextViewValue, R.id.timeSpentTextViewMeasure));
    Surgery s = submit(add);
    // An empty fee is stored as 0 and no procedure as foreign key 0.
    assertEquals("0 0 30", s.getAmount() + " " + s.getProcedureFk() + " " + s.getTimeSpentMin());
    // Still three procedures, so submitting with no procedure adds none.
    assertEquals(3, new ProcedureDAO(context).getAllAsString().size());

    add = openFromDrawer(home);
    // The second form preselects position 1, the doctor type used in the last submit.
    assertEquals(1, ((Spinner) add.findViewById(R.id.otherDrTypeSpinner)).getSelectedItemPosition());
    // The trailing space is trimmed, so the stored procedure is found by the name "Biopsy".
    type(add, R.id.procudureAutoCompleteTextView, "Biopsy ");
    // The spaces around the fee are trimmed before it is parsed, giving 1500.
    type(add, R.id.amountEditText, " 1500 ");
    s = submit(add);
    assertEquals(new ProcedureDAO(context).getByName("Biopsy").getId(), s.getProcedureFk());
    assertEquals(1500, s.getAmount());
  }

  /** With every hospital deleted, submit opens the add-hospital screen and stores nothing. */
  @Test
  public void submitWithNoHospitalOpensAddHospital() {
    // The first start seeds a hospital, and the loop then deletes every hospital.
    TestApp.startHome();
    HospitalDAO hospitals = new HospitalDAO(context);
    for (Hospital h : hospitals.getAll(false)) {
      hospitals.delete(h);
    }
    AddSurgeryActivity add = openFromDrawer(TestApp.startHome());
    shadowOf(add).clickMenuItem(R.id.menu_submit);
    // With no hospital, submit keeps the form open, starts the add-hospital screen and stores no
    // surgery.
    assertFalse(add.isFinishing());
    assertEquals(AddHospitalActivity.class.getName(),
        shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    assertNull(new SurgeryDAO(context).getLast());
  }

  /** Choices made before a gallery pick stay when the form is back; an item with no local file says so. */
  @Test
  public void choicesStayAfterTheGalleryAndAPickWithNoFileSaysSo() {
    TestApp.startHome();
    Hospital city = new Hospital();
    city.setName("City Clinic");
    new HospitalDAO(context).add(city);
    MainActivity home = TestApp.startHome();
    home.findViewById(R.id.menuDrawerAddSurgery).performClick();
    // A controller is kept so that the lifecycle can be driven by hand around the gallery pick.
    ActivityController<AddSurgeryActivity> screen = Robolectric.buildActivity(AddSurgeryActivity.class,
        shadowOf(home).getNextStartedActivity()).setup();
    AddSurgeryActivity add = screen.get();
    Spinner hospitals = (Spinner) add.findViewById(R.id.hospitalSpinner);
    Spinner types = (Spinner) add.findViewById(R.id.otherDrTypeSpinner);
    hospitals.setSelection(1);
    types.setSelection(2);

    // Chooser item 1 is the gallery, which must start ACTION_PICK.
    shadowOf(tap(add.findViewById(R.id.takeSurgeryPicsImageButton))).clickOnItem(1);
    Intent gallery = shadowOf(add).getNextStartedActivity();
    assertEquals(Intent.ACTION_PICK, gallery.getAction());
    // Stopping and restarting imitates leaving for the gallery. The result is then delivered
    // before resume, in the order Android uses.
    screen.pause().stop().restart().start();
    shadowOf(add).receiveResult(gallery, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    screen.resume();
    idle();
    assertEquals("Sorry! Image selection is not a locally stored!", ShadowToast.getTextOfLatestToast());
    // The hospital and doctor-type choices made before leaving survive the trip to the gallery.
    assertEquals(1, hospitals.getSelectedItemPosition());
    assertEquals(2, types.getSelectedItemPosition());
    assertEquals(0, ((AdapterView<?>) add.findViewById(R.id.takeSurgeryPicsListview)).getCount());
  }

  /** A shown case sheet or picture is deleted after confirmation and is not stored. */
  @Test
  public void deletedCaseSheetAndPictureAreNotStored() throws Exception {
    AddSurgeryActivity add = openFromDrawer(TestApp.startHome());
    String sheet = answerCamera(add, chooseCamera(add, R.id.takeCaseSheetPicImageButton));
    nextSecond();
    String pic = answerCamera(add, chooseCamera(add, R.id.takeSurgeryPicsImageButton));
    // Tapping the case-sheet image shows it. Its delete button asks for confirmation, and OK
    // confirms.
    AlertDialog shown = tap(add.findViewById(R.id.caseSheetImageView));
    click(tap(shown.findViewById(R.id.delImageButton)), OK);
    click(tap(tapPicture(add, 0).findViewById(R.id.delImageButton)), OK);
    // Both files are removed from disk, not just from the form.
    assertFalse(new File(sheet).exists() || new File(pic).exists());
    assertEquals(0, ((AdapterView<?>) add.findViewById(R.id.takeSurgeryPicsListview)).getCount());
    Surgery s = submit(add);
    assertNull(s.getCaseSheetLoc());
    assertTrue(new SurgeryPicsDAO(context).getAll(s.getId()).isEmpty());
  }

  /** The scan button starts the scanner; its answer fills the patient id, a cancel says so. */
  @Test
  public void scanFillsPatientId() {
    AddSurgeryActivity add = openFromDrawer(TestApp.startHome());
    add.findViewById(R.id.patientIdImageButton).performClick();
    Intent scan = shadowOf(add).getNextStartedActivity();
    // The scan button starts the ZXing scan action, which the installed scanner answers.
    assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
    // The scanner's SCAN_RESULT extra becomes the patient id.
    shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "P-4711"));
    add.findViewById(R.id.patientIdImageButton).performClick();
    // The second scan is canceled. It shows a toast and keeps the id from the first scan.
    shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    idle();
    assertEquals("Scan was canceled!", ShadowToast.getTextOfLatestToast());
    assertEquals("P-4711", text(add, R.id.patientIdEditText));
  }

  /** Widget and drawer camera entries start the camera at once, once; rotation keeps the work. */
  @Test
  public void cameraFirstStartsCameraOnceAndRotationKeepsTheWork() throws Exception {
    MainActivity home = TestApp.startHome();
    AppWidgetManager widgets = AppWidgetManager.getInstance(context);
    // The widget is created with its provider and layout, and the camera logo in its view is
    // clicked.
    int widget = shadowOf(widgets).createWidget(SurgeryTrackerWidgetProvider.class, R.layout.widget_layout_1);
    shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_camera_logo).performClick();
    // The camera start is read only after the form gets window focus.
    ActivityController<AddSurgeryActivity> screen = Robolectric.buildActivity(AddSurgeryActivity.class,
        shadowOf(home).getNextStartedActivity()).setup().windowFocusChanged(true);
    // Started intents are read through home's shadow. The test relies on that record to also hold
    // the form's camera start.
    Intent camera = shadowOf(home).getNextStartedActivity();
    Configuration turned = new Configuration(context.getResources().getConfiguration());
    turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // The rotation and the returned focus must not start the camera a second time, so no further
    // intent may appear.
    screen.configurationChange(turned).visible().windowFocusChanged(true);
    assertNull(shadowOf(home).getNextStartedActivity());
    // The result goes to screen.get(), the current instance after the rotation.
    String sheet = answerCamera(screen.get(), camera);
    nextSecond();
    String pic = answerCamera(screen.get(), chooseCamera(screen.get(), R.id.takeSurgeryPicsImageButton));
    // A second rotation, back to portrait, must keep both the case sheet and the picture until
    // submit.
    turned.orientation = Configuration.ORIENTATION_PORTRAIT;
    screen.configurationChange(turned).visible().windowFocusChanged(true);
    Surgery s = submit(screen.get());
    assertEquals(sheet, s.getCaseSheetLoc());
    assertEquals(pic, new SurgeryPicsDAO(context).getAll(s.getId()).get(0).getPicLoc());

    // The drawer's camera entry must also start the camera as soon as the form has focus.
    home.findViewById(R.id.menuDrawerAddSurgeryCam).performClick();
    Robolectric.buildActivity(AddSurgeryActivity.class, shadowOf(home).getNextStartedActivity())
        .setup().windowFocusChanged(true);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(home).getNextStartedActivity().getAction());
  }

  /** After the trial the form shows the expired dialog, whose button opens the account screen. */
  @Test
  public void expiredTrialShowsExpiredDialog() {
    MainActivity home = TestApp.startHome();
    // The window is ended before the form opens.
    AppUserData.setExpiryDate(context, System.currentTimeMillis() - 1000);
    AddSurgeryActivity add = openFromDrawer(home);
    AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(context.getString(R.string.trial_expired_dia_title), shadowOf(expired).getTitle());
    // The date spinner has no adapter, so the form stops its setup when it shows the expired
    // dialog.
    assertNull(((Spinner) add.findViewById(R.id.dateSpinner)).getAdapter());
    // OK finishes the form and opens the account screen.
    click(expired, OK);
    assertTrue(add.isFinishing());
    assertEquals(ViewAccountActivity.class.getName(),
        shadowOf(add).getNextStartedActivity().getComponent().getClassName());
  }

  /** Procedure and picture-tag names are stored trimmed, once. */
  @Test
  public void addIfDoesNotExistTrimsAndKeepsOne() {
    TestApp.startHome();
    ProcedureDAO procedures = new ProcedureDAO(context);
    // addIfDoesNotExist returns the row with its id. The same trimmed name returns the same id,
    // and the name is stored only once.
    long id = procedures.addIfDoesNotExist("  Biopsy ").getId();
    assertEquals(id, procedures.addIfDoesNotExist("Biopsy").getId());
    assertEquals(Arrays.asList("Biopsy"), procedures.getAllAsString());
    SurgeryPicsTagDAO tags = new SurgeryPicsTagDAO(context);
    id = tags.addIfDoesNotExist(" Wound  ").getId();
    assertEquals(id, tags.addIfDoesNotExist("Wound").getId());
    assertEquals(Arrays.asList("Wound"), tags.getAllAsString());
  }
}
