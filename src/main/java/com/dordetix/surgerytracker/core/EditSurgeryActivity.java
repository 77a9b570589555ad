/*
 * Edits one stored surgery record passed in the launching intent as a serialized Surgery under the
 * key "Surgery". onCreate fills the form from it, and onStart reloads the spinner and autocomplete
 * data each time the screen becomes visible. The submit menu item copies every field back into the
 * same object, updates it through SurgeryDAO, stores new or changed pictures, and closes the
 * screen. Date and time live as Date tags on two spinners, and loadDateTime joins them into
 * surgeryDate. Camera results reach onActivityResult through CamUtil, and imageTypeTaken decides
 * whether a photo becomes the case sheet or a new surgery picture.
 */
package com.dordetix.surgerytracker.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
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
import com.dordetix.surgerytracker.core.db.HospitalDAO;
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
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dordetix.surgerytracker.core.ui.DatePickerFragment;
import com.dordetix.surgerytracker.core.ui.FragmentNotifier;
import com.dordetix.surgerytracker.core.ui.TimePickerFragment;
import com.dordetix.surgerytracker.core.view.SurgeryPicsAdapter;
import com.dordetix.surgerytracker.util.CamUtil;
import com.dordetix.surgerytracker.util.MenuDrawerUtil;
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

/**
 * Also listens to the hospital and other-doctor-type spinners, though selection changes take
 * effect only when updateSurgery reads the spinners' current items.
 */
public class EditSurgeryActivity extends SherlockFragmentActivity
	implements Spinner.OnItemSelectedListener {

	private static final String TAG = "surgerytracker.EditSurgeryActivity";
	/**
	 * sdfDate and sdfTime joined with one space give exactly the sdfFull pattern, which
	 * loadDateTime relies on when it parses the joined text back into a Date; all three use the
	 * default locale.
	 */
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("EEE, d MMM yyyy");	
	private static SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm aaa");    		
	private static SimpleDateFormat sdfFull = new SimpleDateFormat("EEE, d MMM yyyy hh:mm aaa");
	
	private Spinner dateSpinner = null;
	private Spinner timeSpinner = null;	
	/**
	 * Set only by loadDateTime from the day part of the date spinner's tag and the clock part of
	 * the time spinner's tag; null before onStart first runs or after a parse failure, and
	 * updateSurgery stores it as it is.
	 */
	private Date surgeryDate = null;
	private Spinner hospitalSpinner = null;
	private Spinner otherDrTypeSpinner = null;
    private CamUtil camUtil = null;
    private MenuDrawer menuDrawer; 

    private ImageView caseSheetImageView = null;
    private String caseSheetLoc = null;
    
    private AutoCompleteTextView otherDrAutoCompleteTextView = null;
    private EditText patientIdEditText = null;
    private EditText patientNameEditText = null;
    private AutoCompleteTextView procudureAutoCompleteTextView = null;
    private TextView timeSpentTextViewValue = null;
    private TextView timeSpentTextViewMeasure = null;
    private SeekBar timeSpentSeekBar = null;
    private EditText amountEditText = null;
    private EditText noteEditText = null;
    private CheckBox insuredCheckBox = null;
    private CheckBox paymentReceivedCheckBox = null;
    private CheckBox receiptIssuedCheckBox = null;
    
    private Surgery surgery = null;
    private HorizontalListView picsListview = null;
    
    private Tracker tracker = null;    
	private SurgeryPicsAdapter picsAdapter = null;
	/**
	 * Must be set just before each camera start, because onActivityResult reads it only when the
	 * result comes back.
	 */
	private int imageTypeTaken = 0; //0 = caseSheet, 1 = pics
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Carries the camera helper, the picture adapter with any unsaved pictures, the case sheet
        // path and the image type across a configuration change; onCreate reads back the same four
        // keys. imageTypeTaken travels as a string and is parsed back with Integer.parseInt.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("camUtil", camUtil);
        map.put("picsAdapter", picsAdapter);
        map.put("caseSheetLoc", caseSheetLoc);
        map.put("imageTypeTaken", ""+imageTypeTaken);
        return map;
    }
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		final EditSurgeryActivity activity = this;
		tracker = ((MyApplication) getApplication()).getTracker();
                
		// Window features must be requested before content is added, so this comes ahead of the
		// drawer and layout setup; the progress indicator stays hidden until ShowSurgeryPicsTask
		// turns it on.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminateVisibility(false);
		
		// The drawer wraps the add-surgery layout, so every view id looked up below comes from
		// that layout.
		menuDrawer = 
            MenuDrawerUtil.setupMenu(this, R.layout.activity_add_surgery, R.layout.menu_drawer_main);
		
	    // An expired trial is only reported to analytics and shown as a toast; the screen still
	    // loads and can save.
	    if(AppUserData.isExpired(this)) {
	    	tracker.send(new HitBuilders.EventBuilder()
	    	.setCategory("sys_action")
	    	.setAction("trial_expired")
	    	.setLabel("showExpired")
	    	.setValue(1)
	    	.build());

        	UIUtil.showToast(this,
        			this.getString(R.string.trial_expired_dia_msg));	    	
	    }
        
		Bundle extras = getIntent().getExtras();
		if (extras != null) {		
			// Everything below dereferences surgery, so the launching intent must carry this
			// extra.
			this.surgery = (Surgery) extras.getSerializable("Surgery"); 
			Log.d(TAG, "surgery: " + this.surgery);			
		}
		
		// The same Date seeds both spinner tags; the date picker later changes only the date tag
		// and the time picker only the time tag.
		Date storedDate = surgery.getSurgeryDate();
		
		@SuppressWarnings("unchecked")
		Map<String, Object>  mapFromLastInstance = 
			(Map<String, Object>)getLastCustomNonConfigurationInstance();
		// Non-null only after a configuration change. Values restored here win, because camUtil,
		// picsAdapter and caseSheetLoc are created or loaded further down only while still null.
		if(mapFromLastInstance != null) {
			camUtil = (CamUtil)mapFromLastInstance.get("camUtil");
			picsAdapter = (SurgeryPicsAdapter)mapFromLastInstance.get("picsAdapter");
			caseSheetLoc = (String)mapFromLastInstance.get("caseSheetLoc");
			imageTypeTaken = Integer.parseInt(
					(String)mapFromLastInstance.get("imageTypeTaken"));
		
		}

        dateSpinner = (Spinner) findViewById(R.id.dateSpinner);
        // The tag holds the chosen Date; the spinner itself shows only the single label that
        // loadDateTime builds from it.
        dateSpinner.setTag(storedDate);
        TextView dateSpinnerTextView = (TextView) findViewById(R.id.dateSpinnerTextView);
        dateSpinnerTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker starts from the current tag; on iamdone its date replaces the tag and
				// loadDateTime rebuilds both labels and surgeryDate. Only the day part of this tag
				// reaches surgeryDate.
				final DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setDate((Date)dateSpinner.getTag());
				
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
        timeSpinner.setTag(storedDate);    
        TextView timeSpinnerTextView = (TextView) findViewById(R.id.timeSpinnerTextView);
        timeSpinnerTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the date picker, but only the clock part of this tag reaches
				// surgeryDate.
				final TimePickerFragment newFragment = new TimePickerFragment();
				newFragment.setTime((Date)timeSpinner.getTag());
				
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
        
		// Reusing a retained helper lets a capture started before a rotation be read through
		// getOutputFile on the same object after it.
		if(this.camUtil == null) {
			this.camUtil = new CamUtil();
		}   
		
		ImageButton addHospitalButton = (ImageButton) findViewById(R.id.addHospitalButton);
		addHospitalButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// On return from the hospital screen, onStart reloads the hospital list, so a
				// newly added hospital shows up in the spinner.
				UIUtil.goToAddHospital(activity);				
			}
		});
		
		hospitalSpinner = (Spinner) findViewById(R.id.hospitalSpinner);
		hospitalSpinner.setOnItemSelectedListener(this);
		otherDrTypeSpinner = (Spinner) findViewById(R.id.otherDrTypeSpinner);
		otherDrTypeSpinner.setOnItemSelectedListener(this);
		
        // A path retained across rotation, possibly from a photo not yet saved, wins over the path
        // stored in the record.
        if(this.caseSheetLoc == null) {
        	this.caseSheetLoc = this.surgery.getCaseSheetLoc();
        }
        
		this.caseSheetImageView = (ImageView) findViewById(R.id.caseSheetImageView);
		if(this.caseSheetImageView != null) {
	         // The listener reads caseSheetLoc when clicked, so it always opens the latest photo
	         // or does nothing once the path is cleared.
	         this.caseSheetImageView.setOnClickListener(new View.OnClickListener() {		 
                 @Override
                 public void onClick(View arg0) {
                     Log.d(TAG,"last imageView clicked");
                     openImage(caseSheetLoc);                         
                 }
             });
		}
	         
		ImageButton takeCaseSheetPicImageButton = (ImageButton) findViewById(R.id.takeCaseSheetPicImageButton);
		takeCaseSheetPicImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Type 0 makes onActivityResult store the photo as the case sheet rather than as a
				// surgery picture.
				imageTypeTaken = 0;
				camUtil.startActivityForResult(activity);				
			}
		});	
		
		
		ImageButton procudureImageButton = (ImageButton) findViewById(R.id.procudureImageButton);
		procudureImageButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				showProcudureList();				
			}
		});
		
		ImageButton patientIdImageButton = (ImageButton) findViewById(R.id.patientIdImageButton);
		patientIdImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startScan();				
			}
		});
	
		int colorBlack = getResources().getColor(android.R.color.primary_text_light);
	    
		procudureAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.procudureAutoCompleteTextView);
		ProcedureDAO procudureDAO = new ProcedureDAO(this);
		// loadOthers fills this field again on the first start, after its adapter is attached.
		Procedure procudure = procudureDAO.getById(surgery.getProcedureFk());
		if(procudure != null) {
			procudureAutoCompleteTextView.setText(procudure.getName());
		}
		procudureAutoCompleteTextView.setTextColor(colorBlack);
		
		timeSpentTextViewValue = (TextView)findViewById(R.id.timeSpentTextViewValue);
		timeSpentTextViewMeasure = (TextView)findViewById(R.id.timeSpentTextViewMeasure);
		timeSpentSeekBar = (SeekBar) findViewById(R.id.timeSpentSeekBar);
		
		// Only positive stored times change the labels and bar; zero leaves the layout defaults.
		// For 135 minutes, hour is 2 and min is 15, giving "02:15" with the hour unit and progress
		// 9. For 45 minutes the text is "00:45" with the minute unit and progress 3. A stored 50
		// also maps to progress 3, and updateSurgery saves the bar's value, so it is written back
		// as 45.
		int _timeSpentMin = surgery.getTimeSpentMin();
		if(_timeSpentMin > 0) {
			int hour = _timeSpentMin/60;
			int min = _timeSpentMin % 60;
			StringBuilder sb = new StringBuilder();
			if(hour < 10) {
				sb.append("0");
			}
			sb.append(hour).append(":");
			if(min < 10) {
				sb.append("0");
			}
			sb.append(min);
			
			timeSpentTextViewValue.setText(sb.toString());
			// The unit label follows whether at least one full hour is present.
			timeSpentTextViewMeasure.setText(hour > 0 ? R.string.time_hour : R.string.time_min); 
			
			// each seek bar step is 15 minutes
			timeSpentSeekBar.setProgress(_timeSpentMin / 15);
		}
		
		timeSpentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {				
				// Below an hour only the minutes are shown: progress 0 shows "00:00", and 1 to 3
				// show "00:15", "00:30" and "00:45".
				int timeInMin = progress * 15;
				if(timeInMin < 60) {
					timeSpentTextViewValue.setText("00:"+(timeInMin < 10 ? "0" : "")+timeInMin);
					timeSpentTextViewMeasure.setText(R.string.time_min);
				} else {
					// From one hour up, hours and minutes are each zero-padded to two digits.
					// Progress 5 gives 75 minutes, shown as "01:15" with the hour unit.
					int hour = timeInMin/60;
					int min = timeInMin % 60;
					
					StringBuilder sb = new StringBuilder();
					if(hour < 10) {
						sb.append("0");
					}
					sb.append(hour).append(":");
					if(min < 10) {
						sb.append("0");
					}
					sb.append(min);
					
					timeSpentTextViewValue.setText(sb.toString());
					timeSpentTextViewMeasure.setText(R.string.time_hour);
				}				
			}
		});
		
		otherDrAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.otherDrAutoCompleteTextView);
		otherDrAutoCompleteTextView.setText(surgery.getOtherDrName());
		otherDrAutoCompleteTextView.setTextColor(colorBlack);
			
			patientIdEditText = (EditText) findViewById(R.id.patientIdEditText);
			patientIdEditText.setText(surgery.getPatientId());
			
			patientNameEditText = (EditText) findViewById(R.id.patientNameEditText);
			patientNameEditText.setText(surgery.getPatientName());

			amountEditText = (EditText) findViewById(R.id.amountEditText);
			// Shown as a plain number, "0" when none is stored; updateSurgery parses the text back
			// with Long.parseLong.
			amountEditText.setText(""+surgery.getAmount());
			
			noteEditText = (EditText) findViewById(R.id.noteEditText);
			noteEditText.setText(surgery.getNote());
			
			insuredCheckBox = (CheckBox) findViewById(R.id.insuredCheckBox);
			insuredCheckBox.setChecked(surgery.isPatientInsured());
			paymentReceivedCheckBox = (CheckBox) findViewById(R.id.paymentReceivedCheckBox);
			paymentReceivedCheckBox.setChecked(surgery.isPaymentReceived());
			receiptIssuedCheckBox = (CheckBox) findViewById(R.id.receiptIssuedCheckBox);
			receiptIssuedCheckBox.setChecked(surgery.isReceiptIssued());
			
			// A retained adapter keeps pictures taken before a rotation; its context is reset
			// every time because the old activity is gone.
			if(picsAdapter == null) {
				picsAdapter = new SurgeryPicsAdapter();
			}
			picsAdapter.setContext(this);

			picsListview = (HorizontalListView) findViewById(R.id.takeSurgeryPicsListview);
			picsListview.setAdapter(picsAdapter);

			picsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {		    
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Entries without a file path are ignored on click.
					SurgeryPics sp = (SurgeryPics) picsAdapter.getItem(position);					
					if (sp != null && sp.getPicLoc() != null) {
						openImageWithTag(sp);						
					}
			    }			    
			});			
			
			ImageButton takeSurgeryPicsImageButton = 
					(ImageButton) findViewById(R.id.takeSurgeryPicsImageButton);
			takeSurgeryPicsImageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					imageTypeTaken = 1; //for surgery pics
					camUtil.startActivityForResult(activity);				
				}
			});
	        
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			// Loads the saved pictures for this surgery. The adapter's list is set only when the
			// query returns rows and it has none yet, so a list kept across a rotation stays.
			new ShowSurgeryPicsTask(this, surgery.getId()).execute();			        
    }
    
    /**
     * Shows one surgery picture with a tag field and a delete button. Close writes a changed,
     * non-empty tag into the in-memory SurgeryPics and into the tag table right away; the picture
     * row itself is written only when updateSurgery runs. Delete asks for confirmation and removes
     * the file from storage.
     */
    public void openImageWithTag(final SurgeryPics sp) {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	final View view = UIUtil.createViewForImageWithTag(sp, this);
    	
		builder.setView(view);
		final EditSurgeryActivity activity = this;

		builder.setPositiveButton(R.string.string_close, 
			new DialogInterface.OnClickListener() {            
				@Override
	     		public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					final AutoCompleteTextView tagTextView = 
				    		(AutoCompleteTextView) view
					        .findViewById(R.id.tagAutoCompleteTextView);
				    // Empty text keeps the current tag; text equal to the current tag skips the
				    // adapter refresh and the tag table.
				    if(tagTextView.getText().length() != 0) {
				    	if(!tagTextView.getText().toString().equals(sp.getPicTag())) {
				    		sp.setPicTag(tagTextView.getText().toString());
							picsAdapter.notifyDataSetChanged();							
							
							//if record does not exist then add
							SurgeryPicsTagDAO surgeryPicsTagDAO = 
									new SurgeryPicsTagDAO(activity);
							// The returned tag record is only logged here.
							SurgeryPicsTag surgeryPicsTag = 
									surgeryPicsTagDAO.addIfDoesNotExist(sp.getPicTag());	
							Log.d(TAG, "surgeryPicsTag: "+ surgeryPicsTag);
				    		
				    	}
				        
				        System.gc();
				    }					
				}
			});
		
        // The viewer dialog is built before the delete handler is set so that the handler can
        // dismiss it once the confirmation dialog is shown.
        final AlertDialog alertDialog = builder.create();
		
		ImageButton delete = (ImageButton)view.findViewById(R.id.delImageButton);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//show delete dialog
				final File file = new File(sp.getPicLoc());
				// An unreadable file makes the delete button do nothing, and the viewer stays
				// open.
				if(file.canRead()){				
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.dialog_delete_file)
					       .setPositiveButton(R.string.string_delete, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {									        	   		
					        	   		// The file is removed at once, before any save, so leaving
					        	   		// with the cancel menu item does not bring it back; the
					        	   		// adapter is then asked to check its list against storage.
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
					AlertDialog dialog = builder.create();
					dialog.show();				
					alertDialog.dismiss();
				}
			}
		});

		alertDialog.show();
    }
   
    /**
     * Copies every form field into the Surgery loaded in onCreate, updates it, then stores
     * pictures and closes the screen. The record is updated first, so its hospital, patient id and
     * date are current when they are copied onto pictures taken on this screen.
     */
    public void updateSurgery() {
    	Log.d(TAG, "in update");
    	// Null when loadDateTime could not parse the joined date and time text.
    	surgery.setSurgeryDate(surgeryDate);
    	Log.d(TAG, "surgeryDate: "+ surgeryDate);
    	
    	Hospital hospital = (Hospital)hospitalSpinner.getSelectedItem();
    	Log.d(TAG, "hospital: "+ hospital);
    	// Relies on the spinner having a selected item; loadHospitalData seeds default hospitals
    	// when the table is empty so the list is not empty.
    	surgery.setHospitalFk(hospital.getId());
    	
    	surgery.setCaseSheetLoc(this.caseSheetLoc);
    	    	    	
    	OtherDrType otherDrType = (OtherDrType)otherDrTypeSpinner.getSelectedItem();
    	Log.d(TAG, "otherDrType: "+ otherDrType);
    	surgery.setOtherDrTypeFk(otherDrType.getId());
    	
    	surgery.setOtherDrName(otherDrAutoCompleteTextView.getText().toString());
    	Log.d(TAG, "OtherDrName: "+ surgery.getOtherDrName());
    	
    	surgery.setPatientId(patientIdEditText.getText().toString());
    	Log.d(TAG, "PatientId: "+ surgery.getPatientId());
    	
    	surgery.setPatientName(patientNameEditText.getText().toString());
    	Log.d(TAG, "PatientName: "+ surgery.getPatientName()); 
    	
	    	String procedureName = 
	    			procudureAutoCompleteTextView.getText().toString();
    	// A blank procedure keeps the stored procedure key; any other name is looked up or added,
    	// so typing a new name creates a procedure row.
    	if(procedureName.trim().length() > 0) {
	    	ProcedureDAO procudureDAO = new ProcedureDAO(this);
	    	Procedure procudure = procudureDAO.addIfDoesNotExist(procedureName);	
	    	Log.d(TAG, "procedureName: "+ procedureName);
	    	surgery.setProcedureFk(procudure.getId());
    	}
	    	
	    	// Progress is in 15-minute steps; progress 6 saves 90 minutes.
	    	int timeSpentMin = timeSpentSeekBar.getProgress() * 15;	    	
	    	surgery.setTimeSpentMin(timeSpentMin);
	    
	    	// Empty text saves 0; text that is not a whole number makes Long.parseLong throw
	    	// NumberFormatException, which is not caught here.
	    	String amount = amountEditText.getText().toString().trim();
	    	if(amount.length() > 0) {
	    		surgery.setAmount(Long.parseLong(amount));
	    	} else {
	    		surgery.setAmount(0);
	    	}
	    	
	    	surgery.setNote(noteEditText.getText().toString());
	    	surgery.setPatientInsured(insuredCheckBox.isChecked());
	    	surgery.setPaymentReceived(paymentReceivedCheckBox.isChecked());
	    	surgery.setReceiptIssued(receiptIssuedCheckBox.isChecked());
	    	    	
	    	SurgeryDAO dao = new SurgeryDAO(this);
	    	dao.update(this.surgery);
	    	
	        tracker.send(new HitBuilders.EventBuilder()
	        		.setCategory("ui_action")
	        		.setAction("surgery")
	        		.setLabel("surgery_update")
	        		.setValue(1)
	        		.build()); 
	        
	        //save pics
	        List<SurgeryPics> picsList = picsAdapter.getPicsList();
	        if(picsList != null && !picsList.isEmpty()) {
	        	Log.d(TAG, "We have SurgeryPics for "+surgery.getId());
	        	
	        	SurgeryPicsDAO spDao = new SurgeryPicsDAO(this);
				
	        	for (int i=0; i< picsList.size(); i++) {
					SurgeryPics surgeryPics = picsList.get(i);
					
					// A surgery id of 0 marks a picture added on this screen and not yet stored;
					// it gets this surgery's keys and is added. Pictures loaded from the database
					// are updated, which saves any changed tag.
					if(surgeryPics.getSurgeryId() == 0) {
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
					} else {
			    		spDao.update(surgeryPics);
		    	        tracker.send(new HitBuilders.EventBuilder()
			        		.setCategory("ui_action")
			        		.setAction("surgery")
			        		.setLabel("surgery_pics_update")
			        		.setValue(1)
			        		.build());
					}
	        	}
	        }
	     
	        // Reached only after every write, all of which run on the UI thread.
	        finish(); 
    }
    
    /**
     * Loads the stored pictures for one surgery id off the UI thread, showing the indeterminate
     * progress indicator while it runs.
     */
    private class ShowSurgeryPicsTask extends AsyncTask<Void, Void, Void> {
    	private SurgeryPicsDAO surgeryPicsDao = null;
    	private long surgery_id = 0;
    	private List<SurgeryPics> list = null;
        
        public ShowSurgeryPicsTask(Context context, long surgery_id) {
        	surgeryPicsDao = new SurgeryPicsDAO(context);
        	this.surgery_id = surgery_id;
        }

        @Override
        protected void onPreExecute() {
            setSupportProgressBarIndeterminateVisibility(true);
        }
        
		@Override
		protected Void doInBackground(Void... args) {
			try {
				Log.d(TAG, "Looking for surgeryPics..");
				// Any exception is logged and leaves list null, so onPostExecute only refreshes
				// the adapter.
				list = surgeryPicsDao.getAll(this.surgery_id);
				
				if(list != null && !list.isEmpty()) {
					Log.i(TAG, "Got  surgeryPics.. " + list.size());
				} else {
					Log.i(TAG, "not surgeryPics.. ");
				}
			} catch(Exception ex) {
				Log.e(TAG, "Error: "+ex);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			setSupportProgressBarIndeterminateVisibility(false);
			// The list is handed over and the views told of it on the UI thread only.
			if(list != null && !list.isEmpty() && picsAdapter.getPicsList() == null) {
				picsAdapter.setPicsList(list);
			}
			picsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lists every procedure name in a dialog; picking one replaces the text in the procedure
     * field. The index from the click maps straight into the list because the dialog items are
     * built from that same list.
     */
    public void showProcudureList() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
	    builder.setTitle(R.string.pick_procedure);
	    
		ProcedureDAO procudureDAO = new ProcedureDAO(this);
		final List<String> procudures = procudureDAO.getAllAsString();		
	    // With no procedures the dialog shows only its title.
	    builder.setItems(procudures.toArray(new String[0]), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {	           
	        	procudureAutoCompleteTextView.setText(procudures.get(which));	        
	        }
	    });	    
	    Dialog dialog = builder.create();
	    dialog.show();   
    }
    
	//Zxing
	private void startScan() {
	    // this starts activity.
	    IntentIntegrator zxingintent = 
	        new IntentIntegrator(this);
	    // The scan result comes back to onActivityResult under IntentIntegrator.REQUEST_CODE.
	    zxingintent.initiateScan();
	}		
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Camera and gallery results are handled by CamUtil. A false return means there is nothing
    	// to use, e.g. the capture was cancelled.
    	if(CamUtil.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE == requestCode || CamUtil.SELECT_IMAGE_ACTIVITY_REQUEST_CODE == requestCode) {
    		Log.d(TAG, "we have a cam result!");
    		// Camera and scanner are checked in two separate ifs; the early return here also skips
    		// the scanner check, which is fine since the codes differ.
    		if (!camUtil.onActivityResult(this, requestCode, resultCode, data, null)) {
				return;
			}
    		
    		if(camUtil.getOutputFile() != null) {
    			// Type 0 replaces the case sheet path and thumbnail; any other type appends a new
    			// picture to the adapter.
    			if(imageTypeTaken == 0) {
    				Log.d(TAG, "in case sheet");
    				this.caseSheetLoc = camUtil.getOutputFile().getAbsolutePath();
    				CamUtil.updateImage(this.caseSheetLoc , this.caseSheetImageView);
    			} else {
    				Log.d(TAG, "in listOfPics");
    				List<SurgeryPics> listOfPics = picsAdapter.getPicsList();
					// No list exists yet when no stored pictures were loaded and none were taken
					// before, so one is created and handed to the adapter.
					if (listOfPics == null) {
						listOfPics = new ArrayList<SurgeryPics>();
						picsAdapter.setPicsList(listOfPics);
					}
    				// The new entry gets only its file path here; updateSurgery fills in the
    				// surgery fields when it saves it.
    				SurgeryPics sp = new SurgeryPics();
    				sp.setPicLoc(camUtil.getOutputFile().getAbsolutePath());
    				
    				listOfPics.add(sp);	
    				
    				picsAdapter.notifyDataSetChanged();
    			}    			
    			// Runs for both image types, with the path of the file just captured or selected.
    			CamUtil.mediaScan(this, camUtil.getOutputFile().getAbsolutePath());
    		}
    	}    	
		// Zxing scan request code
		if (IntentIntegrator.REQUEST_CODE == requestCode) {
			Log.d(TAG, "we have a Zxing result!");
			
			IntentResult scanResult = 
					IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			// A null result or null contents leaves the patient id field unchanged.
			if (scanResult == null || scanResult.getContents() == null) {
				UIUtil.showToast(this, "Scan was canceled!");
			} else {
				Log.d(TAG, "scanResult: "+ scanResult.getContents());
				Log.d(TAG, "FormatName: "+ scanResult.getFormatName());
				
				patientIdEditText.setText(scanResult.getContents());
			}
		}
	}	
	
	/**
	 * Runs after onCreate and again each time the screen returns, for example from the camera, the
	 * scanner or the hospital screen. loadDateTime runs first so surgeryDate is set before the
	 * user can submit.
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
     * onCreate never loads the case sheet thumbnail, so it is drawn here each time the window
     * gains focus, including on first display and after the camera or a dialog closes.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        if (caseSheetLoc != null) {
        	Log.d(TAG,"onstart: "+caseSheetLoc);
        	CamUtil.updateImage(caseSheetLoc, caseSheetImageView);
        }
    }
	
    //click to view image, also add delete button 
	public void openImage(final String loc) {
		// A null path or unreadable file opens nothing.
		if (loc != null) {
			final File file = new File(loc);
    		if(file.canRead()){
    	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	        final View view = UIUtil.createViewForImage(loc, this);    	        
    	        builder.setView(view);

				builder.setPositiveButton(R.string.string_close,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								System.gc();
							}
						});

				final AlertDialog alertDialog = builder.create();

				// Unlike the picture viewer, this delete handler also clears the case sheet path
				// and thumbnail.
				ImageButton delete = (ImageButton) view.findViewById(R.id.delImageButton);
				final EditSurgeryActivity activity = this;
				delete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//show delete dialog
						final File file = new File(loc);
						if(file.canRead()){				
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage(R.string.dialog_delete_file)
							       .setPositiveButton(R.string.string_delete, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {									        	   		
							        	   		// Clearing caseSheetLoc makes the next submit store
							        	   		// a null case sheet path, and the placeholder image
							        	   		// replaces the thumbnail.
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
							AlertDialog dialog = builder.create();
							dialog.show();				
							alertDialog.dismiss();
						}
					}
				});

				alertDialog.show();

			}
		}

	}
        
    /**
     * Gives each spinner a one-item adapter holding its formatted tag, then rebuilds surgeryDate
     * by formatting both parts, joining them and parsing the result with sdfFull. surgeryDate is
     * recomputed only when both spinners exist.
     */
    private void loadDateTime() {
    	if(dateSpinner != null) {
			Date date = (Date)dateSpinner.getTag();
			Log.i(TAG, "updating date: "+date);			
			
			List<String> lables = new ArrayList<String>();
			lables.add(sdfDate.format(date));
			
	        ArrayAdapter<String> dateAdapter = 
	        		new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lables);
	        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        
	        dateSpinner.setAdapter(dateAdapter);   	        
	        
	        
	        if(timeSpinner != null) {
				Date time = (Date)timeSpinner.getTag();
				Log.i(TAG, "updating time: "+time);
				
				List<String> lables1 = new ArrayList<String>();
				lables1.add(sdfTime.format(time));
				
		        ArrayAdapter<String> timeAdapter = 
		        		new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lables1);
		        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        
		        timeSpinner.setAdapter(timeAdapter);	        
		        
		        // Joining the date label and the time label matches the sdfFull pattern exactly;
		        // seconds and milliseconds are lost, and a parse failure sets surgeryDate to null.
		        String fullDateTime = sdfDate.format(date)+" "+sdfTime.format(time);
				try {
					surgeryDate = sdfFull.parse(fullDateTime);
				} catch (ParseException e) {
					Log.e(TAG, "Error: " + e, e);
					surgeryDate = null;
				}
			}	        	        
       	}
    }
            
    /**
     * Loads all hospitals into the spinner, seeding defaults through init and reading again when
     * the first query returns nothing.
     */
    private void loadHospitalData() {
    	HospitalDAO hospitalDao = new HospitalDAO(this);
    	
        List<Hospital> lables = hospitalDao.getAll(false);   
        if(lables == null || lables.isEmpty()) {
        	hospitalDao.init(this);
        	lables = hospitalDao.getAll(false);
        }
        
        int hospitalIndex = 0;
        if(this.surgery != null) {	
        	// A hospital chosen on this screen stays chosen when it starts again, e.g. after the
        	// camera.
        	long hospitalId = hospitalSpinner.getSelectedItem() != null
        			? ((Hospital) hospitalSpinner.getSelectedItem()).getId() : this.surgery.getHospitalFk();
        	// With no matching id the index stays 0, so the first hospital is selected.
        	for (int i=0; i < lables.size(); i++) {
        		if(hospitalId == lables.get(i).getId()) {
        			hospitalIndex = i;
        			break;
        		}
			}
        }
        
        if(hospitalSpinner != null) {
	        // Creating adapter for spinner
	        ArrayAdapter<Hospital> dataAdapter = 
	        		new ArrayAdapter<Hospital>(this, android.R.layout.simple_spinner_item, lables);
	     
	        // Drop down layout style - list view with radio button
	        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	     
	        // attaching data adapter to spinner
	        hospitalSpinner.setAdapter(dataAdapter);        
	        hospitalSpinner.setSelection(hospitalIndex, true);
        }
    }
    
    /**
     * Attaches all procedure names as suggestions to the procedure field, seeding defaults through
     * init when none exist.
     */
    private void loadOthers() {
        if(this.surgery != null) {     	
        	ProcedureDAO procudureDAO = new ProcedureDAO(getApplicationContext());
        	List<String> lables = procudureDAO.getAllAsString();
        	if(lables == null || lables.size() == 0) {
        		procudureDAO.init(getApplicationContext());
        		lables = procudureDAO.getAllAsString();
        	}		
            
            Procedure procedure = procudureDAO.getById(this.surgery.getProcedureFk());
            // Only the first start shows the stored procedure, so a name typed since stays when
            // the screen starts again.
            boolean firstStart = procudureAutoCompleteTextView.getAdapter() == null;
            
            ArrayAdapter<String> adapter = 
            		new ArrayAdapter<String>(this,
            				android.R.layout.simple_dropdown_item_1line, lables.toArray(new String[0]));
            procudureAutoCompleteTextView.setAdapter(adapter);
            if(procedure != null && firstStart) {  
            	procudureAutoCompleteTextView.setText(procedure.getName());
            }
        }
    }
	
    /**
     * Loads all other-doctor types into their spinner, seeding defaults through init when the
     * table is empty, and selects the current or stored type.
     */
    private void loadOtherDrTypesData() {
    	OtherDrTypeDAO otherDrTypeDAO = new OtherDrTypeDAO(getApplicationContext());
    	List<OtherDrType> lables = otherDrTypeDAO.getAll();
    	if(lables == null || lables.size() == 0) {
    		otherDrTypeDAO.init(getApplicationContext());
    		lables = otherDrTypeDAO.getAll();
    	}
    	
        int otherDrTypeIndex = 0;
        if(this.surgery != null) {		
        	// A type chosen on this screen stays chosen when it starts again.
        	long otherDrTypeId = otherDrTypeSpinner.getSelectedItem() != null
        			? ((OtherDrType) otherDrTypeSpinner.getSelectedItem()).getId() : this.surgery.getOtherDrTypeFk();
			// With no matching id the index stays 0, so the first type is selected.
			for (int i=0; i < lables.size(); i++) {
				if(otherDrTypeId == lables.get(i).getId()) {
					otherDrTypeIndex = i;
					break;
				}
			}
        }
        
        if(otherDrTypeSpinner != null) {        	
        	// Creating adapter for spinner
	    	ArrayAdapter<OtherDrType> dataAdapter =
	        		new ArrayAdapter<OtherDrType>(this, android.R.layout.simple_spinner_item, lables);
	    	 
	        // Drop down layout style - list view with radio button
	    	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	     
	        // attaching data adapter to spinner
	        otherDrTypeSpinner.setAdapter(dataAdapter);
	        otherDrTypeSpinner.setSelection(otherDrTypeIndex, true); 
        }
    }
    
// menu part
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu supplies the submit, delete and cancel items handled in onOptionsItemSelected.
        MenuInflater inflater = getSupportMenuInflater();        
        inflater.inflate(R.menu.activity_edit_surgery, menu);        
        return true;
    }
        
    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Items handled by AppHelper are consumed first; only when it returns false are this
    	// screen's items checked.
    	boolean flag = AppHelper.onOptionsItemSelected(item, this);    	
    	
    	if(!flag) {
	        int itemId = item.getItemId();
	        if (itemId == android.R.id.home) {
	            	// With a static drawer, home navigates up; otherwise it opens or closes the
	            	// drawer.
	            	if(UIUtil.isShowStaticMenuDrawer(this)) {
	                    NavUtils.navigateUpFromSameTask(this);
	                    return true;
	            	}
	            	menuDrawer.toggleMenu();
	                return true;
	        } else if (itemId == R.id.menu_submit) {            	
	            	// flag stays false for this item, so false is returned even though
	            	// updateSurgery saved and finished the screen.
	            	updateSurgery();
	        } else if (itemId == R.id.menu_delete) {
	            	//Delete surgery and finish
	                android.app.AlertDialog.Builder builder;
	                try {
	                    builder = new android.app.AlertDialog.Builder(this);
	                }
	                catch (Throwable t) {
	                    Log.e(TAG, "does not support theam "+t);
	                    builder = new android.app.AlertDialog.Builder(this);
	                }
	                final EditSurgeryActivity activity = this;
	                builder.setIcon(null).setTitle(R.string.dia_confirm_title).
	                        setMessage(R.string.dia_delete_msg).setInverseBackgroundForced(true).setPositiveButton(
	                        "Yes", new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                            	// Runs only after the user confirms with "Yes"; the record is
	                            	// deleted and the screen closes.
	                            	SurgeryDAO dao = new SurgeryDAO(activity);            	
	                            	dao.delete(surgery);	                            	
	                            	
	                    	        tracker.send(new HitBuilders.EventBuilder()
	                    	        		.setCategory("ui_action")
	                    	        		.setAction("surgery")
	                    	        		.setLabel("surgery_delete")
	                    	        		.setValue(1)
	                    	        		.build());
	                            	
	                            	finish();                                
	                            }
	                        }).setNegativeButton("No", null).show();
	        } else if (itemId == R.id.menu_cancel) {
	            	finish();
	        } else {
	            	flag = super.onOptionsItemSelected(item);
	        }
    	}
		return flag;
    }
    
    @Override
	public void onBackPressed() {
    	// Back closes an open or opening drawer first; only with the drawer closed does it leave
    	// the screen.
    	final int drawerState = menuDrawer.getDrawerState();
        if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
            menuDrawer.closeMenu();
            return;
        }    	
		super.onBackPressed();
	}
// menu part end

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String item = parent.getItemAtPosition(position).toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

}
