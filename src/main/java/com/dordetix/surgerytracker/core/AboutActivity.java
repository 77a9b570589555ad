/*
 * Shows the about screen inside the navigation drawer: the installed version name, a tappable
 * website link, and a dialog listing open-source libraries. Menu selections go first to AppHelper
 * for the shared about and feedback items, then to this activity's own items. The drawer created
 * in onCreate is shared with the back and home handling, which close or toggle it rather than
 * leaving the screen while it is open.
 */
package com.dordetix.surgerytracker.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dordetix.surgerytracker.util.MenuDrawerUtil;
import com.dordetix.surgerytracker.util.UIUtil;

import java.util.ArrayList;

import net.simonvt.menudrawer.MenuDrawer;

public class AboutActivity extends SherlockActivity {
    private static final String TAG = "surgerytracker.AboutActivity";
    /**
     * Set in onCreate and used by onBackPressed and the home item, so neither may run before
     * onCreate.
     */
    private MenuDrawer menuDrawer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the about layout inside the drawer, so the views looked up below come from that
        // layout.
        menuDrawer = MenuDrawerUtil.setupMenu(this,
                R.layout.activity_about, R.layout.menu_drawer_main);

        // Shown as is if the package lookup fails.
        String app_ver = "0.0";
        try {
            app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Error: " + ex);
        }

        final TextView versionTextView = (TextView) findViewById(R.id.fl_main_version);
        versionTextView.setText(app_ver);

        final TextView urlTextView = (TextView) findViewById(R.id.fl_main_url);
        // The anonymous listener needs the activity to resolve the website string.
        final Activity activity = this;
        urlTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(activity.getString(R.string.app_website)));
                startActivity(browserIntent);
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Global items such as about and feedback are handled there first; only unhandled items
        // reach the checks below.
        boolean flag = AppHelper.onOptionsItemSelected(item, this);
        if (!flag) {
            int itemId = item.getItemId();
            // With a static drawer visible the home button closes the screen; otherwise it opens
            // or closes the sliding drawer.
            if (itemId == android.R.id.home) {
                if (UIUtil.isShowStaticMenuDrawer(this)) {
                    finish();
                } else {
                    menuDrawer.toggleMenu();
                }
            } else if (itemId == R.id.menu_submit) {
                finish();
            } else if (itemId == R.id.menu_licenses) {
                showLicenseNotices();
            }
            // The returned flag is the superclass result, also for the items handled just above.
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    public void onBackPressed() {
        // Back first closes a drawer that is open or still opening; only a closed drawer lets back
        // leave the screen.
        final int drawerState = menuDrawer.getDrawerState();
        if (drawerState == MenuDrawer.STATE_OPEN
                || drawerState == MenuDrawer.STATE_OPENING) {
            menuDrawer.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void showLicenseNotices() {
        // The ArrayAdapter shows each entry through toString, so the row text is the name, a blank
        // line and the project address.
        class LibData {
            public String name;
            public String web;
            public String url;

            LibData(String name, String web, String url) {
                this.name = name;
                this.web = web;
                this.url = url;
            }

            @Override
            public String toString() {
                return this.name + "\n \n" + this.web;
            }
        }

        // Final so the click listener can read it; list positions match adapter positions because
        // the adapter wraps this same list.
        final ArrayList<LibData> libraries = new ArrayList<LibData>();

        libraries
                .add(new LibData(
                        "ActionBarSherlock",
                        "http://actionbarsherlock.com/",
                        "https://github.com/JakeWharton/ActionBarSherlock/blob/master/LICENSE.txt"));
        libraries
                .add(new LibData(
                        "Android MenuDrawer",
                        "https://github.com/SimonVT/android-menudrawer",
                        "https://github.com/SimonVT/android-menudrawer/blob/master/LICENSE"));
        libraries.add(new LibData("AChartEngine",
                "https://github.com/metachris/android-apprater",
                "http://www.apache.org/licenses/LICENSE-2.0"));
        libraries.add(new LibData("Android AppRater",
                "https://github.com/codechimp-org/AppRater",
                "http://www.apache.org/licenses/LICENSE-2.0"));
        libraries
                .add(new LibData(
                        "DevsmartLib-Android",
                        "https://github.com/dinocore1/DevsmartLib-Android",
                        "https://github.com/dinocore1/DevsmartLib-Android/blob/master/readme.txt"));
        libraries.add(new LibData("PhotoView",
                "https://github.com/chrisbanes/PhotoView",
                "http://www.apache.org/licenses/LICENSE-2.0"));

        final Activity activity = this;
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_layout_licenses);
        dialog.setTitle("Open-source licenses");

        final ListView listView = (ListView) dialog.findViewById(R.id.list);
        ArrayAdapter<LibData> ad = new ArrayAdapter<LibData>(this,
                R.layout.dialog_layout_licenses_row, R.id.singleItem, libraries);
        listView.setAdapter(ad);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                LibData libData = libraries.get(position);
                Log.d(TAG, "Got: " + libData.name);
                // Addresses starting with "http" open in the browser; any other value is shown as
                // plain notice text in an alert. Each of the six entries above starts with "http".
                if (libData.url.startsWith("http")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(libData.url));
                    startActivity(browserIntent);
                } else {
                    AlertDialog.Builder LicenseDialog = new AlertDialog.Builder(
                            activity);
                    LicenseDialog
                            .setTitle(getString(R.string.licenses_legal_notices));
                    LicenseDialog.setMessage(libData.url);
                    LicenseDialog.show();
                }
            }
        });

        // The dialog stays open after a library is opened; only this button dismisses it.
        final Button closeBtn = (Button) dialog.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
