/*
 * Drives WidgetSettingsActivity the way a finger does: open builds and resumes the activity in the
 * 411 by 891 dp configuration and idles the main looper, and tap sends a down and up pair through
 * the root view at the centre of the view's visible rectangle. A tap therefore only reaches a view
 * that is actually laid out on screen and not covered, which a plain performClick would not check.
 * Tests seed preferences through DeviceData.prefs, open the screen, and check the stored values,
 * the started browser intents, the banner frame and the spinner's choice, which is then followed
 * into MainActivity and the widget's dial button.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WidgetSettingsActivityTest {
    /**
     * Prefix of the help search address; the screen is expected to append Build.MODEL to it.
     */
    private static final String SEARCH = "https://www.google.com/search?q=how+to+enable+lock+screen+widgets+";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences the tests seed before opening the screen and read back after each tap.
     */
    private final SharedPreferences prefs = DeviceData.prefs();

    @Before
    public void setUp() {
        // Two phone apps, so the spinner holds "Default" followed by these two labels.
        DeviceData.phoneApps("Phone", "Skype");
    }

    private WidgetSettingsActivity open() {
        WidgetSettingsActivity settings = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        // Lets work the activity posts during setup run, such as the spinner's first selection,
        // before a test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** What the user sees of the view in its laid-out window; it must be there, with a height. */
    private static Rect shown(View view) {
        Rect shown = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is on screen, and a zero
        // height means nothing is left to tap.
        assertTrue("not inside the window", view.getGlobalVisibleRect(shown) && shown.height() > 0);
        return shown;
    }

    /** A finger's tap on the middle of what the user sees of the view. */
    private static void tap(View view) {
        Rect shown = shown(view);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Dispatching from the root lets normal hit-testing choose the view, so a view laid
            // over the target would take the tap instead.
            view.getRootView().dispatchTouchEvent(
                    MotionEvent.obtain(now, now, action, shown.exactCenterX(), shown.exactCenterY(), 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // a list acts once the press shows
    }

    @Test
    public void checkBoxesShowAndSaveLinkCheckedAndUseQuery() {
        prefs.edit().putBoolean("useQuery", true).apply();
        WidgetSettingsActivity settings = open();
        CheckBox link = settings.findViewById(R.id.linkedBox);
        CheckBox query = settings.findViewById(R.id.checkBoxQuery);
        // linkChecked was never seeded, so the box is expected to start checked by default.
        assertTrue(link.isChecked());
        assertTrue(query.isChecked());
        tap(link);
        // The default passed here is true, so reading false proves the tap stored false.
        assertFalse(prefs.getBoolean("linkChecked", true));
        tap(query);
        assertFalse(prefs.getBoolean("useQuery", true));
    }

    @Test
    public void helpTextSearchLinkAndCreditsOpenTheBrowser() {
        WidgetSettingsActivity settings = open();
        TextView help = settings.findViewById(R.id.helpEnable);
        // Only asserts that the help text is on screen with a height.
        shown(help);
        assertEquals(app.getString(R.string.OverKitKat), help.getText().toString());
        TextView search = settings.findViewById(R.id.searchURL);
        assertEquals(SEARCH + Build.MODEL, search.getText().toString());

        int[] links = {R.id.searchURL, R.id.freepikLink, R.id.flaticonLink, R.id.creativecommonsLink};
        String[] urls = {SEARCH + Build.MODEL, "http://www.freepik.com", "http://www.flaticon.com",
                "http://creativecommons.org/licenses/by/3.0/"};
        for (int i = 0; i < links.length; i++) {
            tap(settings.findViewById(links[i]));
            // Each tap must start exactly one intent; taking it here leaves the next link's intent
            // next in line.
            Intent browse = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals(urls[i], browse.getDataString());
        }
    }

    @Test
    public void theBannerFrameHoldsOneEmptyAdView() {
        FrameLayout banner = open().findViewById(R.id.banner_adframe);
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    @Test
    public void theSpinnerStoresThePickedAppForTheDialerAndTheWidget() {
        prefs.edit().putString("appChoice", "Skype").apply();
        Spinner spinner = open().findViewById(R.id.phoneAppSpinner);
        // Three entries: "Default" plus the two apps installed in setUp.
        assertEquals(3, spinner.getCount());
        assertEquals("Default", spinner.getItemAtPosition(0));
        assertEquals("Skype", spinner.getSelectedItem());
        // Opening the screen with a stored choice must leave that choice as it was.
        assertEquals("Skype", prefs.getString("appChoice", null));

        tap(spinner);
        // The popup list the spinner opened on the tap above.
        ListView choices = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Entry 1 is the first installed app label, which comes right after "Default".
        tap(choices.getChildAt(1));
        assertEquals("Phone", prefs.getString("appChoice", null));

        // Granting what MainActivity asks for lets its dial button place a call instead of
        // prompting.
        shadowOf(app).grantPermissions(MainActivityTest.PERMISSIONS);
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.dial_button_main).performClick();
        assertEquals("app.phone", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(AppWidget.class, R.layout.appwidget_layout);
        widgets.getViewFor(widgetId).findViewById(R.id.dial_button).performClick();
        // Lets the work posted by the widget button's click run before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("app.phone", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void openingTheScreenStoresNoChoice() {
        Spinner spinner = open().findViewById(R.id.phoneAppSpinner);
        assertEquals("Default", spinner.getSelectedItem());
        // With nothing seeded, opening the screen shows "Default" but must not store any choice.
        assertFalse(prefs.contains("appChoice"));
    }
}
