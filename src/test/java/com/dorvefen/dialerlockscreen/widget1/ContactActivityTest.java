/*
 * Robolectric tests for the single-contact screen. Each test fills the in-memory provider with a
 * contact and its phones, opens the activity with the four extras it reads, and checks the name,
 * photo, per-number rows, the call a tapped row starts and the edit intent. AsyncTasks run inline
 * and the main looper is drained after setup, so loaded data and the decoded photo are in place
 * before any assertion.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Locale;

import static android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceData device;

    @Before
    public void setUp() {
        device = DeviceData.install();
        DeviceData.phoneApps("Phone", "Skype");
        // Runs AsyncTasks, including the photo worker, on the calling thread, so no background
        // wait is needed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private ContactActivity open(long id, String name, String photo) {
        // The lookup key is built as lookup-<name>, the same value DeviceData.contact stores, so
        // the edit test can rebuild the lookup URI.
        Intent intent = new Intent(app, ContactActivity.class)
                .putExtra(app.getString(R.string.intent_extra_message_contact_id), id)
                .putExtra(app.getString(R.string.intent_extra_message_contact_name), name)
                .putExtra(app.getString(R.string.intent_extra_message_contact_lookup_key), "lookup-" + name)
                .putExtra(app.getString(R.string.intent_extra_message_contact_photo_uri), photo);
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        // Delivers posted results such as the loaded rows and the photo to the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String[] row(ContactActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listViewPhones);
        // A null convertView makes the adapter bind a fresh row, so the test reads its binding
        // without the ListView laying anything out.
        View view = list.getAdapter().getView(position, null, list);
        return new String[] {((TextView) view.findViewById(R.id.textRowOne)).getText().toString(),
                ((TextView) view.findViewById(R.id.textRowTwo)).getText().toString()};
    }

    @Test
    public void showsNamePhotoAndNumbersAndDialsATappedNumber() {
        Uri photo = Uri.parse("content://com.android.contacts/contacts/1/photo");
        // Registers the stream the photo worker opens for this URI. Without it, the load fails and
        // the placeholder stays.
        shadowOf(app.getContentResolver()).registerInputStream(photo,
                app.getResources().openRawResource(R.drawable.ic_perm_group_phone_calls));
        long ada = device.contact("Ada", true, photo.toString(), null);
        device.phone(ada, "5551234567", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        device.phone(ada, "2125550100", ContactsContract.CommonDataKinds.Phone.TYPE_WORK, null);
        DeviceData.prefs().edit().putString("appChoice", "Skype").apply();

        ContactActivity activity = open(ada, "Ada", photo.toString());
        assertEquals("Ada", ((TextView) activity.findViewById(R.id.tile_name)).getText().toString());
        ImageView image = activity.findViewById(R.id.profile_image);
        // A BitmapDrawable of the decoded resource's size shows the photo from the registered
        // stream was set.
        assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals("Mobile", row(activity, 0)[0]);
        // Rows follow insertion order, and the stored 5551234567 is shown formatted.
        assertEquals("(555) 123-4567", row(activity, 0)[1]);
        assertEquals("Work", row(activity, 1)[0]);

        ListView list = activity.findViewById(R.id.listViewPhones);
        // Tapping the Work row dials its number through the app saved in appChoice and records it
        // as lastDialed.
        list.getAdapter().getView(1, null, list).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals("tel:2125550100", call.getDataString());
        assertEquals("app.skype", call.getComponent().getPackageName());
        assertEquals("2125550100", DeviceData.prefs().getString("lastDialed", null));
    }

    @Test
    public void editOpensTheSystemEditorForTheContact() {
        long ada = device.contact("Ada", false, null, null);
        open(ada, "Ada", null).findViewById(R.id.textViewContactEdit).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit intent targets the lookup URI built from the id and the lookup key, typed as a
        // single contact item.
        assertEquals(ContactsContract.Contacts.getLookupUri(ada, "lookup-Ada"), edit.getData());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, edit.getType());
        // This contacts-editor extra asks the editor to close once the edit is saved.
        assertTrue(edit.getBooleanExtra("finishActivityOnSaveCompleted", false));
    }

    @Test
    public void eachPhoneTypeGetsItsLabel() {
        long ada = device.contact("Ada", false, null, null);
        // Index 0 is a custom type with its own label and is inserted separately with Cabin. The
        // custom row without a label falls back to Custom, and ISDN gets an empty label.
        int[] types = {TYPE_CUSTOM, TYPE_CUSTOM, ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
                ContactsContract.CommonDataKinds.Phone.TYPE_PAGER, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
                ContactsContract.CommonDataKinds.Phone.TYPE_MAIN, ContactsContract.CommonDataKinds.Phone.TYPE_ISDN};
        String[] labels = {"Cabin", "Custom", "Home", "Mobile", "Work", "Work Fax", "Home Fax", "Pager", "Other",
                "Main", ""};
        device.phone(ada, "5551234567", TYPE_CUSTOM, "Cabin");
        // Starts at 1 because row 0 was already inserted with its label.
        for (int i = 1; i < types.length; i++) {
            device.phone(ada, "5551234567", types[i], null);
        }
        ContactActivity activity = open(ada, "Ada", null);
        for (int i = 0; i < types.length; i++) {
            assertEquals(labels[i], row(activity, i)[0]);
        }
    }

    @Test
    public void aNumberLibphonenumberCannotParseIsShownByThePlatformFormatterOrAsStored() {
        long ada = device.contact("Ada", false, null, null);
        device.phone(ada, "*#06#", ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, null);
        device.phone(ada, "5551234567", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        // A locale with no country gives no default region for parsing. *#06# is shown as stored,
        // and 5551234567 stays unformatted.
        Locale.setDefault(Locale.ENGLISH);   // a device locale without a country
        ContactActivity activity = open(ada, "Ada", null);
        assertEquals("*#06#", row(activity, 0)[1]);
        assertEquals("5551234567", row(activity, 1)[1]);
    }
}
