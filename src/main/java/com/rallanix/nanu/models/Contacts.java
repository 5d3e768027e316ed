package com.rallanix.nanu.models;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One phone contact as the app lists it. Serializable, so it travels in an Intent under
 * "contactBundle".
 */
public class Contacts implements Serializable {

    private int contactID;
    private String displayName;
    private String photoUri;
    public boolean isNanu = false;
    public List<String> contactNumbers = new ArrayList<>();

    public Contacts(int contactID, String displayName, String photoUri) {
        this.contactID = contactID;
        this.displayName = displayName;
        this.photoUri = photoUri;
    }

    /**
     * Builds a contact from the current row of a ContactsContract.Contacts cursor.
     */
    public static Contacts fromCursor(Context ctx, Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        int photoColumn = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
        return new Contacts(id, name, photoColumn >= 0 ? cursor.getString(photoColumn) : null);
    }

    public int getContactID() {
        return contactID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getContactNumbers() {
        return contactNumbers;
    }

    /**
     * One detail row of a contact: DataType 1 is a phone number, 2 an e-mail address.
     */
    public static class Details implements Serializable {
        public String PrimaryData;
        public int DataType;

        public Details(String primaryData, int dataType) {
            PrimaryData = primaryData;
            DataType = dataType;
        }
    }
}
