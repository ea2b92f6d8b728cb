/*
 * An Android activity that shows a phone dial pad, a three-tab pager of lists, and a button that
 * cycles through the installed phone apps. onCreate asks for any missing runtime permissions, and
 * the views are wired up in onCreateAfterPermissions, either at once or from the permission
 * callback once every permission is granted. Each key press updates a raw number and a formatted
 * display number, saves both through one shared SharedPreferences editor, resizes the entry text
 * and vibrates. The dial button passes the raw number and the chosen app name to PhoneDialer, then
 * clears the entry; onResume reloads the app choice and rebuilds the dialer.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.dorvefen.androidphonedialercompatlib.PhoneDialer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The dial pad is usable only after onCreateAfterPermissions has run, because every listener and
 * most fields (vibrator, typeFormatter, phoneDialer) are set there.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Rebuilt in onResume with the current useQuery preference, so the dial button always uses the
     * most recent instance.
     */
    private PhoneDialer phoneDialer;

    /**
     * Raw keyed characters, digits plus "*", "#" and "+", exactly as pressed; this is what gets
     * dialed.
     */
    private String phoneNumber;
    /**
     * Formatted text shown in the entry field, usually the AsYouTypeFormatter output for
     * phoneNumber.
     */
    private String displayNumber;
    private String phoneAppChoice = "Default";
    /**
     * Preference key that holds the chosen phone app: "appChoice" when linkChecked is true or
     * unset, otherwise "appChoiceCaller".
     */
    private String appChoiceKey;

    private String countryCode;
    private PhoneNumberUtil phoneNumberUtil;
    /**
     * Stateful formatter fed one character per key press; it must be cleared whenever phoneNumber
     * is reset or shortened, or its output drifts from the raw number.
     */
    private AsYouTypeFormatter typeFormatter;

    private SharedPreferences prefs;
    /**
     * Shared by every handler; puts stay pending until some handler calls apply, which then
     * commits all of them together.
     */
    private SharedPreferences.Editor editor;

    private Vibrator vibrator;
    private Context context;

    /**
     * Names of installed phone apps, queried again on each chooser click.
     */
    private List<String> phoneApps;

    private FloatingActionButton buttonDial;
    private FloatingActionButton buttonHide;
    private FloatingActionButton dialPadFab;
    private FrameLayout dialerWrapper;
    /**
     * Kept so that setup deferred to the permission callback still receives the bundle passed to
     * onCreate.
     */
    private Bundle lastSavedInstanceState;

    private ViewPager viewPager;

    private ViewPagerFragmentAdapter viewPagerFragmentAdapter;

    private boolean isTablet;

    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 47242;
    private static final int MY_PERMISSIONS_REQUEST_READ_CALL_LOG = 48724;
    private static final int MY_PERMISSIONS_REQUEST_USE_SIP = 190472;
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 283747;
    /**
     * The only request code that onRequestPermissionsResult handles; all missing permissions are
     * asked for together under it.
     */
    private static final int MY_PERMISSIONS_REQUEST_MULTIPLE = 258;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved before the permission check, because onRequestPermissionsResult has no bundle of
        // its own to pass on.
        lastSavedInstanceState = savedInstanceState;

        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("com.dorvefen.dialerlockscreen.widget1.pref", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // getActionBar can return null for themes without an action bar; the resulting
        // NullPointerException is caught and ignored.
        try { getActionBar().hide(); }
        catch (NullPointerException npe) {

        }

        // When permissions are missing, setup waits for onRequestPermissionsResult, which runs it
        // if all are granted or finishes the activity otherwise.
        if(checkPermissions()) onCreateAfterPermissions(savedInstanceState);

    }

    /**
     * Returns true only when all four permissions are already granted. Otherwise it requests just
     * the missing ones in a single batch and returns false; for example, with only READ_CALL_LOG
     * missing the request array holds that one entry.
     */
    protected boolean checkPermissions() {

        boolean onCreateNow = true;

        List<String> neededPermissions = new ArrayList<String>();

        int hasCallPhonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.CALL_PHONE);
        }

        int hasCallHistoryPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
        if (hasCallHistoryPermission != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.READ_CALL_LOG);
        }

        int hasContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (hasContactsPermission != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.READ_CONTACTS);
        }

        int hasUseSipPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.USE_SIP);
        if (hasUseSipPermission != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.USE_SIP);
        }

        if(neededPermissions.size() > 0) {
            onCreateNow = false;
            ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[neededPermissions.size()]), MY_PERMISSIONS_REQUEST_MULTIPLE);
        }

        return onCreateNow;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_MULTIPLE:
            {
                // An interrupted request returns empty arrays and counts as a denial.
                boolean abort = grantResults.length == 0;
                // Each denied permission gets its own toast, so two denials show two messages
                // before the activity finishes.
                for(int i=0;i < permissions.length;i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Permission " + permissions[i] + " is required", Toast.LENGTH_LONG).show();
                        abort = true;
                    }
                }
                if(!abort) onCreateAfterPermissions(lastSavedInstanceState);
                else finish();
            }
        }
    }

    /**
     * Reads the colors for the tab underlines, then binds the dial, hide, number, delete, chooser,
     * tab and overflow-menu views.
     */
    protected void onCreateAfterPermissions(Bundle savedInstanceState) {

        final int whiteColor = getResources().getColor(R.color.white_color);
        final int selectedColor = getResources().getColor(R.color.selector_color);

        // firstUpdate defaults to true, so the intro image and ConfService start when the key is
        // absent.
        boolean firstUpdate = prefs.getBoolean("firstUpdate", true);
        boolean useQuery = prefs.getBoolean("useQuery", false);

        if(firstUpdate) {
            final ImageView introImage = (ImageView)findViewById(R.id.intro_image);
            introImage.setVisibility(View.VISIBLE);
            // Hides the intro image and removes it from the main layout five seconds after it is
            // posted.
            Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    introImage.setVisibility(View.INVISIBLE);
                    CoordinatorLayout coordinatorLayout = (CoordinatorLayout)findViewById(R.id.main_content);
                    coordinatorLayout.removeView(introImage);
                }
            };
            Handler mHandler = new Handler();
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable,5000);
            startService(new Intent(this, ConfService.class));
            isTablet = prefs.getBoolean("isTablet", false);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from Lollipop on, so older versions keep the default
            // status bar.
            getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));
        }

        dialerWrapper = (FrameLayout) findViewById(R.id.dialer_wrapper);
        buttonDial = (FloatingActionButton) findViewById(R.id.dial_button_main);
        buttonDial.setImageDrawable(getResources().getDrawable(R.drawable.ic_phone_black_24dp));

        buttonDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(20);
                // lastDialed is saved before the number is cleared; the apply further down commits
                // it together with the cleared values.
                editor.putString("lastDialed", phoneNumber);
                // The app name is read fresh from prefs under appChoiceKey, not from the
                // phoneAppChoice field.
                phoneDialer.dialByName(phoneNumber, prefs.getString(appChoiceKey, "Default"));

                phoneNumber = "";
                displayNumber = "";
                // Clearing the formatter makes the next key start a new number instead of
                // extending the dialed one.
                typeFormatter.clear();
                editor.putString("phoneNumber", phoneNumber);
                editor.putString("displayNumber", displayNumber);
                editor.apply();
                resizeText();
                ((TextView) findViewById(R.id.dialer_entry_main)).setText(displayNumber);
            }
        });

        dialPadFab = (FloatingActionButton) findViewById(R.id.main_dial_pad_fab);
        // Starts hidden because the pad starts expanded; the hide and show handlers below swap
        // these buttons.
        dialPadFab.hide();

        buttonHide = (FloatingActionButton) findViewById(R.id.main_dialHide_button);

        if(buttonDial != null) {
            ViewGroup.MarginLayoutParams p1 = (ViewGroup.MarginLayoutParams) buttonDial.getLayoutParams();
            ViewGroup.MarginLayoutParams p2 = (ViewGroup.MarginLayoutParams) buttonHide.getLayoutParams();

            // The dial button takes the hide button's bottom margin when that margin is positive.
            // For example, hide 24 and dial 16 gives dial 24, while hide 0 leaves dial at 16.
            p1.bottomMargin = p2.bottomMargin > 0 ? p2.bottomMargin : p1.bottomMargin;

            // Changing layout params alone does not redraw; requestLayout applies the new margin.
            buttonDial.requestLayout();
        }

        buttonHide.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp));

        buttonHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(10);
                // A height of zero collapses the pad without removing it; dialPadFab restores
                // WRAP_CONTENT.
                dialerWrapper.getLayoutParams().height = 0;
                dialerWrapper.requestLayout();
                buttonHide.hide();
                buttonDial.hide();
                dialPadFab.show();
            }
        });

        dialPadFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialPadFab.hide();
                dialerWrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                dialerWrapper.requestLayout();
                buttonHide.show();
                buttonDial.show();
            }
        });

        viewPagerFragmentAdapter
                = new ViewPagerFragmentAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.viewpager_for_lists);
        viewPager.setAdapter(viewPagerFragmentAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is history, 1 favorites and 2 contacts, so swiping keeps the matching
                // underline highlighted; the tab click handlers below set the same colors.
                if (position == 0) {
                    findViewById(R.id.main_history_select_bar).setBackgroundColor(selectedColor);
                    findViewById(R.id.main_favorites_select_bar).setBackgroundColor(whiteColor);
                    findViewById(R.id.main_contacts_select_bar).setBackgroundColor(whiteColor);
                } else if (position == 1) {
                    findViewById(R.id.main_history_select_bar).setBackgroundColor(whiteColor);
                    findViewById(R.id.main_favorites_select_bar).setBackgroundColor(selectedColor);
                    findViewById(R.id.main_contacts_select_bar).setBackgroundColor(whiteColor);
                } else if (position == 2) {
                    findViewById(R.id.main_contacts_select_bar).setBackgroundColor(selectedColor);
                    findViewById(R.id.main_history_select_bar).setBackgroundColor(whiteColor);
                    findViewById(R.id.main_favorites_select_bar).setBackgroundColor(whiteColor);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // This read defaults to true and replaces any value read during the firstUpdate block.
        isTablet = prefs.getBoolean("isTablet", true);

        context = this;
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // The same key choice is made again in onResume, so a change to linkChecked takes effect
        // on return to this activity.
        if(prefs.getBoolean("linkChecked", true)) appChoiceKey = "appChoice";
        else appChoiceKey = "appChoiceCaller";

        phoneAppChoice = prefs.getString(appChoiceKey, "Default");
        // The formatter follows the device locale's country, such as "US", so numbers are grouped
        // by that region's rules.
        countryCode = Locale.getDefault().getCountry();
        phoneNumberUtil = PhoneNumberUtil.getInstance();
        typeFormatter = phoneNumberUtil.getAsYouTypeFormatter(countryCode);


        phoneNumber = "";
        displayNumber = "";
        // These puts are not applied here; they are committed by the next handler that calls
        // apply.
        editor.putString("phoneNumber", phoneNumber);
        editor.putString("displayNumber", displayNumber);

        // useQuery was read from prefs near the top of this method, default false.
        phoneDialer = new PhoneDialer(this, useQuery);
        phoneApps = phoneDialer.getInstalledPhonesByName();

        LinearLayout numButton = (LinearLayout) findViewById(R.id.button_one_main);
        numButton.setOnClickListener(new NumberPadListener("1"));

        numButton = (LinearLayout) findViewById(R.id.button_two_main);
        numButton.setOnClickListener(new NumberPadListener("2"));

        numButton = (LinearLayout) findViewById(R.id.button_three_main);
        numButton.setOnClickListener(new NumberPadListener("3"));

        numButton = (LinearLayout) findViewById(R.id.button_four_main);
        numButton.setOnClickListener(new NumberPadListener("4"));

        numButton = (LinearLayout) findViewById(R.id.button_five_main);
        numButton.setOnClickListener(new NumberPadListener("5"));

        numButton = (LinearLayout) findViewById(R.id.button_six_main);
        numButton.setOnClickListener(new NumberPadListener("6"));

        numButton = (LinearLayout) findViewById(R.id.button_seven_main);
        numButton.setOnClickListener(new NumberPadListener("7"));

        numButton = (LinearLayout) findViewById(R.id.button_eight_main);
        numButton.setOnClickListener(new NumberPadListener("8"));

        numButton = (LinearLayout) findViewById(R.id.button_nine_main);
        numButton.setOnClickListener(new NumberPadListener("9"));

        numButton = (LinearLayout) findViewById(R.id.button_zero_main);
        numButton.setOnClickListener(new NumberPadListener("0"));
        // A long press on 0 appends "+" and formats the display with formatNumber. typeFormatter
        // is given the "+" too, so the keys that follow keep it.
        numButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true from this handler keeps the plain click on 0 from also firing, so
                // a long press adds only "+".
                phoneNumber = phoneNumber + "+";
                typeFormatter.inputDigit('+');
                displayNumber = formatNumber(phoneNumber);
                ((TextView) findViewById(R.id.dialer_entry_main)).setText(displayNumber);
                editor.putString("phoneNumber", phoneNumber);
                editor.putString("displayNumber", displayNumber);
                editor.apply();
                resizeText();
                vibrator.vibrate(20);
                return true;
            }
        });

        numButton = (LinearLayout) findViewById(R.id.button_star_main);
        numButton.setOnClickListener(new NumberPadListener("*"));

        numButton = (LinearLayout) findViewById(R.id.button_pound_main);
        numButton.setOnClickListener(new NumberPadListener("#"));

        final Button buttonChooser = (Button) findViewById(R.id.widget_chooser_main);
        buttonChooser.setText(phoneAppChoice);

        buttonChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is queried on every click, so apps installed or removed since startup
                // are included.
                phoneApps = phoneDialer.getInstalledPhonesByName();
                if (phoneApps.size() > 0) {
                    // indexOf gives -1 when the current choice, such as "Default", is not in the
                    // list, so the increment selects the first app. With [A, B, C] and choice C,
                    // the index goes 2, then 3, wraps to 0 and selects A.
                    int phoneAppIndex = phoneApps.indexOf(phoneAppChoice);
                    phoneAppIndex++;
                    if (phoneAppIndex >= phoneApps.size()) {
                        phoneAppIndex = 0;
                    }
                    phoneAppChoice = phoneApps.get(phoneAppIndex);
                    buttonChooser.setText(phoneApps.get(phoneAppIndex));
                    editor.putString(appChoiceKey, phoneApps.get(phoneAppIndex));
                    editor.apply();
                    vibrator.vibrate(20);
                }

            }
        });

        LinearLayout deleteButton = (LinearLayout) findViewById(R.id.button_delete_main);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A single character clears everything directly. A longer number loses its last
                // character and is replayed through the freshly cleared formatter, since the
                // formatter can only append. An empty number changes nothing but is still saved
                // and vibrates.
                if (phoneNumber.length() == 1) {
                    phoneNumber = "";
                    displayNumber = "";
                    typeFormatter.clear();
                } else if (phoneNumber.length() > 0) {
                    phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
                    typeFormatter.clear();
                    for (int i = 0; i < phoneNumber.length(); i++) {
                        // After the replay, displayNumber holds the formatter output for the whole
                        // shortened number, including a replayed "+", even if it was formatNumber
                        // text before.
                        displayNumber = typeFormatter.inputDigit(phoneNumber.charAt(i));
                    }
                }
                editor.putString("phoneNumber", phoneNumber);
                editor.putString("displayNumber", displayNumber);
                editor.apply();
                resizeText();
                ((TextView) findViewById(R.id.dialer_entry_main)).setText(displayNumber);
                vibrator.vibrate(20);
            }
        });

        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                phoneNumber = "";
                displayNumber = "";
                typeFormatter.clear();
                editor.putString("phoneNumber", phoneNumber);
                editor.putString("displayNumber", displayNumber);
                editor.apply();
                resizeText();
                ((TextView) findViewById(R.id.dialer_entry_main)).setText(displayNumber);
                // A longer buzz than a single delete marks that the whole entry was cleared.
                vibrator.vibrate(40);
                return true;
            }
        });

        LinearLayout tabButton = (LinearLayout) findViewById(R.id.main_history_select);
        tabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab handler sets the underline colors itself and then moves the pager to
                // the matching page.
                findViewById(R.id.main_history_select_bar).setBackgroundColor(selectedColor);
                findViewById(R.id.main_favorites_select_bar).setBackgroundColor(whiteColor);
                findViewById(R.id.main_contacts_select_bar).setBackgroundColor(whiteColor);
                viewPager.setCurrentItem(0);
                vibrator.vibrate(20);
            }
        });

        tabButton = (LinearLayout) findViewById(R.id.main_favorites_select);
        tabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.main_favorites_select_bar).setBackgroundColor(selectedColor);
                findViewById(R.id.main_history_select_bar).setBackgroundColor(whiteColor);
                findViewById(R.id.main_contacts_select_bar).setBackgroundColor(whiteColor);
                viewPager.setCurrentItem(1);
                vibrator.vibrate(20);
            }
        });

        tabButton = (LinearLayout) findViewById(R.id.main_contacts_select);
        tabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.main_contacts_select_bar).setBackgroundColor(selectedColor);
                findViewById(R.id.main_history_select_bar).setBackgroundColor(whiteColor);
                findViewById(R.id.main_favorites_select_bar).setBackgroundColor(whiteColor);
                viewPager.setCurrentItem(2);
                vibrator.vibrate(20);
            }
        });

        ImageView overflowMenu = (ImageView)findViewById(R.id.overflow_menu_button);
        overflowMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_overflow, popup.getMenu());
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean returnVal = false;
                        switch(item.getItemId()) {
                            case R.id.menuitem_settings:
                                vibrator.vibrate(10);
                                Intent intent = new Intent(context, WidgetSettingsActivity.class);
                                context.startActivity(intent);
                                returnVal = true;
                                break;
                            case R.id.menuitem_help:
                                vibrator.vibrate(10);
                                // Builds a mailto intent addressed to the support address, with a
                                // subject that carries the device name and API level.
                                Intent sendData = new Intent(Intent.ACTION_SENDTO)
                                        .setData(Uri.parse("mailto:"))
                                        .putExtra(Intent.EXTRA_EMAIL, new String[] {
                                                getString(R.string.support_email)
                                        } )
                                        .putExtra(Intent.EXTRA_SUBJECT, "Universal Dialer Help Device:"+Build.DEVICE+" API:"+Build.VERSION.SDK_INT+" APK:32");

                                // Starts only when some app can handle mailto, so a device without
                                // a mail app skips it instead of throwing
                                // ActivityNotFoundException.
                                if (sendData.resolveActivity(getPackageManager()) != null) {
                                    startActivity(sendData);
                                }
                                returnVal = true;
                                break;
                        }
                        // True only for the settings and help items; any other item is left
                        // unhandled.
                        return returnVal;
                    }
                });
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs even while setup is still waiting for permissions; prefs and the content view
        // already exist by then.
        if(prefs != null) {
            if(prefs.getBoolean("linkChecked", true)) appChoiceKey = "appChoice";
            else appChoiceKey = "appChoiceCaller";
            phoneAppChoice = prefs.getString(appChoiceKey, "Default");
            ((Button) findViewById(R.id.widget_chooser_main)).setText(phoneAppChoice);
            // Rebuilt so that a useQuery value changed while another activity was in front is used
            // for the next dial.
            phoneDialer = new PhoneDialer(this, prefs.getBoolean("useQuery", false));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called only for configuration changes the activity is declared to handle itself; it just
        // logs the event.
        super.onConfigurationChanged(newConfig);

        Log.e("GOT HERE", "In Conf Changed");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        }
    }

    /**
     * Used only by the long press on 0. At seven or more characters, a leading "+" and then a
     * leading "1" are dropped, and the rest is split 3-3-rest. For example, "+15551234567" becomes
     * "5551234567" and then "555-123-4567".
     */
    private static String formatNumber(String rawNum) {
        String temp = rawNum;
        if(rawNum.length() >= 7) {
            // Remove leading + and 1 if present
            if(rawNum.substring(0, 1).equals("+")) {
                rawNum = rawNum.substring(1);
            }
            if(rawNum.substring(0, 1).equals("1")) {
                rawNum = rawNum.substring(1);
            }

            // Stripping can bring the length under seven; "+1234567" becomes "234567", and then
            // the raw "+1234567" is returned unchanged.
            if(rawNum.length() >= 7) {
                temp = rawNum.substring(0, 3) + "-" + rawNum.substring(3, 6) + "-" + rawNum.substring(6, rawNum.length());
            }
        }
        else if(rawNum.length() >= 4) {
            // Four to six characters are split after the third; for example, "12345" becomes
            // "123-45", and shorter input is returned as is.
            temp = rawNum.substring(0, 3) + "-" + rawNum.substring(3, rawNum.length());
        }

        return temp;

    }

    /**
     * Sets a size only at display lengths 0, 11, 12 and 13; any other length keeps the previous
     * size. Typing from 10 to 11 characters drops to 40sp, and 14 or more keeps 36sp. Deleting
     * back below 11 keeps the smaller size until the entry is cleared to 45sp.
     */
    private void resizeText() {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        TextView dialEntry = ((TextView) findViewById(R.id.dialer_entry_main));
        if (currentAPIVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            switch (displayNumber.length()) {
                case 0:
                    dialEntry.setTextSize(TypedValue.COMPLEX_UNIT_SP,45.0f);
                    break;
                case 11:
                    dialEntry.setTextSize(TypedValue.COMPLEX_UNIT_SP,40.0f);
                    break;
                case 12:
                    dialEntry.setTextSize(TypedValue.COMPLEX_UNIT_SP,38.0f);
                    break;
                case 13:
                    dialEntry.setTextSize(TypedValue.COMPLEX_UNIT_SP,36.0f);
                    break;
            }
        } else {
            // Before Jelly Bean, every listed length gets 39; setTextSize(float) treats the value
            // as sp.
            switch (displayNumber.length()) {
                case 0:
                    dialEntry.setTextSize(39.0f);
                    break;
                case 11:
                    dialEntry.setTextSize(39.0f);
                    break;
                case 12:
                    dialEntry.setTextSize(39.0f);
                    break;
                case 13:
                    dialEntry.setTextSize(39.0f);
                    break;
            }
        }
    }

    /**
     * Click handler for one dial-pad key; value holds the single character the key adds.
     */
    private class NumberPadListener implements View.OnClickListener {
        String value;

        public NumberPadListener(String value) {
            this.value = value;
        }

        @Override
        public void onClick(View v) {
            phoneNumber = phoneNumber + value;
            // inputDigit returns the formatted text of everything entered so far, not just the new
            // character, so it replaces displayNumber whole.
            displayNumber = typeFormatter.inputDigit(value.charAt(0));
            ((TextView) findViewById(R.id.dialer_entry_main)).setText(displayNumber);
            editor.putString("phoneNumber", phoneNumber);
            editor.putString("displayNumber", displayNumber);
            // Committing on every key keeps the stored entry in step with the screen, and also
            // commits any puts still pending.
            editor.apply();
            resizeText();
            vibrator.vibrate(20);
        }
    }
}
