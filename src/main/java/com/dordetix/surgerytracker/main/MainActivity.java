/*
 * Forwards a launch to the core MainActivity and then finishes itself, so this entry point never
 * stays on the back stack.
 */
package com.dordetix.surgerytracker.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity
{
    private static final String TAG = "surgerytracker.main.MainActivity";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent(this, 
				    com.dordetix.surgerytracker.core.MainActivity.class);
		// CLEAR_TOP drops any activities sitting above an existing core MainActivity in its task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				        Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
