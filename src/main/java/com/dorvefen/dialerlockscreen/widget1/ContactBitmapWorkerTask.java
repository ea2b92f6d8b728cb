/*
 * Decodes a contact photo from a content URI on a background thread and hands the result to an
 * ImageView on the main thread. The caller is expected to call cancelPotentialWork first, then
 * give the view an AsyncDrawable that holds the new task, and only then run the task.
 * onPostExecute finds the task again through that drawable, so a view that has since moved on to
 * another task, or to a plain image, ignores this result. The view and the task are both held
 * weakly, so a pending decode keeps neither of them alive.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Loads a contact photo off the main thread and sets it on its ImageView, as long as that view still
 * shows this task's AsyncDrawable. The placeholder stays when the photo cannot be read.
 */
public class ContactBitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    private final Uri uri;
    /**
     * Weak, so a slow decode does not keep the view or its screen alive; once the view is
     * collected, get() returns null and the result is dropped.
     */
    private final WeakReference<ImageView> imageViewReference;
    private final Context context;
    private final Bitmap placeHolderBitmap;

    public ContactBitmapWorkerTask(Uri uri, ImageView imageView, Context context, Bitmap placeHolderBitmap) {
        this.uri = uri;
        this.imageViewReference = new WeakReference<>(imageView);
        // The application context is kept instead of the one passed in, so the task holds no
        // reference to an activity while it runs.
        this.context = context.getApplicationContext();
        this.placeHolderBitmap = placeHolderBitmap;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        try {
            // A missing photo makes openInputStream throw rather than return null; that case ends
            // in the catch below.
            InputStream photoStream = context.getContentResolver().openInputStream(uri);
            if (photoStream == null) {
                return null;
            }
            try {
                // decodeStream returns null for data that is not an image; onPostExecute then
                // shows the placeholder.
                return BitmapFactory.decodeStream(photoStream);
            } finally {
                // The stream is closed even when decoding throws, and the exception still reaches
                // the outer catch.
                photoStream.close();
            }
        } catch (Exception e) {
            // Every failure is logged with its URI and turned into null, so a failed load shows
            // the placeholder and never raises an error.
            Log.e("PHOTO", "Loading " + uri, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewReference.get();
        // The result is dropped if the task was cancelled, if the view is gone, or if the view's
        // drawable no longer ties it to this task, for example when a recycled row was rebound to
        // another contact.
        if (isCancelled() || imageView == null || getBitmapWorkerTask(imageView) != this) {
            return;
        }
        imageView.setImageBitmap(bitmap != null ? bitmap : placeHolderBitmap);
    }

    /**
     * Cancels the task that is loading another URI into this view. Returns false when the same URI
     * is already on its way, so no new task is needed.
     */
    public static boolean cancelPotentialWork(Uri uri, ImageView imageView) {
        ContactBitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            // uri must be non-null here. With a matching URI the running task is kept and no new
            // one is started.
            if (uri.equals(task.uri)) {
                return false;
            }
            // cancel(true) also interrupts the decode; the identity check in onPostExecute drops
            // any late result as well.
            task.cancel(true);
        }
        return true;
    }

    private static ContactBitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        // Any drawable other than an AsyncDrawable, including null, means no task is tied to the
        // view.
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof AsyncDrawable) {
            return ((AsyncDrawable) drawable).getBitmapWorkerTask();
        }
        return null;
    }

    /**
     * The placeholder shown while its task loads; it ties the view to that task.
     */
    public static class AsyncDrawable extends BitmapDrawable {
        /**
         * A collected task reads back as null, which callers treat as no task.
         */
        private final WeakReference<ContactBitmapWorkerTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, ContactBitmapWorkerTask task) {
            super(res, bitmap);
            taskReference = new WeakReference<>(task);
        }

        ContactBitmapWorkerTask getBitmapWorkerTask() {
            return taskReference.get();
        }
    }
}
