/*
 * A RecyclerView adapter that draws contacts from a cursor as tiles, each with a photo or a
 * first-letter fallback plus the name, and opens ContactActivity on tap. Each bind follows the
 * same path as in ContactRecyclerAdapter: reset the recycled tile, move the cursor to the
 * position, skip contacts without a phone number, fill the intent extras that ContactActivity
 * expects, and load the thumbnail through ContactBitmapWorkerTask.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class FavoriteRecyclerAdapter extends RecyclerView.Adapter<FavoriteRecyclerAdapter.FavoriteViewHolder> {

    private Cursor cursor;
    private Context mContext;
    /**
     * Decoded from favorite_default_photo once per process and shared by all instances; it serves
     * both as the reset image and as the loading placeholder.
     */
    private static Bitmap mPlaceHolderBitmap = null;
    private String countryCode = "";
    private PhoneNumberUtil phoneNumberUtil;

    public FavoriteRecyclerAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
        mContext = context;
        countryCode = Locale.getDefault().getCountry();
        phoneNumberUtil = PhoneNumberUtil.getInstance();

        if(mPlaceHolderBitmap == null) {
            mPlaceHolderBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.favorite_default_photo);
        }

    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contact_tile, null);
        FavoriteViewHolder viewHolder = new FavoriteViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder customViewHolder, int i) {

        // Every part of the recycled tile is reset before binding, because rows without a phone
        // number, or rows whose cursor read fails, leave these values untouched.
        customViewHolder.backgroundImage.setImageBitmap(mPlaceHolderBitmap);
        customViewHolder.textViewBackupLetter.setText("");
        customViewHolder.textViewName.setText("");
        customViewHolder.backgroundImage.setOnClickListener(null);

        customViewHolder.backgroundImage.setBackgroundColor(mContext.getResources().getColor(R.color.accent_color));

        try {
            ContentResolver cr = mContext.getContentResolver();

            // A closed or invalid cursor raises IllegalStateException here or in the reads below;
            // it is caught at the end and leaves the reset tile showing.
            cursor.moveToPosition(i);

            int hasPhone = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

            if (hasPhone == 1) {
                long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                int contactKeyColumn = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                final String contactKey = cursor.getString(contactKeyColumn);

                customViewHolder.textViewName.setText(name);

                final Intent contactPhoneIntent = new Intent(mContext, ContactActivity.class);
                contactPhoneIntent.putExtra(mContext.getString(R.string.intent_extra_message_contact_id), contactId);
                contactPhoneIntent.putExtra(mContext.getString(R.string.intent_extra_message_contact_name), name);
                contactPhoneIntent.putExtra(mContext.getString(R.string.intent_extra_message_contact_lookup_key), contactKey);

                try {
                    int photoUriColumn = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
                    String photoUriString = cursor.getString(photoUriColumn);
                    // With a thumbnail, its URI goes into the intent and is decoded in the
                    // background; without one, the tile shows the first character of the name
                    // instead.
                    if (photoUriString != null) {

                        contactPhoneIntent.putExtra(mContext.getString(R.string.intent_extra_message_contact_photo_uri), photoUriString);

                        Uri photoUri = Uri.parse(photoUriString);

                        loadBitmap(photoUri, customViewHolder.backgroundImage);
                    } else {
                        // A null or empty name makes this line throw; the catch below swallows the
                        // error, and the click listener is still attached afterwards.
                        customViewHolder.textViewBackupLetter.setText(String.valueOf(name.charAt(0)));
                    }
                } catch (Exception e) {

                }

                // Set outside the photo try block, so the tile opens ContactActivity even when the
                // photo or letter step failed.
                customViewHolder.backgroundImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mContext.startActivity(contactPhoneIntent);
                    }
                });
            }
        }catch(IllegalStateException e) {
            //Cursor errors while binding are ignored
        }
    }

    /**
     * Starts a background decode only when cancelPotentialWork returns true; before the task is
     * executed, the tile gets an AsyncDrawable made from the placeholder and the new task.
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

    @Override
    public int getItemCount() {
        // Zero when no cursor was given.
        return (null != cursor ? cursor.getCount() : 0);
    }


    /**
     * Looks up the tile's background image, fallback letter and name views once per holder.
     */
    public class FavoriteViewHolder extends RecyclerView.ViewHolder {

        protected ImageView backgroundImage;
        protected TextView textViewBackupLetter;
        protected TextView textViewName;

        public FavoriteViewHolder(View view) {
            super(view);
            this.backgroundImage = (ImageView) view.findViewById(R.id.tile_background);
            this.textViewBackupLetter = (TextView) view.findViewById(R.id.tile_backup_background);
            this.textViewName = (TextView) view.findViewById(R.id.tile_name);
        }
    }
}
