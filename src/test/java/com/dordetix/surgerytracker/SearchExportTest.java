/*
 * Robolectric tests of searching stored surgeries and exporting them as CSV. Before each test,
 * storeSurgeries opens the home screen and stores five surgeries at times relative to now. Four of
 * them, P1, P2, P4 and P5, are in a newly added hospital, and P3 is in the first hospital already
 * stored. Each test then either drives the search or export screen from the drawer, or calls
 * SurgeryDAO.search and exportCsv directly. The fields p1, p2, p4 and p5 keep the stored surgeries
 * whose dates and CSV rows the checks compare against. find applies filters to a SearchParam and
 * returns the matching patient ids in the order the DAO returns them.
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
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordetix.surgerytracker.core.EditSurgeryActivity;
import com.dordetix.surgerytracker.core.ExportSurgeryActivity;
import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.ResultSurgeryActivity;
import com.dordetix.surgerytracker.core.SearchSurgeryActivity;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.HospitalDAO;
import com.dordetix.surgerytracker.core.db.OtherDrType;
import com.dordetix.surgerytracker.core.db.OtherDrTypeDAO;
import com.dordetix.surgerytracker.core.db.Procedure;
import com.dordetix.surgerytracker.core.db.ProcedureDAO;
import com.dordetix.surgerytracker.core.db.SearchParam;
import com.dordetix.surgerytracker.core.db.Surgery;
import com.dordetix.surgerytracker.core.db.SurgeryDAO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Searching stored surgeries and exporting them as CSV by e-mail, over five surgeries in two
 * hospitals, dates, doctors, procedures and flags.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchExportTest {

  private Context context;
  private com.dordetix.surgerytracker.core.MainActivity home;
  private Hospital city;
  private Surgery p1, p2, p4, p5;

  @Before
  public void storeSurgeries() {
    context = RuntimeEnvironment.getApplication();
    home = TestApp.startHome();
    // The first hospital returned once home has started; P3 is stored under it, so hospital
    // filters can tell the two hospitals apart.
    Hospital mine = new HospitalDAO(context).getAll(false).get(0);
    city = new Hospital();
    city.setName("City Clinic");
    city = new HospitalDAO(context).add(city);
    OtherDrTypeDAO types = new OtherDrTypeDAO(context);
    // init fills the doctor types, and the first two are used; the CSV check below shows the
    // second is named "Assistant surgeon".
    types.init(context);
    OtherDrType anaesthetist = types.getAll().get(0);
    OtherDrType assistant = types.getAll().get(1);
    ProcedureDAO procedures = new ProcedureDAO(context);
    Procedure app = procedures.addIfDoesNotExist("Appendectomy");
    Procedure hernia = procedures.addIfDoesNotExist("Hernia repair");
    // The surgeries are 1 (at 23:59), 2, 3, 5 and 20 days old, so newest first is P5, P1, P3, P2,
    // P4, the order every expected id list keeps.
    p1 = store("P1", "Ann Lee", city, 2, 10, anaesthetist, "Dr Rao", app, true, true, false);
    p2 = store("P2", "Joanna Ray", city, 5, 10, assistant, "Dr Mehta", app, false, true, true);
    store("P3", "Ann Cole", mine, 3, 10, anaesthetist, "Dr Rao", app, true, false, true);
    p4 = store("P4", "Dan Ward", city, 20, 10, anaesthetist, "Dr Iyer", app, false, false, false);
    p5 = store("P5", "Bob Bose", city, 1, 23, assistant, "dr rao", hernia, true, true, true);
  }

  /** Job: search from the drawer (seek bar, hospital, name part, paid, picked procedure), see two of five newest first, open one; a scanned id with no match says so. */
  @Test
  public void searchShowsMatchesNewestFirstAndOpensOne() {
    SearchSurgeryActivity search = openFromDrawer(R.id.menuDrawerSearchSurgery);
    ((SeekBar) search.findViewById(R.id.dateFromSpentSeekBar)).setProgress(10);
    assertEquals("10", text(search, R.id.dateFromValueTextView));
    select(search, R.id.hospitalSpinner, "City Clinic");
    ((EditText) search.findViewById(R.id.patientNameEditText)).setText("ann");
    search.findViewById(R.id.radio_payment_yes).performClick();
    search.findViewById(R.id.procudureImageButton).performClick();
    AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
    shadowOf(picker).clickOnItem(0);
    assertEquals("Appendectomy", text(search, R.id.procudureAutoCompleteTextView));

    // Of City Clinic's surgeries, "ann" matches the names of P1 and P2 ignoring case, and both are
    // paid appendectomies. P4 is too old and P5 has the wrong name, so P1 then P2 remain.
    ResultSurgeryActivity result = submit(search);
    ListView list = (ListView) result.findViewById(R.id.listView);
    assertEquals(2, list.getAdapter().getCount());
    assertEquals("P1 Ann Lee", text(list.getChildAt(0), R.id.surgeryRowPatientTextView));
    assertEquals("P2 Joanna Ray", text(list.getChildAt(1), R.id.surgeryRowPatientTextView));
    list.getChildAt(0).performClick();
    EditSurgeryActivity edit = TestApp.startNext(result);
    assertEquals("P1", text(edit, R.id.patientIdEditText));

    TestApp.installCameraAndScanner();
    search.findViewById(R.id.patientIdImageButton).performClick();
    Intent scan = shadowOf(search).getNextStartedActivity();
    assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
    // receiveResult hands back a scanner result as if the scanning activity had returned it, and
    // the id field takes SCAN_RESULT.
    shadowOf(search).receiveResult(scan, Activity.RESULT_OK,
        new Intent().putExtra("SCAN_RESULT", "P9").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    assertEquals("P9", text(search, R.id.patientIdEditText));
    ResultSurgeryActivity none = submit(search);
    // With no match, the result screen finishes itself and shows the no-records toast instead of
    // an empty list.
    assertTrue(none.isFinishing());
    assertEquals(context.getString(R.string.no_records_surgery), ShadowToast.getTextOfLatestToast());
  }

  /** Rule: the picked to-date counts up to the end of that day, and a typed procedure is matched trimmed. */
  @Test
  public void searchTakesWholeToDayAndTrimmedProcedure() {
    SearchSurgeryActivity search = openFromDrawer(R.id.menuDrawerSearchSurgery);
    select(search, R.id.hospitalSpinner, context.getString(R.string.hospital_all));
    // The to-date is set to P5's day, whose surgery is at 23:59; P5 is only found if the whole
    // chosen day counts.
    search.findViewById(R.id.dateToDateValueTextView).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
    Calendar day = Calendar.getInstance();
    day.setTime(p5.getSurgeryDate());
    dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    ((EditText) search.findViewById(R.id.procudureAutoCompleteTextView)).setText("Hernia repair ");

    ListView list = (ListView) submit(search).findViewById(R.id.listView);
    assertEquals(1, list.getAdapter().getCount());
    assertEquals("P5 Bob Bose", text(list.getChildAt(0), R.id.surgeryRowPatientTextView));
  }

  /** Rule: each SurgeryDAO.search filter alone (inclusive to-date, part names, exact id, yes/no flags) and all together; an unset date leaves the range open. */
  @Test
  public void searchFiltersAloneAndTogether() {
    OtherDrType assistant = new OtherDrTypeDAO(context).getById(p2.getOtherDrTypeFk());
    assertEquals("P5,P1,P3,P2,P4", find(p -> { }));
    // Starting at P2's date leaves out only P4, which is older.
    assertEquals("P5,P1,P3,P2", find(p -> p.setFromDate(p2.getSurgeryDate())));
    // Ending at P2's date includes P2 itself and the older P4, but not P3, which is three days
    // old.
    assertEquals("P2,P4", find(p -> p.setToDate(p2.getSurgeryDate())));
    assertEquals("P2,P4", find(p -> { p.setFromDate(null); p.setToDate(p2.getSurgeryDate()); }));
    assertEquals("P5,P1,P2,P4", find(p -> p.setHospital(city)));
    // Clearing both dates leaves the range open; City Clinic's paid surgeries are P5, P1 and P2,
    // and P4 is unpaid.
    assertEquals("P5,P1,P2", find(p -> { p.setFromDate(null); p.setToDate(null); p.setHospital(city); p.setPaymentReceived("1"); }));
    // The dummy all-hospitals entry acts as no hospital filter.
    assertEquals("P5,P1,P3,P2,P4", find(p -> p.setHospital(new HospitalDAO(context).getAllDummyEntry())));
    assertEquals("P5,P2", find(p -> p.setOtherDrType(assistant)));
    // The doctor name matches as a part of the name in either case, so P5's lower-case name counts
    // too.
    assertEquals("P5,P1,P3", find(p -> p.setOtherDrName("Rao")));
    assertEquals("P3", find(p -> p.setPatientId("P3")));
    // The patient id must match exactly, so "P" finds none.
    assertEquals("", find(p -> p.setPatientId("P")));
    // "ann" matches inside "Joanna" too, ignoring case.
    assertEquals("P1,P3,P2", find(p -> p.setPatientName("ann")));
    assertEquals("P5", find(p -> p.setProcedure(new ProcedureDAO(context).getByName("Hernia repair"))));
    // "0" selects the false value of a flag and "1" the true value, as the paid filters show.
    assertEquals("P2,P4", find(p -> p.setPatientInsured("0")));
    assertEquals("P3,P4", find(p -> p.setPaymentReceived("0")));
    assertEquals("P1,P4", find(p -> p.setReceiptIssued("0")));
    Consumer<SearchParam> all = p -> {
      p.setHospital(city);
      p.setOtherDrType(new OtherDrTypeDAO(context).getById(p1.getOtherDrTypeFk()));
      p.setOtherDrName("rao");
      p.setPatientName("Ann");
      p.setProcedure(new ProcedureDAO(context).getByName("Appendectomy"));
      p.setPatientInsured("1");
      p.setPaymentReceived("1");
      p.setReceiptIssued("0");
    };
    assertEquals("P1", find(all));
    // Adding P2's id to filters that only P1 meets leaves nothing, which shows the filters are
    // combined with AND.
    assertEquals("", find(all.andThen(p -> p.setPatientId("P2"))));
  }

  /** Job: export a date range and hospital from the drawer; the CSV offered to a mail app holds the header and the matching rows; no match writes no file. */
  @Test
  public void exportWritesCsvAndOffersItByMail() throws Exception {
    ExportSurgeryActivity export = openFromDrawer(R.id.menuDrawerExportSurgery);
    ((SeekBar) export.findViewById(R.id.dateFromSpentSeekBar)).setProgress(10);
    select(export, R.id.hospitalSpinner, "City Clinic");
    export.findViewById(R.id.exportEmailButton).performClick();

    Intent chooser = null;
    // The mail chooser shows up only after some delay, so this loop sleeps and drains the main
    // looper up to 500 times, about five seconds, until a started intent appears.
    for (int i = 0; i < 500 && chooser == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
      chooser = shadowOf(export).getNextStartedActivity();
    }
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(context.getString(R.string.export_email_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Hospital: City Clinic\n"));
    File csv = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    // The attachment's Uri path must be SurgeryTracker/SurgeryExport.csv under external storage.
    assertEquals(new File(Environment.getExternalStorageDirectory(), "SurgeryTracker/SurgeryExport.csv"), csv);
    String rows = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
    // The file is the header followed by one row per match, newest first.
    assertEquals(Surgery.getCsvHeader() + p5.getCsvRow(context) + p1.getCsvRow(context)
        + p2.getCsvRow(context), rows);
    // Text columns are quoted, and the doctor name appears exactly as it was stored.
    assertTrue(rows.contains(",\"City Clinic\",\"Assistant surgeon\",\"dr rao\",P5,\"Bob Bose\",\"Hernia repair\","));

    // The file is deleted so the next export can be checked for not writing one.
    assertTrue(csv.delete());
    ((SeekBar) export.findViewById(R.id.dateFromSpentSeekBar)).setProgress(2);
    // Two days back with this spinner entry matches no stored surgery.
    select(export, R.id.hospitalSpinner, context.getString(R.string.hospital_0));
    export.findViewById(R.id.exportEmailButton).performClick();
    // Polls the same way as above, this time until the no-records toast appears.
    for (int i = 0; i < 500 && !context.getString(R.string.no_records_surgery)
        .equals(ShadowToast.getTextOfLatestToast()); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(context.getString(R.string.no_records_surgery), ShadowToast.getTextOfLatestToast());
    // A search with no match leaves no file behind and starts no mail.
    assertFalse(csv.exists());
    assertNull(shadowOf(export).getNextStartedActivity());
  }

  /** Rule: export leaves an unset date open, with a hospital chosen or not. */
  @Test
  public void exportWithAnUnsetDateLeavesTheRangeOpen() throws Exception {
    SearchParam p = new SearchParam();
    p.setHospital(city);
    String header = Surgery.getCsvHeader();
    // With no dates set, all four of City Clinic's surgeries are exported, newest first.
    assertEquals(header + p5.getCsvRow(context) + p1.getCsvRow(context) + p2.getCsvRow(context)
        + p4.getCsvRow(context), exported(p));
    p.setHospital(null);
    p.setToDate(p2.getSurgeryDate());
    // With no hospital and only a to-date, P2 and the older P4 are exported.
    assertEquals(header + p2.getCsvRow(context) + p4.getCsvRow(context), exported(p));
  }

  /**
   * exportCsv takes an activity and the filters and returns the file it wrote, which is read back
   * as UTF-8.
   */
  private String exported(SearchParam p) throws Exception {
    File csv = new SurgeryDAO(context).exportCsv(home, p);
    return new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
  }

  /** Rule: a CSV row names a missing hospital, doctor type or procedure by "id:N". */
  @Test
  public void csvRowNamesMissingPartsById() {
    // Ids 42 and 0 match no stored hospital, doctor type or procedure.
    p1.setHospitalFk(42);
    p1.setOtherDrTypeFk(0);
    p1.setProcedureFk(0);
    // The expected tail shows each missing part written as a quoted "id:N", then the doctor, the
    // unquoted patient id, the name, two zero numbers, and the insured, paid and receipt flags as
    // TRUE or FALSE. It ends with the quoted note and a CRLF.
    assertTrue(p1.getCsvRow(context).endsWith(
        ",\"id:42\",\"id:0\",\"Dr Rao\",P1,\"Ann Lee\",\"id:0\",0,0,TRUE,TRUE,FALSE,\"note\"\r\n"));
  }

  /**
   * Sets the date daysAgo back at the given hour, with minute 59 when the hour is 23 so that
   * surgery sits at the end of its day. Seconds and milliseconds are kept from the current time,
   * and the method returns what SurgeryDAO.add gives back.
   */
  private Surgery store(String id, String name, Hospital h, int daysAgo, int hour, OtherDrType type,
      String doctor, Procedure procedure, boolean insured, boolean paid, boolean receipt) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_MONTH, -daysAgo);
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, hour == 23 ? 59 : 0);
    Surgery s = new Surgery();
    s.setSurgeryDate(c.getTime());
    s.setHospitalFk(h.getId());
    s.setOtherDrTypeFk(type.getId());
    s.setOtherDrName(doctor);
    s.setPatientId(id);
    s.setPatientName(name);
    s.setProcedureFk(procedure.getId());
    s.setPatientInsured(insured);
    s.setPaymentReceived(paid);
    s.setReceiptIssued(receipt);
    s.setNote("note");
    return new SurgeryDAO(context).add(s);
  }

  /** Patient ids of the surgeries found with the filters set on a range holding all five. */
  private String find(Consumer<SearchParam> filters) {
    // The default range runs from the epoch to now, so all five surgeries lie inside it unless a
    // filter changes the dates, possibly to null.
    SearchParam p = new SearchParam();
    p.setFromDate(new Date(0));
    p.setToDate(new Date());
    filters.accept(p);
    StringBuilder ids = new StringBuilder();
    for (Surgery s : new SurgeryDAO(context).search(p)) {
      // Ids are joined with commas and no spaces; no match gives "".
      ids.append(ids.length() > 0 ? "," : "").append(s.getPatientId());
    }
    return ids.toString();
  }

  /**
   * The drawer entry is clicked on home, and the caller's variable type decides which activity
   * type is returned.
   */
  private <T extends Activity> T openFromDrawer(int entry) {
    home.findViewById(entry).performClick();
    return TestApp.startNext(home);
  }

  /**
   * Matches entries by their toString text and selects the first one found; it fails the test if
   * no entry has that name.
   */
  private static void select(Activity a, int spinnerId, String name) {
    Spinner spinner = (Spinner) a.findViewById(spinnerId);
    for (int i = 0; i < spinner.getCount(); i++) {
      if (name.equals(spinner.getItemAtPosition(i).toString())) {
        spinner.setSelection(i);
        return;
      }
    }
    throw new AssertionError("no " + name);
  }

  /**
   * Submits from the menu, opens the result screen, then drains the looper so its list is filled
   * before it is read.
   */
  private static ResultSurgeryActivity submit(SearchSurgeryActivity search) {
    shadowOf(search).clickMenuItem(R.id.menu_submit);
    ResultSurgeryActivity result = TestApp.startNext(search);
    shadowOf(Looper.getMainLooper()).idle();
    return result;
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /**
   * Same text read as above, but within a list row rather than an activity.
   */
  private static String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }
}
