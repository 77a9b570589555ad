/*
 * Collects surgery search filters on an Android screen and hands them to a results screen.
 * onCreate binds the views and wires the listeners. Each end of the date range can be set by a
 * seek bar, counted in days before now, or by a date picker; either one stores the chosen Date in
 * the tag of a one-item spinner. loadDateTime turns those tags into fromDate, at the start of its
 * day, and toDate, at the end of its day. onStart refills the spinners and the procedure
 * suggestions from the DAOs, and the submit menu item runs searchSurgery, which copies every field
 * into a SearchParam and passes it to UIUtil.goToResultSurgery.
 */
package com.dordetix.surgerytracker.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.HospitalCellLocDAO;
import com.dordetix.surgerytracker.core.db.OtherDrType;
import com.dordetix.surgerytracker.core.db.OtherDrTypeDAO;
import com.dordetix.surgerytracker.core.db.Procedure;
import com.dordetix.surgerytracker.core.db.ProcedureDAO;
import com.dordetix.surgerytracker.core.db.SearchParam;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dordetix.surgerytracker.core.ui.DatePickerFragment;
import com.dordetix.surgerytracker.core.ui.FragmentNotifier;
import com.dordetix.surgerytracker.util.MenuDrawerUtil;
import com.dordetix.surgerytracker.util.PhoneInfo;
import com.dordetix.surgerytracker.util.UIUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * Registered as the item-selected listener of the hospital and doctor-type spinners, but its
 * handlers take no action, so the chosen items are read only when searchSurgery runs.
 */
public class SearchSurgeryActivity extends SherlockFragmentActivity 
        implements AdapterView.OnItemSelectedListener{
    private static final String TAG = "surgerytracker.SearchSurgeryActivity";
    private TextView dateFromDateValueTextView;
    private TextView dateToDateValueTextView;
    /**
     * The Date in this spinner's tag is the real from-date value; the spinner only shows that
     * date, formatted, as its single entry, and loadDateTime rebuilds that entry whenever the tag
     * changes.
     */
    private Spinner fromDateSpinner;
    private Spinner toDateSpinner;
    private Spinner otherDrTypeSpinner;
    private Spinner hospitalSpinner;
    private TextView dateFromValueTextView;
    private TextView dateFromMonthLabelTextView;
    private TextView dateToValueTextView;
    private TextView dateToMonthLabelTextView;
    private SeekBar dateFromSpentSeekBar;
    private SeekBar dateToSpentSeekBar;
    /**
     * Taken from the launching intent's "Hospital" extra and used only to preselect a row in the
     * hospital spinner; searchSurgery reads the spinner, not this field.
     */
    private Hospital hospital;
    private AutoCompleteTextView procudureAutoCompleteTextView;
    private AutoCompleteTextView otherDrAutoCompleteTextView;
    private EditText patientIdEditText;
    private EditText patientNameEditText;    
    private RadioGroup patientInsuredRadioGroup;
    private RadioGroup paymentReceivedRadioGroup;
    private RadioGroup receiptIssuedRadioGroup;
    /**
     * Set by loadDateTime to 00:00:00 on the from-tag's day, or null if the reparse fails;
     * searchSurgery sends it as is.
     */
    private Date fromDate;
    /**
     * Set by loadDateTime to 23:59:59 on the to-tag's day, or null if the reparse fails.
     */
    private Date toDate;
    /**
     * Shared by all instances. loadDateTime prints a day with sdfDate and parses it back with
     * sdfFull after adding a time, so the date part of the two patterns must stay identical.
     */
    private static SimpleDateFormat sdfDate = new SimpleDateFormat("EEE, d MMM yyyy");
    private static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
    private static SimpleDateFormat sdfFull = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
    private MenuDrawer menuDrawer;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The search layout is passed to setupMenu here, and every findViewById below comes after
		// this call.
		menuDrawer = MenuDrawerUtil.setupMenu(this, 
                R.layout.activity_search_surgery,
                R.layout.menu_drawer_main);
        // With no extras, hospital stays null and loadHospitalData preselects nothing.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            hospital = (Hospital)extras.getSerializable("Hospital");
        }

        dateFromSpentSeekBar = (SeekBar)findViewById(R.id.dateFromSpentSeekBar);
        // The first from-date is now minus the seek bar's starting progress in days, so a progress
        // of 7 gives a moment seven days ago. The time of day is kept here; loadDateTime moves it
        // to midnight.
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        //minus days
        cal.add(Calendar.DAY_OF_MONTH, (dateFromSpentSeekBar.getProgress() * -1));

         fromDateSpinner = (Spinner)findViewById(R.id.dateFromDateValueSpinner);
         fromDateSpinner.setTag(cal.getTime());
         dateFromDateValueTextView = (TextView)findViewById(R.id.dateFromDateValueTextView);      
         // Tapping the shown date opens a picker that starts at the current tag. When the picker
         // reports it is done, its date replaces the tag, and loadDateTime refreshes the label and
         // fromDate.
         dateFromDateValueTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setDate((Date)fromDateSpinner.getTag());
                FragmentNotifier fn = new FragmentNotifier() {
                    public void iamdone(){
                        fromDateSpinner.setTag(newFragment.getDate());
                        loadDateTime();
                    }
                };
                newFragment.setFragmentNotifier(fn);
                newFragment.show(SearchSurgeryActivity.this.getSupportFragmentManager(), "datePicker");;
            }
         });
        
         dateFromValueTextView = (TextView)findViewById(R.id.dateFromValueTextView);
         dateFromMonthLabelTextView = (TextView)findViewById(R.id.dateFromMonthLabelTextView);
         // Dragging the bar overwrites any date chosen in the picker. The new from-date is now
         // minus progress days, so 30 gives thirty days ago, and the text beside the bar shows the
         // count with a days label.
         dateFromSpentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            public void onStopTrackingTouch(SeekBar seekBar) {}
            
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "f progress: "+progress);
                int timeInDays = progress;
                dateFromValueTextView.setText(timeInDays+"");
                dateFromMonthLabelTextView.setText(R.string.time_days);
                Date now = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(now);
                //minus days
                cal.add(Calendar.DAY_OF_MONTH, (timeInDays * -1));
                fromDateSpinner.setTag(cal.getTime());
                
                loadDateTime();
            }
        });
         
        // Same setup as the from-date: the to-date starts at now minus this bar's starting
        // progress. Nothing here keeps the to-date on or after the from-date.
        dateToSpentSeekBar = (SeekBar)findViewById(R.id.dateToSpentSeekBar);
        Date toNow = new Date();
        cal = Calendar.getInstance();
        cal.setTime(toNow);
        //minus days
        cal.add(Calendar.DAY_OF_MONTH, (dateToSpentSeekBar.getProgress() * -1));
        toDateSpinner = (Spinner)findViewById(R.id.dateToDateValueSpinner);
        toDateSpinner.setTag(cal.getTime());
        dateToDateValueTextView = (TextView)findViewById(R.id.dateToDateValueTextView);
        // Same picker flow as the from-date, but it writes into toDateSpinner's tag.
        dateToDateValueTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setDate((Date)toDateSpinner.getTag());
                FragmentNotifier fn = new FragmentNotifier() {
                    public void iamdone(){
                        toDateSpinner.setTag(newFragment.getDate());
                        loadDateTime();
                    }
                };
                newFragment.setFragmentNotifier(fn);
                newFragment.show(SearchSurgeryActivity.this.getSupportFragmentManager(), "datePicker");
            }
        });
        dateToValueTextView = (TextView)findViewById(R.id.dateToValueTextView);
        dateToMonthLabelTextView = (TextView)findViewById(R.id.dateToMonthLabelTextView);
        dateToSpentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            public void onStopTrackingTouch(SeekBar seekBar) {}
            
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            // Sets the to-date to progress days before now; a progress of 0 makes it today, which
            // loadDateTime widens to 23:59:59.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "t progress: "+progress);
                int timeInDays = progress;
                dateToValueTextView.setText(timeInDays+"");
                dateToMonthLabelTextView.setText(R.string.time_days);
                Date now = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(now);
                //minus days
                cal.add(Calendar.DAY_OF_MONTH, (timeInDays * -1));
                toDateSpinner.setTag(cal.getTime());

                loadDateTime();
            }
        });
        
        // Both spinners are filled later in onStart, not here, so their contents are rebuilt each
        // time the screen becomes visible.
        hospitalSpinner = (Spinner) findViewById(R.id.hospitalSpinner);
        hospitalSpinner.setOnItemSelectedListener(this);
        otherDrTypeSpinner = (Spinner) findViewById(R.id.otherDrTypeSpinner);
        otherDrTypeSpinner.setOnItemSelectedListener(this);
        // Opens a dialog that lists every stored procedure, as an alternative to typing into the
        // autocomplete field.
        ImageButton procudureImageButton = (ImageButton)findViewById(R.id.procudureImageButton);
        procudureImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showProcudureList();
            }            
        });       
        // Starts a barcode scan; the scanned text comes back in onActivityResult and fills the
        // patient id.
        ImageButton patientIdImageButton = (ImageButton)findViewById(R.id.patientIdImageButton);
        patientIdImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startScan();
            }            
        }); 
        patientIdEditText = (EditText)findViewById(R.id.patientIdEditText);
        procudureAutoCompleteTextView = (AutoCompleteTextView)findViewById(R.id.procudureAutoCompleteTextView);
        otherDrAutoCompleteTextView = (AutoCompleteTextView)findViewById(R.id.otherDrAutoCompleteTextView);
        patientNameEditText = (EditText)findViewById(R.id.patientNameEditText);
        patientInsuredRadioGroup = (RadioGroup)findViewById(R.id.patientInsuredRadioGroup);
        paymentReceivedRadioGroup = (RadioGroup)findViewById(R.id.paymentReceivedRadioGroup);
        receiptIssuedRadioGroup = (RadioGroup)findViewById(R.id.receiptIssuedRadioGroup);
        
	    // The home arrow is handled in onOptionsItemSelected, which either navigates up or toggles
	    // the drawer.
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

    /**
     * Builds the query from the current screen state. fromDate and toDate are whatever
     * loadDateTime last set. The doctor-type selection may be the synthetic Any entry with id -1,
     * which is passed on unchanged. Text fields are passed untrimmed, and an empty field gives an
     * empty string, not null.
     */
    public void searchSurgery(){
        Log.d(TAG, "in save");
        SearchParam searchParam = new SearchParam();
        Log.d(TAG, "fromDate: "+fromDate);
        searchParam.setFromDate(fromDate);
        Log.d(TAG, "toDate: "+toDate);
        searchParam.setToDate(toDate);
        // getSelectedItem returns null if the spinner has no rows, for example when no hospital
        // came back for this location.
        Hospital hospital = (Hospital)hospitalSpinner.getSelectedItem();
        Log.d(TAG, "hospital: "+hospital);
        searchParam.setHospital(hospital);
        OtherDrType otherDrType = (OtherDrType)otherDrTypeSpinner.getSelectedItem();
        Log.d(TAG, "otherDrType: "+otherDrType);
        searchParam.setOtherDrType(otherDrType);
        searchParam.setOtherDrName(otherDrAutoCompleteTextView.getText().toString());
        Log.d(TAG, "OtherDrName: "+searchParam.getOtherDrName());
        searchParam.setPatientId(patientIdEditText.getText().toString());        
        Log.d(TAG, "patientId: "+searchParam.getPatientId());
        searchParam.setPatientName(patientNameEditText.getText().toString());
        Log.d(TAG, "PatientName: "+searchParam.getPatientName());
        String procedureName = procudureAutoCompleteTextView.getText().toString();
        // A blank procedure name leaves the procedure filter unset. A non-blank name is looked up
        // trimmed, as names are stored, and whatever getByName returns, possibly nothing, goes on.
        if(procedureName.trim().length()>0){                
            ProcedureDAO procudureDAO = new ProcedureDAO(this);
            Procedure procedure = procudureDAO.getByName(procedureName.trim());    
            searchParam.setProcedure(procedure);
        }
        // No checked button gives -1, which leaves the filter unset. A yes button gives "1" and a
        // no button gives "0". Any other button id also leaves it unset. The same rule applies to
        // the payment and receipt groups below.
        int patientInsuredRadioId = patientInsuredRadioGroup.getCheckedRadioButtonId();
        if(patientInsuredRadioId != -1){
            if(patientInsuredRadioId == R.id.radio_insured_yes){
                searchParam.setPatientInsured("1");
            }else if(patientInsuredRadioId == R.id.radio_insured_no){
                searchParam.setPatientInsured("0");
            }
        }
        int paymentReceivedRadioId = paymentReceivedRadioGroup.getCheckedRadioButtonId();
        if(paymentReceivedRadioId != -1){
            if(paymentReceivedRadioId == R.id.radio_payment_yes){
                searchParam.setPaymentReceived("1");
            }else if(paymentReceivedRadioId == R.id.radio_payment_no){
                searchParam.setPaymentReceived("0");
            }
        }
        int receiptIssuedRadioId = receiptIssuedRadioGroup.getCheckedRadioButtonId();
        if(receiptIssuedRadioId != -1){
            if(receiptIssuedRadioId == R.id.radio_receipt_yes){
                searchParam.setReceiptIssued("1");
            }else if(receiptIssuedRadioId == R.id.radio_receipt_no){
                searchParam.setReceiptIssued("0");
            }
        }
        
        // Hands the finished SearchParam to the results screen; this activity stays on the back
        // stack.
        UIUtil.goToResultSurgery(this, searchParam); 
    }
    
    
    /**
     * IntentIntegrator starts the scanner for a result, which comes back through onActivityResult
     * with IntentIntegrator.REQUEST_CODE.
     */
    private void startScan() {
        IntentIntegrator zxingintent = new IntentIntegrator(this);
        zxingintent.initiateScan();
    }

    /**
     * Reads the procedure names fresh on each call. The dialog shows them in list order, so the
     * tapped index `which` picks the same name from the list, and that name fills the autocomplete
     * field.
     */
    public void showProcudureList() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pick_procedure);
        ProcedureDAO procudureDAO = new ProcedureDAO(this);
        final List<String> procudures = procudureDAO.getAllAsString();
        
        builder.setItems(procudures.toArray(new String[0]),    
                new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
                procudureAutoCompleteTextView.setText(procudures.get(which));
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Only scan results are handled. A result with null contents means the scan gave no text,
     * which shows a toast and leaves the patient id unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code used by the scan intent
        if (IntentIntegrator.REQUEST_CODE == requestCode) {
            Log.d(TAG, "we have a Zxing result!");
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null && scanResult.getContents() != null) {
                Log.d(TAG, "scanResult: "+scanResult.getContents());
                Log.d(TAG, "FormatName: "+scanResult.getFormatName());

                patientIdEditText.setText(scanResult.getContents());
            } else {
                UIUtil.showToast(this, "Scan was canceled!");
            }
        }
    }    
    
    
	/**
	 * Runs on every return to the screen. loadDateTime needs the spinner tags set in onCreate, and
	 * each loader replaces its spinner's adapter, so any earlier spinner selection is lost; the
	 * hospital spinner reselects the intent's hospital again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	
	    loadDateTime();	    
	    
        loadOtherDrTypesData();
        
	    loadHospitalData();

        loadOthers();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * For each end of the range, the tag's day is formatted into a one-entry adapter for display.
     * The same text, with a fixed time added, is then parsed back to get the boundary. A tag at
     * 14:20 on some day becomes 00:00:00 of that day for fromDate and 23:59:59 of that day for
     * toDate, so the search covers whole days.
     */
    private void loadDateTime() {
        Date date = (Date)fromDateSpinner.getTag();
        Log.i(TAG, "updating from date: "+date);
        List<String> lables = new ArrayList<String>();
        lables.add(sdfDate.format(date));

        // Creating adapter for spinner
        ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lables);
        // Drop down layout style - list view with radio button
        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        fromDateSpinner.setAdapter(dateAdapter);
        
        // bind model
        String fullDateTime = sdfDate.format(date) +" 00:00:00";
        // If parsing fails, fromDate becomes null rather than keeping an older value.
        try {
            fromDate = sdfFull.parse(fullDateTime);
        } catch (ParseException ex) {
            Log.e(TAG, "Error: "+ex, ex);
            fromDate = null;
        }
        // to date
        Date toDateValue = (Date)toDateSpinner.getTag();
        Log.i(TAG, "updating to date: "+toDateValue);
        List<String> toLables = new ArrayList<String>();
        toLables.add(sdfDate.format(toDateValue));

        // Creating adapter for spinner
        ArrayAdapter<String> toDateAdapter = new ArrayAdapter<String>(this, 
                android.R.layout.simple_spinner_item, toLables);
        // Drop down layout style - list view with radio button
        toDateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        toDateSpinner.setAdapter(toDateAdapter);
        
        // bind model
        fullDateTime = sdfDate.format(toDateValue) +" 23:59:59";
        try {
            toDate = sdfFull.parse(fullDateTime);
        } catch (ParseException ex) {
            Log.e(TAG, "Error: "+ex, ex);
            toDate = null;
        }        
    }

    // hospital spinner methods
    private void loadHospitalData() {
        // Asks the DAO for at most three hospitals ranked for the phone's current cell info. It
        // then looks for the intent's hospital by id among them. If that hospital is not in the
        // top three, nothing is preselected and the spinner shows its first row.
        List<Hospital> lables = null;
        HospitalCellLocDAO hcldao = new HospitalCellLocDAO(this);
        int limit = 3; //only fetch top results
        lables = hcldao.getTopHospitalForThisLoc(true, limit, PhoneInfo.getCellInfo(this), true);
        int hospitalIndex = -1;
        if(hospital != null){
            for(int i=0;i<lables.size();i++){
                if(hospital.getId() == lables.get(i).getId()){
                    hospitalIndex = i;
                    break;
                }
            }
        }
        
        // Creating adapter for spinner
        ArrayAdapter<Hospital> dataAdapter = new ArrayAdapter<Hospital>(this, android.R.layout.simple_spinner_item, lables);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        hospitalSpinner.setAdapter(dataAdapter);
        if(hospitalIndex != -1){
            // The index was found among the same list the adapter holds, so it is a valid position
            // here.
            hospitalSpinner.setSelection(hospitalIndex, true);
        }
    }
       
    /**
     * If no procedures are stored yet, the DAO's init is run and the list is queried again, so the
     * autocomplete has suggestions on first use. The application context is used for the DAO.
     */
    private void loadOthers() {
        ProcedureDAO procudureDAO = new ProcedureDAO(getApplicationContext());
        List<String> lables = procudureDAO.getAllAsString();
        if(lables == null || lables.size()== 0){
            procudureDAO.init(getApplicationContext());
            lables = procudureDAO.getAllAsString();
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, lables.toArray(new String[0]));
        procudureAutoCompleteTextView.setAdapter(adapter);        
    }

    //others dr type
    private void loadOtherDrTypesData() {
        OtherDrTypeDAO otherDrTypeDAO = new OtherDrTypeDAO(getApplicationContext());
        List<OtherDrType> lables = otherDrTypeDAO.getAll();
        if(lables == null || lables.size() == 0){
            otherDrTypeDAO.init(getApplicationContext());
            lables = otherDrTypeDAO.getAll();
        }
        OtherDrType anyDrType = new OtherDrType();
        anyDrType.setName(getApplicationContext().getString(R.string.search_any));
        anyDrType.setId(-1L);
        lables.add(0, anyDrType);
        // Creating adapter for spinner
        ArrayAdapter<OtherDrType> dataAdapter = new ArrayAdapter<OtherDrType>(this, 
                android.R.layout.simple_spinner_item, lables);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        otherDrTypeSpinner.setAdapter(dataAdapter);
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.activity_search_surgery, menu);
        return true;
	}

    
	/**
	 * AppHelper gets the first chance at every item; the cases below run only when it returns
	 * false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = AppHelper.onOptionsItemSelected(item, this);		
		if(!returnValue){
			final int itemId = item.getItemId();
			if (itemId == android.R.id.home) {
			    // When the drawer is shown as a static menu, home navigates up to the parent
			    // activity; otherwise it opens or closes the sliding drawer.
			    if(UIUtil.isShowStaticMenuDrawer(this)){
	                NavUtils.navigateUpFromSameTask(this);
	            }else{
	                menuDrawer.toggleMenu();
	            }				
				
				returnValue = true;
			} else if (itemId == R.id.menu_submit) {
				// Submit runs the search, and cancel closes this screen; neither case changes
				// returnValue.
				searchSurgery();
			} else if (itemId == R.id.menu_cancel) {
				finish();
			}else{
				returnValue = super.onOptionsItemSelected(item);
			}
		}
		
		return returnValue;
	}
	
    @Override
    public void onBackPressed() {
        // Back first closes a drawer that is open or opening, and only a second press leaves the
        // activity.
        final int drawerState = menuDrawer.getDrawerState();
        if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
            menuDrawer.closeMenu();
            return;
        }

        super.onBackPressed();
    }

    
    /**
     * Looks up the label of the chosen row; nothing else happens on selection.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String item = parent.getItemAtPosition(position).toString();

    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
