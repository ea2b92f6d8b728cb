/*
 * Robolectric tests for the app's main screen: the permission prompt, intro image, dial pad, app
 * chooser, pad hiding, the three-tab pager with history, favourites and contacts lists, the
 * overflow menu and re-reading settings on resume. start grants all four permissions before setup,
 * so the activity builds its pad and pager at once. Tests drive the screen through clicks and then
 * check views, shared preferences, toasts and started intents. AsyncTasks run inline, and row
 * forces a layout so RecyclerView view holders exist before they are read.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.USE_SIP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityTest {
    /**
     * Requests are compared with assertArrayEquals, so this order must match the order the
     * activity asks in.
     */
    static final String[] PERMISSIONS = {CALL_PHONE, READ_CALL_LOG, READ_CONTACTS, USE_SIP};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = DeviceData.prefs();
    private DeviceData device;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        device = DeviceData.install();
        DeviceData.phoneApps("Phone", "Skype");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void start() {
        // Granted before setup; without this the activity only asks for permissions and leaves the
        // pager unbuilt.
        shadowOf(app).grantPermissions(PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private void press(int... ids) {
        for (int id : ids) {
            // Unlike the widget tests, no looper idling follows each click, so key handling here
            // is expected to update the views at once.
            main.findViewById(id).performClick();
        }
    }

    private void type(String keys) {
        int[] ids = {R.id.button_zero_main, R.id.button_one_main, R.id.button_two_main, R.id.button_three_main,
                R.id.button_four_main, R.id.button_five_main, R.id.button_six_main, R.id.button_seven_main,
                R.id.button_eight_main, R.id.button_nine_main};
        for (char key : keys.toCharArray()) {
            // ids is indexed by digit, so '5' - '0' picks index 5. Only digits, star and pound are
            // accepted.
            press(key == '*' ? R.id.button_star_main : key == '#' ? R.id.button_pound_main : ids[key - '0']);
        }
    }

    private String entry() {
        return ((TextView) main.findViewById(R.id.dialer_entry_main)).getText().toString();
    }

    private ViewPagerFragmentAdapter pages() {
        // Null until permissions are granted and the pager is built.
        return (ViewPagerFragmentAdapter) ((ViewPager) main.findViewById(R.id.viewpager_for_lists)).getAdapter();
    }

    private RecyclerView.ViewHolder row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Measuring and laying out at the @Config width makes the RecyclerView bind holders.
        // findViewHolderForAdapterPosition returns null for any position not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(411, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 411, 600);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void permissionsGrantedAtThePromptBuildThePadTabsAndPager() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // With nothing granted, all four are requested and no pager exists yet.
        assertNull(pages());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // new int[4] is four zeros, and 0 is PERMISSION_GRANTED, so every permission reads as
        // granted and the three pages are built.
        main.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[4]);
        assertEquals(3, pages().getCount());
        assertTrue(main.findViewById(R.id.main_history_select).hasOnClickListeners());
        assertTrue(main.findViewById(R.id.main_favorites_select).hasOnClickListeners());
        assertTrue(main.findViewById(R.id.main_contacts_select).hasOnClickListeners());
        type("5");
        assertEquals("5", entry());
    }

    @Test
    public void aDeniedPermissionToastsAndFinishes() {
        // With two already granted, only READ_CALL_LOG and READ_CONTACTS are requested, in that
        // order.
        shadowOf(app).grantPermissions(CALL_PHONE, USE_SIP);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_CALL_LOG, READ_CONTACTS}, request.requestedPermissions);

        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Denying READ_CONTACTS gives exactly one toast naming it, finishes the activity and
        // builds no pager.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Permission " + READ_CONTACTS + " is required", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertNull(pages());
    }

    @Test
    public void firstRunShowsTheIntroForFiveSecondsAndConfServiceRecordsTheDevice() {
        start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.intro_image).getVisibility());
        // At 4900 ms the intro is still shown; at 5000 ms it is removed from the hierarchy, so
        // findViewById returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.VISIBLE, main.findViewById(R.id.intro_image).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(main.findViewById(R.id.intro_image));

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ConfService.class.getName(), service.getComponent().getClassName());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Robolectric.buildService(ConfService.class, service).create().startCommand(0, 1);
        // Both defaults are true, so reading false shows ConfService wrote these flags on a device
        // with telephony.
        assertFalse(prefs.getBoolean("isTablet", true));
        assertFalse(prefs.getBoolean("firstUpdate", true));

        start();
        // On the second start the intro is GONE and no service starts, because firstUpdate is now
        // false.
        assertEquals(View.GONE, main.findViewById(R.id.intro_image).getVisibility());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void padKeysBuildTheFormattedEntryMirroredToPrefs() {
        start();
        type("5551234");
        assertEquals("555-1234", entry());
        // phoneNumber keeps the raw keys and displayNumber the formatted text; star and pound are
        // appended raw.
        assertEquals("5551234", prefs.getString("phoneNumber", null));
        assertEquals("555-1234", prefs.getString("displayNumber", null));
        type("*#");
        assertEquals("5551234*#", prefs.getString("phoneNumber", null));
    }

    @Test
    public void deleteDropsTheLastKeyAndLongPressClears() {
        start();
        // Delete on an empty entry leaves it empty and still writes an empty phoneNumber.
        press(R.id.button_delete_main);
        assertEquals("", entry());
        assertEquals("", prefs.getString("phoneNumber", null));

        type("5551234");
        press(R.id.button_delete_main);
        // 5551234 minus one key is 555123, shown as 555-123. Four more deletes leave 55, and two
        // more empty it.
        assertEquals("555-123", entry());
        assertEquals("555123", prefs.getString("phoneNumber", null));
        press(R.id.button_delete_main, R.id.button_delete_main, R.id.button_delete_main, R.id.button_delete_main);
        assertEquals("55", entry());
        press(R.id.button_delete_main, R.id.button_delete_main);
        assertEquals("", entry());
        assertEquals("", prefs.getString("phoneNumber", null));

        type("12");
        // A long press clears everything, and typing works normally afterwards.
        main.findViewById(R.id.button_delete_main).performLongClick();
        assertEquals("", entry());
        assertEquals("", prefs.getString("phoneNumber", null));
        type("3");
        assertEquals("3", entry());
    }

    @Test
    public void longPressZeroAddsPlusAndFormatsWithoutTheLeadingPlusAndOne() {
        start();
        main.findViewById(R.id.button_zero_main).performLongClick();
        assertEquals("+", entry());
        assertEquals("+", prefs.getString("phoneNumber", null));
        type("15551234");
        // +15551234 is shown as +1 555-123-4. A second plus appended by long press turns the
        // display into 555-123-4+, while phoneNumber keeps +15551234+.
        assertEquals("+1 555-123-4", entry());
        main.findViewById(R.id.button_zero_main).performLongClick();
        assertEquals("555-123-4+", entry());
        assertEquals("+15551234+", prefs.getString("phoneNumber", null));
    }

    @Test
    public void entryTextSizeChangesAtLengthsZeroElevenTwelveAndThirteen() {
        start();
        TextView entry = (TextView) main.findViewById(R.id.dialer_entry_main);
        type("55512345");
        // 8 digits show as (555) 123-45, 12 characters, at 38sp. The 9th digit makes 13
        // characters, at 36sp. The 10th makes 14, still 36sp. The 11th leaves the number
        // unformatted at 11 characters, at 40sp. Clearing to 0 gives 45sp.
        assertEquals("(555) 123-45", entry());
        assertEquals(sp(38), entry.getTextSize(), 0.01);
        type("6");
        assertEquals(sp(36), entry.getTextSize(), 0.01);
        type("7");
        assertEquals(14, entry().length());
        assertEquals(sp(36), entry.getTextSize(), 0.01);
        type("8");
        assertEquals(11, entry().length());
        assertEquals(sp(40), entry.getTextSize(), 0.01);
        main.findViewById(R.id.button_delete_main).performLongClick();
        assertEquals(sp(45), entry.getTextSize(), 0.01);
    }

    private float sp(float value) {
        // Converts sp to pixels with the display metrics that getTextSize also uses, so the two
        // values compare directly.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, app.getResources().getDisplayMetrics());
    }

    @Test
    public void dialCallsTheEntryWithTheChosenAppSavesItAndClears() {
        prefs.edit().putString("appChoice", "Skype").apply();
        start();
        type("5551234");
        press(R.id.dial_button_main);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
        assertEquals("app.skype", call.getComponent().getPackageName());
        assertEquals("5551234", prefs.getString("lastDialed", null));
        // A dial clears both the entry and the stored phoneNumber.
        assertEquals("", entry());
        assertEquals("", prefs.getString("phoneNumber", null));
    }

    @Test
    public void chooserCyclesThePhoneAppsFromDefaultAndWraps() {
        start();
        Button chooser = main.findViewById(R.id.widget_chooser_main);
        assertEquals("Default", chooser.getText().toString());
        // Presses cycle Default, then the first app, then the second, then back to the first,
        // saving each in appChoice; Default is never chosen again.
        press(R.id.widget_chooser_main);
        assertEquals("Phone", chooser.getText().toString());
        assertEquals("Phone", prefs.getString("appChoice", null));
        press(R.id.widget_chooser_main);
        assertEquals("Skype", prefs.getString("appChoice", null));
        press(R.id.widget_chooser_main);
        assertEquals("Phone", chooser.getText().toString());
        assertEquals("Phone", prefs.getString("appChoice", null));
    }

    @Test
    public void unlinkedChooserAndDialUseAppChoiceCaller() {
        // With linkChecked false, the main chooser writes appChoiceCaller and leaves appChoice
        // alone, and dialing uses appChoiceCaller.
        prefs.edit().putBoolean("linkChecked", false).putString("appChoice", "Skype").apply();
        start();
        press(R.id.widget_chooser_main);
        assertEquals("Phone", prefs.getString("appChoiceCaller", null));
        assertEquals("Skype", prefs.getString("appChoice", null));
        type("5551234");
        press(R.id.dial_button_main);
        assertEquals("app.phone", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void hideCollapsesThePadAndThePadButtonRestoresIt() {
        start();
        View wrapper = main.findViewById(R.id.dialer_wrapper);
        press(R.id.main_dialHide_button);
        // Hiding sets the pad wrapper's height to 0 and shows the pad button; that button restores
        // WRAP_CONTENT and shows the hide and dial buttons again.
        assertEquals(0, wrapper.getLayoutParams().height);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_dial_pad_fab).getVisibility());
        press(R.id.main_dial_pad_fab);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, wrapper.getLayoutParams().height);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_dialHide_button).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dial_button_main).getVisibility());
    }

    @Test
    public void tabClicksAndSwipesMoveThePagerAndTheBars() {
        start();
        ViewPager pager = main.findViewById(R.id.viewpager_for_lists);
        press(R.id.main_favorites_select);
        assertEquals(1, pager.getCurrentItem());
        // The selected tab's bar gets selector_color and the others white. Setting the current
        // item directly, as a swipe would, recolours the bars too.
        assertBars(R.color.white_color, R.color.selector_color, R.color.white_color);
        pager.setCurrentItem(2);
        assertBars(R.color.white_color, R.color.white_color, R.color.selector_color);
        pager.setCurrentItem(0);
        assertBars(R.color.selector_color, R.color.white_color, R.color.white_color);
        press(R.id.main_contacts_select);
        assertEquals(2, pager.getCurrentItem());
    }

    private void assertBars(int history, int favorites, int contacts) {
        int[] bars = {R.id.main_history_select_bar, R.id.main_favorites_select_bar, R.id.main_contacts_select_bar};
        int[] colors = {history, favorites, contacts};
        for (int i = 0; i < 3; i++) {
            assertEquals(app.getResources().getColor(colors[i]),
                    ((ColorDrawable) main.findViewById(bars[i]).getBackground()).getColor());
        }
    }

    @Test
    public void historyRowsShowNameOrNationalNumberDateAndTypeIconAndDialOnTap() {
        long ada = device.contact("Ada", true, null, null);
        device.phone(ada, "5551234567", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        // Calls are dated 3000, 2000 and 1000 ms and are shown newest first, so row i shows new
        // Date(3000 - 1000 * i).
        device.call("5551234567", 3000, CallLog.Calls.OUTGOING_TYPE);
        device.call("2125550100", 2000, CallLog.Calls.INCOMING_TYPE);
        device.call("3105550199", 1000, CallLog.Calls.MISSED_TYPE);
        start();
        RecyclerView list = pages().historyList.mRecyclerView;
        // A number that matches a contact shows its name; the others show in national format.
        String[] shown = {"Ada", "(212) 555-0100", "(310) 555-0199"};
        int[] icons = {R.drawable.ic_outgoing_call_symbol, R.drawable.ic_incoming_call_symbol, R.drawable.ic_call_missed};
        for (int i = 0; i < 3; i++) {
            HistoryRecyclerAdapter.CustomViewHolder holder = (HistoryRecyclerAdapter.CustomViewHolder) row(list, i);
            assertEquals(shown[i], holder.textViewContact.getText().toString());
            assertEquals(new Date(3000 - 1000 * i).toString(), holder.textViewNumber.getText().toString());
            // The icon for each call type is identified by the resource its bitmap was created
            // from.
            assertEquals(icons[i], shadowOf(((BitmapDrawable) holder.imageView.getDrawable()).getBitmap()).getCreatedFromResId());
        }
        // Tapping a history row dials its raw number and saves it as lastDialed.
        row(list, 1).itemView.performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals("tel:2125550100", call.getDataString());
        assertEquals("2125550100", prefs.getString("lastDialed", null));
    }

    @Test
    public void favoritesShowStarredTilesWithPhotoOrLetterAndOpenTheContact() {
        Uri photo = Uri.parse("content://com.android.contacts/contacts/1/photo");
        shadowOf(app.getContentResolver()).registerInputStream(photo,
                app.getResources().openRawResource(R.drawable.ic_perm_group_phone_calls));
        long bea = device.contact("Bea", true, photo.toString(), null);
        device.contact("Al", true, null, null);
        // Cy is not starred, so only two tiles appear. Al comes first although inserted later, so
        // tiles follow the query's order rather than insertion.
        device.contact("Cy", false, null, null);
        start();
        RecyclerView list = pages().favoritesFragment.getView().findViewById(R.id.favorites_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        FavoriteRecyclerAdapter.FavoriteViewHolder al = (FavoriteRecyclerAdapter.FavoriteViewHolder) row(list, 0);
        assertEquals("Al", al.textViewName.getText().toString());
        // A contact without a photo shows the first letter of its name.
        assertEquals("A", al.textViewBackupLetter.getText().toString());
        FavoriteRecyclerAdapter.FavoriteViewHolder tile = (FavoriteRecyclerAdapter.FavoriteViewHolder) row(list, 1);
        assertEquals("Bea", tile.textViewName.getText().toString());
        // Lets the photo task's result reach the tile before the drawable is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48, ((BitmapDrawable) tile.backgroundImage.getDrawable()).getBitmap().getWidth());

        tile.backgroundImage.performClick();
        assertContactScreen(shadowOf(app).getNextStartedActivity(), bea, "Bea", photo.toString());
    }

    @Test
    public void contactsListShowsContactsWithANumberAndOpensTheContact() {
        long ada = device.contact("Ada", false, null, null);
        device.contact("Bob", true, null, null);
        start();
        ((ViewPager) main.findViewById(R.id.viewpager_for_lists)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = pages().contactsList.mRecyclerView;
        assertEquals(2, list.getAdapter().getItemCount());
        ContactRecyclerAdapter.ContactViewHolder holder = (ContactRecyclerAdapter.ContactViewHolder) row(list, 0);
        assertEquals("Ada", holder.textViewContact.getText().toString());
        holder.relativeLayout.performClick();
        assertContactScreen(shadowOf(app).getNextStartedActivity(), ada, "Ada", null);
    }

    /**
     * Checks the four extras the contact screen reads: id, name, lookup key and photo URI, which
     * is null when the contact has none.
     */
    private void assertContactScreen(Intent intent, long id, String name, String photo) {
        assertEquals(ContactActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getLongExtra(app.getString(R.string.intent_extra_message_contact_id), -1));
        assertEquals(name, intent.getStringExtra(app.getString(R.string.intent_extra_message_contact_name)));
        assertEquals("lookup-" + name, intent.getStringExtra(app.getString(R.string.intent_extra_message_contact_lookup_key)));
        assertEquals(photo, intent.getStringExtra(app.getString(R.string.intent_extra_message_contact_photo_uri)));
    }

    private void chooseFromOverflow(int position) {
        press(R.id.overflow_menu_button);
        shadowOf(Looper.getMainLooper()).idle();
        // The overflow menu opens in its own window; the last window view is the newest one, the
        // popup.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        // Clicks the item at that position as a user tap would; 0 is settings and 1 is help.
        menu.performItemClick(menu.getChildAt(position), position, position);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ViewGroup group = (ViewGroup) view;
        // Follows only the first child at each level down to the menu's ListView.
        return findList(group.getChildAt(0));
    }

    @Test
    public void overflowSettingsOpensTheSettingsScreen() {
        start();
        chooseFromOverflow(0);
        assertEquals(WidgetSettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overflowHelpMailsSupportOnlyWhenAMailAppIsThere() {
        start();
        chooseFromOverflow(1);
        // With no app handling mailto, choosing help starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        DeviceData.handles(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), "Mail");
        chooseFromOverflow(1);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {app.getString(R.string.support_email)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void backFromSettingsReadsTheChooserAndUseQueryAgain() {
        start();
        type("*#06#");
        // Changed as the settings screen would. Pausing and resuming makes the screen read the
        // chooser and useQuery again.
        prefs.edit().putString("appChoice", "Skype").putBoolean("useQuery", true).apply();
        controller.pause().resume();
        assertEquals("Skype", ((Button) main.findViewById(R.id.widget_chooser_main)).getText().toString());
        press(R.id.dial_button_main);
        Intent call = shadowOf(app).getNextStartedActivity();
        // The typed *#06# keeps its star and pound because useQuery was read on resume, and the
        // call goes to the newly chosen app.
        assertEquals("*#06#", call.getData().getSchemeSpecificPart());
        assertEquals("app.skype", call.getComponent().getPackageName());
    }
}
