package com.dorvefen.dialerlockscreen.widget1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvefen.androidphonedialercompatlib.PhoneDialer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/*
 * This class manages the settings menu where users can choose which phone app
 * to use as default.
 *
 */


public class WidgetSettingsActivity extends Activity implements AdapterView.OnItemSelectedListener {

    private FrameLayout mAdFrameLayout;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_settings);

        // Obtain SharedPreferences variables
        final SharedPreferences prefs = getSharedPreferences("com.dorvefen.dialerlockscreen.widget1.pref", MODE_PRIVATE);
        // One editor serves both checkbox listeners, and each apply() writes whatever that editor
        // holds, so a toggle of either box saves both pending values.
        final SharedPreferences.Editor editor = prefs.edit();
        // These defaults, linkChecked true and useQuery false, must match the defaults other
        // readers of the same preference file use.
        boolean linkChecked = prefs.getBoolean("linkChecked",true);
        boolean queryChecked = prefs.getBoolean("useQuery",false);

        // Set up checkbox for the linkChecked setting.

        CheckBox checkBox = (CheckBox) findViewById(R.id.linkedBox);
        checkBox.setChecked(linkChecked);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("linkChecked",isChecked);
                editor.apply();
            }
        });

        // Set up setting to use query in calling.

        CheckBox queryCheckBox = (CheckBox) findViewById(R.id.checkBoxQuery);
        queryCheckBox.setChecked(queryChecked);
        queryCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("useQuery",isChecked);
                editor.apply();
            }
        });

        // List "Default" and the installed phone apps, with the stored choice selected. It is
        // selected before the listener is set, so opening the screen stores nothing.
        List<String> phoneApps = new ArrayList<>();
        phoneApps.add("Default");
        phoneApps.addAll(new PhoneDialer(this).getInstalledPhonesByName());
        Spinner phoneAppSpinner = (Spinner) findViewById(R.id.phoneAppSpinner);
        phoneAppSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, phoneApps));
        phoneAppSpinner.setSelection(Math.max(0, phoneApps.indexOf(prefs.getString("appChoice", "Default"))), false);
        phoneAppSpinner.setOnItemSelectedListener(this);

        // Discuss how to find lockscreen widgets on a particular model
        // and provide link to Google search on models.

        String model = Build.MODEL;
        TextView searchUrlView = (TextView) findViewById(R.id.searchURL);
        // This covers API 20 and above. KitKat (19) and earlier keep the help text the layout
        // already holds.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            TextView helpEnable = (TextView) findViewById(R.id.helpEnable);
            helpEnable.setText(getString(R.string.OverKitKat));
        }
        // The query string must stay the same as the one searchClick opens.
        String searchUrl = "https://www.google.com/search?q=how+to+enable+lock+screen+widgets+"+Build.MODEL;
        searchUrlView.setText(searchUrl);
        searchUrlView.setMovementMethod(LinkMovementMethod.getInstance());

        // Load the AdView for the settings page.
        mAdFrameLayout = (FrameLayout) findViewById(R.id.banner_adframe);
        // This drops any earlier banner so the frame never holds more than one AdView.
        if(mAdView!=null) {
            mAdFrameLayout.removeView(mAdView);
            mAdView.destroy();
        }
        mAdView = new AdView(this);
        mAdView.setAdUnitId(getString(R.string.settings_banner_ad_unit_id));
        mAdFrameLayout.addView(mAdView);

        // Set size of banner.

        mAdView.setAdSize(AdSize.SMART_BANNER);


        // Load new AdRequest.

        AdRequest.Builder adBuilder = new AdRequest.Builder();
        // These devices get test ads instead of live ones.
        adBuilder.addTestDevice("25B29C3AB63F4C6C54A2B308D41C06B3")
                .addTestDevice("EADBFC746EA16C93F21B71619155FA6B")
                .addTestDevice("90240F2A31F60741EC3EFF3541737E4F");

        mAdView.loadAd(adBuilder.build());
    }

    /**
     * Releases the banner with the screen.
     */
    @Override
    protected void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    /**
     *
     * @param v
     *
     * onClick method for search link.
     *
     */

    public void searchClick(View v){
        // This is the same query shown in the searchURL text.
        Intent searchLink = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.google.com/search?q=how+to+enable+lock+screen+widgets+"+Build.MODEL));
        startActivity(searchLink);
    }

    /**
     *
     * @param v
     *
     * onClick link to Freepik.com
     *
     */

    public void freepikClick(View v){
        Intent fPLink = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.freepik.com"));
        startActivity(fPLink);
    }

    /**
     *
     * @param v
     *
     * onClick link to Flaticon.com
     *
     */

    public void flaticonClick(View v){
        Intent flLink = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.flaticon.com"));
        startActivity(flLink);
    }

    /**
     *
     * @param v
     *
     * onClick link to the Creative Commons license.
     *
     */

    public void creativecommonsClick(View v){
        Intent ccLink = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://creativecommons.org/licenses/by/3.0/"));
        startActivity(ccLink);
    }


    /**
     *
     * Stores the chosen application for dialing in the appChoice preference.
     *
     */

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        final SharedPreferences prefs = getSharedPreferences("com.dorvefen.dialerlockscreen.widget1.pref", MODE_PRIVATE);
        final SharedPreferences.Editor editor= prefs.edit();

        // The cast needs the spinner's items to be Strings. The stored value is read back as
        // appChoice when a row is dialed.
        editor.putString("appChoice",(String) parent.getItemAtPosition(pos));
        editor.apply();

    }

    /**
     * With nothing selected, the earlier appChoice stays in place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Nothing to do.
    }
}
