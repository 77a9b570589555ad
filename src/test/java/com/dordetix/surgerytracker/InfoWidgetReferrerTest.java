/*
 * Robolectric tests that drive the About, Feedback, home-screen widget and install-referrer paths
 * and check the intents these screens and receivers start, rather than any screen that would open.
 * The screens are reached from the home activity's drawer through the TestApp helpers. The private
 * helpers viewed and clicked each take the next started intent off Robolectric's queue, so each
 * click that starts something is followed by exactly one read. Two pieces of static state outlive
 * a single test, so they are handled explicitly: the feedback test clears the PhoneInfo singleton
 * by reflection, and the referrer test removes its observer from the shared observable in a
 * finally block.
 */
package com.dordetix.surgerytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dordetix.surgerytracker.analytics.CustomCampaignTrackingReceiver;
import com.dordetix.surgerytracker.core.AboutActivity;
import com.dordetix.surgerytracker.core.AddSurgeryActivity;
import com.dordetix.surgerytracker.core.FeedbackActivity;
import com.dordetix.surgerytracker.core.MainActivity;
import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.widget.SurgeryTrackerWidgetProvider;
import com.dordetix.surgerytracker.util.PhoneInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * About, Feedback, the home-screen widget and the store's install referrer.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoWidgetReferrerTest {
  /**
   * The Robolectric application, used here for resource strings, the telephony service and sending
   * broadcasts.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  /** Job: About shows the package's version, opens the website, and lists the licences, each opening its address. */
  @Test
  public void aboutShowsVersionWebsiteAndLicences() {
    MainActivity home = TestApp.startHome();
    home.findViewById(R.id.menuDrawerAbout).performClick();
    AboutActivity about = TestApp.startNext(home);
    // The version label must match this exact name, so it changes with every release of the
    // package.
    assertEquals("1.1.03", ((TextView) about.findViewById(R.id.fl_main_version)).getText().toString());
    about.findViewById(R.id.fl_main_url).performClick();
    // The website entry must start a view intent whose data equals the app_website resource parsed
    // as a Uri.
    assertEquals(Uri.parse(context.getString(R.string.app_website)), viewed(about));

    // clickMenuItem calls the activity's menu handler directly, with no visible menu, and the
    // licences dialog it opens becomes the latest dialog.
    shadowOf(about).clickMenuItem(R.id.menu_licenses);
    Dialog licences = ShadowDialog.getLatestDialog();
    ListView list = (ListView) licences.findViewById(R.id.list);
    // Each item's text is the name, a line holding one space, and the address, as item 0 shows.
    assertEquals(6, list.getAdapter().getCount());
    assertEquals("ActionBarSherlock\n \nhttp://actionbarsherlock.com/", list.getAdapter().getItem(0).toString());
    // Position 1 is the second licence, and clicking it must start a view intent for that
    // licence's page.
    list.performItemClick(null, 1, 1);
    assertEquals(Uri.parse("https://github.com/SimonVT/android-menudrawer/blob/master/LICENSE"), viewed(about));
    // The close button must dismiss the dialog rather than only hide its list.
    licences.findViewById(R.id.closeBtn).performClick();
    assertFalse(licences.isShowing());
  }

  /** Job: Feedback opens the store page, a mail with the version and the phone, and the community page; a phone that first refuses its state is read again. */
  @Test
  public void feedbackOpensStoreMailAndCommunity() throws Exception {
    // PhoneInfo caches one instance in a static field; clearing it here forces a fresh read under
    // the permission set below instead of reusing one left by an earlier test.
    Field once = PhoneInfo.class.getDeclaredField("instance");
    once.setAccessible(true);
    once.set(null, null);
    TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // With the read-phone-state permission refused, the first read of the phone's details throws
    // SecurityException.
    shadowOf(phone).setReadPhoneStatePermission(false);
    MainActivity home = TestApp.startHome();
    home.findViewById(R.id.menuDrawerFeedback).performClick();
    FeedbackActivity feedback = TestApp.startNext(home);
    feedback.findViewById(R.id.market_logo).performClick();
    // The store address is the market_link prefix followed directly by the package name, with
    // nothing between them.
    assertEquals(Uri.parse(context.getString(R.string.market_link) + context.getString(R.string.app_package_name)),
        viewed(feedback));

    // The first contact click must let the SecurityException escape; fail() catches the case where
    // it does not, and only then is the permission granted.
    try {
      feedback.findViewById(R.id.feedback_desc_contactus).performClick();
      fail();
    } catch (SecurityException refused) {
      shadowOf(phone).setReadPhoneStatePermission(true);
    }
    // This second click succeeding shows that the refused read was not kept, so the details are
    // read again.
    feedback.findViewById(R.id.feedback_desc_contactus).performClick();
    Intent chooser = shadowOf(feedback).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser carries the actual mail intent in EXTRA_INTENT, so the subject and body are read
    // from that inner intent.
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    String subject = context.getString(R.string.feedback_email_subject) + "1.1.03";
    assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
    String body = mail.getStringExtra(Intent.EXTRA_TEXT);
    // The body is passed as the assertion message so a failure prints it; the body opens with the
    // subject and then holds the make, model and Android release.
    assertTrue(body, body.startsWith(subject));
    assertTrue(body, body.contains("Phone Make/Model: " + Build.MANUFACTURER + " " + Build.MODEL));
    assertTrue(body, body.contains("Android Version: " + Build.VERSION.RELEASE));

    feedback.findViewById(R.id.feedback_desc_imageview).performClick();
    // The image opens a chooser of its own, separate from the mail one above.
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(feedback).getNextStartedActivity().getAction());
    feedback.findViewById(R.id.gplus_text).performClick();
    // Only the host of the community page is checked, not its full path.
    assertEquals("plus.google.com", viewed(feedback).getHost());
  }

  /** Job: every placed widget opens home from its logo and name, and add-surgery camera-first or from the case sheet. */
  @Test
  public void everyPlacedWidgetOpensItsFourTargets() {
    AppWidgetManager widgets = AppWidgetManager.getInstance(context);
    // Two widgets from the same provider and layout get distinct ids, and the loop checks that
    // every one of them is wired, not just the first.
    int first = shadowOf(widgets).createWidget(SurgeryTrackerWidgetProvider.class, R.layout.widget_layout_1);
    int second = shadowOf(widgets).createWidget(SurgeryTrackerWidgetProvider.class, R.layout.widget_layout_1);
    for (int id : new int[] {first, second}) {
      View widget = shadowOf(widgets).getViewFor(id);
      for (int home : new int[] {R.id.widget_logo, R.id.widget_name}) {
        assertEquals(MainActivity.class.getName(), clicked(widget, home).getComponent().getClassName());
      }
      Intent camera = clicked(widget, R.id.widget_camera_logo);
      assertEquals(AddSurgeryActivity.class.getName(), camera.getComponent().getClassName());
      // The camera entry and the case-sheet entry open the same activity and differ only in the
      // actionOnLoad extra; only the case sheet's actionSrc extra is checked.
      assertEquals("addSurgeryCameraButton", camera.getStringExtra("actionOnLoad"));
      Intent sheet = clicked(widget, R.id.widget_casesheet_logo);
      assertEquals(AddSurgeryActivity.class.getName(), sheet.getComponent().getClassName());
      assertEquals("addSurgeryButton", sheet.getStringExtra("actionOnLoad"));
      assertEquals("Widget", sheet.getStringExtra("actionSrc"));
    }
  }

  /** Job: the store's referrer broadcast is kept decoded and observed; one with no referrer stores nothing. */
  @Test
  public void installReferrerIsKeptDecodedAndObserved() {
    // Collects every value passed to update, in order, so the test can check both whether a
    // notification happened and what it carried.
    final List<Object> seen = new ArrayList<Object>();
    Observer observer = new Observer() {
      @Override public void update(Observable o, Object referrer) {
        seen.add(referrer);
      }
    };
    CustomCampaignTrackingReceiver.getObservable().addObserver(observer);
    try {
      // A referrer broadcast without the "referrer" extra; idling the main looper runs the
      // receiver before the assertions.
      context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(CustomCampaignTrackingReceiver.getReferrer(context));
      assertTrue(seen.isEmpty());

      context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
          .putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Dmail"));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("utm_source=news&utm_medium=mail", CustomCampaignTrackingReceiver.getReferrer(context));
      assertEquals("utm_source=news&utm_medium=mail", seen.get(0));
    } finally {
      // The observable is static, so the observer is removed even when an assertion fails, so it
      // cannot collect values in later tests.
      CustomCampaignTrackingReceiver.getObservable().deleteObserver(observer);
    }
  }

  /**
   * Takes the next started intent, requires it to be ACTION_VIEW and returns its data; if nothing
   * was started the intent is null and the call throws.
   */
  private static Uri viewed(Activity activity) {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    return intent.getData();
  }

  /**
   * Widget clicks have no activity of their own, so the started intent is read from the
   * application's shadow instead.
   */
  private Intent clicked(View widget, int id) {
    widget.findViewById(id).performClick();
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }
}
