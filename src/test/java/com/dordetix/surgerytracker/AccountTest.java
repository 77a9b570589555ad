package com.dordetix.surgerytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.dordetix.surgerytracker.core.AppUserData;
import com.dordetix.surgerytracker.core.MainActivity;
import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.ViewAccountActivity;
import com.dordetix.surgerytracker.core.iab.ClassicPurchaseFinishedListener;
import com.dordetix.surgerytracker.core.iab.playv3.util.IabResult;
import com.dordetix.surgerytracker.core.iab.playv3.util.Purchase;

import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screen and the purchase of "classic", whose billing service answers unpaid here.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

  /** The drawer opens the account screen: it shows the trial and its end, and a purchase that fails leaves the trial. */
  @Test
  public void accountShowsTrialAndFailedPurchaseKeepsIt() {
    MainActivity home = TestApp.startHome();
    home.findViewById(R.id.menuDrawerViewAccount).performClick();
    ViewAccountActivity account = TestApp.startNext(home);

    TextView type = (TextView) account.findViewById(R.id.accountTypeTextView);
    TextView expiry = (TextView) account.findViewById(R.id.expiryDateTextView);
    assertEquals(account.getString(R.string.view_account_type, "trial"), type.getText().toString());
    String end = DateFormat.getDateInstance().format(new Date(AppUserData.getExpiryDate(account)));
    assertEquals(account.getString(R.string.view_account_expiry_date, end), expiry.getText().toString());

    account.findViewById(R.id.buyClassicButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("trial", AppUserData.getCachedAccountType(account));
    assertFalse(AppUserData.isExpired(account));
  }

  /** A finished purchase of "classic" makes the account classic; an unknown one grants nothing. */
  @Test
  public void onlyClassicPurchaseGrantsClassic() {
    MainActivity home = TestApp.startHome();
    ClassicPurchaseFinishedListener listener = new ClassicPurchaseFinishedListener();
    listener.setContext(home);
    listener.setTracker(((com.dordetix.surgerytracker.core.MyApplication) home.getApplication()).getTracker());

    listener.onIabPurchaseFinished(new IabResult(0, "ok"), new Purchase("other"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(home.getString(R.string.unknown_iab_purchase) + "other", ShadowToast.getTextOfLatestToast());
    assertEquals("trial", AppUserData.getCachedAccountType(home));

    listener.onIabPurchaseFinished(new IabResult(0, "ok"), new Purchase("classic"));
    assertEquals("classic", AppUserData.getCachedAccountType(home));
    AppUserData.setExpiryDate(home, 0);
    assertFalse(AppUserData.isExpired(home));
  }
}
