/*
 * Shows one contact's name, photo and phone numbers, with a link to the system contacts editor.
 * onCreate reads the contact id, name, lookup key and an optional thumbnail URI from the launching
 * intent. ContactRecyclerAdapter and FavoriteRecyclerAdapter put these under the same
 * string-resource keys. It then queries every phone row of that contact, turns each row's type
 * code into a label and its number into a locale-formatted display string, and gives the resulting
 * Phone list to ContactPhoneAdapter. The photo is decoded in the background by
 * ContactBitmapWorkerTask, with a shared placeholder shown in the meantime.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorvefen.dialerlockscreen.widget1.adapters.ContactPhoneAdapter;
import com.dorvefen.dialerlockscreen.widget1.model.Phone;

import java.util.ArrayList;
import java.util.Locale;

public class ContactActivity extends AppCompatActivity {

    /**
     * Decoded on the first onCreate and then reused by every later instance in the process, both
     * as the image shown while loading and as the bitmap handed to the worker task.
     */
    private static Bitmap mPlaceHolderBitmap = null;
    private Context mContext;
    private String contactName;
    private long contactId;
    private String contactLookupKey;
    private ContentResolver cr;

    private PhoneNumberUtil phoneNumberUtil;
    /**
     * Two-letter country of the default locale, such as US, or empty if the locale has none; used
     * as the default region for numbers that carry no country prefix.
     */
    private String countryCode = "";

    /**
     * Cursor column indexes cached in static fields: each is looked up the first time it is needed
     * and then reused for all later rows and later queries in this process; -1 means it has not
     * been looked up yet.
     */
    private static int phoneColumn = -1;
    private static int typeColumn = -1;
    private static int labelColumn = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_activity);

        mContext = this;

        phoneNumberUtil = PhoneNumberUtil.getInstance();
        cr = getContentResolver();

        countryCode = Locale.getDefault().getCountry();

        if(mPlaceHolderBitmap == null) {
            mPlaceHolderBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_contact_photo);
        }

        Intent intent = getIntent();
        // -1 when the extra is missing, which later skips the phone query and leaves the number
        // list empty.
        contactId = intent.getLongExtra(getString(R.string.intent_extra_message_contact_id), -1);
        contactName = intent.getStringExtra(getString(R.string.intent_extra_message_contact_name));
        contactLookupKey = intent.getStringExtra(getString(R.string.intent_extra_message_contact_lookup_key));

        TextView textViewContactEdit = (TextView) findViewById(R.id.textViewContactEdit);

        if(textViewContactEdit != null) {
            textViewContactEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lookup URI combines the id and the lookup key, so the contact can still
                    // be found if its row id has changed; nothing is launched when no URI can be
                    // built.
                    Uri selectedContactUri = ContactsContract.Contacts.getLookupUri(contactId, contactLookupKey);
                    if (selectedContactUri != null) {
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setDataAndType(selectedContactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                        // Asks the contacts editor to close after saving, so the user returns here
                        // instead of staying in the contacts app.
                        intent.putExtra("finishActivityOnSaveCompleted", true);
                        startActivity(intent);
                    }
                }
            });
        }

        String photoUriString = intent.getStringExtra(getString(R.string.intent_extra_message_contact_photo_uri));

        // A missing or empty thumbnail URI leaves the layout's default image in place.
        if (photoUriString != null && !photoUriString.equals("")) {
            Uri photoUri = Uri.parse(photoUriString);

            ImageView photo = (ImageView) findViewById(R.id.profile_image);
            if(photo != null) {
                loadBitmap(photoUri, photo);
            }
        }

        TextView textViewName = (TextView) findViewById(R.id.tile_name);

        if(textViewName != null) {
            textViewName.setText(contactName);
        }

        if (contactId != -1) {

            ArrayList<Phone> phoneList = new ArrayList<>();

            // Selects every phone data row whose CONTACT_ID matches, since one contact can own
            // several numbers.
            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
            if (phones.moveToFirst()) {
                do {
                    String type;

                    if (phoneColumn == -1) {
                        phoneColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    }
                    if(typeColumn == -1) {
                        typeColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    }


                    int typeValue = -1;

                    try{
                        // TYPE is read as a string and then parsed; a null or non-numeric value
                        // throws NumberFormatException and leaves -1, which falls to the default
                        // case with an empty label.
                        typeValue = Integer.parseInt(phones.getString(typeColumn));
                    }catch(NumberFormatException nfe){}

                    switch (typeValue) {
                        // Only TYPE_CUSTOM reads the user's own label from the LABEL column; the
                        // other known codes map to fixed English words.
                        case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                            type = getPhoneLabel(phones);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                            type = "Home";
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                            type = "Mobile";
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                            type = "Work";
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                            type = "Work Fax";
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                            type = "Home Fax";
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                            type = "Pager";
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                            type = "Other";
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                            type = "Main";
                            break;
                        default:
                            type = "";
                            break;
                    }

                    String contactNumber = phones.getString(phoneColumn);

                    Log.d("Type", "" + type);

                    String displayNumber = contactNumber;

                    try {
                        // Parses with the locale country as the default region and formats in
                        // national style; for a US locale, 2125550123 becomes (212) 555-0123.
                        Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(contactNumber, countryCode);
                        displayNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                    } catch (NumberParseException e) {
                        // When libphonenumber cannot parse the number, the platform formatter is
                        // tried instead: the region-aware overload on API 21 and later, and the
                        // one-argument form below that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            displayNumber = PhoneNumberUtils.formatNumber(displayNumber, countryCode);
                        } else {
                            displayNumber = PhoneNumberUtils.formatNumber(displayNumber);
                        }
                        // The platform formatter gives null when it cannot format either.
                        if (displayNumber == null) displayNumber = contactNumber;
                    }

                    Phone phone = new Phone(contactNumber, displayNumber, type);
                    phoneList.add(phone);

                } while (phones.moveToNext());
            }
            // Closed only after every row has been copied into Phone objects, so the adapter
            // receives just that list.
            phones.close();

            ContactPhoneAdapter contactPhoneAdapter = new ContactPhoneAdapter(this, phoneList);

            ListView listView = (ListView) findViewById(R.id.listViewPhones);
            listView.setAdapter(contactPhoneAdapter);

        }
    }

    /**
     * Returns the LABEL column of a TYPE_CUSTOM row, or Custom when that column is null or empty;
     * its index is cached like the other columns.
     */
    private String getPhoneLabel(Cursor phones) {
        String phoneLabel = "Custom";
        if (labelColumn == -1) {
            labelColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
        }
        String storedLabel = phones.getString(labelColumn);
        if (storedLabel != null && !storedLabel.equals("")) {
            phoneLabel = storedLabel;
        }
        return phoneLabel;
    }

    /**
     * Starts a background decode only when cancelPotentialWork returns true. The view first gets
     * an AsyncDrawable built from the placeholder and the new task, and then the task is executed.
     */
    public void loadBitmap(Uri uri, ImageView imageView) {
        if (ContactBitmapWorkerTask.cancelPotentialWork(uri, imageView)) {
            final ContactBitmapWorkerTask task = new ContactBitmapWorkerTask(uri, imageView, mContext, mPlaceHolderBitmap);
            final ContactBitmapWorkerTask.AsyncDrawable asyncDrawable =
                    new ContactBitmapWorkerTask.AsyncDrawable(mContext.getResources(), mPlaceHolderBitmap, task);
            imageView.setImageDrawable(asyncDrawable);

            task.execute(0);

        }
    }
}
