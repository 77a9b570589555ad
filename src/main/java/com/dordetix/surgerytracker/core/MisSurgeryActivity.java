/*
 * Shows a monthly summary of surgeries for the selected hospital: a count and total sum, plus a
 * doughnut chart that splits them into two groups (payment received or not, insured or not, or
 * receipt issued or not), picked with a radio group. onCreate reads an optional Hospital extra and
 * builds the views. loadHospitalData then fills the hospital spinner, and updateUI asks
 * SurgeryDAO.getMis for the current hospital and month and keeps the result in the shared mis
 * field. updateUIMis only redraws from mis and never queries, so month picks and hospital changes
 * re-query while radio clicks just redraw. The selected month is kept as the tag of monthSpinner
 * and copied into month by loadDateTime, so the tag must be set before loadDateTime runs.
 */
package com.dordetix.surgerytracker.core;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.HospitalDAO;
import com.dordetix.surgerytracker.core.db.SurgeryDAO;
import com.dordetix.surgerytracker.core.db.SurgeryMis;
import com.dordetix.surgerytracker.core.ui.DatePickerFragment;
import com.dordetix.surgerytracker.core.ui.FragmentNotifier;
import com.dordetix.surgerytracker.util.MenuDrawerUtil;
import com.dordetix.surgerytracker.util.UIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.achartengine.ChartFactory;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class MisSurgeryActivity extends SherlockFragmentActivity {

  private static final String TAG = "surgerytracker.MisSurgeryActivity";
  private MenuDrawer menuDrawer;

  /**
   * Stays null when no extra is passed or when the spinner entry with id -1 is chosen, and is
   * passed to getMis exactly as it is.
   */
  private Hospital hospital;
  private Spinner monthSpinner;
  /**
   * Copy of monthSpinner's tag, refreshed by loadDateTime, and the month passed to getMis.
   */
  private Date month;
  /**
   * Shared by every instance; formats the month as an abbreviated month name and a four-digit
   * year, in the default locale.
   */
  private static SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM yyyy");

  private Spinner hospitalSpinner;
  private RadioGroup radioGroup;
  private RadioButton radioPayments, radioInsured, radioReceipt;
  /**
   * Null until updateUI has run once; updateUIMis reads it without a check, so updateUI must come
   * first.
   */
  private SurgeryMis mis = null;
  private TextView countValueTextView = null;
  private TextView totalValueTextView = null;
  private TextView greenLegendTextView = null;
  private TextView blueLegendTextView = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      hospital = (Hospital) extras.getSerializable("Hospital");
    } else {
      hospital = null;
    }

    Log.d(TAG, "hospital: " + hospital);

    // The activity layout id is passed to MenuDrawerUtil here, so every findViewById below comes
    // after this call.
    menuDrawer = MenuDrawerUtil.setupMenu(this, R.layout.activity_mis_surgery, R.layout.menu_drawer_main);

    // A new instance always has a null month here, so the screen starts on the current date.
    if (month == null) {
      month = new Date();
    }

    monthSpinner = (Spinner) findViewById(R.id.monthSpinner);
    // The spinner tag holds the selected month; the date picker reads and writes it, and
    // loadDateTime copies it into month.
    monthSpinner.setTag(month);

    radioGroup = (RadioGroup) findViewById(R.id.radio_chart_switcher);
    radioPayments = (RadioButton) findViewById(R.id.radio_payments);
    radioInsured = (RadioButton) findViewById(R.id.radio_insured);
    radioReceipt = (RadioButton) findViewById(R.id.radio_receipt);

    countValueTextView = (TextView) findViewById(R.id.countValueTextView);
    totalValueTextView = (TextView) findViewById(R.id.totalValueTextView);
    greenLegendTextView = (TextView) findViewById(R.id.greenLegendTextView);
    blueLegendTextView = (TextView) findViewById(R.id.blueLegendTextView);

    // With nothing checked, updateUIMis would match no branch and draw an empty chart, so the
    // payments view is the default.
    if (radioGroup.getCheckedRadioButtonId() == -1) {
      radioPayments.setChecked(true);
    }

    loadDateTime();
    TextView dateSpinnerTextView = (TextView) findViewById(R.id.monthSpinnerTextView);
    // The month is changed through a date picker opened from the text view, not through the
    // one-entry spinner dropdown.
    dateSpinnerTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setDate((Date) monthSpinner.getTag());
        // When the picker finishes, the chosen date goes into the tag first, then loadDateTime
        // copies it into month and relabels the spinner, then updateUI re-queries with it.
        FragmentNotifier fn = new FragmentNotifier() {
          @Override
          public void iamdone() {
            monthSpinner.setTag(newFragment.getDate());
            loadDateTime();
            updateUI(true);
          }
        };
        newFragment.setFragmentNotifier(fn);

        newFragment.show(getSupportFragmentManager(), "monthPicker");
      }
    });

    hospitalSpinner = (Spinner) findViewById(R.id.hospitalSpinner);

    hospitalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position,
              long id) {

        Hospital _hospital = (Hospital) hospitalSpinner.getSelectedItem();

        Log.d(TAG, "hospital: " + _hospital);

        // An entry with id -1 clears the hospital filter, so getMis receives null.
        if (_hospital.getId() != -1) {
          MisSurgeryActivity.this.hospital = _hospital;
        } else {
          MisSurgeryActivity.this.hospital = null;
        }
        updateUI(true);
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // loadHospitalData needs hospitalSpinner from above, and updateUI then fills mis before
    // anything reads it.
    loadHospitalData();
    updateUI();
  }

  private void loadHospitalData() {

    HospitalDAO hospitalDao = new HospitalDAO(this);
    // If this returns null or empty, the DAO is initialised and the list is read again with false.
    List<Hospital> lables = hospitalDao.getAll(true);

    if (lables == null || lables.isEmpty()) {
      hospitalDao.init(this);
      lables = hospitalDao.getAll(false);
    }

    // Falls back to the first entry when no hospital was passed or its id is not in the list.
    // Entries are matched by id, so a passed hospital with id 7 found at position 3 gives index 3.
    int hospitalIndex = 0;
    if (hospital != null) {
      for (int i = 0; i < lables.size(); i++) {
        if (hospital.getId() == lables.get(i).getId()) {
          hospitalIndex = i;
          break;
        }
      }
    }

    ArrayAdapter<Hospital> dataAdapter = new ArrayAdapter<Hospital>(this,
            android.R.layout.simple_spinner_item, lables);
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    hospitalSpinner.setAdapter(dataAdapter);
    hospitalSpinner.setSelection(hospitalIndex, true);
  }

  public void onRadioButtonClicked(View view) {
    // Whatever the checked state, the chart is redrawn from the cached mis with no new query.
    boolean checked = ((RadioButton) view).isChecked();

    updateUIMis();
  }

  private void loadDateTime() {

    month = (Date) monthSpinner.getTag();
    Log.i(TAG, "updating date: " + month);

    // The adapter holds exactly one entry, the formatted month, so the spinner shows the month but
    // offers nothing to choose.
    List<String> lables = new ArrayList<String>();
    lables.add(sdfMonth.format(month));

    ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, lables);
    dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    monthSpinner.setAdapter(dateAdapter);
  }

  public void updateUI() {
    updateUI(false);
  }

  /**
   * Runs getMis for the current hospital and month on every call, whatever the value of force,
   * then redraws.
   */
  public void updateUI(boolean force) {

    Log.d(TAG, "updateUI: " + hospital);

    SurgeryDAO surgeryDAO = new SurgeryDAO(this);
    mis = surgeryDAO.getMis(hospital, month);

    updateUIMis();
  }

  public void updateUIMis() {
    // One double array per ring of the doughnut; each holds the "ok" count and then the "not ok"
    // count, in the order of the green and blue legends.
    List<double[]> values = new ArrayList<double[]>();

    int rid = radioGroup.getCheckedRadioButtonId();

    // These two figures come from the overall total, whichever chart is selected.
    countValueTextView.setText("" + mis.getTotal().getCount());
    totalValueTextView.setText("" + mis.getTotal().getTotalSum());

    if (rid == R.id.radio_payments) {
      values.add(new double[]{mis.getPaymentReceived().getCount(), mis.getPaymentNotReceived().getCount()});
      greenLegendTextView.setText(this.getString(R.string.mis_payment_ok));
      blueLegendTextView.setText(this.getString(R.string.mis_payment_notok));
    } else if (rid == R.id.radio_insured) {
      values.add(new double[]{mis.getInsured().getCount(), mis.getNotInsured().getCount()});
      greenLegendTextView.setText(this.getString(R.string.mis_insured_ok));
      blueLegendTextView.setText(this.getString(R.string.mis_insured_notok));
    } else if (rid == R.id.radio_receipt) {
      values.add(new double[]{mis.getReceiptIssued().getCount(), mis.getReceiptNotIssued().getCount()});
      greenLegendTextView.setText(this.getString(R.string.mis_receipt_ok));
      blueLegendTextView.setText(this.getString(R.string.mis_receipt_notok));
    }

    // Built in step with values, so titles.get(k) labels values.get(k); each label reads count
    // then sum, so a count of 3 and a sum printing as 1500.0 give "3 / 1500.0".
    List<String[]> titles = new ArrayList<String[]>();
    if (rid == R.id.radio_payments) {
      titles.add(new String[]{
        mis.getPaymentReceived().getCount() + " / " + mis.getPaymentReceived().getTotalSum(),
        mis.getPaymentNotReceived().getCount() + " / " + mis.getPaymentNotReceived().getTotalSum()});
    } else if (rid == R.id.radio_insured) {
      titles.add(new String[]{
        mis.getInsured().getCount() + " / " + mis.getInsured().getTotalSum(),
        mis.getNotInsured().getCount() + " / " + mis.getNotInsured().getTotalSum()});
    } else if (rid == R.id.radio_receipt) {
      titles.add(new String[]{
        mis.getReceiptIssued().getCount() + " / " + mis.getReceiptIssued().getTotalSum(),
        mis.getReceiptNotIssued().getCount() + " / " + mis.getReceiptNotIssued().getTotalSum()});
    }

    // Five series renderers are added, but each ring has only two values, so only green and blue
    // are used; these match the legend text views.
    int[] colors = new int[]{Color.GREEN, Color.BLUE, Color.MAGENTA, Color.YELLOW, Color.CYAN};
    DefaultRenderer renderer = new DefaultRenderer();

    renderer.setLabelsTextSize(20);
    renderer.setLegendTextSize(20);
    renderer.setMargins(new int[]{20, 20, 20, 20});
    for (int color : colors) {
      SimpleSeriesRenderer r = new SimpleSeriesRenderer();
      r.setColor(color);
      renderer.addSeriesRenderer(r);
    }

    renderer.setApplyBackgroundColor(true);

    renderer.setBackgroundColor(Color.rgb(222, 222, 200));
    renderer.setLabelsColor(Color.GRAY);
    View view = ChartFactory.getDoughnutChartView(this, buildMultipleCategoryDataset("Project budget",
             titles, values), renderer);

    LinearLayout chartContainer = (LinearLayout) this.findViewById(R.id.chart_container);
    // Removing the old view first means each redraw replaces the chart rather than adding another
    // below it.
    chartContainer.removeAllViews();
    chartContainer.addView(view);
  }

  /**
   * Adds one unnamed category per entry in values, with the label array at the same index; titles
   * must have at least as many entries as values.
   */
  protected MultipleCategorySeries buildMultipleCategoryDataset(String title,
          List<String[]> titles, List<double[]> values) {
    MultipleCategorySeries series = new MultipleCategorySeries(title);
    int k = 0;
    for (double[] value : values) {
      series.add("", titles.get(k), value);
      k++;
    }
    return series;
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
    // AppHelper gets the first chance at the item; the switch runs only if it did not consume it.
    boolean flag = AppHelper.onOptionsItemSelected(item, this);

    if (!flag) {
      switch (item.getItemId()) {
        case android.R.id.home:

          // With a fixed drawer on screen, Home goes up to the parent screen; otherwise it opens
          // or closes the sliding drawer.
          if (UIUtil.isShowStaticMenuDrawer(this)) {
            NavUtils.navigateUpFromSameTask(this);
          } else {
            menuDrawer.toggleMenu();
          }

          flag = true;

          break;
        case R.id.menu_submit:
          // Closes the screen but leaves flag false, so the method reports the item as not
          // handled.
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
    // Back closes an open or opening drawer and stays on this screen; only a closed drawer lets
    // back leave.
    if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
      menuDrawer.closeMenu();
      return;
    }

    super.onBackPressed();
  }

  @Override
  public void onStart() {
    // Nothing is reloaded on start; data is loaded in onCreate and after user changes.
    super.onStart();

  }

  @Override
  protected void onStop() {
    super.onStop();

  }
}
