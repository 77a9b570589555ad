/*
 * Shows the feedback channels: a store listing, an email to the developers with app version and
 * device details, and a community web page. Both the email image and the email text call
 * sendEMail, both community views call showGPlus, and a tap on the store logo logs an analytics
 * event before UIUtil.showMarket. Menu items go to AppHelper first, and Back closes the drawer
 * before leaving.
 */
package com.dordetix.surgerytracker.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dordetix.surgerytracker.util.MenuDrawerUtil;
import com.dordetix.surgerytracker.util.PhoneInfo;
import com.dordetix.surgerytracker.util.UIUtil;

import net.simonvt.menudrawer.MenuDrawer;

public class FeedbackActivity extends SherlockActivity{

	private static final String TAG = "surgerytracker.FeedbackActivity";
	private MenuDrawer menuDrawer;

	private Tracker tracker = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tracker = ((MyApplication) getApplication()).getTracker();
		
		menuDrawer = MenuDrawerUtil.setupMenu(this, R.layout.activity_feedback, R.layout.menu_drawer_main);
		
		ImageView marketImageView = (ImageView) findViewById(R.id.market_logo);
		
		// When the market link resource contains the checked substring, the logo is swapped for
		// the alternate store's; otherwise the layout's image stays.
		if(getString(R.string.market_link).indexOf("amazon") != -1)
			marketImageView.setImageResource(R.drawable.amazon_appstore_logo);
		
		// Captured for the listener, since this inside the anonymous class would be the listener
		// itself.
		final Activity activity = this;
		marketImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				tracker.send(new HitBuilders.EventBuilder()
		        .setCategory("ui_action")
		        .setAction("feedback")
		        .setLabel("feedback_market")
		        .setValue(1)
		        .build());
				
				UIUtil.showMarket(activity);
			}			
		});
		
		ImageView emailImageView = (ImageView) findViewById(R.id.feedback_desc_imageview);
		emailImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				sendEMail();
			}			
		});
		
		TextView emailTextView = (TextView) findViewById(R.id.feedback_desc_contactus);
		emailTextView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				sendEMail();
			}			
		});
		
		
		
		ImageView gplusLogo = (ImageView) findViewById(R.id.gplus_logo);
		gplusLogo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showGPlus();
			}			
		});
		TextView gplusText = (TextView) findViewById(R.id.gplus_text);
		gplusText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showGPlus();
			}			
		});
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	}
	
	/**
	 * Opens the community page with whatever app handles ACTION_VIEW for the URL.
	 */
	private void showGPlus() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/u/0/communities/100000000000000000000"));
    	startActivity(browserIntent);
	}

	/**
	 * Looks up the version name, falling back to "0.0" if the package is not found. The subject is
	 * the subject string with the version appended directly, e.g. subject plus "1.2". The body
	 * repeats that line, then the phone make, model and Android version between dashed rules, and
	 * leaves blank lines for the user's text.
	 */
	private void sendEMail(){
		String appVer = "0.0";
        try {
        	appVer = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;   
        } catch (PackageManager.NameNotFoundException e) {
        	Log.e(TAG, "Error: "+e);
        }
        
        tracker.send(new HitBuilders.EventBuilder()
        .setCategory("ui_action")
        .setAction("feedback")
        .setLabel("feedback_email")
        .setValue(1)
        .build());
        
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // EXTRA_EMAIL takes an array of recipient addresses.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
          new String[]{"feedback@support.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject)+appVer);
        
        PhoneInfo phoneInfo = PhoneInfo.getInstance(this);
        
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
          		getString(R.string.feedback_email_subject)+appVer+
          		"\n------------------------------"+
      			"\nPhone Make/Model: "+phoneInfo.getPhoneMaker() +" "+ phoneInfo.getPhoneModel()+
      			"\nAndroid Version: "+ phoneInfo.getAndroidVersion() +
      			"\n------------------------------\n\n"	      			
          		);
        
        startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback_email_via)));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.view_account, menu);
		
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean flag = AppHelper.onOptionsItemSelected(item, this);
    	if(!flag){
    	
	        switch (item.getItemId()) {
	        case android.R.id.home:
	        	// With the static drawer shown, Home finishes the screen; otherwise it toggles the
	        	// sliding drawer.
	        	if(UIUtil.isShowStaticMenuDrawer(this))
	        		finish();
	        	else
	        		menuDrawer.toggleMenu();
	            return false;
	            
	        case R.id.menu_submit:
	        	// Submit closes the screen without sending anything.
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
	    // Back closes an open or opening drawer before falling through to the default behaviour.
	    final int drawerState = menuDrawer.getDrawerState();
	    if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
	      menuDrawer.closeMenu();
	      return;
	    }
	    
	    super.onBackPressed();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	
}
