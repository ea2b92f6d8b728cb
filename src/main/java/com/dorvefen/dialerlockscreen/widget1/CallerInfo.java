/*
 * Holds one caller's name, raw and display number, photo and time last contacted; all fields are
 * private and are set only by the constructor.
 */
package com.dorvefen.dialerlockscreen.widget1;

import android.graphics.Bitmap;

public class CallerInfo {
    private String name;
    private String number;
    private String displayNumber;
    private Bitmap photo;
    private long timeLastContacted;

    public CallerInfo(String name, String number, String displayNumber, Bitmap photo, long timeLastContacted) {
        this.name = name;
        this.number = number;
        this.displayNumber = displayNumber;
        this.photo = photo;
        this.timeLastContacted = timeLastContacted;
    }
}
