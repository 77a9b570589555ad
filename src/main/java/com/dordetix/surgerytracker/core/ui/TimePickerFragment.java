/*
 * Hour-and-minute dialog fragment for the Date a caller sets. onCreateDialog opens at that Date,
 * onTimeSet builds a new Date from it, and the caller reads the result with getTime after its
 * notifier fires.
 */
package com.dordetix.surgerytracker.core.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Time picker dialog around a held Date. Setting a time changes only the hour and minute of that
 * Date, keeping its day, and then tells the notifier.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	private static final String TAG = "surgerytracker.TimePickerFragment";

	/**
	 * Defaults to now, so the dialog opens at the current time if setTime is never called.
	 */
	private Date time = new Date();
	private FragmentNotifier fragmentNotifier;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		c.setTime(time);
		// The 12- or 24-hour display follows the device setting.
		return new TimePickerDialog(getActivity(), this,
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
				DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Seconds and milliseconds are kept from the held Date: 10:15:42 set to 14:30 gives
		// 14:30:42.
		Calendar c = Calendar.getInstance();
		c.setTime(time);
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		// A new Date replaces the field, so a Date passed in earlier keeps its old value.
		time = c.getTime();
		Log.d(TAG, "time set: " + time);
		// setFragmentNotifier must have been called before the user confirms a time.
		fragmentNotifier.iamdone();
	}

	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	public void setFragmentNotifier(FragmentNotifier fragmentNotifier) {
		this.fragmentNotifier = fragmentNotifier;
	}
}
