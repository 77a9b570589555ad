/*
 * Adapter over a fixed array of surgeries that inflates layoutResId for each row and fills it with
 * the date, patient and procedure. The procedure name comes from a ProcedureDAO lookup for each
 * row as it is drawn.
 */
package com.dordetix.surgerytracker.core.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.db.Procedure;
import com.dordetix.surgerytracker.core.db.ProcedureDAO;
import com.dordetix.surgerytracker.core.db.Surgery;
import com.dordetix.surgerytracker.util.UIUtil;

import java.text.SimpleDateFormat;

/**
 * One row per surgery: its date, the patient and the procedure. Tapping a row opens it for
 * editing from the activity given to setActivity.
 */
public class SurgeryListAdapter extends ArrayAdapter<Surgery> {
	private static final String TAG = "surgerytracker.SurgeryListAdapter";

	/**
	 * Twelve-hour clock with an am/pm marker, shared by every adapter instance.
	 */
	private static SimpleDateFormat sdfFull = new SimpleDateFormat("EEE, d MMM yyyy hh:mm aaa");

	/**
	 * Kept here because getView inflates the row itself instead of relying on ArrayAdapter's
	 * default binding.
	 */
	private final int layoutResId;
	private final ProcedureDAO procedureDAO;
	private Activity activity;

	public SurgeryListAdapter(Context context, int layoutResId, Surgery[] objects) {
		super(context, layoutResId, objects);
		this.layoutResId = layoutResId;
		// One DAO is made per adapter and reused for every row lookup.
		this.procedureDAO = new ProcedureDAO(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused, and a new one is inflated only when none is given.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
		}
		final Surgery surgery = getItem(position);

		TextView dateTextView = (TextView) view.findViewById(R.id.surgeryRowDateTextView);
		dateTextView.setText(sdfFull.format(surgery.getSurgeryDate()));

		TextView patientTextView = (TextView) view.findViewById(R.id.surgeryRowPatientTextView);
		patientTextView.setText(surgery.getPatientId() + " " + surgery.getPatientName());

		// procedureFk 0 means no procedure was set; getById then finds nothing.
		Procedure procedure = procedureDAO.getById(surgery.getProcedureFk());
		TextView procedureTextView = (TextView) view.findViewById(R.id.surgeryRowProcedureTextView);
		procedureTextView.setText(procedure != null ? procedure.getName() : "");

		// The listener is set again on each call because a recycled view would otherwise still
		// open the surgery it showed before.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setActivity must have been called before any row is tapped.
				UIUtil.goToEditSurgery(activity, surgery);
			}
		});
		return view;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
