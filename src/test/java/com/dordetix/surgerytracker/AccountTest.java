/*
 * Robolectric tests of the account screen, the stored account state in AppUserData and the
 * "classic" purchase. Each test starts the home screen through TestApp, whose first launch starts
 * the trial, then drives the screen or the purchase listener and reads the result back from
 * AppUserData. A Buy click is followed by idling the main looper so that billing callbacks run,
 * and its outcome is checked through the trial state and a "GoogleAnalytics" log line. One test
 * resets STBilling's static fields by reflection to imitate a new process. Another writes account
 * values and relaunches home to see how start-up settles them.
 */
package com.dordetix.surgerytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.dordetix.surgerytracker.core.AddSurgeryActivity;
import com.dordetix.surgerytracker.core.AppUserData;
import com.dordetix.surgerytracker.core.MainActivity;
import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.ViewAccountActivity;
import com.dordetix.surgerytracker.core.iab.ClassicPurchaseFinishedListener;
import com.dordetix.surgerytracker.core.iab.STBilling;
import com.dordetix.surgerytracker.core.iab.playv3.util.IabResult;
import com.dordetix.surgerytracker.core.iab.playv3.util.Purchase;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screen and the purchase of "classic", whose billing service answers unpaid here.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

  /** The drawer opens the account screen: it shows the trial and its end, and a purchase that fails leaves the trial. */
  @Test
  public void accountShowsTrialAndFailedPurchaseKeepsIt() {
    // The first home launch starts the trial, so the account screen must read "trial".
    MainActivity home = TestApp.startHome();
    home.findViewById(R.id.menuDrawerViewAccount).performClick();
    // startNext builds the activity that the drawer click asked to start.
    ViewAccountActivity account = TestApp.startNext(home);

    TextView type = (TextView) account.findViewById(R.id.accountTypeTextView);
    TextView expiry = (TextView) account.findViewById(R.id.expiryDateTextView);
    assertEquals(account.getString(R.string.view_account_type, "trial"), type.getText().toString());
    // The expected text uses the default date format on the stored expiry, so the screen must
    // format the date the same way to pass.
    String end = DateFormat.getDateInstance().format(new Date(AppUserData.getExpiryDate(account)));
    assertEquals(account.getString(R.string.view_account_expiry_date, end), expiry.getText().toString());

    buyIsAnsweredUnpaid(account);
  }

  /** After the process starts anew on the add-surgery form, the account screen's Buy is answered unpaid too. */
  @Test
  public void buyAfterProcessRestartWithoutHomeKeepsTrial() throws Exception {
    // The expiry is recorded before the purchase attempt so that the end of the test can prove the
    // attempt left the trial window unchanged.
    Context context = TestApp.startHome();
    long expiry = AppUserData.getExpiryDate(context);
    // Nulling STBilling's static helper and tracker imitates a process that starts fresh.
    // getDeclaredField throws NoSuchFieldException if a name does not match a declared field,
    // which fails the test.
    for (String field : new String[] {"mHelper", "tracker"}) {
      Field f = STBilling.class.getDeclaredField(field);
      f.setAccessible(true);
      f.set(null, null);
    }
    // f.set(null, false) autoboxes to Boolean. Reflection unboxes it for a primitive boolean
    // field, so every flag starts false.
    for (String field : new String[] {"isReady", "wasInitError", "classicPurchased"}) {
      Field f = STBilling.class.getDeclaredField(field);
      f.setAccessible(true);
      f.set(null, false);
    }
    // The form is built directly, not from home, so no home start-up runs again after the reset.
    AddSurgeryActivity form = Robolectric.buildActivity(AddSurgeryActivity.class).setup().get();
    form.findViewById(R.id.menuDrawerViewAccount).performClick();
    ViewAccountActivity account = TestApp.startNext(form);

    buyIsAnsweredUnpaid(account);
    assertEquals(expiry, AppUserData.getExpiryDate(context));
  }

  /**
   * Shared check for both Buy tests: an unpaid answer must leave the account a live trial and must
   * report the classic purchase error.
   */
  private static void buyIsAnsweredUnpaid(ViewAccountActivity account) {
    account.findViewById(R.id.buyClassicButton).performClick();
    // Idling runs the billing callbacks posted to the main looper before the state is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("trial", AppUserData.getCachedAccountType(account));
    assertFalse(AppUserData.isExpired(account));
    // ShadowLog captures Log calls. The |= keeps reported true once any hit under the tag carries
    // the error label.
    boolean reported = false;
    for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("GoogleAnalytics")) {
      reported |= hit.msg.contains("label=purchase_classic_error");
    }
    assertTrue(reported);
  }

  /** Rule: a later launch keeps a Play classic, and drops a key classic without its key app or a classic with no server type to the trial, whose window stays. */
  @Test
  public void laterLaunchSettlesTheStoredAccount() {
    Context context = TestApp.startHome();
    assertEquals("trial", AppUserData.getAccountType(context));
    long expiry = AppUserData.getExpiryDate(context);
    // The window is ended on purpose: a Play classic must still count as not expired after the
    // relaunch.
    AppUserData.setExpiryDate(context, System.currentTimeMillis() - 1000);
    account(context, "classic", "play_iab");
    // Each startHome is a later launch, so start-up settles whatever account values were stored
    // just before it.
    TestApp.startHome();
    assertEquals("classic", AppUserData.getCachedAccountType(context));
    assertFalse(AppUserData.isExpired(context));

    // The original window is restored so the test can prove that the drop to trial keeps it and
    // does not restart it.
    AppUserData.setExpiryDate(context, expiry);
    account(context, "classic", "app_key");
    TestApp.startHome();
    assertEquals(context.getString(R.string.pur_key_classic_missing), ShadowToast.getTextOfLatestToast());
    assertEquals("trial", AppUserData.getAccountType(context));
    assertEquals("trial", AppUserData.getCachedAccountType(context));
    assertNull(AppUserData.getPurchaseType(context));
    assertEquals(expiry, AppUserData.getExpiryDate(context));

    // A cached "classic" with no stored account type is the "no server type" case, which must fall
    // back to the trial.
    AppUserData.setCachedAccountType(context, "classic");
    AppUserData.setAccountType(context, null);
    TestApp.startHome();
    assertEquals("trial", AppUserData.getCachedAccountType(context));
    assertEquals(expiry, AppUserData.getExpiryDate(context));
  }

  /** isExpired: no or an unknown account type and an ended trial are expired; classic never. */
  @Test
  public void isExpiredForTrialClassicAndUnknownAccounts() {
    // Before any launch no account type is stored, and that already counts as expired.
    Context context = RuntimeEnvironment.getApplication();
    assertTrue(AppUserData.isExpired(context));
    TestApp.startHome();
    assertFalse(AppUserData.isExpired(context));
    AppUserData.setExpiryDate(context, System.currentTimeMillis() - 1000);
    assertTrue(AppUserData.isExpired(context));
    AppUserData.setCachedAccountType(context, "classic");
    assertFalse(AppUserData.isExpired(context));
    // An unknown type such as "gold" counts as expired, like no type at all.
    AppUserData.setCachedAccountType(context, "gold");
    assertTrue(AppUserData.isExpired(context));
  }

  /**
   * The cached and stored types get the same value, and the purchase type tells start-up which
   * classic it is.
   */
  private static void account(Context context, String type, String purchaseType) {
    AppUserData.setCachedAccountType(context, type);
    AppUserData.setAccountType(context, type);
    AppUserData.setPurchaseType(context, purchaseType);
  }

  /** A finished purchase of "classic" makes the account classic; an unknown one grants nothing. */
  @Test
  public void onlyClassicPurchaseGrantsClassic() {
    MainActivity home = TestApp.startHome();
    // The listener is wired by hand with the context and the application's tracker before
    // onIabPurchaseFinished is called.
    ClassicPurchaseFinishedListener listener = new ClassicPurchaseFinishedListener();
    listener.setContext(home);
    listener.setTracker(((com.dordetix.surgerytracker.core.MyApplication) home.getApplication()).getTracker());

    // Response 0 with an unknown product shows the unknown-purchase text followed by the product
    // name, and grants nothing.
    listener.onIabPurchaseFinished(new IabResult(0, "ok"), new Purchase("other"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(home.getString(R.string.unknown_iab_purchase) + "other", ShadowToast.getTextOfLatestToast());
    assertEquals("trial", AppUserData.getCachedAccountType(home));

    // No idle follows this call, so the cached type must change inside onIabPurchaseFinished
    // itself.
    listener.onIabPurchaseFinished(new IabResult(0, "ok"), new Purchase("classic"));
    assertEquals("classic", AppUserData.getCachedAccountType(home));
    // An expiry of 0 lies long in the past, yet classic is still not expired.
    AppUserData.setExpiryDate(home, 0);
    assertFalse(AppUserData.isExpired(home));
  }
}
