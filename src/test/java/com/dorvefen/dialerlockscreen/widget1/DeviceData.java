/*
 * Stands in for the device's contacts and call-log providers with an in-memory SQLite database,
 * plus helpers that install fake phone and mail apps and reach the app's preferences. Tests call
 * install first; the provider's onCreate builds the tables, and contact, phone and call then add
 * rows that the app's queries read back. query picks a table from the URI's authority and first
 * path segment and passes the caller's projection, selection and sort straight to SQLite. Writes
 * through the provider interface are ignored.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part, which the host would hold: an in-memory contacts and call-log provider that
 * runs the selection and sort order it is given, and the installed phone apps.
 */
public class DeviceData extends ContentProvider {
    /**
     * Created in onCreate, so the row helpers work only after install.
     */
    private SQLiteDatabase db;

    /** Registers the provider for com.android.contacts and call_log. */
    public static DeviceData install() {
        DeviceData data = Robolectric.setupContentProvider(DeviceData.class, ContactsContract.AUTHORITY);
        // The same instance also answers the call-log authority, so contacts and calls share one
        // database.
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, data);
        return data;
    }

    /** Installs activities that handle ACTION_CALL for tel: under these labels. */
    public static void phoneApps(String... labels) {
        for (String label : labels) {
            handles(new Intent(Intent.ACTION_CALL, Uri.parse("tel:")), label);
        }
    }

    /** Installs an activity of that label that handles the intent. */
    public static void handles(Intent intent, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        // The package and activity names come from the lowercased label, so Skype becomes
        // app.skype, which is what the tests check on call intents.
        info.activityInfo.packageName = "app." + label.toLowerCase();
        info.activityInfo.name = "app." + label.toLowerCase() + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The app's shared preferences. */
    public static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.dorvefen.dialerlockscreen.widget1.pref", 0);
    }

    @Override
    public boolean onCreate() {
        // A null path creates an in-memory database that is lost when the provider goes away.
        db = SQLiteDatabase.create(null);
        // Column names match the ContactsContract names the app queries; data15 holds the photo
        // blob read through the photo path.
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER,"
                + " starred INTEGER, in_visible_group INTEGER, photo_thumb_uri TEXT, lookup TEXT, data15 BLOB)");
        // As in the contacts data table, data1 holds the number, data2 the type and data3 the
        // custom label.
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 TEXT, data3 TEXT)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER)");
        return true;
    }

    public long contact(String name, boolean starred, String photoUri, byte[] photo) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        // Every contact counts as having a number and being in a visible group, so lists that
        // filter on these columns include it.
        values.put("has_phone_number", 1);
        values.put("starred", starred ? 1 : 0);
        values.put("in_visible_group", 1);
        values.put("photo_thumb_uri", photoUri);
        values.put("lookup", "lookup-" + name);
        values.put("data15", photo);
        // insert returns the new row id, which callers use as the contact id for phone and as the
        // id the app passes around.
        return db.insert("contacts", null, values);
    }

    public void phone(long contactId, String number, int type, String label) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("data1", number);
        // The type is stored as text, as in the real data2 column.
        values.put("data2", String.valueOf(type));
        values.put("data3", label);
        db.insert("phones", null, values);
    }

    public void call(String number, long date, int type) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("date", date);
        values.put("type", type);
        db.insert("calls", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Every call-log URI reads the calls table, whatever its path.
        if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
            return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
        }
        switch (path.get(0)) {
            case "contacts":
                if (path.size() == 3) {   // contacts/<id>/photo
                    // The caller's selection is replaced here. A contact without a photo blob
                    // yields an empty cursor.
                    return db.query("contacts", projection, "_id = ? AND data15 IS NOT NULL",
                            new String[] {path.get(1)}, null, null, null);
                }
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case "phone_lookup":
                // path.get(1) must match data1 exactly, so a lookup for 5551234567 does not find a
                // row stored as (555) 123-4567. Only the _id and display_name columns are
                // returned, whatever the projection.
                return db.rawQuery("SELECT p._id, c.display_name FROM phones p JOIN contacts c ON c._id = p.contact_id"
                        + " WHERE p.data1 = ?", new String[] {path.get(1)});
            default:   // data/phones
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
