/*
 * Records once, at the first widget update, whether the device lacks the telephony feature,
 * storing that as isTablet. It also sets firstUpdate to false so AppWidget stops starting it, then
 * stops itself.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

public class ConfService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so the service is used only by starting it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences("com.dorvefen.dialerlockscreen.widget1.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        boolean hasTelephony = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        editor.putBoolean("isTablet", !hasTelephony);
        editor.putBoolean("firstUpdate", false);
        editor.apply();

        Log.d("HasTelephony", Boolean.toString(hasTelephony));

        stopSelf();

        return Service.START_STICKY;
    }
}
