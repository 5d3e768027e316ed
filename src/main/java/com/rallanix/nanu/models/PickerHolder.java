/*
 * Carries one picker row between screens as a Parcelable. writeToParcel and the Parcel constructor
 * must write and read the fields in the same order.
 */
package com.rallanix.nanu.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact in the group member pickers and the participants list: contact id, name, the chosen
 * number and whether it is ticked.
 */
public class PickerHolder implements Parcelable {
    private int contactId;
    private String contactName;
    private String number;
    private boolean checked;

    /**
     * Number starts null and checked starts false until the setters run.
     */
    public PickerHolder(int contactId, String contactName) {
        this.contactId = contactId;
        this.contactName = contactName;
    }

    /**
     * Reads int, string, string, byte in the order writeToParcel writes them; changing one side
     * alone shifts every later field.
     */
    protected PickerHolder(Parcel in) {
        contactId = in.readInt();
        contactName = in.readString();
        number = in.readString();
        // Any non-zero byte reads as ticked.
        checked = in.readByte() != 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild single objects and arrays from a Parcel.
     */
    public static final Creator<PickerHolder> CREATOR = new Creator<PickerHolder>() {
        @Override
        public PickerHolder createFromParcel(Parcel in) {
            return new PickerHolder(in);
        }

        @Override
        public PickerHolder[] newArray(int size) {
            return new PickerHolder[size];
        }
    };

    public int getContactId() {
        return contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setIsChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(contactId);
        dest.writeString(contactName);
        dest.writeString(number);
        dest.writeByte((byte) (checked ? 1 : 0));
    }
}
