package com.dordetix.surgerytracker.core;

import android.widget.ListView;

import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.Surgery;
import com.dordetix.surgerytracker.core.db.SurgeryDAO;
import com.dordetix.surgerytracker.core.view.SurgeryListAdapter;

import java.util.List;

/**
 * The result screen listing the surgeries of the hospital passed in the intent, newest first;
 * with no hospital, or the "all" entry, every surgery is listed. The list is reloaded whenever
 * the screen is shown again.
 */
public class ListSurgeryActivity extends ResultSurgeryActivity {

    @Override
    public void updateUI(boolean force) {
        Hospital hospital = (Hospital) getIntent().getSerializableExtra("Hospital");
        // A null hospital or id -1 means no hospital filter; a null month and limit 0 mean no limit.
        List<Surgery> surgeries = new SurgeryDAO(this).getLast(hospital, null, 0);

        // The adapter takes an array, so the list is copied into one, which is empty when there
        // are no surgeries.
        SurgeryListAdapter surgeryListAdapter = new SurgeryListAdapter(this, R.layout.view_surgery_row,
                surgeries.toArray(new Surgery[0]));
        // This must be set before any row is tapped, because rows open the edit screen from this
        // activity.
        surgeryListAdapter.setActivity(this);
        ((ListView) findViewById(R.id.listView)).setAdapter(surgeryListAdapter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from a stopped state, for example after editing a surgery, reloads the list.
        updateUI();
    }
}
