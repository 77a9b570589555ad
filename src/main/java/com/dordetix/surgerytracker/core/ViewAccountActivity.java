package com.dordetix.surgerytracker.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dordetix.surgerytracker.core.iab.STBilling;
import com.dordetix.surgerytracker.util.MenuDrawerUtil;
import com.dordetix.surgerytracker.util.UIUtil;

import java.text.DateFormat;
import java.util.Date;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * Shows the account type and the trial's expiry date, with a button that starts the purchase of
 * "classic" through STBilling.
 */
public class ViewAccountActivity extends SherlockActivity {
    private static final String TAG = "surgerytracker.ViewAccountActivity";
    private MenuDrawer menuDrawer = null;

    private TextView accountTypeTextView = null;
    private TextView expiryDateTextView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupMenu must run before the findViewById calls below, which look views up in the
        // layout it installs.
        menuDrawer = MenuDrawerUtil.setupMenu(this, R.layout.activity_view_account, R.layout.menu_drawer_main);

        accountTypeTextView = (TextView) findViewById(R.id.accountTypeTextView);
        expiryDateTextView = (TextView) findViewById(R.id.expiryDateTextView);
        Button buyClassicButton = (Button) findViewById(R.id.buyClassicButton);

        // The purchase flow needs the billing tracker and a helper whose setup has finished. init
        // sets the tracker as the home screen does (this screen may open without it, after a
        // restart); setup starts here when no helper exists yet (for example after the home
        // screen disposed of it).
        STBilling.init(this);
        if (!STBilling.isInitGood()) {
            STBilling.initIAB(this, getApplicationContext());
        }

        final Activity activity = this;
        buyClassicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper set up above handles this flow. Its result comes back through
                // onActivityResult below.
                STBilling.launchClassicPurchaseFlow(activity, "");
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void updateUI() {
        String accountType = AppUserData.getCachedAccountType(this);
        // Epoch milliseconds. Below it is shown as a date only, without time, in the device's
        // locale and time zone.
        long expiryDate = AppUserData.getExpiryDate(this);
        Log.d(TAG, "accountType: " + accountType + " expiryDate: " + expiryDate);

        // The account type is whatever string is cached, put into the resource's format as given.
        accountTypeTextView.setText(getString(R.string.view_account_type, accountType));
        expiryDateTextView.setText(getString(R.string.view_account_expiry_date,
                DateFormat.getDateInstance().format(new Date(expiryDate))));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the purchase result first; anything else goes to the superclass.
        if (!STBilling.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Uses the view_account menu. Its menu_submit item only finishes this screen.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.view_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = AppHelper.onOptionsItemSelected(item, this);
        if (!flag) {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                // With a static drawer, Up simply finishes (no parent is declared for this
                // screen); otherwise it toggles the drawer.
                if (UIUtil.isShowStaticMenuDrawer(this)) {
                    finish();
                } else {
                    menuDrawer.toggleMenu();
                }
                flag = true;
            } else if (itemId == R.id.menu_submit) {
                finish();
            } else {
                flag = super.onOptionsItemSelected(item);
            }
        }
        return flag;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open or opening drawer before leaving the screen.
        final int drawerState = menuDrawer.getDrawerState();
        if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
            menuDrawer.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the cached account type and expiry again on each resume, so the screen shows their
        // current values whenever it returns.
        updateUI();
    }
}
