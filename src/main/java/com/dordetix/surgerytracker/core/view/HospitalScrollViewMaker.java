package com.dordetix.surgerytracker.core.view;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.util.UIUtil;

import java.util.List;

/**
 * Fills the home screen's row of hospitals, one view per hospital with the Hospital as its tag.
 * The chosen view is kept statically so the drawer actions can preselect its hospital.
 */
public class HospitalScrollViewMaker {
    private static final String TAG = "surgerytracker.HospitalScrollViewMaker";

    /**
     * This is static, so the choice outlives each rebuild and is shared by every caller.
     */
    private static View lastDefaultView = null;

    /**
     * Returns the chosen hospital view, or null when no row has been made or it was empty.
     */
    public static View getLastDefaultView() {
        return lastDefaultView;
    }

    /**
     * Replaces the views in container with one per hospital, in list order. The hospital chosen
     * before stays chosen when it is still in the list; otherwise the first one is.
     */
    public static void makeViews(Activity activity, LinearLayout container, List<Hospital> hospitals) {
        Hospital lastHospital = null;
        if (lastDefaultView != null) {
            // The hospital is read before the views are cleared, because the old view is removed
            // from the container next.
            lastHospital = (Hospital) lastDefaultView.getTag();
        }
        // Cleared so that setDefaultView does not restyle a removed view, and so that an empty
        // list leaves nothing chosen.
        lastDefaultView = null;
        container.removeAllViews();

        View chosenView = null;
        // Converted from dp; for example 12 dp is 24 px at density 2.
        int padding = UIUtil.convertDiptoPix(activity, 12);
        int margin = UIUtil.convertDiptoPix(activity, 4);

        for (Hospital hospital : hospitals) {
            TextView textView = new TextView(activity);
            textView.setText(hospital.getName());
            textView.setTag(hospital);
            textView.setTextColor(activity.getResources().getColor(android.R.color.primary_text_light));
            textView.setPadding(padding, padding, padding, padding);
            textView.setBackgroundResource(R.drawable.hospital_view_unchosen);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            container.addView(textView, params);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDefaultView(v);
                }
            });

            // The first view is the fallback. A later view whose hospital equals the old one, by
            // id, replaces it. A null lastHospital never matches.
            if (chosenView == null || hospital.equals(lastHospital)) {
                chosenView = textView;
            }
        }

        // With an empty list nothing is chosen, and getLastDefaultView stays null.
        if (chosenView != null) {
            setDefaultView(chosenView);
        }
    }

    /**
     * Marks v as the chosen hospital view and unmarks the one chosen before.
     */
    private static void setDefaultView(View v) {
        // The old view is unmarked before v is marked, so choosing the same view again leaves it
        // marked.
        if (lastDefaultView != null) {
            lastDefaultView.setBackgroundResource(R.drawable.hospital_view_unchosen);
        }
        v.setBackgroundResource(R.drawable.hospital_view_chosen);
        lastDefaultView = v;
        Log.d(TAG, "chosen hospital: " + v.getTag());
    }
}
