/*
 * Feeds a home-screen collection widget with one row per starred contact that has a phone number.
 * The constructor runs a single contacts query whose cursor lives until onDestroy closes it. For
 * each position, getViewAt reads the contact, queries its first phone number and its photo, and
 * builds a RemoteViews row. The row's fill-in intent carries the digits-only number under
 * "number". The static helpers strip numbers to digits and format them with hyphens.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.InputStream;

/**
 * Factory Class that handles creating and updating the remote views for the widget
 */

public class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context = null;
    private ContentResolver cr;
    /**
     * Opened in the constructor and closed only in onDestroy. getCount and getViewAt read it in
     * between.
     */
    private Cursor cursor;
    private final String [] projection = {ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER};
    /**
     * The "?" is bound to "1", so only starred contacts match. Unlike the in-app favorites query,
     * there is no visible-group filter.
     */
    private final String selection =
            ContactsContract.Contacts.STARRED + "=? AND " +
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
    /**
     * The widget ID from the launching intent, or INVALID_APPWIDGET_ID if the extra is absent.
     */
    private int appWidgetid;


    public WidgetRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        cr = this.context.getContentResolver();

        try{
            cursor = cr.query(
                    ContactsContract.Contacts.CONTENT_URI,  // URI
                    projection, // Projection
                    selection,  // Selection
                    new String[] {"1"}, // Selection Args
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC" // sort
            );
        }
        catch(IllegalArgumentException e) {
            Log.e("ERROR", "LOADING CURSOR", e);
        }
            appWidgetid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged() {

    }

    @Override
    public void onDestroy() {
        Log.d("FACTORY","Got Destroyed");
        // Null when the query in the constructor failed.
        if (cursor != null)
            cursor.close();
    }

    @Override
    public int getCount() {
        // A null cursor gives zero rows, so getViewAt is never asked for a position in that case.
        return (cursor != null) ? cursor.getCount() : 0;
    }

    @Override
    public RemoteViews getViewAt(int i) {
        RemoteViews row = new RemoteViews(
                context.getPackageName(), R.layout.contact_row);
        Cursor phones;

        // If the cursor cannot move to i, the empty row layout is returned unchanged.
        if(cursor.moveToPosition(i)) {
            if (cursor.getInt(
                    cursor.getColumnIndex
                            (ContactsContract.Contacts.HAS_PHONE_NUMBER)) == 1) {
                long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                row.setTextViewText(R.id.contact_name, name);

                // The contact ID is appended straight into the selection as a number. The query
                // returns all phone rows for that contact, and only the first is used.
                phones = cr.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

                if(phones.moveToFirst()) {
                    String phoneNum = phones.getString(
                            phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    // The digits-only form is what gets dialed; displayNum only shapes what the
                    // row shows.
                    phoneNum = pureDialNum(phoneNum);
                    String displayPhoneNum = displayNum(phoneNum);
                    row.setTextViewText(R.id.contact_number, displayPhoneNum);

                    Intent fillInIntent = new Intent();
                    Bundle extra = new Bundle();
                    extra.putString("number", phoneNum);

                    // NEW_TASK is set because the click is launched from the home-screen host,
                    // outside any activity of this app.
                    fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    fillInIntent.putExtras(extra);
                    // The fill-in intent is merged into the collection's pending-intent template,
                    // so each row dials its own number.
                    row.setOnClickFillInIntent(R.id.contact_row, fillInIntent);
                }
                phones.close();

                try {
                    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                    Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    // Checked only to see if the contact has a photo row at all; the DATA15 value
                    // is not read, and the image comes from openContactPhotoInputStream.
                    Cursor cursorProfilePic = cr.query(photoUri, new String[]{ContactsContract.Data.DATA15}, null, null, null);
                    if (cursorProfilePic == null) {
                        Log.d("PHOTO", "Cursor is NULL");
                    }
                    if (cursorProfilePic != null) {
                        try {
                            if (cursorProfilePic.moveToFirst()) {
                                InputStream photoIS = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
                                Bitmap photo = BitmapFactory.decodeStream(photoIS);
                                // The stream is null when the contact has no photo. In that case
                                // decodeStream also returns null and no image is set.
                                if (photoIS != null) photoIS.close();

                                if (photo != null) {
                                    row.setImageViewBitmap(R.id.contact_photo, photo);
                                }
                            }
                        }
                        finally {
                            cursorProfilePic.close();
                        }
                    }
                }
                catch(Exception e) {

                }

            }
        }
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the ID, which hasStableIds declares stable.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Keeps only ASCII digits, so "+1 (555) 010-9999" becomes "15550109999". Input with no digits
     * at all returns a fixed default digit string instead of an empty one.
     */
    public static String pureDialNum(String rawPhoneNum) {
        String pureDialNum = "";
        for (int i=0;i<rawPhoneNum.length();i++) {
            if (isNumber(rawPhoneNum.charAt(i)))
                pureDialNum = pureDialNum + rawPhoneNum.charAt(i);
        }

        if (pureDialNum.equals(""))
            pureDialNum = "5555555555";

        return pureDialNum;
    }

    /**
     * With 7 or more digits, a leading "1" is dropped and the rest is grouped 3-3-rest:
     * "12345678901" becomes "234-567-8901". With 4 to 6 digits, it is grouped 3-rest: "12345"
     * becomes "123-45". Shorter input is returned unchanged.
     */
    public static String displayNum(String pureDialNum) {
        String displayNum = "";

        if (pureDialNum.length() >= 7) {
            if (pureDialNum.substring(0, 1).equals("1"))
                pureDialNum = pureDialNum.substring(1);

            displayNum = pureDialNum.substring(0, 3) + "-" +
                    pureDialNum.substring(3, 6) + "-" +
                    pureDialNum.substring(6, pureDialNum.length());
        }
        else if (pureDialNum.length() >= 4) {
            displayNum = pureDialNum.substring(0, 3) + "-" +
                    pureDialNum.substring(3, pureDialNum.length());
        }

        // Only reachable for inputs shorter than 4 characters; they come back as given.
        if (displayNum.equals(""))
            displayNum = pureDialNum;

        return displayNum;
    }

    /**
     * Only '0' through '9' count; other Unicode digits and symbols such as '+' or '#' return
     * false, so pureDialNum drops them.
     */
    public static boolean isNumber(char character) {
        boolean result;
        switch(character) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }
}
