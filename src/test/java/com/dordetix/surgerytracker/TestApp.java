package com.dordetix.surgerytracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Runs the app as a user does under Robolectric: from the launcher, and then into each screen that
 * an activity starts.
 */
public class TestApp {

  /** The launcher activity, started as Android starts it; it hands on to the home screen. */
  public static com.dordetix.surgerytracker.core.MainActivity startHome() {
    Activity launcher = Robolectric
        .buildActivity(com.dordetix.surgerytracker.main.MainActivity.class).setup().get();
    return startNext(launcher);
  }

  /** Builds the activity that `from` started last, with the intent it was started with. */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> T startNext(Activity from) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    try {
      Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
      return Robolectric.buildActivity(cls, intent).setup().get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
