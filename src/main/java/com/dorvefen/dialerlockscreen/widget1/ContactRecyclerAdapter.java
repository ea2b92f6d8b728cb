/*
 * A RecyclerView adapter that shows one row per contact from a contacts cursor, with the name and
 * thumbnail, and opens ContactActivity on tap. Each bind moves the cursor to that row's position
 * before reading it, so the cursor's position follows whichever row was bound last. The intent
 * built for each row carries the id, name, lookup key and thumbnail URI under the string-resource
 * keys that ContactActivity reads back. Thumbnails are decoded in the background by
 * ContactBitmapWorkerTask.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ContactRecyclerAdapter extends RecyclerView.Adapter<ContactRecyclerAdapter.ContactViewHolder> {

    private Context mContext;
    /**
     * Static, so it is decoded from the first context given and then shared by every instance of
     * this adapter in the process.
     */
    private static Bitmap mPlaceHolderBitmap = null;

    private Cursor cursor;

    public ContactRecyclerAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
        mContext = context;

        if(mPlaceHolderBitmap == null) {
            mPlaceHolderBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_contact_photo);
        }

        // The stable ids are the row positions themselves, as getItemId returns.
        setHasStableIds(true);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row_contact, null);
        ContactViewHolder viewHolder = new ContactViewHolder(v);
        return viewHolder;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder customViewHolder, int i) {

        // Reset to the placeholder first so a recycled holder does not keep an earlier contact's
        // photo, name or click handler.
        customViewHolder.imageView.setImageBitmap(mPlaceHolderBitmap);
        customViewHolder.textViewContact.setText("");
        customViewHolder.relativeLayout.setOnClickListener(null);

        try {
            ContentResolver cr = mContext.getContentResolver();

            cursor.moveToPosition(i);

            // Rows whose HAS_PHONE_NUMBER is not 1 keep the blank name, the placeholder photo and
            // no tap action.
            int hasPhone = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

            if (hasPhone == 1) {
                long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                int contactKeyColumn = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                final String contactKey = cursor.getString(contactKeyColumn);

                customViewHolder.textViewContact.setText(name);

                // The id is put as a long to match the getLongExtra call in ContactActivity.
                final Intent contactPhoneIntent = new Intent(mContext, ContactActivity.class);
                contactPhoneIntent.putExtra(mContext.getString(R.string.intent_extra_message_contact_id), contactId);
                contactPhoneIntent.putExtra(mContext.getString(R.string.intent_extra_message_contact_name), name);
                contactPhoneIntent.putExtra(mContext.getString(R.string.intent_extra_message_contact_lookup_key), contactKey);

                try {
                    int photoUriColumn = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
                    String photoUriString = cursor.getString(photoUriColumn);
                    // A contact without a thumbnail still opens ContactActivity, just without a
                    // photo extra. Any failure while reading or loading the photo is swallowed, so
                    // the row still gets its click action.
                    if (photoUriString != null) {
                        Uri photoUri = Uri.parse(photoUriString);

                        contactPhoneIntent.putExtra(mContext.getString(R.string.intent_extra_message_contact_photo_uri), photoUriString);

                        loadBitmap(photoUri, customViewHolder.imageView);
                    }
                } catch (Exception e) {

                }

                customViewHolder.relativeLayout.setOnClickListener(new View.OnClickListener() {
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

    @Override
    public int getItemCount() {
        // A null cursor gives an empty list instead of an exception.
        return (null != cursor ? cursor.getCount() : 0);
    }


    /**
     * Looks up the row's thumbnail, name text and clickable root layout once, when the holder is
     * created.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {

        protected ImageView imageView;
        protected TextView textViewContact;
        protected RelativeLayout relativeLayout;

        public ContactViewHolder(View view) {
            super(view);
            this.imageView = (ImageView) view.findViewById(R.id.thumbnail);
            this.textViewContact = (TextView) view.findViewById(R.id.textRowOne);
            this.relativeLayout = (RelativeLayout) view.findViewById(R.id.rowContactMainLayout);
        }
    }

    /**
     * The same background loading as in ContactActivity: a task starts only when
     * cancelPotentialWork returns true, and the view gets the placeholder-backed AsyncDrawable
     * before the task runs.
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
