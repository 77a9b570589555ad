/*
 * Lets the user choose a date range and a hospital, exports the matching surgery records to a CSV
 * file off the UI thread, and hands that file to an email chooser. The chosen day for each end of
 * the range is held as a Date in the tag of its spinner. The seek bars (days back from now) and a
 * date picker dialog both write that tag and then call loadDateTime. loadDateTime rebuilds the
 * one-entry spinner text and derives fromDate at 00:00:00 and toDate at 23:59:59. The export
 * button packs those two fields and the selected hospital into a SearchParam and runs ExportTask,
 * which writes the CSV in the background and then emails it.
 */
package com.dordetix.surgerytracker.core;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.HospitalCellLocDAO;
import com.dordetix.surgerytracker.core.db.SearchParam;
import com.dordetix.surgerytracker.core.db.SurgeryDAO;
import com.dordetix.surgerytracker.core.ui.DatePickerFragment;
import com.dordetix.surgerytracker.core.ui.FragmentNotifier;
import com.dordetix.surgerytracker.util.MenuDrawerUtil;
import com.dordetix.surgerytracker.util.PhoneInfo;
import com.dordetix.surgerytracker.util.UIUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * Registers itself as the hospital spinner's selection listener.
 */
public class ExportSurgeryActivity extends SherlockFragmentActivity implements AdapterView.OnItemSelectedListener{

	private static final String TAG = "surgerytracker.SearchSurgeryActivity";
	
	private MenuDrawer menuDrawer;
	private Spinner fromDateSpinner;
	private Spinner hospitalSpinner;
	/**
	 * Start of the range, set to midnight of the from-spinner's day by loadDateTime; null if
	 * reparsing failed. The export button reads this field, not the spinner tag.
	 */
	private Date fromDate;
	/**
	 * End of the range, set to 23:59:59 of the to-spinner's day by loadDateTime; null if reparsing
	 * failed.
	 */
	private Date toDate;
	private TextView dateFromDateValueTextView;
	private TextView dateToDateValueTextView;
	private Spinner toDateSpinner;
	private SeekBar dateFromSpentSeekBar;
	private SeekBar dateToSpentSeekBar;
	private TextView dateFromValueTextView;
	private TextView dateFromMonthLabelTextView;
	private TextView dateToValueTextView;
	private TextView dateToMonthLabelTextView;

	/**
	 * Hospital passed in through the "Hospital" intent extra; used only to preselect the spinner
	 * entry with the same id.
	 */
	private Hospital hospital;

	private Tracker tracker = null;
	
	/**
	 * These formatters are static and shared, and SimpleDateFormat is not thread-safe; here only
	 * loadDateTime uses them, on the UI thread. sdfDate keeps only the day, and sdfFull parses
	 * that day back with a time appended.
	 */
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("EEE, d MMM yyyy");
	private static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
	private static SimpleDateFormat sdfFull = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");

	/**
	 * Shows or hides the action bar's indeterminate progress indicator, which needs the window
	 * feature requested in onCreate.
	 */
	public void showWait(boolean show){
		if(show){
			  setSupportProgressBarIndeterminateVisibility(true);
		}else{
			  setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tracker = ((MyApplication) getApplication()).getTracker();
		 // Window features must be requested before any content view is set, so this comes ahead
		 // of the layout setup below.
		 requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		  	  setSupportProgressBarIndeterminateVisibility(false);
		menuDrawer = MenuDrawerUtil.setupMenu(this, R.layout.activity_export_surgery, R.layout.menu_drawer_main);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
		Bundle extra = getIntent().getExtras();
		// Without extras, hospital stays null and loadHospitalData selects nothing.
		if(extra!=null)
			hospital = (Hospital)extra.getSerializable("Hospital");
		
		dateFromSpentSeekBar = (SeekBar) findViewById(R.id.dateFromSpentSeekBar);
		// The initial from-day is now minus the seek bar's starting progress in days, e.g.
		// progress 7 gives seven days ago at the current time of day. loadDateTime later drops the
		// time.
		Date d = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(d); 
		c.add(Calendar.DATE, dateFromSpentSeekBar.getProgress()*-1);
		fromDateSpinner = (Spinner) findViewById(R.id.dateFromDateValueSpinner);
		fromDateSpinner.setTag(c.getTime());
		
		dateFromDateValueTextView = (TextView) findViewById(R.id.dateFromDateValueTextView);
		// Opens a picker seeded with the current tag. When the picker reports done, the picked
		// date replaces the tag and both ends are recomputed.
		dateFromDateValueTextView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				final DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setDate((Date)fromDateSpinner.getTag());
				
					FragmentNotifier fn = new FragmentNotifier(){
						public void iamdone(){						
							fromDateSpinner.setTag(newFragment.getDate());
							loadDateTime();
						}
					};
					newFragment.setFragmentNotifier(fn);

				newFragment.show(getSupportFragmentManager(), "datePicker");
			}
		});
		dateFromValueTextView = (TextView) findViewById(R.id.dateFromValueTextView);
		dateFromMonthLabelTextView = (TextView) findViewById(R.id.dateFromMonthLabelTextView);
		
		dateFromSpentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			    Log.d(TAG, "f progress: " +progress);
			    // Progress counts days back from the moment of the change, so 30 makes the
			    // from-day 30 days before now. The new value overwrites any date picked earlier in
			    // the dialog.
			    final int timeInDays = progress;
	    		dateFromValueTextView.setText("" + timeInDays);
					dateFromMonthLabelTextView.setText(R.string.time_days);
					
				    Date d = new Date();
				    Calendar c = Calendar.getInstance();
					c.setTime(d);
					c.add(Calendar.DATE, timeInDays*-1);
					fromDateSpinner.setTag(c.getTime());
		
					loadDateTime();
			}
		});
		
		// The to side mirrors the from side: the seek bar's starting progress gives the days back
		// from now for the initial tag.
		dateToSpentSeekBar = (SeekBar) findViewById(R.id.dateToSpentSeekBar);
		Date d2 = new Date();
		Calendar c2 = Calendar.getInstance();
		c2.setTime(d2); 
		c2.add(Calendar.DATE, dateToSpentSeekBar.getProgress()*-1);
		toDateSpinner = (Spinner) findViewById(R.id.dateToDateValueSpinner);
		toDateSpinner.setTag(c2.getTime());
		
		dateToDateValueTextView = (TextView) findViewById(R.id.dateToDateValueTextView);
		dateToDateValueTextView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				final DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setDate((Date)toDateSpinner.getTag());
				
					FragmentNotifier fn = new FragmentNotifier(){
						public void iamdone(){						
							toDateSpinner.setTag(newFragment.getDate());
							loadDateTime();
						}
					};
					newFragment.setFragmentNotifier(fn);

				newFragment.show(getSupportFragmentManager(), "datePicker");
			}
		});
		dateToValueTextView = (TextView) findViewById(R.id.dateToValueTextView);
		dateToMonthLabelTextView = (TextView) findViewById(R.id.dateToMonthLabelTextView);
		
		dateToSpentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			    Log.d(TAG, "t progress: " +progress);
			    // As on the from side, progress is days back from now, e.g. 0 makes the to-day
			    // today.
			    final int timeInDays = progress;			    
	    		dateToValueTextView.setText("" + timeInDays);
					dateToMonthLabelTextView.setText(R.string.time_days);
					
				    Date d = new Date();
				    Calendar c = Calendar.getInstance();
					c.setTime(d);
					c.add(Calendar.DATE, timeInDays*-1);
					toDateSpinner.setTag(c.getTime());
		
					loadDateTime();

			}
		});
		
				
		hospitalSpinner = (Spinner) findViewById(R.id.hospitalSpinner);
		hospitalSpinner.setOnItemSelectedListener(this);
		

		Button exportEmailButton = (Button) findViewById(R.id.exportEmailButton);        
		exportEmailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				// Uses the fromDate and toDate from the most recent loadDateTime. The selected
				// hospital is null when the spinner has no entries.
				SearchParam searchParam = new SearchParam();
				
				Log.d(TAG, "fromDate: " +fromDate);
				searchParam.setFromDate(fromDate);
				Log.d(TAG, "toDate: " +toDate);
				searchParam.setToDate(toDate);
				
				Hospital sp_hospital = (Hospital) hospitalSpinner.getSelectedItem();				
				Log.d(TAG, "hospital: " +sp_hospital);
				searchParam.setHospital(sp_hospital);
				
				// Runs the query and file writing off the UI thread; the result comes back to
				// onPostExecute on the UI thread.
				new ExportTask().execute(searchParam);
			}
		}); 
	}
	
	/**
	 * onPreExecute shows the progress indicator, doInBackground exports, and onPostExecute hides
	 * the indicator and starts the email. The parameter is kept in a field so the email body can
	 * list the filters used.
	 */
	private class ExportTask extends AsyncTask<SearchParam,Void,File>{
    	private SearchParam searchParam = null;
    	protected void onPreExecute(){
            showWait(true);
    	}
        protected File doInBackground(SearchParam... data){
        	searchParam = data[0];
        	return searchAndExportSurgery(data[0]);        	
        }
        protected void onPostExecute(File result){
        	showWait(false);        	
        	emailCsv(searchParam, result);
        }
    }
	
	/**
	 * Called on the background thread: logs an analytics event, then delegates to
	 * SurgeryDAO.exportCsv. emailCsv treats a null file as no matching records.
	 */
	public File searchAndExportSurgery(SearchParam searchParam){
		Log.d(TAG, "searchAndExport");
    	
		tracker.send(new HitBuilders.EventBuilder()
        .setCategory("ui_action")
        .setAction("surgery")
        .setLabel("surgery_export_csv")
        .setValue(1)
        .build());
		
		SurgeryDAO dao = new SurgeryDAO(this);
		File csvFile = dao.exportCsv(this, searchParam);
		
		return csvFile;
		
	}
	
	/**
	 * A null file produces a "no records" toast. Otherwise the file is attached as a file URI and
	 * the body summarises the filters, with Date.toString for the dates and an empty name when no
	 * hospital was chosen.
	 */
	public void emailCsv(SearchParam searchParam, File csvFile){
		if(csvFile==null)
			UIUtil.showToast(this,getString(R.string.no_records_surgery));
		else{
			
	    	Uri uri = Uri.fromFile(csvFile);

	    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    	sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_email_subject));
	    	sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
	    	sendIntent.setType("text/plain");
	    	
	    	String emailBody = getString(R.string.export_email_body)+"\n";
	    	emailBody+="------------------------------\n";
	    	emailBody+="From Date: "+searchParam.getFromDate()+"\n";
	    	emailBody+="To Date: "+searchParam.getToDate()+"\n";
	    	emailBody+="Hospital: ";
	    	if(searchParam.getHospital()!=null) emailBody+=searchParam.getHospital().getName();
	    	emailBody+="\n";
	    	emailBody+="------------------------------\n\n";
	    	
	    	sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
	    	// The chooser lets the user pick the sending app each time.
	    	startActivity(Intent.createChooser(sendIntent, getString(R.string.export_email_via)));
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs each time the activity becomes visible, so the dates are recomputed from their tags
		// and the hospital list is fetched again, resetting the selection.
		loadDateTime();
		loadHospitalData();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * For each end, reads the tag Date, shows its formatted day as the spinner's only entry, then
	 * reparses that day with a fixed time in the default time zone. For example, a from-tag at
	 * 14:22 gives the same day at 00:00:00, and a to-tag at 14:22 gives 23:59:59.
	 */
	private void loadDateTime() {	

		Date d = (Date)fromDateSpinner.getTag();
	    Log.i(TAG, "updating from date: "+d);
		List<String> lables = new ArrayList<String>();
		lables.add(sdfDate.format(d));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, lables);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fromDateSpinner.setAdapter(dataAdapter);
		
		// Formatting to a day-only string and appending the time is what strips the original time
		// of day.
		String dateStr = sdfDate.format(d);		
		dateStr += " 00:00:00";		
		try {
			fromDate = sdfFull.parse(dateStr);
		} catch (ParseException e) {
			Log.e(TAG, "Error: "+e, e);
			// On failure the bound becomes null and is passed to the export as null.
			fromDate = null;
		}
		//end of from date
		
		Date dt = (Date)toDateSpinner.getTag();
	    Log.i(TAG, "updating to date: "+dt);
		List<String> tolables = new ArrayList<String>();
		tolables.add(sdfDate.format(dt));
		ArrayAdapter<String> todataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, tolables);
		todataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		toDateSpinner.setAdapter(todataAdapter);
		
		dateStr = sdfDate.format(dt);		
		dateStr += " 23:59:59";		
		try {
			toDate = sdfFull.parse(dateStr);
		} catch (ParseException e) {
			Log.e(TAG, "Error: "+e, e);
			toDate = null;
		}
		//end of to date
	}

	/**
	 * Fetches the hospital list for the current cell info and finds the entry whose id matches the
	 * passed-in hospital. It selects that entry if found; otherwise the spinner keeps its default
	 * first entry.
	 */
	private void loadHospitalData() {

		final HospitalCellLocDAO hcldao = new HospitalCellLocDAO(this);
		final List<Hospital> lables = hcldao.getTopHospitalForThisLoc(true, 3, PhoneInfo.getCellInfo(this), true);
		int hospitalIndex = -1;
		if(hospital!=null){
			for (int i = 0; i < lables.size(); i++) {
				if(hospital.getId()==lables.get(i).getId()){
					hospitalIndex = i;
					break;
				}
			}
		}
		ArrayAdapter<Hospital> dataAdapter = new ArrayAdapter<Hospital>(this,
				android.R.layout.simple_spinner_item, lables);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		hospitalSpinner.setAdapter(dataAdapter);
		if(hospitalIndex!=-1)
			hospitalSpinner.setSelection(hospitalIndex, true);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.activity_export_surgery, menu);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// AppHelper handles shared menu items first; the local switch runs only when it returns
		// false.
		boolean flag = AppHelper.onOptionsItemSelected(item, this);
    	if(!flag){
    	
	        switch (item.getItemId()) {
	        case android.R.id.home:
	        	// With the static drawer shown, Up navigates to the parent activity; otherwise it
	        	// toggles the sliding drawer.
	        	if(UIUtil.isShowStaticMenuDrawer(this))
	        		NavUtils.navigateUpFromSameTask(this);
	        	else
	        		menuDrawer.toggleMenu();
	            return true;
	            
	        case R.id.menu_cancel:
	        	finish();
	            return false;
	            
	    	default:
	    		return super.onOptionsItemSelected(item);
	        }
	    }else
			return flag;
	}
	
	@Override
	public void onBackPressed() {
	    // Back closes an open or opening drawer first and only leaves the screen when the drawer
	    // is closed.
	    final int drawerState = menuDrawer.getDrawerState();
	    if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
	      menuDrawer.closeMenu();
	      return;
	    }
	    
	    super.onBackPressed();
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		parent.getItemAtPosition(position).toString();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	
}
