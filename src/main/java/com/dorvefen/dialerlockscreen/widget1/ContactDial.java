/*
 * A started service that dials the number passed in the number extra, using the phone app saved
 * under appChoice, records that number as lastDialed, and stops itself after each command.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.Toast;

import com.dorvefen.androidphonedialercompatlib.PhoneDialer;

public class ContactDial extends Service {
    public ContactDial() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences savedConfig = getSharedPreferences("com.dorvefen.dialerlockscreen.widget1.pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = savedConfig.edit();

        String number = intent.getStringExtra("number");

        // A missing or empty number only shows a toast; nothing is dialed or saved.
        if(number == null || number.equals(""))
        {
            Toast.makeText(ContactDial.this, "No number for this contact", Toast.LENGTH_LONG).show();
        }
        else
        {
            String phoneApp = savedConfig.getString("appChoice", "Default");

            // The useQuery flag from the same preferences, false by default, is handed to
            // PhoneDialer.
            PhoneDialer phoneDialer = new PhoneDialer(this, savedConfig.getBoolean("useQuery", false));
            phoneDialer.dialByName(number, phoneApp);

            editor.putString("lastDialed", number);
            editor.apply();
        }
        stopSelf();
        return START_STICKY;
    }
}
