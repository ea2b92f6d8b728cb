/*
 * Robolectric tests for the home-screen dialer widget. They place widgets through the shadow
 * AppWidgetManager, click views rendered from each widget's latest RemoteViews, and check the
 * entry text, the call intents and services started, toasts and shared preferences. setUp installs
 * the in-memory contacts and call-log provider and two phone apps, and it clears the widget's
 * static formatter so every test starts as if in a new process. Each click is followed by draining
 * the main looper, so the widget's broadcast handling and re-render finish before the next key.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCallLogCalls;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = DeviceData.prefs();
    private DeviceData device;
    private ShadowAppWidgetManager widgets;
    /**
     * The widget that press and text act on; every call to place overwrites it.
     */
    private int widgetId;

    @Before
    public void setUp() {
        device = DeviceData.install();
        DeviceData.phoneApps("Phone", "Skype");
        // the widget keeps its formatter in a static, as it would across one process
        AppWidget.phoneNumberUtil = null;
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private void place() {
        // createWidget runs the widget's update for a new id and inflates the given layout.
        // widgetId then points at the newest widget.
        widgetId = widgets.createWidget(AppWidget.class, R.layout.appwidget_layout);
    }

    private void press(int... ids) {
        for (int id : ids) {
            // The view is fetched again for every key, because each update replaces the rendering.
            widgets.getViewFor(widgetId).findViewById(id).performClick();
            // The click only posts work; idling runs it so the next lookup sees the new state.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    @Test
    public void firstUpdateStartsConfService() {
        place();
        assertEquals(ConfService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Once firstUpdate is false, placing a widget starts nothing. getNextStartedService
        // consumes what it returns, so the null below shows that no new start happened.
        prefs.edit().putBoolean("firstUpdate", false).apply();
        place();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void keysBuildTheEntryAndDialCallsItAndSavesLastDialed() {
        // Chooses the second installed phone app by its label; DeviceData.handles derives its
        // package from the lowercased label.
        prefs.edit().putString("appChoice", "Skype").apply();
        place();
        press(R.id.button_five, R.id.button_five, R.id.button_five, R.id.button_one, R.id.button_two,
                R.id.button_three, R.id.button_four);
        // Seven digits are shown as 555-1234, while the call URI and lastDialed below keep only
        // the digits.
        assertEquals("555-1234", text(R.id.dialer_entry));
        press(R.id.dial_button);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
        assertEquals("app.skype", call.getComponent().getPackageName());
        assertEquals("5551234", prefs.getString("lastDialed", null));
        // A dial clears the entry.
        assertEquals("", text(R.id.dialer_entry));
    }

    @Test
    public void delDropsTheLastKeyAndClearsTheOnlyOne() {
        place();
        // 123 becomes 12 after one delete; the two further deletes empty it, and star and pound
        // are then kept exactly as typed.
        press(R.id.button_one, R.id.button_two, R.id.button_three, R.id.button_delete);
        assertEquals("12", text(R.id.dialer_entry));
        press(R.id.button_delete, R.id.button_delete);
        assertEquals("", text(R.id.dialer_entry));
        press(R.id.button_star, R.id.button_pound, R.id.button_zero);
        assertEquals("*#0", text(R.id.dialer_entry));
    }

    @Test
    public void eachWidgetKeepsItsOwnEntryThroughTheSystemUpdateAndARestart() {
        place();
        int first = widgetId;
        place();
        // the system's update names every placed widget
        new AppWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {first, widgetId}));
        press(R.id.button_five, R.id.button_five);
        widgetId = first;
        // Keys pressed on the second widget leave the first one's entry empty.
        assertEquals("", text(R.id.dialer_entry));
        press(R.id.button_one);
        assertEquals("1", text(R.id.dialer_entry));
        // After the static is reset, the entry "1" still turns into "12", so the entry does not
        // live in that static.
        AppWidget.phoneNumberUtil = null;   // the process starts again
        press(R.id.button_two);
        assertEquals("12", text(R.id.dialer_entry));
    }

    @Test
    public void useQueryFromSettingsKeepsStarAndPound() {
        // With useQuery set, star and pound stay in the dialed number. The scheme-specific part is
        // decoded, so any escaping of # in the URI does not affect the comparison.
        prefs.edit().putBoolean("useQuery", true).apply();
        place();
        press(R.id.button_star, R.id.button_pound, R.id.button_zero, R.id.button_six, R.id.button_pound,
                R.id.dial_button);
        assertEquals("*#06#", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void recentWithNoLastNumberToasts() {
        place();
        // With no lastDialed stored, recent starts nothing and only shows a toast.
        press(R.id.widget_recent);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("No Last Dialed in Call Log", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onAPhoneTheLastNumberComesFromTheCallLogWithoutItsLeadingOne() {
        // With the telephony feature on, ConfService takes the last outgoing call, 15551234567.
        // The widget shows it as (555) 123-4567, without the leading 1.
        ShadowCallLogCalls.setLastOutgoingCall("15551234567");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Robolectric.buildService(ConfService.class).create().startCommand(0, 1);
        place();
        assertEquals("(555) 123-4567", text(R.id.last_dialed));
    }

    @Test
    public void chooserCyclesThePhoneAppsAndContactsFlipsToTheList() {
        place();
        // The chooser starts at Default. One press picks the first app, and both chooser buttons
        // show it.
        assertEquals("Default", text(R.id.widget_chooser));
        press(R.id.widget_chooser);
        assertEquals("Phone", text(R.id.widget_chooser));
        assertEquals("Phone", text(R.id.widget_chooser2));
        // Two more presses go to the second app and wrap back to the first, so Phone is saved and
        // Default is not part of the cycle.
        press(R.id.widget_chooser, R.id.widget_chooser);
        assertEquals("Phone", prefs.getString("appChoice", null));

        press(R.id.widget_history);
        // The widget's root view is the flipper: history shows child 1, and history2 returns to
        // child 0.
        ViewFlipper flipper = (ViewFlipper) widgets.getViewFor(widgetId);
        assertEquals(1, flipper.getDisplayedChild());
        press(R.id.widget_history2);
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void favouritesListShowsStarredContactsATapDialsThroughContactDialAndRecentRedials() throws Exception {
        // Only Ada is starred, so the favourites list holds one row and Bob's number never
        // appears.
        long ada = device.contact("Ada", true, null, null);
        device.phone(ada, "(555) 123-4567", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        long bob = device.contact("Bob", false, null, null);
        device.phone(bob, "2125550100", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        // Clearing firstUpdate keeps ConfService from being queued, so the next started service
        // read later is the one the row tap starts.
        prefs.edit().putBoolean("firstUpdate", false).apply();
        place();
        Intent listIntent = new Intent(app, ContactService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The list service is built with the widget id, as the system would bind it.
        ContactService service = Robolectric.buildService(ContactService.class, listIntent).create().get();
        WidgetRemoteViewsFactory factory = (WidgetRemoteViewsFactory) service.onGetViewFactory(listIntent);
        assertEquals(1, factory.getCount());
        RemoteViews rowViews = factory.getViewAt(0);
        rowViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);   // as the widget's list shows it
        View row = rowViews.apply(app, new FrameLayout(app));
        assertEquals("Ada", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        // The stored (555) 123-4567 is shown as 555-123-4567.
        assertEquals("555-123-4567", ((TextView) row.findViewById(R.id.contact_number)).getText().toString());

        // a tap sends the list's template filled in with the row's intent
        Object response = row.getTag(com.android.internal.R.id.fillInIntent);
        // The list's click template is read from the list view's tag. Sending it with the row's
        // fill-in intent, read by reflection, merges the two as a real tap would.
        PendingIntent template = (PendingIntent) widgets.getViewFor(widgetId).findViewById(R.id.listview).getTag();
        template.send(app, 0, ReflectionHelpers.getField(response, "mFillIntent"));
        Intent dial = shadowOf(app).getNextStartedService();
        assertEquals(ContactDial.class.getName(), dial.getComponent().getClassName());
        Robolectric.buildService(ContactDial.class, dial).create().startCommand(0, 1);
        // ContactDial dials and stores the digits only, 5551234567.
        assertEquals("tel:5551234567", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("5551234567", prefs.getString("lastDialed", null));

        // The typed 99 is ignored. Recent dials the last number as formatted text, and the 4 that
        // follows shows alone, so recent also cleared the entry.
        press(R.id.button_nine, R.id.button_nine, R.id.widget_recent);
        assertEquals("tel:(555) 123-4567", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("(555) 123-4567", text(R.id.last_dialed));
        press(R.id.button_four);
        assertEquals("4", text(R.id.dialer_entry));
    }

    @Test
    public void contactDialWithNoNumberOnlyToasts() {
        // An empty number only shows a toast: nothing starts and lastDialed is never written.
        Robolectric.buildService(ContactDial.class, new Intent().putExtra("number", "")).create().startCommand(0, 1);
        assertEquals("No number for this contact", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs.contains("lastDialed"));
    }
}
