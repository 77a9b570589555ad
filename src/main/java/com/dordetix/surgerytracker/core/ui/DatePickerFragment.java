package com.dordetix.surgerytracker.core.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker dialog around a held Date. Setting a day changes only the year, month and day of
 * that Date, keeping its time of day, and then tells the notifier.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	private static final String TAG = "surgerytracker.DatePickerFragment";

	/**
	 * Defaults to now when setDate is never called.
	 */
	private Date date = new Date();
	private FragmentNotifier fragmentNotifier;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return new DatePickerDialog(getActivity(), this,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// month is 0-based, as the picker gives it; for example 0 is January. Hour, minute and
		// seconds stay as they were.
		c.set(year, month, day);
		// This replaces the held Date rather than changing it, so callers must read the result
		// through getDate.
		date = c.getTime();
		Log.d(TAG, "date set: " + date);
		// setFragmentNotifier must be called before the dialog is shown.
		fragmentNotifier.iamdone();
	}

	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public void setFragmentNotifier(FragmentNotifier fragmentNotifier) {
		this.fragmentNotifier = fragmentNotifier;
	}
}
