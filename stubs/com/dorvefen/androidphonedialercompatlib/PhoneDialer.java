/*
 * Stand-in for PhoneDialer of the maker's dialer library, which is not to be had here: a small
 * working replacement with only the members this app calls. It lists the installed activities that
 * place calls and starts ACTION_CALL with the chosen one.
 */
package com.dorvefen.androidphonedialercompatlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class PhoneDialer {
    /** The longest international number (E.164). */
    private static final int MAX_NUMBER_LENGTH = 15;

    private final Context context;
    private final boolean useQuery;

    public PhoneDialer(Context context) {
        this(context, false);
    }

    /**
     * @param useQuery URI-encode the number, so that * and # reach the phone app.
     */
    public PhoneDialer(Context context, boolean useQuery) {
        this.context = context;
        this.useQuery = useQuery;
    }

    /** The labels of the installed activities that handle ACTION_CALL for a tel: URI. */
    public List<String> getInstalledPhonesByName() {
        PackageManager packageManager = context.getPackageManager();
        List<String> names = new ArrayList<>();
        for (ResolveInfo phone : installedPhones()) {
            names.add(phone.loadLabel(packageManager).toString());
        }
        return names;
    }

    /**
     * Calls the number with the app of that label; "Default" or an unknown label leaves the choice
     * of app to the system.
     */
    public void dialByName(String number, String appName) {
        String dialed = useQuery ? Uri.encode(number) : number;
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dialed));
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager packageManager = context.getPackageManager();
        for (ResolveInfo phone : installedPhones()) {
            if (phone.loadLabel(packageManager).toString().equals(appName)) {
                call.setClassName(phone.activityInfo.packageName, phone.activityInfo.name);
                break;
            }
        }
        context.startActivity(call);
    }

    /** Keeps at most the last 15 characters of the number. */
    public static String trimPhoneNumberLength(String number, Context context) {
        if (number.length() <= MAX_NUMBER_LENGTH) {
            return number;
        }
        return number.substring(number.length() - MAX_NUMBER_LENGTH);
    }

    private List<ResolveInfo> installedPhones() {
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"));
        return context.getPackageManager().queryIntentActivities(call, 0);
    }
}
