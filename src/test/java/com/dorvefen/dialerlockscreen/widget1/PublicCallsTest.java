/*
 * Robolectric tests of the app's list adapters, number helpers and widget helpers, run against a
 * seeded fake device. Each test puts calls, contacts, phone numbers, phone apps or preferences in
 * place through DeviceData, then builds the real CallLogCursorAdapter, ContactCursorAdapter or
 * AppWidget RemoteViews and reads back the views they produce. Rows are inflated with a throwaway
 * ListView parent. Taps are checked through the shadow application, which records every started
 * activity.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    /**
     * The Robolectric application: its content resolver answers the cursor queries and its shadow
     * records the intents the adapters start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceData device;

    @Before
    public void setUp() {
        // Runs before every test, so each test seeds its contacts, phones and calls through the
        // handle returned here.
        device = DeviceData.install();
    }

    private static String text(View row, int id) {
        // Throws if the id is missing from the row or is not a TextView, so a layout change fails
        // loudly here.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void callLogCursorAdapterBindsNumberDateAndTypeIcon() {
        device.call("(555) 123-4567", 3000, CallLog.Calls.OUTGOING_TYPE);
        device.call("2125550100", 2000, CallLog.Calls.INCOMING_TYPE);
        device.call("3105550199", 1000, CallLog.Calls.MISSED_TYPE);
        // Sorting by date descending puts the three calls at positions 0, 1 and 2 as outgoing
        // (3000), incoming (2000) and missed (1000), the order of the expected arrays below.
        Cursor calls = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");
        CallLogCursorAdapter adapter = new CallLogCursorAdapter(app, calls, 0);
        // The name field is expected to show the number with its punctuation stripped, so "(555)
        // 123-4567" becomes "5551234567".
        String[] numbers = {"5551234567", "2125550100", "3105550199"};
        int[] icons = {R.drawable.ic_outgoing_call_symbol, R.drawable.ic_incoming_call_symbol, R.drawable.ic_call_missed};
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, new ListView(app));
            assertEquals(numbers[i], text(row, R.id.contact_name_material));
            // The second field holds the call date, not a number: row i expects Date.toString of
            // 3000 - 1000*i ms, so 3000, 2000 and then 1000.
            assertEquals(new Date(3000 - 1000 * i).toString(), text(row, R.id.contact_number_material));
            ImageView icon = row.findViewById(R.id.contact_photo_material);
            // getCreatedFromResId names the drawable resource the icon was loaded from, so this
            // checks which icon was chosen for each call type, not its pixels.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void contactCursorAdapterBindsNameFirstNumberAndPhotoAndDialsOnTap() throws Exception {
        // The photo bytes are the raw content of a bundled drawable, so the adapter has real image
        // data to decode and scale.
        long ada = device.contact("Ada", false, null,
                app.getResources().openRawResource(R.drawable.ic_perm_group_phone_calls).readAllBytes());
        // Two numbers for one contact: the row is expected to show the first one, the mobile
        // number, as digits only.
        device.phone(ada, "(555) 123-4567", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        device.phone(ada, "2125550100", ContactsContract.CommonDataKinds.Phone.TYPE_WORK, null);
        device.contact("Bob", false, null, null);
        DeviceData.phoneApps("Phone", "Skype");
        // With two phone apps present, the stored choice names the second label, so the tap below
        // must go to that app's package rather than the default.
        DeviceData.prefs().edit().putString("appChoice", "Skype").apply();
        // No sort order is given; position 0 is expected to be Ada, the first contact inserted.
        Cursor contacts = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        ContactCursorAdapter adapter = new ContactCursorAdapter(app, contacts, 0);
        View row = adapter.getView(0, null, new ListView(app));
        assertEquals("Ada", text(row, R.id.contact_name_material));
        assertEquals("5551234567", text(row, R.id.contact_number_material));
        ImageView photo = row.findViewById(R.id.contact_photo_material);
        // The decoded contact photo is expected to end up 48 pixels wide.
        assertEquals(48, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        row.performClick();
        // Taking the started intent here also clears it, so the null check at the end can only
        // reflect Bob's tap.
        Intent call = shadowOf(app).getNextStartedActivity();
        // The dialed number keeps its original punctuation, unlike the digits-only text shown in
        // the row, and the same raw form is saved under lastDialed.
        assertEquals("tel:(555) 123-4567", call.getDataString());
        assertEquals("app.skype", call.getComponent().getPackageName());
        assertEquals("(555) 123-4567", DeviceData.prefs().getString("lastDialed", null));

        // the row, recycled for a contact with no phone row, keeps nothing of Ada
        adapter.getView(1, row, new ListView(app)).performClick();
        // Passing the old row as convertView makes the adapter rebind it, so every field Ada set
        // must be overwritten.
        assertEquals("Bob", text(row, R.id.contact_name_material));
        assertEquals("", text(row, R.id.contact_number_material));
        // A contact with no photo falls back to the generic contact drawable.
        assertEquals(R.drawable.ic_contact_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void numberHelpersKeepDigitsAndDashByLength() {
        // The same helpers exist in two classes and both are held to one set of expectations.
        List<Function<String, String>> pureDialNums =
                Arrays.asList(ContactCursorAdapter::pureDialNum, WidgetRemoteViewsFactory::pureDialNum);
        for (Function<String, String> pureDialNum : pureDialNums) {
            // The plus sign, brackets, space and dash are dropped, leaving ten digits.
            assertEquals("5551234567", pureDialNum.apply("+(555) 123-4567"));
            // Input with no digits is expected to give this fixed ten-character string, not an
            // empty one.
            assertEquals("5555555555", pureDialNum.apply("*#"));
        }
        List<Predicate<Character>> isNumbers =
                Arrays.asList(ContactCursorAdapter::isNumber, WidgetRemoteViewsFactory::isNumber);
        for (Predicate<Character> isNumber : isNumbers) {
            assertTrue(isNumber.test('0') && isNumber.test('9'));
            // The Arabic-Indic digit three counts as a digit for Character.isDigit, so this
            // requires isNumber to accept only ASCII 0 to 9.
            assertFalse(isNumber.test('+') || isNumber.test('\u0663'));
        }
        List<Function<String, String>> displayNums = Arrays.asList(ContactCursorAdapter::displayNum,
                WidgetRemoteViewsFactory::displayNum, CallLogCursorAdapter::displayNum);
        for (Function<String, String> displayNum : displayNums) {
            // Grouping by length: up to three digits are left alone, four to six become 3-rest,
            // seven become 3-3-rest, and an eleven-digit number starting with 1 loses the 1 and
            // becomes 3-3-4.
            assertEquals("555", displayNum.apply("555"));
            assertEquals("555-1", displayNum.apply("5551"));
            assertEquals("555-123", displayNum.apply("555123"));
            assertEquals("555-123-4", displayNum.apply("5551234"));
            assertEquals("555-123-4567", displayNum.apply("15551234567"));
        }
        // Seventeen characters go in and the last fifteen come out, so the leading "00" is
        // dropped.
        assertEquals("123456789012345", AppWidget.formatNumber("00123456789012345", app));
    }

    @Test
    public void widgetResizeTextSetsTheEntrySizeAtItsLengths() {
        // Each entry length is paired with the expected size in sp: 0 gives 45, 11 gives 40, 12
        // gives 38 and 13 gives 36, while 5 expects 30, the size the views start with.
        int[] lengths = {0, 11, 12, 13, 5};
        float[] sizes = {45, 40, 38, 36, 30};
        for (int i = 0; i < lengths.length; i++) {
            RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.appwidget_layout);
            views.setTextViewTextSize(R.id.dialer_entry, TypedValue.COMPLEX_UNIT_SP, 30);
            // Applying the returned RemoteViews to a parent inflates the widget layout, so the
            // text size that was actually set can be measured.
            View widget = AppWidget.resizeText(lengths[i], views).apply(app, new FrameLayout(app));
            // getTextSize returns pixels, so the expected sp value is converted with the same
            // display metrics before it is compared.
            float expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizes[i],
                    app.getResources().getDisplayMetrics());
            assertEquals(expected, ((TextView) widget.findViewById(R.id.dialer_entry)).getTextSize(), 0.01);
        }
    }

    @Test
    public void widgetChooserShowsDefaultForAnEmptyChoiceAndStaysWithNoPhoneApps() {
        // An empty stored choice, as opposed to a missing one, is the case under test.
        DeviceData.prefs().edit().putString("appChoice", "").apply();
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.appwidget_layout);
        // Neither result is kept and views is applied next, so both calls are expected to edit
        // this same RemoteViews; this test installs no phone apps.
        AppWidget.phoneApps(app, AppWidget.defaultPhone(app, views));
        View widget = views.apply(app, new FrameLayout(app));
        assertEquals("Default", text(widget, R.id.widget_chooser));
        assertEquals("Default", text(widget, R.id.widget_chooser2));
        // The empty choice must stay stored as it is, not be replaced by "Default".
        assertEquals("", DeviceData.prefs().getString("appChoice", null));
    }
}
