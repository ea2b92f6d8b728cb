package com.dorvefen.dialerlockscreen.widget1.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorvefen.androidphonedialercompatlib.PhoneDialer;
import com.dorvefen.dialerlockscreen.widget1.R;
import com.dorvefen.dialerlockscreen.widget1.model.Phone;

import java.util.ArrayList;

public class ContactPhoneAdapter extends ArrayAdapter<Phone> {

    private Context mContext;

    public ContactPhoneAdapter(Context context, ArrayList<Phone> phones) {
        // The resource id is 0 because getView inflates its own row layout.
        super(context, 0, phones);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Phone phone = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // attachToRoot is false because the list adds the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.phone_row_layout, parent, false);
        }
        // Lookup view for data population
        TextView phoneType = (TextView) convertView.findViewById(R.id.textRowOne);
        TextView phoneNumber= (TextView) convertView.findViewById(R.id.textRowTwo);
        // Populate the data into the template view using the data object
        phoneType.setText(phone.getType());
        phoneNumber.setText(phone.getFormattedNumber());

        // When the row is clicked, dial the phone number
        convertView.setOnClickListener(new View.OnClickListener() {
            // The listener is set again on every bind, so a recycled row dials the phone at its
            // current position, not its old one.
            @Override
            public void onClick(View v) {
                final SharedPreferences prefs = mContext.getSharedPreferences(
                        "com.dorvefen.dialerlockscreen.widget1.pref", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();

                // "Default" is used when no app has been picked in settings yet.
                String phoneAppChoice = prefs.getString("appChoice","Default");
                // The raw number is saved, not the formatted text shown in the row.
                editor.putString("lastDialed",phone.getNumber());
                editor.apply();
                    // Dial the number with the chosen phone app.
                PhoneDialer call = new PhoneDialer(mContext,prefs.getBoolean("useQuery",false));
                call.dialByName(phone.getNumber(),phoneAppChoice);
            }
        });
        // Return the completed view to render on screen
        return convertView;
    }

}
