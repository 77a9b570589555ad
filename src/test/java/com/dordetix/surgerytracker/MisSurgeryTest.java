/*
 * Robolectric tests of the monthly surgery summary and the counts behind it. One test opens
 * MisSurgeryActivity from the home screen, then changes its hospital spinner, radio buttons and
 * month picker, checking the count, total and legend texts after each change. The other two tests
 * call SurgeryDAO.getCountAndTotal directly on surgeries placed at month edges and in different
 * hospitals. The helpers addHospital and addSurgery write through the same DAOs the screen reads
 * from. After each action that reloads the figures, idle drains the main looper before the figures
 * are read.
 */
package com.dordetix.surgerytracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordetix.surgerytracker.core.MisSurgeryActivity;
import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.db.CountAndTotal;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.HospitalDAO;
import com.dordetix.surgerytracker.core.db.Surgery;
import com.dordetix.surgerytracker.core.db.SurgeryDAO;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The monthly summary screen: count, fee total and doughnut split for a month and a hospital, and
 * the month bounds and hospital filter of the counts behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class MisSurgeryTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /** Summary from the drawer: the chosen hospital's month, the radio's split, then all hospitals and last month. */
  @Test
  public void summaryShowsMonthAndHospitalAndReloadsOnPickers() {
    Hospital north = addHospital("North");
    Hospital south = addHospital("South");
    Calendar c = Calendar.getInstance();
    // Midnight on the 1st of the current month, with milliseconds cleared; one millisecond earlier
    // is the last instant of the previous month.
    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0);
    c.set(Calendar.MILLISECOND, 0);
    Date firstOfMonth = c.getTime();
    Date endOfLastMonth = new Date(firstOfMonth.getTime() - 1);
    // South has 100, 200 and 300 this month (count 3, total 600) and 1000 last month; North has 50
    // this month and 70 last month. So all hospitals this month give 4 and 650, and all hospitals
    // last month give 2 and 1070.
    addSurgery(south, firstOfMonth, 100, true, true, false);
    addSurgery(south, new Date(), 200, false, true, true);
    addSurgery(south, new Date(), 300, false, false, false);
    addSurgery(south, endOfLastMonth, 1000, true, true, true);
    addSurgery(north, new Date(), 50, true, false, true);
    addSurgery(north, endOfLastMonth, 70, false, false, false);

    com.dordetix.surgerytracker.core.MainActivity home = TestApp.startHome();
    LinearLayout row = (LinearLayout) home.findViewById(R.id.hospitalLinearLayout);
    // The hospital buttons carry their Hospital as the tag; clicking South's button makes it the
    // hospital the summary opens with, as the spinner check below shows.
    for (int i = 0; i < row.getChildCount(); i++) {
      if (south.equals(row.getChildAt(i).getTag())) {
        row.getChildAt(i).performClick();
      }
    }
    home.findViewById(R.id.menuDrawerMisSurgery).performClick();
    MisSurgeryActivity mis = TestApp.startNext(home);
    idle();

    Spinner hospitalSpinner = (Spinner) mis.findViewById(R.id.hospitalSpinner);
    Spinner monthSpinner = (Spinner) mis.findViewById(R.id.monthSpinner);
    assertEquals("South", hospitalSpinner.getSelectedItem().toString());
    SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM yyyy");
    // The month spinner shows months as "MMM yyyy" in the default locale, and it opens on the
    // current month.
    assertEquals(sdfMonth.format(new Date()), monthSpinner.getSelectedItem());
    // The total is shown as a double's text, so 600 appears as "600.0".
    assertFigures(mis, "3", "600.0");
    assertLegend(mis, R.string.mis_payment_ok, R.string.mis_payment_notok);

    // Each radio button switches the doughnut legend to its own pair of strings; payment is the
    // pair shown first.
    mis.findViewById(R.id.radio_insured).performClick();
    assertLegend(mis, R.string.mis_insured_ok, R.string.mis_insured_notok);
    mis.findViewById(R.id.radio_receipt).performClick();
    assertLegend(mis, R.string.mis_receipt_ok, R.string.mis_receipt_notok);

    // Position 0 is the all-hospitals entry, as the next check confirms.
    hospitalSpinner.setSelection(0);
    idle();
    assertEquals(context.getString(R.string.hospital_all), hospitalSpinner.getSelectedItem().toString());
    assertFigures(mis, "4", "650.0");

    mis.findViewById(R.id.monthSpinnerTextView).performClick();
    idle();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    c.setTime(endOfLastMonth);
    // The year and month come from endOfLastMonth, so a January run lands on the previous
    // December; day 15 is just some day inside that month.
    picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 15);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(sdfMonth.format(endOfLastMonth), monthSpinner.getSelectedItem());
    assertFigures(mis, "2", "1070.0");
    // The receipt choice made earlier survives the month reload.
    assertLegend(mis, R.string.mis_receipt_ok, R.string.mis_receipt_notok);
  }

  /** A month runs from its first day at midnight up to, not including, the next month's first day. */
  @Test
  public void countAndTotalKeepsToTheMonth() {
    Hospital hospital = addHospital("North");
    // Jan 1 00:00 (10) and Jan 31 23:00 (20) lie inside January; 400 at one millisecond before and
    // 800 at Feb 1 00:00 lie just outside it.
    addSurgery(hospital, date(2024, Calendar.JANUARY, 1, 0), 10, true, false, false);
    addSurgery(hospital, date(2024, Calendar.JANUARY, 31, 23), 20, false, false, false);
    addSurgery(hospital, new Date(date(2024, Calendar.JANUARY, 1, 0).getTime() - 1), 400, true, false, false);
    addSurgery(hospital, date(2024, Calendar.FEBRUARY, 1, 0), 800, true, false, false);

    SurgeryDAO dao = new SurgeryDAO(context);
    // The month may be given as any day of it, the 31st included.
    assertCountAndTotal(2, 30, dao.getCountAndTotal(hospital, date(2024, Calendar.JANUARY, 31, 12), null));
    // The third argument is an SQL condition added to the count; here it keeps only the paid 10.
    assertCountAndTotal(1, 10, dao.getCountAndTotal(hospital, date(2024, Calendar.JANUARY, 15, 12), "payment_received=1"));
    // 2024 is a leap year, so Feb 29 is a real February day, and only the 800 surgery counts.
    assertCountAndTotal(1, 800, dao.getCountAndTotal(hospital, date(2024, Calendar.FEBRUARY, 29, 12), null));
  }

  /** No hospital or the "all" entry counts every hospital, with no month every month; a hospital counts only its own. */
  @Test
  public void countAndTotalForAllHospitals() {
    Hospital north = addHospital("North");
    Hospital south = addHospital("South");
    Date month = date(2024, Calendar.MARCH, 10, 9);
    addSurgery(north, month, 100, true, false, false);
    addSurgery(south, month, 250, false, false, false);

    SurgeryDAO dao = new SurgeryDAO(context);
    // A null hospital, a null month, or the dummy all-hospitals entry each leave that filter out,
    // so both hospitals count.
    assertCountAndTotal(2, 350, dao.getCountAndTotal(null, month, null));
    assertCountAndTotal(2, 350, dao.getCountAndTotal(null, null, null));
    assertCountAndTotal(2, 350, dao.getCountAndTotal(new HospitalDAO(context).getAllDummyEntry(), month, null));
    assertCountAndTotal(1, 250, dao.getCountAndTotal(south, month, null));
    // South's only surgery is unpaid, so the paid condition yields count 0 and total 0, not an
    // error.
    assertCountAndTotal(0, 0, dao.getCountAndTotal(south, month, "payment_received=1"));
  }

  private Hospital addHospital(String name) {
    Hospital hospital = new Hospital();
    hospital.setName(name);
    return new HospitalDAO(context).add(hospital);
  }

  private void addSurgery(Hospital hospital, Date date, long amount, boolean paid,
      boolean insured, boolean receipt) {
    Surgery surgery = new Surgery();
    surgery.setHospitalFk(hospital.getId());
    surgery.setSurgeryDate(date);
    surgery.setAmount(amount);
    surgery.setPaymentReceived(paid);
    surgery.setPatientInsured(insured);
    surgery.setReceiptIssued(receipt);
    new SurgeryDAO(context).add(surgery);
  }

  /**
   * Month is the zero-based Calendar constant; minutes, seconds and milliseconds are cleared in
   * the default time zone so the month-edge dates are exact.
   */
  private static Date date(int year, int month, int day, int hour) {
    Calendar c = Calendar.getInstance();
    c.set(year, month, day, hour, 0, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTime();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void assertCountAndTotal(long count, double total, CountAndTotal ct) {
    assertEquals(count, ct.getCount());
    // A delta of 0 makes the total compare exactly.
    assertEquals(total, ct.getTotalSum(), 0);
  }

  private static void assertFigures(MisSurgeryActivity mis, String count, String total) {
    assertEquals(count, ((TextView) mis.findViewById(R.id.countValueTextView)).getText().toString());
    assertEquals(total, ((TextView) mis.findViewById(R.id.totalValueTextView)).getText().toString());
  }

  /**
   * green and blue are string resource ids expected in the two legend labels.
   */
  private void assertLegend(MisSurgeryActivity mis, int green, int blue) {
    assertEquals(context.getString(green),
        ((TextView) mis.findViewById(R.id.greenLegendTextView)).getText().toString());
    assertEquals(context.getString(blue),
        ((TextView) mis.findViewById(R.id.blueLegendTextView)).getText().toString());
  }
}
