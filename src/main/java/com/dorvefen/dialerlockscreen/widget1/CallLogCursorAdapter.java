/*
 * Binds call log rows from a cursor into contact_row_material views. The number, with separators
 * stripped, goes into the name field, the call time into the number field and an icon chosen by
 * call type into the photo view. displayNum separately groups a bare digit string with dashes.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public class CallLogCursorAdapter extends CursorAdapter {
	
	public CallLogCursorAdapter(Context context, Cursor c, int flags) {
        // The flags argument is not passed on; 0 is given instead, which registers no content
        // observer.
        super(context, c, 0);
    }
	
	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.contact_row_material, parent, false);
    }
	
	@Override
    public void bindView(View view, Context context, Cursor cursor) {
		  // The cursor must carry NUMBER, TYPE and DATE; getColumnIndex gives -1 for a missing
		  // column, and the reads below then fail.
		  int    numberColumnIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
		  int   typeColumnIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
		  int  dateColumnIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
		  
    	  TextView tvCallNumber = (TextView) view.findViewById(R.id.contact_name_material);
    	  TextView tvCallTime = (TextView) view.findViewById(R.id.contact_number_material);
    	  ImageView imgCallTypeImage = (ImageView) view.findViewById(R.id.contact_photo_material);
    	  
          String phNumber = cursor.getString(numberColumnIndex);
          // stripSeparators keeps only dialable characters, dropping spaces, dashes and
          // parentheses.
          String displayNumber = PhoneNumberUtils.stripSeparators(phNumber);
          tvCallNumber.setText(displayNumber);

          // date
          String callDate = cursor.getString(dateColumnIndex);
          // DATE holds milliseconds since the epoch, read as a string and parsed; Date.toString
          // prints it in the default time zone.
          Date callDayTime = new Date(Long.valueOf(callDate));
          tvCallTime.setText(callDayTime.toString());

          // type
          String callType = cursor.getString(typeColumnIndex);
          // TYPE is parsed to its integer code, and types other than outgoing, incoming and missed
          // get the generic phone icon.
          int dircode = Integer.parseInt(callType);
          switch(dircode) {
              case CallLog.Calls.OUTGOING_TYPE:
                  imgCallTypeImage.setImageResource(R.drawable.ic_outgoing_call_symbol);
                  break;
              case CallLog.Calls.INCOMING_TYPE:
                  imgCallTypeImage.setImageResource(R.drawable.ic_incoming_call_symbol);
                  break;
              case CallLog.Calls.MISSED_TYPE:
                  imgCallTypeImage.setImageResource(R.drawable.ic_call_missed);
                  break;
              default:
                  imgCallTypeImage.setImageResource(R.drawable.ic_perm_group_phone_calls);
                  break;
          }
    }
	
	public static String displayNum(String pureDialNum) {

        String displayNum = "";
        // With seven or more digits, a leading 1 is dropped and the rest is split 3-3-rest, so
        // "15551234567" gives "555-123-4567". With four to six digits the split is 3-rest, so
        // "55512" gives "555-12". Shorter strings come back unchanged.
        if (pureDialNum.length() >= 7) {

            if (pureDialNum.substring(0, 1).equals("1")) {
                pureDialNum = pureDialNum.substring(1);
            }
            
            displayNum = pureDialNum.substring(0, 3) + "-" + pureDialNum.substring(3, 6) + "-" + pureDialNum.substring(6, pureDialNum.length());
        } else if (pureDialNum.length() >= 4) {
            displayNum = pureDialNum.substring(0, 3) + "-" + pureDialNum.substring(3, pureDialNum.length());
        }

        if (displayNum.equals("")) {
            displayNum = pureDialNum;
        }

        return displayNum;
    }
}
