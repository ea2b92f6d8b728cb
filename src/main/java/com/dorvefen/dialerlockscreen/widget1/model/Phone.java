/*
 * Holds one contact phone number as three strings that are set once in the constructor and only
 * read afterwards. None of them is checked, so any may be null.
 */
package com.dorvefen.dialerlockscreen.widget1.model;

/**
 * One phone number of a contact: the raw number to dial, the text shown for it and its type label.
 */
public class Phone {
    private String number;
    private String formattedNumber;
    private String type;

    public Phone(String number, String formattedNumber, String type) {
        this.number = number;
        this.formattedNumber = formattedNumber;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public String getFormattedNumber() {
        return formattedNumber;
    }

    public String getType() {
        return type;
    }
}
