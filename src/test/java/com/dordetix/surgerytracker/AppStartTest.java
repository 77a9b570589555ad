/*
 * Robolectric test of app start. It builds the launcher activity in the main package, follows it
 * to the core home screen, and checks what the first launch set up: a live trial, exactly one
 * seeded hospital named by hospital_0, and that hospital as the tag of the home's first hospital
 * entry.
 */
package com.dordetix.surgerytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordetix.surgerytracker.core.AppUserData;
import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.db.HospitalDAO;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: the launcher activity hands on to the home screen, whose first
 * launch seeds the default hospital and starts the trial.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void launcherOpensHomeWithSeededHospitalAndTrial() {
    android.content.Context context = RuntimeEnvironment.getApplication();
    // Before any launch there is no account, so it counts as expired.
    assertTrue(AppUserData.isExpired(context));

    com.dordetix.surgerytracker.main.MainActivity launcher =
        Robolectric.buildActivity(com.dordetix.surgerytracker.main.MainActivity.class).setup().get();
    // The launcher only hands on: it finishes and starts the core home activity.
    assertTrue(launcher.isFinishing());
    com.dordetix.surgerytracker.core.MainActivity home = TestApp.startNext(launcher);

    assertFalse(AppUserData.isExpired(context));
    List<Hospital> hospitals = new HospitalDAO(context).getAll(false);
    assertEquals(1, hospitals.size());
    assertEquals(context.getString(R.string.hospital_0), hospitals.get(0).getName());

    LinearLayout row = (LinearLayout) home.findViewById(R.id.hospitalLinearLayout);
    // The first child of the hospital row is tagged with the seeded Hospital itself.
    assertEquals(hospitals.get(0), row.getChildAt(0).getTag());
    assertNotNull(home.findViewById(R.id.menuDrawerHome));
    TextView about = (TextView) home.findViewById(R.id.menuDrawerAbout);
    assertEquals(context.getString(R.string.menu_about), about.getText().toString());
  }
}
