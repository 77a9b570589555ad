/*
 * Lets the user record one surgery, made up of a form and two kinds of photo: one case sheet photo
 * and a strip of tagged surgery photos. Saving stores one Surgery row and then one SurgeryPics row
 * per photo. onCreate binds the views and restores any capture state kept across a rotation.
 * onStart fills the spinners and the procedure suggestions from the database, and
 * onWindowFocusChanged refreshes the case sheet thumbnail and runs a camera-first launch. Camera,
 * gallery and barcode results come back through onActivityResult, which routes them by request
 * code and by imageTypeTaken. When AppUserData reports the trial as expired, onCreate only shows
 * the expiry screen and onStart loads nothing, so no form view is ever bound.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.devsmart.android.ui.HorizontalListView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.HospitalCellLocDAO;
import com.dordetix.surgerytracker.core.db.OtherDrType;
import com.dordetix.surgerytracker.core.db.OtherDrTypeDAO;
import com.dordetix.surgerytracker.core.db.Procedure;
import com.dordetix.surgerytracker.core.db.ProcedureDAO;
import com.dordetix.surgerytracker.core.db.Surgery;
import com.dordetix.surgerytracker.core.db.SurgeryDAO;
import com.dordetix.surgerytracker.core.db.SurgeryPics;
import com.dordetix.surgerytracker.core.db.SurgeryPicsDAO;
import com.dordetix.surgerytracker.core.db.SurgeryPicsTag;
import com.dordetix.surgerytracker.core.db.SurgeryPicsTagDAO;
import com.dordetix.surgerytracker.core.iab.STBilling;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dordetix.surgerytracker.core.ui.DatePickerFragment;
import com.dordetix.surgerytracker.core.ui.FragmentNotifier;
import com.dordetix.surgerytracker.core.ui.TimePickerFragment;
import com.dordetix.surgerytracker.core.view.SurgeryPicsAdapter;
import com.dordetix.surgerytracker.util.CamUtil;
import com.dordetix.surgerytracker.util.MenuDrawerUtil;
import com.dordetix.surgerytracker.util.PhoneInfo;
import com.dordetix.surgerytracker.util.UIUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.menudrawer.MenuDrawer;

public class AddSurgeryActivity extends SherlockFragmentActivity implements AdapterView.OnItemSelectedListener{
	private static final String TAG="surgerytracker.AddSurgeryActivity";
	private MenuDrawer menuDrawer;
	
	/**
	 * loadDateTime parses the date label and the time label joined by one space, and sdfFull's
	 * pattern is exactly that join, so changing sdfDate or sdfTime means changing sdfFull to
	 * match. The time pattern uses a 12-hour clock with an AM/PM marker.
	 */
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("EEE, d MMM yyyy");
    private static SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm aaa");
    private static SimpleDateFormat sdfFull = new SimpleDateFormat("EEE, d MMM yyyy hh:mm aaa");
    
    /**
     * Starts as the hospital passed in the launching intent. loadHospitalData replaces it with
     * whatever the spinner already shows, so it can preselect that hospital when the list is
     * rebuilt.
     */
    private Hospital hospital;
    /**
     * Absolute path of the case sheet photo, or null when there is none. saveSurgery stores it as
     * is, and it is cleared when that file is deleted from the viewer.
     */
    private String caseSheetLoc;
    /**
     * Set by loadDateTime from both picker tags, to the minute. It is null if reparsing failed,
     * and saveSurgery then stores null.
     */
    private Date surgeryDate;

	/**
	 * The date and time spinners each hold a single text label. The actual value is the Date kept
	 * in the spinner's tag, which the pickers read and replace.
	 */
	private Spinner dateSpinner;
	private Spinner timeSpinner;
	private Spinner hospitalSpinner;
	private ImageView caseSheetImageView;
	private Spinner otherDrTypeSpinner;
	private EditText patientIdEditText;
	
	private AutoCompleteTextView procudureAutoCompleteTextView;
	
	private SeekBar timeSpentSeekBar;
	private TextView timeSpentTextViewValue;
	private TextView timeSpentTextViewMeasure;
	
	private AutoCompleteTextView otherDrAutoCompleteTextView;
	private EditText patientNameEditText;
	private EditText amountEditText;
	private CheckBox insuredCheckBox;
	private CheckBox paymentReceivedCheckBox;
	private CheckBox receiptIssuedCheckBox;
	private EditText noteEditText;
	
	/**
	 * An actionOnLoad of "addSurgeryCameraButton" opens the camera once the window gains focus. An
	 * actionSrc of "Widget" sends Up to the home screen, and any non-null actionSrc sends a widget
	 * event.
	 */
	private String actionOnLoad=null;
	private String actionSrc=null;
	
	private CamUtil camUtil;
	private HorizontalListView picsListview=null;
	private SurgeryPicsAdapter picsAdapter=null;
	/**
	 * Set by the two camera buttons just before the capture starts, because onActivityResult only
	 * sees the request code, not which button was pressed.
	 */
	private int imageTypeTaken=0;//0 case sheet and 1 surgery pics
	 
	/**
	 * Set first in onCreate, so the expired branch can report through it too.
	 */
	private Tracker tracker = null;
	 
	/**
	 * Survives a configuration change such as rotation, so a camera capture started before it
	 * still has its CamUtil, pending picture list, case sheet path and target on return, and a
	 * camera-first launch whose camera already opened does not open it again.
	 * imageTypeTaken goes in as a String and onCreate reads it back with Integer.parseInt, so both
	 * sides must keep that form.
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        Map<String,Object> map=new HashMap<String,Object>();
        map.put("camUtil", camUtil);
        map.put("picsAdapter", picsAdapter);
        map.put("caseSheetLoc", caseSheetLoc);
        map.put("imageTypeTaken", ""+imageTypeTaken);
        map.put("actionOnLoad", actionOnLoad);
        return map;
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get tracker
        tracker = ((MyApplication) getApplication()).getTracker();
 
        menuDrawer = MenuDrawerUtil.setupMenu(this,
        		R.layout.activity_add_surgery, R.layout.menu_drawer_main);
                
        // Every view is bound only in the else branch. On expiry all view fields stay null, which
        // is why onStart and saveSurgery check before touching them.
        if(AppUserData.isExpired(this)){
        	tracker.send(new HitBuilders.EventBuilder()
            .setCategory("sys_action")
            .setAction("trial_expired")
            .setLabel("showExpired")
            .setValue(1)
            .build());
            
			STBilling.showExpired(this);
		}else{
			// "Hospital" preselects a hospital and "ImgLoc" supplies an existing case sheet path.
			// actionOnLoad and actionSrc describe how the screen was launched.
			Bundle extras = getIntent().getExtras();
	        if (extras != null) {
	            hospital=(Hospital)extras.getSerializable("Hospital");	            
	            caseSheetLoc=extras.getString("ImgLoc");
	            Log.d(TAG, "caseSheetLoc: "+caseSheetLoc);
	        }
	        
	        if(extras!=null){
	        	actionOnLoad = extras.getString("actionOnLoad");
	        	actionSrc = extras.getString("actionSrc");
	        	Log.d(TAG, "actionOnLoad: "+actionOnLoad);
	        	Log.d(TAG, "actionSrc: "+actionSrc);
	        }else{
	        	Log.d(TAG, "extras was null");
	        }
	        
	        //from here on is for date
	        Date now = new Date();          
	        
	        // Retained values are read after the extras, so after a rotation they replace the case
	        // sheet path and action from the intent. A camera action that already ran was cleared
	        // and is retained as null, so it does not fire again.
	        @SuppressWarnings("unchecked")
			Map<String,Object> mapFromLastInstance = (Map<String,Object>) getLastCustomNonConfigurationInstance();
	        if(mapFromLastInstance != null){
	        	camUtil = (CamUtil) mapFromLastInstance.get("camUtil");
	        	picsAdapter = (SurgeryPicsAdapter)mapFromLastInstance.get("picsAdapter");
	            caseSheetLoc = (String)mapFromLastInstance.get("caseSheetLoc");
	            imageTypeTaken = Integer.parseInt((String) mapFromLastInstance.get("imageTypeTaken"));
	            actionOnLoad = (String) mapFromLastInstance.get("actionOnLoad");
	        }
	        
	        dateSpinner = (Spinner) findViewById(R.id.dateSpinner);	        
	        // Both tags start at the same moment. The date picker later replaces only this tag and
	        // the time picker only the time tag. loadDateTime takes the calendar day from this one
	        // and the clock time from the other.
	        dateSpinner.setTag(now);
	        
	        TextView dateSpinnerTextView = (TextView) findViewById(R.id.dateSpinnerTextView);
	        dateSpinnerTextView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					final DatePickerFragment newFragment = new DatePickerFragment();
					// The picker opens at the current tag value. When it is done, it writes its
					// result back into the tag and loadDateTime rebuilds both labels and
					// surgeryDate.
					newFragment.setDate((Date) dateSpinner.getTag());

					FragmentNotifier fn = new FragmentNotifier() {
						@Override
						public void iamdone() {
							dateSpinner.setTag(newFragment.getDate());
							loadDateTime();							
						}						
					};
					newFragment.setFragmentNotifier(fn);
					
					newFragment.show(getSupportFragmentManager(), "datePicker");					
				}
	        });
	        
	        timeSpinner = (Spinner) findViewById(R.id.timeSpinner);	        
	        timeSpinner.setTag(now);
	        
	        TextView timeSpinnerTextView = (TextView) findViewById(R.id.timeSpinnerTextView);
	        timeSpinnerTextView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					final TimePickerFragment newFragment = new TimePickerFragment();
					newFragment.setTime((Date) timeSpinner.getTag());

					FragmentNotifier fn = new FragmentNotifier() {
						@Override
						public void iamdone() {
							timeSpinner.setTag(newFragment.getTime());
							loadDateTime();
						}						
					};
					newFragment.setFragmentNotifier(fn);
					
					newFragment.show(getSupportFragmentManager(), "timePicker");					
				}
	        });
	        
	        /*
			 * first time user
			 */
	        if(camUtil==null){
	        	camUtil = new CamUtil();
	        }
	        	        
	        ImageButton addHospitalButton = (ImageButton) findViewById(R.id.addHospitalButton);
	        // The add-hospital screen is a separate activity. A hospital added there shows up here
	        // because onStart reloads the hospital list on return.
	        addHospitalButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					UIUtil.goToAddHospital(AddSurgeryActivity.this);						
				}	        	
	        });
	        
	        hospitalSpinner = (Spinner) findViewById(R.id.hospitalSpinner);
	        hospitalSpinner.setOnItemSelectedListener(this);
	        
	        otherDrTypeSpinner = (Spinner) findViewById(R.id.otherDrTypeSpinner);
	        otherDrTypeSpinner.setOnItemSelectedListener(this);	        
	        
	        caseSheetImageView = (ImageView) findViewById(R.id.caseSheetImageView);
	        if(caseSheetImageView!=null){
	        	caseSheetImageView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Log.d(TAG, "last imageView clicked");
						// With no case sheet yet, tapping the placeholder does nothing.
						if(caseSheetLoc!=null){
							openImage(caseSheetLoc);
						}
					}	        	
		        });
	        } 
	        
	        ImageButton takeCaseSheetPicImageButton = (ImageButton) findViewById(R.id.takeCaseSheetPicImageButton);
	        takeCaseSheetPicImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {							
					// 0 sends the next photo to the case sheet slot, where it replaces any earlier
					// one.
					imageTypeTaken = 0;
					camUtil.startActivityForResult(AddSurgeryActivity.this);
				}	        	
	        });
	        
	        ImageButton procudureImageButton = (ImageButton) findViewById(R.id.procudureImageButton);
	        procudureImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showProcudureList();						
				}		        	
	        });
	        
	        ImageButton patientIdImageButton = (ImageButton) findViewById(R.id.patientIdImageButton);
	        patientIdImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					startScan();							
				}		        	
	        });
	        
	        patientIdEditText = (EditText) findViewById(R.id.patientIdEditText);	        
	        
	        // The same text color is applied to both autocomplete fields below.
	        int colorBlack = getResources().getColor(android.R.color.primary_text_light);
	        
	        procudureAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.procudureAutoCompleteTextView);
	        procudureAutoCompleteTextView.setTextColor(colorBlack);
	        
	        timeSpentTextViewValue = (TextView) findViewById(R.id.timeSpentTextViewValue);
	        timeSpentTextViewMeasure = (TextView) findViewById(R.id.timeSpentTextViewMeasure);
	        
	        timeSpentSeekBar = (SeekBar) findViewById(R.id.timeSpentSeekBar);
            timeSpentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Each seekbar step is 15 minutes. Under an hour only the minutes are shown,
					// so progress 2 reads "00:30" and progress 0 reads "00:00". Progress 5 gives 75
					// min, shown as "01:15" with the hour label.
					int timeInMin=progress*15;//each step is 15 min
					if(timeInMin<60){
						timeSpentTextViewValue.setText("00:"+(timeInMin<10?"0":"")+timeInMin);
						timeSpentTextViewMeasure.setText(R.string.time_min);
					}else{
						int hour = timeInMin/60;
						int min = timeInMin%60;
						StringBuilder sb = new StringBuilder();
						if(hour<10){
							sb.append("0");
						}
						sb.append(hour).append(":");
						if(min<10){
							sb.append("0");
						}
						sb.append(min);
						timeSpentTextViewValue.setText(sb.toString());
						timeSpentTextViewMeasure.setText(R.string.time_hour);
					}					
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					 
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}            	
            });
            
            otherDrAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.otherDrAutoCompleteTextView);
            otherDrAutoCompleteTextView.setTextColor(colorBlack);
            
            patientNameEditText = (EditText) findViewById(R.id.patientNameEditText);
            amountEditText = (EditText) findViewById(R.id.amountEditText);
            
            insuredCheckBox = (CheckBox) findViewById(R.id.insuredCheckBox);
            paymentReceivedCheckBox = (CheckBox) findViewById(R.id.paymentReceivedCheckBox);
            receiptIssuedCheckBox = (CheckBox) findViewById(R.id.receiptIssuedCheckBox);
            noteEditText = (EditText) findViewById(R.id.noteEditText);
            
            // A retained adapter keeps photos taken before a rotation. Its context is reset to
            // this new activity every time.
            if(picsAdapter==null){
            	picsAdapter = new SurgeryPicsAdapter();
            }
            picsAdapter.setContext(this);
            picsListview = (HorizontalListView) this.findViewById(R.id.takeSurgeryPicsListview);
            picsListview.setAdapter(picsAdapter);
            picsListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					SurgeryPics sp = (SurgeryPics) picsAdapter.getItem(position);	
					// Only entries that carry a file path open the tagged viewer.
					if(sp!=null && sp.getPicLoc()!=null){
						openImageWithTag(sp);	
					}
				}            	
            });
            
            ImageButton takeSurgeryPicsImageButton = (ImageButton) findViewById(R.id.takeSurgeryPicsImageButton);
            takeSurgeryPicsImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {							
					// 1 appends the next photo to the strip instead of the case sheet slot.
					imageTypeTaken = 1;
					camUtil.startActivityForResult(AddSurgeryActivity.this);
				}	        	
	        });
            
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            
            // The widget event's label is the launch action, so a plain widget launch and a
            // camera-first launch count separately.
            if(actionSrc!=null){
            	//track
            	tracker.send(new HitBuilders.EventBuilder()
		            .setCategory("widget_action")
		            .setAction("addSurgery")
		            .setLabel(actionOnLoad)
		            .setValue(1)
		            .build());
            }            
		}	
    }
	
	/**
	 * Shows the case sheet in a dialog only when the file at loc is readable; otherwise nothing
	 * happens. The dialog's delete button opens a confirmation dialog and closes the viewer at
	 * once. Confirming deletes the file, clears caseSheetLoc so saveSurgery stores no path and
	 * focus changes stop reloading it, and puts the placeholder image back.
	 */
	public void openImage(final String loc){
		if(loc!=null){
        	File file = new File(loc);
    		if(file.canRead()){
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	View view = UIUtil.createViewForImage(loc,this);
            	builder.setView(view);
            	
    			builder.setPositiveButton(R.string.string_close, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// The garbage collector is requested after closing, once the image view is
						// no longer shown.
						System.gc();
					};            	
    			});
    			
    			final AlertDialog alertDialog = builder.create();
                
    			ImageButton delete = (ImageButton) view.findViewById(R.id.delImageButton);
    			final AddSurgeryActivity activity = this;
                delete.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Readability is checked again at click time, so a file removed while the
						// viewer was open gets no confirmation dialog.
						final File file = new File(loc);
						if(file.canRead()){
        					AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
        					builder1.setMessage(R.string.dialog_delete_file)
        					       .setPositiveButton(R.string.string_delete, new DialogInterface.OnClickListener() {
        					           public void onClick(DialogInterface dialog, int id) {
	        					        file.delete();
	        					    	dialog.dismiss();
	        					    	caseSheetLoc = null;
	        					    	caseSheetImageView.setImageResource(R.drawable.case_sheet_placeholder);
        					       }
        					})
        					       .setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
        					           public void onClick(DialogInterface dialog, int id) {
        					        	   	dialog.dismiss();
        					        	}
        					});
        					builder1.create().show();	
        					
        					alertDialog.dismiss();
        				}
					}	        	
		        });
    			
    			alertDialog.show();
    		}
        }
	}
	
	/**
	 * Same viewer as openImage, but for one photo of the strip, with a tag field. On Close, a
	 * non-empty tag is written to the in-memory SurgeryPics, the strip is redrawn, and the tag is
	 * added to the tag table if it is not already there. An empty field leaves the old tag. The
	 * tag reaches the surgery's photo rows only when saveSurgery stores the list. Deleting removes
	 * the file and has the adapter check its list again against this activity.
	 */
	public void openImageWithTag(final SurgeryPics sp){
		if(sp.getPicLoc()!=null){
        	File file = new File(sp.getPicLoc());
    		if(file.canRead()){
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	final View view = UIUtil.createViewForImageWithTag(sp,this);
            	builder.setView(view);
            	final AddSurgeryActivity activity = this;
            	
    			builder.setPositiveButton(R.string.string_close, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// The dialog view is captured as final so the close handler can read the
						// tag typed into it.
						AutoCompleteTextView tagTextView = (AutoCompleteTextView) view.findViewById(R.id.tagAutoCompleteTextView);
						
						if(tagTextView.getText().length()!=0){
							if(!tagTextView.getText().equals(sp.getPicTag())){
								sp.setPicTag(tagTextView.getText().toString());
								picsAdapter.notifyDataSetChanged();
								
								SurgeryPicsTagDAO surgeryPicsTagDAO = new SurgeryPicsTagDAO(activity);
								SurgeryPicsTag surgeryPicsTag = surgeryPicsTagDAO.addIfDoesNotExist(sp.getPicTag());
								Log.d(TAG, "surgeryPicsTag: "+surgeryPicsTag);
							}
							
							System.gc();
						}						
					};            	
    			});
    			
    			final AlertDialog alertDialog = builder.create();
                
    			ImageButton delete = (ImageButton) view.findViewById(R.id.delImageButton);
                delete.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						final File file = new File(sp.getPicLoc());
						if(file.canRead()){
        					AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
        					builder1.setMessage(R.string.dialog_delete_file)
        					       .setPositiveButton(R.string.string_delete, new DialogInterface.OnClickListener() {
        					           public void onClick(DialogInterface dialog, int id) {
	        					        file.delete();
	        					    	dialog.dismiss();
	        					    	picsAdapter.verifyPicsList(activity);
        					       }
        					})
        					       .setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
        					           public void onClick(DialogInterface dialog, int id) {
        					        	   	dialog.dismiss();
        					        	}
        					});
        					builder1.create().show();	
        					
        					alertDialog.dismiss();
        				}
					}	        	
		        });
    			
    			alertDialog.show();
    		}
        }
	}
	
	
	
	/**
	 * Builds a Surgery from the form and from surgeryDate and caseSheetLoc, which other methods
	 * keep up to date. It stores the Surgery, stores every pending photo under the new id, then
	 * finishes. Nothing is saved and the form stays open while the hospital spinner is unbound or
	 * has nothing selected.
	 */
	public void saveSurgery(){
		Log.d(TAG, "in save");
		
		Surgery surgery = new Surgery();
		
		//date time
		surgery.setSurgeryDate(surgeryDate);
		Log.d(TAG, "surgeryDate: "+surgeryDate);
		
		if(hospitalSpinner==null){
			// hospitalSpinner stays null when onCreate took the expired branch, so a toast is
			// shown instead.
			Log.w(TAG, "hospitalSpinner is still null!");
			UIUtil.showToast(AddSurgeryActivity.this, getString(R.string.text_wait_msg));
		}else if(hospitalSpinner.getSelectedItem()==null){
			// With no hospital stored, the add-hospital screen opens first; the form stays as it is.
			UIUtil.goToAddHospital(this);
		}else{
			
			// The doctor type list is seeded when empty, so a type is always selected.
			Hospital hospital = (Hospital)hospitalSpinner.getSelectedItem();
			Log.d(TAG, "hospital: "+hospital);
			surgery.setHospitalFk(hospital.getId());
			
			surgery.setCaseSheetLoc(caseSheetLoc);
			
			OtherDrType otherDrType = (OtherDrType) otherDrTypeSpinner.getSelectedItem();
			Log.d(TAG, "otherDrType: "+otherDrType);
			
			surgery.setOtherDrTypeFk(otherDrType.getId());
			// The chosen type is also remembered in AppUserData, so loadOtherDrTypesData
			// preselects it the next time this screen builds its list.
			AppUserData.setLastOtherDrType(this,otherDrType.getId());
			
			surgery.setOtherDrName(otherDrAutoCompleteTextView.getText().toString());
			Log.d(TAG, "OtherDrName: "+surgery.getOtherDrName());
			
			surgery.setPatientId(patientIdEditText.getText().toString());
			Log.d(TAG, "patientId: "+surgery.getPatientId());
			
			surgery.setPatientName(patientNameEditText.getText().toString());
			Log.d(TAG, "PatientName: "+surgery.getPatientName());
			
			String procedureName = procudureAutoCompleteTextView.getText().toString();
			//save new procedure if it does not exist
			if(procedureName.trim().length()>0){
				ProcedureDAO procudureDAO = new ProcedureDAO(this);
				Procedure procudure = procudureDAO.addIfDoesNotExist(procedureName);			
				Log.d(TAG, "procedureName: "+procedureName);
				surgery.setProcedureFk(procudure.getId());
			}
			
			// Uses the same 15-minute steps as the seekbar label, for example progress 6 stores
			// 90.
			int timeSpentMin=timeSpentSeekBar.getProgress()*15;//each step is 15 min
			surgery.setTimeSpentMin(timeSpentMin);
			
			if(amountEditText.getText().toString().trim().length()>0){
				// Empty or blank input stores 0.
				surgery.setAmount(Long.parseLong(amountEditText.getText().toString().trim()));
			}else{
				surgery.setAmount(0);
			}
			
			surgery.setPatientInsured(insuredCheckBox.isChecked());
			surgery.setPaymentReceived(paymentReceivedCheckBox.isChecked());
			surgery.setReceiptIssued(receiptIssuedCheckBox.isChecked());
			
			surgery.setNote(noteEditText.getText().toString());
			
			SurgeryDAO dao=new SurgeryDAO(this);
			// The Surgery returned by add is used from here on because the photo rows need its id.
			surgery = dao.add(surgery);	
			
			tracker.send(new HitBuilders.EventBuilder()
		            .setCategory("ui_action")
		            .setAction("surgery")
		            .setLabel("surgery_add")
		            .setValue(1)
		            .build());
			
			// Each photo gets the surgery id, hospital, patient id and date before it is stored,
			// with one insert and one analytics event per photo. A null or empty list stores none.
			List<SurgeryPics> picsList = picsAdapter.getPicsList();	
			if(picsList!=null && !picsList.isEmpty()){
				Log.d(TAG, "We have SurgeryPics for "+surgery.getId());
				SurgeryPics surgeryPics=null;
				SurgeryPicsDAO spDao = new SurgeryPicsDAO(this);
				for(int i=0;i<picsList.size();i++){
					surgeryPics = picsList.get(i);
					surgeryPics.setSurgeryId(surgery.getId());
					surgeryPics.setHospitalFk(surgery.getHospitalFk());
					surgeryPics.setPatientId(surgery.getPatientId());
					surgeryPics.setSurgeryDate(surgery.getSurgeryDate());
					spDao.add(surgeryPics);
					
					tracker.send(new HitBuilders.EventBuilder()
			            .setCategory("ui_action")
			            .setAction("surgery")
			            .setLabel("surgery_pics_add")
			            .setValue(1)
			            .build());
				}
			}
			
			// Reached only on the branch that saved, so the two early exits keep the form and its
			// photos.
			finish();
		}		
	}
	
	/**
	 * The scanner's answer comes back to onActivityResult under IntentIntegrator.REQUEST_CODE and
	 * fills the patient id field.
	 */
	private void startScan() {
		IntentIntegrator zxingintent;
		zxingintent = new IntentIntegrator(this);            
		zxingintent.initiateScan();
	}
	
	/**
	 * Reads the procedures each time the dialog opens, so names added by earlier saves are listed.
	 * Picking one copies its name into the autocomplete field, which saveSurgery then matches by
	 * name.
	 */
	public void showProcudureList(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_procedure);
		ProcedureDAO procudureDAO = new ProcedureDAO(this);
		final List<String> procudures = procudureDAO.getAllAsString();        		
		builder.setItems(procudures.toArray(new String[0]), new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		    	procudureAutoCompleteTextView.setText(procudures.get(which));
		    }
		});
		Dialog dialog = builder.create();
		dialog.show();	
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//camera image or video image request codes
		if(CamUtil.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE==requestCode || CamUtil.SELECT_IMAGE_ACTIVITY_REQUEST_CODE==requestCode){			
	        Log.d(TAG, "we have a cam result! "+imageTypeTaken);
	        // Both camera capture and gallery selection end here. The photo is used only when
	        // CamUtil accepts the result and has an output file. imageTypeTaken 0 replaces the
	        // case sheet; any other value appends to the strip.
	        if(camUtil.onActivityResult(this,requestCode, resultCode, data, null) && camUtil.getOutputFile()!=null){							
				if(imageTypeTaken==0){								
					Log.d(TAG, "in case sheet");
					caseSheetLoc = camUtil.getOutputFile().getAbsolutePath();
					CamUtil.updateImage(caseSheetLoc, caseSheetImageView);
				}else{
					Log.d(TAG, "in listOfPics");
					List<SurgeryPics> listOfPics = picsAdapter.getPicsList();
					// The strip's list is created lazily for the first photo and handed to the
					// adapter, which saveSurgery later reads it from.
					if(listOfPics==null){
						listOfPics = new ArrayList<SurgeryPics>();
						picsAdapter.setPicsList(listOfPics);
					}
					SurgeryPics sp = new SurgeryPics();
					sp.setPicLoc(camUtil.getOutputFile().getAbsolutePath());					
					listOfPics.add(sp);
					picsAdapter.notifyDataSetChanged();
				}
				// The same path is passed to the media scan for both kinds of photo.
				CamUtil.mediaScan(AddSurgeryActivity.this,camUtil.getOutputFile().getAbsolutePath());
			}	        
		}	
		//Zxing scan request code
		if(IntentIntegrator.REQUEST_CODE == requestCode){
    		Log.d(TAG, "we have a Zxing result!");
    		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // A null result or null contents counts as a cancelled scan. Otherwise the scanned
            // text replaces whatever patient id was typed.
            if (scanResult == null || scanResult.getContents()==null) {
                 // Handle scan failure
            	UIUtil.showToast(this, "Scan was canceled!");
            } else {
            	Log.d(TAG, "scanResult: "+scanResult.getContents());    
            	Log.d(TAG, "FormatName: "+scanResult.getFormatName());
            	patientIdEditText.setText(scanResult.getContents());
            }
        }
	}
	
	/**
	 * Runs on first show and every time the user comes back, for example from the camera, the
	 * scanner or the add-hospital screen. That is why each loader keeps the selection already on
	 * screen.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if(!AppUserData.isExpired(this)){
	        loadDateTime();	
	        loadOtherDrTypesData();
	        loadHospitalData();	  
	        loadOthers();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if(AppUserData.isExpired(this)){
		}        
	}
	
	/**
	 * Rebuilds the two one-item spinner adapters from the tags and recomputes surgeryDate. For
	 * example, a date tag on some day at 09:00 and a time tag chosen as 2:30 PM join into that
	 * day's label plus "02:30 PM", which sdfFull parses to that day at 14:30.
	 */
	private void loadDateTime(){
		// The picker callbacks and onStart both call this. It guards against the expired case
		// where the spinners were never bound.
		if(dateSpinner==null){
			Log.w(TAG, "dateSpinner is still null!");
			UIUtil.showToast(AddSurgeryActivity.this, getString(R.string.text_wait_msg));
		}else{
			Date date  = (Date) dateSpinner.getTag();        	
	        Log.i(TAG, "updating date: " + date);

	        List<String> lables = new ArrayList<String>();
	        lables.add(sdfDate.format(date));
	        ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(this,	android.R.layout.simple_spinner_item, lables);
	        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        dateSpinner.setAdapter(dateAdapter);
	        
	        Date time  = (Date) timeSpinner.getTag();        	
	        Log.i(TAG, "updating time: " + time);

	        List<String> timeLabels = new ArrayList<String>();
	        timeLabels.add(sdfTime.format(time));
	        ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this,	android.R.layout.simple_spinner_item, timeLabels); 
	        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        timeSpinner.setAdapter(timeAdapter);
	        
	        // Formatting and parsing again drops the seconds and milliseconds of both tags and any
	        // other part not in the patterns.
	        String fullDateTime = sdfDate.format(date) +" "+ sdfTime.format(time);          
	        try{
	        	surgeryDate = sdfFull.parse(fullDateTime);
	        }catch(ParseException e){
	        	Log.e(TAG, "Error: "+e,e);
	        	surgeryDate = null;
	        }
		}
	}
	
	/**
	 * Asks HospitalCellLocDAO for the top 3 hospitals for the phone's current cell info, rebuilds
	 * the spinner from them, and preselects the remembered hospital when it is among them.
	 */
	private void loadHospitalData(){
		HospitalCellLocDAO hcldao = new HospitalCellLocDAO(this);
		List<Hospital> lables = hcldao.getTopHospitalForThisLoc(3, PhoneInfo.getCellInfo(this),true);
		// A hospital already chosen on this screen stays chosen when it starts again, e.g. after
		// the camera.
		if(hospitalSpinner.getSelectedItem()!=null){
			hospital = (Hospital) hospitalSpinner.getSelectedItem();
		}
		// Stays -1 when no hospital was passed in or chosen, or it is not among the top 3 for this
		// cell location; the spinner then keeps its default first entry.
		int hospitalIndex = -1;
		if(hospital!=null){
			// Hospitals are matched by id, not by object, because the list is loaded fresh. For
			// example, with ids 7, 3 and 9 listed and a remembered id of 3, index 1 is selected.
			for(int i=0;i<lables.size();i++){
				if(hospital.getId()==lables.get(i).getId()){
					hospitalIndex =i;
					break;
				}
			}
		}
		
        ArrayAdapter<Hospital> dataAdapter = new ArrayAdapter<Hospital>(this,	android.R.layout.simple_spinner_item, lables);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hospitalSpinner.setAdapter(dataAdapter);
        if(hospitalIndex!=-1){
        	// Passing true for animate makes setSelection apply the selection right away, rather
        	// than leaving it to the adapter just set.
        	hospitalSpinner.setSelection(hospitalIndex, true);
        }
	}
	
	/**
	 * Seeds the procedure table through init when it is empty, then gives the autocomplete field
	 * the names as a fixed array. Names added later appear only after the next onStart.
	 */
	private void loadOthers(){
		ProcedureDAO procudureDAO = new ProcedureDAO(getApplicationContext());
		List<String> lables = procudureDAO.getAllAsString();
		if(lables==null || lables.size()==0){
			procudureDAO.init(getApplicationContext());
			lables = procudureDAO.getAllAsString();
		}		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,lables.toArray(new String[0]));
		procudureAutoCompleteTextView.setAdapter(adapter);
	}
	
	/**
	 * Seeds the doctor types when the table is empty. It then selects the type on screen, else the
	 * last saved one, else the first. For example, if the remembered id is 4 and the list holds
	 * ids 2, 4 and 5, index 1 is selected.
	 */
	private void loadOtherDrTypesData(){
		if(otherDrTypeSpinner!=null){
			OtherDrTypeDAO otherDrTypeDAO = new OtherDrTypeDAO(getApplicationContext());
			List<OtherDrType> lables = otherDrTypeDAO.getAll();
			if(lables==null || lables.size()==0){
				otherDrTypeDAO.init(getApplicationContext());
				lables = otherDrTypeDAO.getAll();
			}
			
			long idToSelect = AppUserData.getLastOtherDrType(this);
			// A type already chosen on this screen stays chosen when it starts again.
			if(otherDrTypeSpinner.getSelectedItem()!=null){
				idToSelect = ((OtherDrType) otherDrTypeSpinner.getSelectedItem()).getId();
			}
			// Index 0 is the fallback when no type in the list has the wanted id.
			int indexToSelect = 0;
			
			for(int i=0;i<lables.size();i++){
				OtherDrType otherDrType = lables.get(i);
				if(otherDrType.getId()==idToSelect){
					indexToSelect = i;
					break;
				}
			}		
			
	        ArrayAdapter<OtherDrType> dataAdapter = new ArrayAdapter<OtherDrType>(this, android.R.layout.simple_spinner_item, lables);
	        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        otherDrTypeSpinner.setAdapter(dataAdapter);
	        
	        otherDrTypeSpinner.setSelection(indexToSelect);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.activity_add_surgery, menu);
	    return true;		
	}
	
	/**
	 * AppHelper gets the first chance at every item. Only items it does not handle reach the
	 * switch below.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toRet=false;
        toRet = AppHelper.onOptionsItemSelected(item, this);
        if(!toRet){
	        switch (item.getItemId()) {
	        case android.R.id.home:
	        	// A launch from the widget has no parent screen in this task, so Up opens the home
	        	// screen and closes this one. Otherwise, with a static drawer Up goes to the
	        	// parent, and without one it toggles the drawer.
	        	if("Widget".equals(actionSrc)){
	        		UIUtil.goToHome(this);
        			finish();
        		}else{
		            if(UIUtil.isShowStaticMenuDrawer(this)){
		            	NavUtils.navigateUpFromSameTask(this);
		            }else{
		            	menuDrawer.toggleMenu();
		            }
        		}
	            toRet=true;
	            break;
	        // Submit saves, and saveSurgery itself decides whether the screen closes. Cancel
	        // closes without saving anything.
	        case R.id.menu_submit:
	        	saveSurgery();	        	
	        	break;
	        case R.id.menu_cancel:
	        	finish();	        	
	        	break;       
	        default:        	
	            toRet= super.onOptionsItemSelected(item);
	        }
        }
        return toRet;
    }
    @Override
    public void onBackPressed() {

        // An open or opening drawer is closed first, so Back then leaves the screen only on a
        // second press.
        final int drawerState = menuDrawer.getDrawerState();
        if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
            menuDrawer.closeMenu();
            return;
        }

        super.onBackPressed();

    }
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		       	
        parent.getItemAtPosition(position).toString();
    }

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Called on every focus change, including return from dialogs and other activities, so the
	 * thumbnail is redrawn from the path whenever there is one. For a camera-first launch,
	 * actionOnLoad is cleared right after the camera opens, so it opens only once. The retained
	 * map carries that cleared value across a rotation. imageTypeTaken is still 0 on a first
	 * launch, so that photo becomes the case sheet.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		if(caseSheetLoc!=null){
			Log.d(TAG, "onstart: "+caseSheetLoc);
			CamUtil.updateImage(caseSheetLoc, caseSheetImageView);
		}
		if(actionOnLoad!=null){
			Log.d(TAG, "actionOnLoad: "+actionOnLoad);
		}		
		if("addSurgeryCameraButton".equals(actionOnLoad)){
			camUtil.startActivityForResult(this,false);
			actionOnLoad=null;
		}
	}
}
