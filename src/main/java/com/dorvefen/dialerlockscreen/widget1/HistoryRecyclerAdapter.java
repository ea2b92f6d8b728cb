/*
 * Binds call-log cursor rows to list items, one per call. Each row shows the contact's name, or a
 * formatted number if no contact matches, plus the call time and an incoming, outgoing or missed
 * icon. The cursor is owned by the caller and read positionally in onBindViewHolder. For each row
 * a second, short-lived contacts query resolves the number to a name. Tapping a row records the
 * number in shared preferences and dials it through PhoneDialer, using the app choice and query
 * flag stored in those same preferences.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorvefen.androidphonedialercompatlib.PhoneDialer;

import java.util.Date;
import java.util.Locale;

/**
 * Adapter that handles Call History Recycler View
 */

public class HistoryRecyclerAdapter extends RecyclerView.Adapter<HistoryRecyclerAdapter.CustomViewHolder> {
    /**
     * Call-log rows supplied by the fragment, which may be null. getItemCount treats null as an
     * empty list, so onBindViewHolder is never reached in that case.
     */
    private Cursor cursor;
    private Context mContext;
    /**
     * ISO region of the default locale, for example "US". Numbers without an international prefix
     * are parsed and formatted against this region.
     */
    private String countryCode = "";

    private PhoneNumberUtil phoneNumberUtil;
    /**
     * The four icons are decoded once here and shared by every bound row, so binding does no
     * bitmap decoding.
     */
    private final Bitmap INCOMING_ICON;
    private final Bitmap OUTGOING_ICON;
    private final Bitmap MISSED_ICON;
    private final Bitmap PLACEHOLDER;

    public HistoryRecyclerAdapter(Context context, Cursor cursor) {

        this.cursor = cursor;
        this.mContext = context;

        countryCode = Locale.getDefault().getCountry();
        phoneNumberUtil = PhoneNumberUtil.getInstance();

        INCOMING_ICON = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_incoming_call_symbol);
        OUTGOING_ICON = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_outgoing_call_symbol);
        MISSED_ICON = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_call_missed);
        PLACEHOLDER = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_perm_group_phone_calls);
    }




    /**
     * Inflate the list_row_history layout into the holder's view
     * @param viewGroup view group that holds the view to be inflated
     * @param viewType not used
     * @return the newly inflated CustomViewHolder
     */
    @Override
    public CustomViewHolder onCreateViewHolder (ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row_history, null);
        CustomViewHolder viewHolder = new CustomViewHolder(view);

        return viewHolder;
    }


    /**
     * Sets the element contents, and sets onClick functionality of each element
     * for the CustomViewHolder at the given position
     * @param customViewHolder holder that will hold the data set to the row
     * @param position positon of the row where the view will be set
     *
     */
    @Override
    public void onBindViewHolder (final CustomViewHolder customViewHolder, int position) {

        // Column indices are looked up by name on each bind. This works because the caller's query
        // returns all call-log columns.
        final int numberColumn = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        final int typeColumn = cursor.getColumnIndex(CallLog.Calls.TYPE);
        final int dateColumn = cursor.getColumnIndex(CallLog.Calls.DATE);

        // Set before the type switch so that any call type not matched below keeps the missed-call
        // icon. It also resets the icon left over from a recycled holder.
        customViewHolder.imageView.setImageBitmap(MISSED_ICON);

        try {
        // Positions the shared cursor on this row. Every read below depends on it, so it must come
        // before any getString call.
        cursor.moveToPosition(position);

        final String phoneNumber = cursor.getString(numberColumn);
        String name;

        try {
            name = getContactDisplayNameByNumber(phoneNumber);
        } catch (IllegalArgumentException e) {
            // "?" is the same value getContactDisplayNameByNumber returns for "no match", so a
            // failed lookup falls through to showing the number.
            name = "?";
            Log.e("Contacts", "Reading contacts" + e.toString());
        }

        String displayNumber = "";

        // A real contact name is shown as is. Only unknown numbers go through the formatting
        // branch below.
        if (!name.equals("?"))
            customViewHolder.textViewContact.setText(name);
        else {
            displayNumber = phoneNumber;
            try {
                // libphonenumber parses against the locale region. With region "US", "4155550123"
                // parses and is then printed in NATIONAL format as "(415) 555-0123".
                Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(displayNumber, countryCode);

                displayNumber = phoneNumberUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } catch (NumberParseException e) {
                // The two-argument formatNumber with a region exists only from Lollipop on, so
                // older devices use the deprecated single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    displayNumber = PhoneNumberUtils.formatNumber(displayNumber, countryCode);
                } else {
                    displayNumber = PhoneNumberUtils.formatNumber(displayNumber);
                }
                // formatNumber can return null for input it cannot format; the raw number is shown
                // then instead of an empty row.
                if (displayNumber == null) displayNumber = phoneNumber;
            }
            customViewHolder.textViewContact.setText(displayNumber);
        }

        String callDate = cursor.getString(dateColumn);
        // The DATE column holds epoch milliseconds as text. Date.toString renders it in the
        // device's default time zone.
        Date callDayTime = new Date(Long.valueOf(callDate));
        customViewHolder.textViewNumber.setText(callDayTime.toString());

        final String callType = cursor.getString(typeColumn);
        // TYPE is stored as an integer code and compared against the CallLog constants; a
        // non-numeric value would throw NumberFormatException, which is not caught here.
        int dircode = Integer.parseInt(callType);
        switch (dircode) {
            case CallLog.Calls.INCOMING_TYPE:
                customViewHolder.imageView.setImageBitmap(INCOMING_ICON);
                break;

            case CallLog.Calls.OUTGOING_TYPE:
                customViewHolder.imageView.setImageBitmap(OUTGOING_ICON);
                break;

            case CallLog.Calls.MISSED_TYPE:
                customViewHolder.imageView.setImageBitmap(MISSED_ICON);
                break;
        }

        customViewHolder.relativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Preferences are read at click time, not bind time, so changing the dialer choice
                // takes effect without rebinding the list.
                SharedPreferences prefs = mContext.getSharedPreferences("com.dorvefen.dialerlockscreen.widget1.pref",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                String phoneAppChoice = prefs.getString("appChoice", "Default");
                // apply() writes "lastDialed" asynchronously; it is chained onto putString, so the
                // edit is committed before dialing starts.
                editor.putString("lastDialed", phoneNumber).apply();

                PhoneDialer dialer = new PhoneDialer(mContext,
                        prefs.getBoolean("useQuery", false));
                // phoneNumber is the raw call-log value, not the formatted displayNumber, so the
                // dialer gets the number exactly as logged.
                dialer.dialByName(phoneNumber, phoneAppChoice);
                }
            });
        } catch (IllegalStateException e) {
            //error reading the call log, just ignore it.
        }
    }

    @Override
    public int getItemCount() {
        // A null cursor means the call log could not be loaded, or permission was refused; the
        // list is then empty.
        return (cursor!=null)? cursor.getCount():0;
    }

    /**
     * Contact name lookup based on the selected phone number
     * @param phoneNumber the selected phone number for call
     * @return the name of corresponding contact, or question mark if not found
     */
    public String getContactDisplayNameByNumber(String phoneNumber) throws IllegalArgumentException {

        // Uri.encode keeps characters such as '+' or '#' in the number from being read as URI
        // syntax. The PhoneLookup filter URI matches the number against every stored contact
        // number.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String name = "?";

        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor contactLookup = contentResolver.query(uri, new String[] {BaseColumns._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

        try {
            // Only the first matching contact is used when several share the number. Zero rows or
            // a null cursor leave the result at "?".
            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToNext();
                name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            }
        } finally {
            // The lookup cursor is closed in finally, so it is released even if reading the name
            // throws.
            if (contactLookup != null)
                contactLookup.close();
        }

        return name;
    }

    /**
     * View Holder class which holds data for each view of list
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        /**
         * Top line of the row: the contact name, or the formatted number if unknown.
         */
        protected TextView textViewContact;
        /**
         * Second line of the row: despite its name, it shows the call's date and time.
         */
        protected TextView textViewNumber;
        protected ImageView imageView;
        protected RelativeLayout relativeLayout;

        /**
         * Constructor to initialize view objects
         * @param view to inflate the objects
         */
        public CustomViewHolder(View view) {
            super(view);
            this.imageView = (ImageView) view.findViewById(R.id.thumbnail);
            this.textViewContact = (TextView) view.findViewById(R.id.textRowOne);
            this.textViewNumber = (TextView) view.findViewById(R.id.textRowTwo);
            this.relativeLayout = (RelativeLayout) view.findViewById(R.id.rowHistoryMainLayout);
        }
    }
}
