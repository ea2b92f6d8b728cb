/*
 * Runs a home-screen dial pad widget in which every button sends a broadcast back to this
 * provider. onReceive stores the pressed key in the static value, and the base class then routes
 * the broadcast to onUpdate for that one widget id. onUpdate reloads the widget's stored digits
 * from its own preference file and replays them into the shared AsYouTypeFormatter. It then
 * rebuilds every click binding, applies the key, saves the new entry and pushes the RemoteViews. A
 * global preference file, filled in by ConfService, phoneApps and the dial step, holds the tablet
 * flag, the chosen phone app and the last number dialed, while static helpers set the chooser
 * labels and the entry's text size.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorvefen.androidphonedialercompatlib.PhoneDialer;

import java.util.List;
import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidget extends AppWidgetProvider {

    /**
     * Key string of the last broadcast, written by onReceive just before the base class calls
     * onUpdate, which reads it; it is null when the extras had no "key" entry, and onUpdate then
     * leaves the stored entry untouched.
     */
    protected static String value = "";
    /**
     * Created together with phoneNumberUtil on the first onUpdate and shared by every widget, so
     * its state must be rebuilt from a widget's stored digits before each use.
     */
    protected static AsYouTypeFormatter typeFormatter = null;
    protected static PhoneNumberUtil phoneNumberUtil = null;
    /**
     * Region code taken once when the class loads and passed to every parse; a later change of the
     * default locale does not reach it, whereas the formatter takes the region at the moment it is
     * created.
     */
    protected static final String countryCode = Locale.getDefault().getCountry();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Global preference file shared with ConfService, phoneApps and defaultPhone, as opposed
        // to the per-widget file opened inside the loop.
        SharedPreferences prefs = context.getSharedPreferences("com.dorvefen.dialerlockscreen.widget1.pref", Context.MODE_PRIVATE);

        boolean firstUpdate = prefs.getBoolean("firstUpdate", true);
        // firstUpdate reads true until ConfService has run and written false, so the service is
        // started on each update until then.
        if (firstUpdate) {
            context.startService(new Intent(context, ConfService.class));
        }

        // Both library objects are made together on the first update in the process, and every
        // later call reuses them.
        if (phoneNumberUtil == null) {
            phoneNumberUtil = PhoneNumberUtil.getInstance();
            typeFormatter = phoneNumberUtil.getAsYouTypeFormatter(Locale.getDefault().getCountry());
        }

        // isTablet defaults to true: the service started above runs only after this method
        // returns, so on the very first update the stored last-dialed path below is taken even on
        // a phone.
        boolean tablet = prefs.getBoolean("isTablet", true);
        SharedPreferences.Editor editor = prefs.edit();

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            Intent intent;

            // A fresh RemoteViews per widget; since updateAppWidget replaces the whole layout,
            // anything not set on it during this pass shows as the layout defines it.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout);

            // Sets the chooser labels and publishes them at once; the fully bound views are pushed
            // again at the end of this pass.
            defaultPhone(context, views);
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // Each widget keeps its entry in its own file named by preference_key plus its id, so
            // two widgets on the screen type separate numbers.
            SharedPreferences pref = context.getSharedPreferences( context.getString(R.string.preference_key) + Integer.toString(appWidgetId), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(context.getString(R.string.preference_key) + appWidgetId, "widgetId");
            edit.apply();

            // phoneNum is the raw key sequence that is sent to the dialer and replayed into the
            // formatter; displayNum is the formatter's last output, shown in the entry field. Both
            // are empty for a new widget.
            String phoneNum = pref.getString("phoneNum", "");
            String displayNumber = pref.getString("displayNum", "");
            String lastDialedNumber = "";

            // The one formatter serves every widget, so it is set to this widget's entry first
            typeFormatter.clear();
            // Replaying, for example, a stored "555" leaves the formatter so that a following
            // inputDigit('1') returns its formatting of "5551".
            for (int i = 0; i < phoneNum.length(); i++) {
                typeFormatter.inputDigit(phoneNum.charAt(i));
            }

            // tablet is false only after ConfService found the telephony feature; the system call
            // log is then the source, and otherwise the number last dialed through the widget and
            // saved in the global file is used.
            if (!tablet) {
                // Get last dialed number
                lastDialedNumber = CallLog.Calls.getLastOutgoingCall(context);

                // getLastOutgoingCall gives an empty string when the log has no outgoing call, so
                // this check guards the substring. A leading 1 is dropped, so "15551234567"
                // becomes "5551234567".
                if (!lastDialedNumber.isEmpty()) {
                    if (lastDialedNumber.substring(0, 1).equals("1")) {
                        lastDialedNumber = lastDialedNumber.substring(1);
                    }
                }
            }

            else {
                // Written by the dial step below whenever a widget places a call; it is empty
                // until then.
                lastDialedNumber = prefs.getString("lastDialed", "");

                if (!lastDialedNumber.equals("")) {
                    try {
                        // Formats with the national pattern of the default region; on a parse
                        // failure the stored string is kept as it is and the trace is printed.
                        Phonenumber.PhoneNumber phoneFormatNumber = phoneNumberUtil.parse(lastDialedNumber, countryCode);
                        lastDialedNumber = phoneNumberUtil.format(phoneFormatNumber,
                                PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // Both paths pass through here, and on the phone path this is the only formatting
                // step. An empty or unparsable number throws, the catch skips setText, and
                // last_dialed shows the layout's text.
                Phonenumber.PhoneNumber phoneFormatNumber = phoneNumberUtil.parse(lastDialedNumber, countryCode);
                lastDialedNumber = phoneNumberUtil.format(phoneFormatNumber,
                        PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

                views.setTextViewText(R.id.last_dialed, lastDialedNumber);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }

            // Every keypad and control button gets the same kind of broadcast back to this
            // provider, differing only in its key extra. The update action makes AppWidgetProvider
            // route it to onUpdate, and the one-element id array limits that update to this
            // widget.
            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "1");
            // PendingIntent matching ignores extras, so the intent's own URI, which includes the
            // key and the id, is set as data. This keeps every button's PendingIntent distinct and
            // stops FLAG_UPDATE_CURRENT from overwriting one button's key with another's.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // Request codes are the widget id times a factor from 1 to 19, one factor per binding;
            // for widget id 7 the button codes run 7, 14, 21 and so on.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_one, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "2");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_two, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "3");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_three, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "4");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_four, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "5");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_five, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "6");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*6, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_six, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "7");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*7, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_seven, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "8");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*8, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_eight, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "9");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*9, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_nine, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "0");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_zero, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "*");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*11, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_star, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "#");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*12, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_pound, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "Del");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*13, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_delete, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "Dial");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*14, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.dial_button, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "Chooser");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // Kept in its own variable because the same PendingIntent is also bound to the second
            // chooser label further down.
            PendingIntent chooserPendingIntent = PendingIntent.getBroadcast(context, appWidgetId*15, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_chooser, chooserPendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "Contacts");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // The Contacts and Dialer keys flip the view flipper forward and back; they are bound
            // to the two history controls.
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*16, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_history, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "Dialer");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*17, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_history2, pendingIntent);

            intent = new Intent(context, AppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.putExtra("key", "lastDialed");
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*18, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_recent, pendingIntent);

            // Edit listview
            Intent listServiceIntent = new Intent(context, ContactService.class);
            // The id extra and the URI data make each widget's adapter intent distinct, so the
            // list service binds a separate adapter per widget instead of sharing one.
            listServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            listServiceIntent.setData(Uri.parse(listServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(appWidgetId, R.id.listview, listServiceIntent);

            // Template intent for the list items; each item fills in its own extras
            Intent clickIntentTemplate = new Intent(context, ContactDial.class);
            clickIntentTemplate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            clickIntentTemplate.setData(Uri.parse(clickIntentTemplate.toUri(Intent.URI_INTENT_SCHEME)));
            // Tapped items merge their fill-in extras into this template, which is delivered
            // through startService. The URI data and a request code of id times 19 keep it apart
            // from the button broadcasts and from other widgets' templates.
            PendingIntent listeningIntent = PendingIntent.getService(context, appWidgetId*19, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setPendingIntentTemplate(R.id.listview, listeningIntent);

            views.setOnClickPendingIntent(R.id.widget_chooser2, chooserPendingIntent);

            // value still holds the key of the broadcast that triggered this update; when it is
            // null, the saved entry is neither changed nor redrawn.
            if (value != null) {

                boolean callNewNumber = false;
                String numberToDial = "";
                // Each digit, * or # is appended raw to phoneNum and fed to the formatter, whose
                // return value is the whole entry reformatted. Control keys instead switch views,
                // change the phone app or place a call.
                switch (value) {
                    case "1":
                        phoneNum = phoneNum + "1";
                        displayNumber = typeFormatter.inputDigit('1');
                        break;
                    case "2":
                        phoneNum = phoneNum + "2";
                        displayNumber = typeFormatter.inputDigit('2');
                        break;
                    case "3":
                        phoneNum = phoneNum + "3";
                        displayNumber = typeFormatter.inputDigit('3');
                        break;
                    case "4":
                        phoneNum = phoneNum + "4";
                        displayNumber = typeFormatter.inputDigit('4');
                        break;
                    case "5":
                        phoneNum = phoneNum + "5";
                        displayNumber = typeFormatter.inputDigit('5');
                        break;
                    case "6":
                        phoneNum = phoneNum + "6";
                        displayNumber = typeFormatter.inputDigit('6');
                        break;
                    case "7":
                        phoneNum = phoneNum + "7";
                        displayNumber = typeFormatter.inputDigit('7');
                        break;
                    case "8":
                        phoneNum = phoneNum + "8";
                        displayNumber = typeFormatter.inputDigit('8');
                        break;
                    case "9":
                        phoneNum = phoneNum + "9";
                        displayNumber = typeFormatter.inputDigit('9');
                        break;
                    case "0":
                        phoneNum = phoneNum + "0";
                        displayNumber = typeFormatter.inputDigit('0');
                        break;
                    case "Del":
                        // A single character is cleared outright, and the next check then sees an
                        // empty string and does nothing more. For longer entries the last
                        // character is removed and the formatter is rebuilt from scratch, since
                        // AsYouTypeFormatter cannot undo an input: "5551" becomes "555", and
                        // displayNumber becomes the formatting of those three digits. Del on an
                        // empty entry changes nothing.
                        if (phoneNum.length() == 1) {
                            phoneNum = "";
                            typeFormatter.clear();
                            displayNumber = "";
                        }
                        if (phoneNum.length() > 0) {
                            phoneNum = phoneNum.substring(0, phoneNum.length() - 1);
                            typeFormatter.clear();
                            for(int i = 0; i < phoneNum.length(); i++) {
                                char c = phoneNum.charAt(i);
                                displayNumber = typeFormatter.inputDigit(c);
                            }
                        }
                        break;
                    case "#":
                        phoneNum = phoneNum + "#";
                        displayNumber = typeFormatter.inputDigit('#');
                        break;
                    case "*":
                        phoneNum = phoneNum + "*";
                        displayNumber = typeFormatter.inputDigit('*');
                        break;
                    case "Dial":
                        callNewNumber = true;

                        // The raw key sequence, not the formatted text, is handed to the dialer.
                        numberToDial = phoneNum;
                        typeFormatter.clear();

                        break;
                    case "Chooser":
                        // Advances the stored phone app choice and relabels both chooser views.
                        phoneApps(context, views);
                        break;
                    case "Contacts":
                        views.showNext(R.id.viewflipper);
                        break;
                    case "Dialer":
                        views.showPrevious(R.id.viewflipper);
                        break;
                    case "lastDialed":
                        callNewNumber = true;

                        // Dials the last-dialed string computed above, formatted when it parsed.
                        // An empty value means neither source had a number, so no call is made and
                        // a toast says so.
                        numberToDial = lastDialedNumber;

                        if (lastDialedNumber.compareTo("") == 0) {
                            callNewNumber = false;
                            Toast.makeText(context, "No Last Dialed in Call Log", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        // Any other key string is appended whole, but only its first character
                        // reaches the formatter.
                        phoneNum = phoneNum + value;
                        displayNumber = typeFormatter.inputDigit(value.charAt(0));
                        break;
                }

                if (callNewNumber) {
                    // appChoice is the label last picked by phoneApps, or "Default" before any
                    // pick.
                    String phoneAppChoice = prefs.getString("appChoice", "Default");
                    lastDialedNumber = numberToDial;

                    // Saving the dialed number to the global file is what the tablet path reads as
                    // the last number on later updates, for every widget.
                    editor.putString("lastDialed", lastDialedNumber).apply();

                    // The dialer gets the stored useQuery flag, false unless set, and starts the
                    // call through the app whose label was chosen.
                    PhoneDialer phoneDialer = new PhoneDialer(context, prefs.getBoolean("useQuery", false));
                    phoneDialer.dialByName(numberToDial, phoneAppChoice);

                    // After a call the entry and the formatter start empty, so the next key begins
                    // a new number.
                    phoneNum = "";
                    displayNumber = "";
                    typeFormatter.clear();
                }

                // Saved to this widget's own file so the next update, which starts from a fresh
                // RemoteViews, can replay it.
                edit.putString("phoneNum", phoneNum);
                edit.putString("displayNum", displayNumber);
                edit.apply();

                views.setTextViewText(R.id.dialer_entry, displayNumber);
                // The size follows the length of the formatted text, separators included.
                resizeText(displayNumber.length(), views);
            }
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Reads the widget's current minimum width and height, in dp, from its options and then leaves
     * handling to the base class; the layout is not changed here.
     */
    @Override
    @SuppressLint("NewApi")
    public void onAppWidgetOptionsChanged (Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

        Bundle sizes = appWidgetManager.getAppWidgetOptions(appWidgetId);

        int minWidth = sizes.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = sizes.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Runs before the base class, because AppWidgetProvider.onReceive calls onUpdate directly
        // for an update broadcast and onUpdate reads value. Any exception while reading the extra,
        // such as one from a broadcast with no extras, is swallowed so the broadcast still reaches
        // the base class.
        Bundle data = intent.getExtras();
        try
        {
            value = data.getString("key");
        }
        catch(Exception ex){}
        super.onReceive(context, intent);
    }

    public static String formatNumber(String pureDialNum, Context context) {
        // Delegates to PhoneDialer.trimPhoneNumberLength, passing the context along.
        return PhoneDialer.trimPhoneNumberLength(pureDialNum, context);
    }

    @SuppressLint("NewApi")
    public static RemoteViews resizeText(int textLength, RemoteViews views) {

        // setTextViewTextSize exists only from API 16, so older versions call
        // TextView.setTextSize(float) by reflection, which takes sp. Only lengths 0 and 11 to 13
        // set a size, and any other length keeps the layout's size; a 12-character entry, for
        // example, shows at 38sp on newer systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            switch (textLength) {
                case 0:
                    views.setTextViewTextSize(R.id.dialer_entry, TypedValue.COMPLEX_UNIT_SP, 45);
                    break;
                case 11:
                    views.setTextViewTextSize(R.id.dialer_entry, TypedValue.COMPLEX_UNIT_SP, 40);
                    break;
                case 12:
                    views.setTextViewTextSize(R.id.dialer_entry, TypedValue.COMPLEX_UNIT_SP, 38);
                    break;
                case 13:
                    views.setTextViewTextSize(R.id.dialer_entry, TypedValue.COMPLEX_UNIT_SP, 36);
                    break;
            }
        }

        else {
            switch (textLength) {
                case 0:
                    views.setFloat(R.id.dialer_entry, "setTextSize", 40);
                    break;
                case 11:
                    views.setFloat(R.id.dialer_entry, "setTextSize", 39);
                    break;
                case 12:
                    views.setFloat(R.id.dialer_entry, "setTextSize", 38);
                    break;
                case 13:
                    views.setFloat(R.id.dialer_entry, "setTextSize", 36);
                    break;
            }
        }

        return views;
    }

    /**
     * Cycles to the next installed phone app. indexOf gives -1 for a choice not in the list, such
     * as "Default", so the first app is chosen; with [A, B, C] and old choice C, the index 3 wraps
     * to 0 and gives A. An empty list leaves the labels and the choice unchanged. The pick is
     * saved as appChoice, which the dial step reads.
     */
    public static RemoteViews phoneApps(Context context, RemoteViews views) {
        SharedPreferences prefs = context.getSharedPreferences("com.dorvefen.dialerlockscreen.widget1.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        String oldPhoneApp = prefs.getString("appChoice", "Default");

        PhoneDialer phoneDialer = new PhoneDialer(context, prefs.getBoolean("useQuery", false));
        List<String> phoneList = phoneDialer.getInstalledPhonesByName();

        if (phoneList.size() > 0) {
            int index = phoneList.indexOf(oldPhoneApp);
            index++;
            if (index >= phoneList.size()) {
                index = 0;
            }
            views.setTextViewText(R.id.widget_chooser, phoneList.get(index));
            views.setTextViewText(R.id.widget_chooser2, phoneList.get(index));
            edit.putString("appChoice", phoneList.get(index));
            edit.apply();
        }
        return views;
    }

    /**
     * Labels both chooser views with the saved app choice, or "Default" when none is stored or it
     * is empty, so the labels stay right on each fresh RemoteViews.
     */
    public static RemoteViews defaultPhone(Context context, RemoteViews views) {
        SharedPreferences prefs = context.getSharedPreferences("com.dorvefen.dialerlockscreen.widget1.pref", Context.MODE_PRIVATE);

        String oldPhoneApp = prefs.getString("appChoice", "");

        if (oldPhoneApp.equals("")) {
            oldPhoneApp = "Default";
        }

        views.setTextViewText(R.id.widget_chooser, oldPhoneApp);
        views.setTextViewText(R.id.widget_chooser2, oldPhoneApp);
        return views;
    }
}
