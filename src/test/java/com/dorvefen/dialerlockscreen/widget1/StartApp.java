/*
 * The seeded data gives the pictures something to show: two contacts with one number each, an
 * outgoing call now and a missed call a minute earlier, and two phone apps to choose from. The
 * order matters: MainActivity's permission request must be answered, with the grant recorded in
 * the shadow application first, and the main looper idled, before the window is drawn. The widget
 * has no window of its own, so it is measured and laid out at a fixed size before it is drawn.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its user does, with Robolectric as the host: the dialer screen, its
 * permissions granted at the prompt, and the widget placed on a home screen. Each is pictured in
 * target/. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        DeviceData device = DeviceData.install();
        long ada = device.contact("Ada Lovelace", true, null, null);
        device.phone(ada, "5551234567", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        long bob = device.contact("Bob Smith", false, null, null);
        device.phone(bob, "555-987-6543", ContactsContract.CommonDataKinds.Phone.TYPE_HOME, null);
        // Timestamps taken from the current time, so the log shows one call from now and one from
        // a minute earlier.
        device.call("5551234567", System.currentTimeMillis(), CallLog.Calls.OUTGOING_TYPE);
        device.call("5550001111", System.currentTimeMillis() - 60000, CallLog.Calls.MISSED_TYPE);
        DeviceData.phoneApps("Phone", "Skype");

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reads the permissions MainActivity asked for during setup; had it asked for none, this
        // would be null and the next line would throw.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Granting in the shadow application first makes later permission checks agree with the
        // all-granted result delivered next.
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];   // all PERMISSION_GRANTED (0)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Runs the main-thread work posted or delayed after the grant, so the lists are filled
        // before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        picture(main.getWindow().getDecorView(), "target/main-screen.png");

        ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(main));
        // createWidget inflates the given layout and runs the provider's update for the new id;
        // the idle that follows lets any posted work finish.
        int widgetId = widgets.createWidget(AppWidget.class, R.layout.appwidget_layout);
        shadowOf(Looper.getMainLooper()).idle();
        View widget = widgets.getViewFor(widgetId);
        // The widget view is never attached to a window, so without an explicit measure and layout
        // it stays 0 by 0 and the bitmap below could not be created.
        widget.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 720, 1000);
        picture(widget, "target/widget.png");
    }

    private static void picture(View view, String file) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so the view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the file throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
