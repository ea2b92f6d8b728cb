/*
 * A CursorAdapter over the contacts table. For each contact with a phone number it shows the name,
 * the first stored number without separators and the photo, and it dials that number on tap. A tap
 * records the number under lastDialed and passes the saved appChoice to PhoneDialer, using the
 * same preference file as ContactDial. The static helpers reduce a raw string to its digits and
 * split a digit string into dash-separated groups.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvefen.androidphonedialercompatlib.PhoneDialer;

import java.io.InputStream;

public class ContactCursorAdapter extends CursorAdapter {
	/**
	 * The flags argument is not passed on: the superclass always gets 0, so neither auto-requery
	 * nor a content observer is set up.
	 */
	public ContactCursorAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.contact_row_material, parent, false);
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		ContentResolver cr = context.getContentResolver();

		TextView tvContactName = (TextView) view.findViewById(R.id.contact_name_material);
		TextView tvContactNumber = (TextView) view.findViewById(R.id.contact_number_material);
		ImageView imgContactImage = (ImageView) view.findViewById(R.id.contact_photo_material);

		// The cursor must carry the HAS_PHONE_NUMBER, _ID and DISPLAY_NAME columns; rows whose
		// flag is not 1 stay blank, with the default photo and no tap action.
		int hasPhone = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

		// A recycled row is cleared first, so it keeps nothing of the contact it showed before.
		tvContactName.setText("");
		tvContactNumber.setText("");
		imgContactImage.setImageResource(R.drawable.ic_contact_photo);
		view.setOnClickListener(null);

		if (hasPhone == 1) {
			long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			tvContactName.setText(name);

			// Only the first phone row is used, in whatever order the provider returns the rows.
			Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);

			if (phones.moveToFirst()) {
				final String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

				// Drops formatting characters such as spaces, dashes and parentheses, and keeps
				// digits and + * #.
				String displayNum = PhoneNumberUtils.stripSeparators(phoneNumber);

				tvContactNumber.setText(displayNum);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){

						//Dial the phone
						SharedPreferences prefs = context.getSharedPreferences("com.dorvefen.dialerlockscreen.widget1.pref", Context.MODE_PRIVATE);
						// The tapped number is saved as lastDialed before dialing; the app choice
						// falls back to Default when none was saved.
						SharedPreferences.Editor editor = prefs.edit();
						String phoneAppChoice = prefs.getString("appChoice", "Default");
						editor.putString("lastDialed", phoneNumber);
						editor.apply();
						PhoneDialer dialer = new PhoneDialer(context);
						dialer.dialByName(phoneNumber, phoneAppChoice);
					}
				});
			}
			phones.close();

			//Contact image
            try {
				// The photo subdirectory is queried only to check that a photo row exists; the
				// image itself is read through openContactPhotoInputStream.
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                Uri photoUri = Uri.withAppendedPath(contactUri,
                        ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

				String[] projection = new String[] {
						ContactsContract.Contacts.Photo.PHOTO
				};

                Cursor c = cr.query(photoUri,
                        projection,
                        null,
                        null,
                        null);

				if(c == null) {
					Log.d("PHOTO","Cursor is NULL");
				}

                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                        	InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
                            // A null stream or undecodable data gives a null bitmap, which leaves
                            // the default photo set during the reset.
                            Bitmap bmp = BitmapFactory.decodeStream(is);
                            if (is != null) is.close();
                            if (bmp != null) {
                                imgContactImage.setImageBitmap(bmp);
                            }
                        }
                    } finally {
                        c.close();
                    }
                }
            }
            //On failure no contact image is set
            catch (Exception e) {
            }
		}
	}

	/**
	 * Keeps only the ASCII digits, in order, so (555) 123-4567 gives 5551234567; if no digit is
	 * found, a fixed ten-digit fallback is returned instead of an empty string. rawPhoneNum must
	 * not be null.
	 */
	public static String pureDialNum(String rawPhoneNum)
	{
		String pureDialNum = "";
		for (int i = 0; i < rawPhoneNum.length(); i++)
		{
			if (isNumber(rawPhoneNum.charAt(i)))
			{
				pureDialNum = pureDialNum + rawPhoneNum.charAt(i);
			}
		}

		if(pureDialNum.equals("")){pureDialNum = "5555555555";}

		return pureDialNum;
	}

	/**
	 * True only for the ten ASCII digits 0 to 9; every other character, including non-ASCII
	 * digits, gives false.
	 */
	public static boolean isNumber(char character)
	{
		boolean thisIsNumber = false;
		switch (character)
		{
			case '1':
				thisIsNumber = true;
				break;
			case '2':
				thisIsNumber = true;
				break;
			case '3':
				thisIsNumber = true;
				break;
			case '4':
				thisIsNumber = true;
				break;
			case '5':
				thisIsNumber = true;
				break;
			case '6':
				thisIsNumber = true;
				break;
			case '7':
				thisIsNumber = true;
				break;
			case '8':
				thisIsNumber = true;
				break;
			case '9':
				thisIsNumber = true;
				break;
			case '0':
				thisIsNumber = true;
				break;
			default:
		}
		return thisIsNumber;
	}

	/**
	 * With at least 7 characters, a leading 1 is dropped and the rest is split into 3, 3 and the
	 * remainder, so 15551234567 gives 555-123-4567. With 4 to 6 characters the string is split
	 * into 3 and the rest, so 12345 gives 123-45.
	 */
	public static String displayNum(String pureDialNum)
	{
		String displayNum = "";
		if (pureDialNum.length() >= 7)
		{
			if(pureDialNum.substring(0,1).equals("1")) { pureDialNum = pureDialNum.substring(1);}
			displayNum = pureDialNum.substring(0, 3) + "-" + pureDialNum.substring(3, 6) + "-"+ pureDialNum.substring(6, pureDialNum.length());
		}
		else if(pureDialNum.length() >= 4)
		{
			displayNum = pureDialNum.substring(0, 3) + "-" + pureDialNum.substring(3, pureDialNum.length());
		}

		// Inputs shorter than 4 characters, including an empty one, come back unchanged.
		if(displayNum.equals("")){displayNum = pureDialNum;}
		return displayNum;
	}

}
