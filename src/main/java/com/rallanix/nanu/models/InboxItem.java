/*
 * Carries one conversation row for the inbox list and turns a stored timestamp into a short
 * relative label. The constructors fill the ids, contact name, message text and date, and the
 * longer one also fills the group name and category; the other fields are set later through
 * setters. The static getDateTime parses a "yyyy-MM-dd HH:mm:ss" string against the current clock
 * and picks a just-now, minutes, hours, yesterday, weekday or d/MM/yyyy label. Its wording comes
 * from MainActivity.resources, which must already be set; otherwise the call returns an empty
 * string.
 */
package com.rallanix.nanu.models;

import android.content.Context;

import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.MainActivity;

import java.io.Serializable;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.LocalDate;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 *
 * Custom object class for a message item in the inbox.
 *
 * Contains variables to store contact name,
 * most recent message and most recent date of message
 * for the given conversation
 *
 *
 */
public class InboxItem implements Serializable {

    public int     mId;
    /**
     * message_category and mType are stored and returned as given, and this class defines no
     * values for them.
     */
    public int message_category;
    /**
     * A long field, but both constructors take an int message id and widen it into this field.
     */
    public long   mMessageId;
    public long   mContactId;
    public String mContactName;
    public String mContactNumber;
    public String mMessage;
    public String mDate;
    public int mType;
    public String group_name;



    /**
     * Filled only through setmContacts; toString embeds its text, so a null value prints as null.
     */
    public Contacts mContacts;

    public InboxItem(){

    }

    /**
     * The only form that sets group_name and message_category.
     */
    public InboxItem(int mId, int message_id, String mContactName, String mMessage, String mDate, String group_name, int message_category) {
        this.mId = mId;
        this.mMessageId = message_id;
        this.mContactName = mContactName;
        this.mMessage = mMessage;
        this.mDate = mDate;
        this.message_category = message_category;
        this.group_name = group_name;
    }

    /**
     * Leaves message_category at 0 and group_name null; like the longer form, it also leaves
     * mContactId, mContactNumber, mType and mContacts unset.
     */
    public InboxItem(int mId, int message_id, String mContactName, String mMessage, String mDate) {
        this.mId = mId;
        this.mMessageId = message_id;
        this.mContactName = mContactName;
        this.mMessage = mMessage;
        this.mDate = mDate;
    }

    public int getmType() {
        return mType;
    }

    public void setmType(int mType) {
        this.mType = mType;
    }

    public String getmContactNumber() {
        return mContactNumber;
    }

    public void setmContactNumber(String mContactNumber) {
        this.mContactNumber = mContactNumber;
    }

    public int getmId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public long getmMessageId() {
        return mMessageId;
    }

    public void setmMessageId(long mMessageId) {
        this.mMessageId = mMessageId;
    }

    public String getmContactName() {
        return mContactName;
    }

    public void setmContactName(String mContactName) {
        this.mContactName = mContactName;
    }

    public String getmMessage() {
        return mMessage;
    }

    public void setmMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public String getmDate() {
        return mDate;
    }

    public void setmDate(String mDate) {
        this.mDate = mDate;
    }

    public Contacts getmContacts() {
        return mContacts;
    }

    public void setmContacts(Contacts mContacts) {
        this.mContacts = mContacts;
    }


    public long getmContactId() {
        return mContactId;
    }

    public void setmContactId(long mContactId) {
        this.mContactId = mContactId;
    }

    public int getMessage_category() {
        return message_category;
    }

    public void setMessage_category(int message_category) {
        this.message_category = message_category;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    @Override
    public String toString() {
        // Lists the contact, message and date fields but not message_category or group_name.
        return "InboxItem{" +
                "mId=" + mId +
                ", mMessageId=" + mMessageId +
                ", mContactId=" + mContactId +
                ", mContactName='" + mContactName + '\'' +
                ", mContactNumber='" + mContactNumber + '\'' +
                ", mMessage='" + mMessage + '\'' +
                ", mDate='" + mDate + '\'' +
                ", mType=" + mType +
                ", mContacts=" + mContacts +
                '}';
    }


    /**
     * Returns an empty string for a null date, for text that does not match the pattern, and for
     * any exception raised while building the label.
     */
    public static String getDateTime(Context ctx, String mDate){
        String mGetDateTime = "";
        if(mDate!=null) {
            try {
                // Parsed in the default time zone, the same zone as the current time created on
                // the next line, so the differences below compare like with like.
                DateTime mEventDate = DateTime.parse(mDate, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                DateTime mCurrentDateTime = new DateTime();

                // Both counts are whole periods truncated toward zero, and both are negative when
                // the stored time lies in the future; for example, 2 hours 30 minutes ago gives 0
                // days and 2 hours.
                Days mDays = Days.daysBetween(mEventDate, mCurrentDateTime);
                Hours mHours = Hours.hoursBetween(mEventDate, mCurrentDateTime);

                // A day count of 0 covers the last whole day, and any negative count from a future
                // time also enters this branch.
                if (mDays.getDays() < 1) {
                    if (mHours.getHours() < 1) {
                        // Zero whole minutes covers times from 59 seconds ago to 59 seconds ahead.
                        if (Minutes.minutesBetween(mEventDate, mCurrentDateTime).getMinutes() == 0) {
                            mGetDateTime = MainActivity.resources.getString(R.string.time_justnow);
                        } else if (Minutes.minutesBetween(mEventDate, mCurrentDateTime).getMinutes() == 1) {
                            mGetDateTime = MainActivity.resources.getString(R.string.time_minuteago);
                        } else if (Minutes.minutesBetween(mEventDate, mCurrentDateTime).getMinutes() > 1) {
                            mGetDateTime = Minutes.minutesBetween(mEventDate, mCurrentDateTime).getMinutes() + " " + MainActivity.resources.getString(R.string.time_minutesago);
                        } else {
                            // Reached only by a negative minute count, meaning a time at least one
                            // minute ahead, which is shown as a plain date.
                            DateTimeFormatter formatter = DateTimeFormat.forPattern("d/MM/yyyy");
                            mGetDateTime = String.valueOf(formatter.print(mEventDate));
                        }
                    } else if ((mHours.getHours()) == 1) {
                        mGetDateTime = MainActivity.resources.getString(R.string.time_hourago);
                    } else if (mHours.getHours() > 1) {
                        // For 5 hours 50 minutes ago the hour count is 5, so the label is "5 "
                        // followed by the hours-ago string.
                        mGetDateTime = (mHours.getHours() + " "+ MainActivity.resources.getString(R.string.time_hoursago));
                    } else {
                        // A time more than an hour ahead gives a negative hour count and ends here
                        // as a plain date.
                        DateTimeFormatter formatter = DateTimeFormat.forPattern("d/MM/yyyy");
                        mGetDateTime = String.valueOf(formatter.print(mEventDate));
                    }
                } else if (mDays.getDays() < 2) {
                    // A day count of exactly 1 means one whole day back but not two, whatever the
                    // calendar dates.
                    mGetDateTime = (MainActivity.resources.getString(R.string.time_yesterday));
                } else if (2 <= mDays.getDays() && mDays.getDays() < 7) {
                    // withDayOfWeek moves today's date within its own week to the event's weekday,
                    // and only that weekday's name is used; an event three days back that fell on
                    // a Wednesday yields the Wednesday string.
                    LocalDate mLocalDate = new LocalDate();
                    // English day name, mapped to the localized string below
                    mGetDateTime =  mLocalDate.withDayOfWeek(mEventDate.getDayOfWeek()).dayOfWeek().getAsText(Locale.ENGLISH).toLowerCase();

                    switch (mGetDateTime){
                        case "monday":
                            mGetDateTime = MainActivity.resources.getString(R.string.date_monday);
                            break;

                        case "tuesday":
                            mGetDateTime = MainActivity.resources.getString(R.string.date_tuesday);
                            break;

                        case "wednesday":
                            mGetDateTime = MainActivity.resources.getString(R.string.date_wednesday);
                            break;

                        case "thursday":
                            mGetDateTime = MainActivity.resources.getString(R.string.date_thursday);
                            break;

                        case "friday":
                            mGetDateTime = MainActivity.resources.getString(R.string.date_friday);
                            break;

                        case "saturday":
                            mGetDateTime = MainActivity.resources.getString(R.string.date_saturday);
                            break;

                        case "sunday":
                            mGetDateTime = MainActivity.resources.getString(R.string.date_sunday);
                            break;

                        default:
                            mGetDateTime = "";
                            break;
                    }

                } else if (mDays.getDays() <= 7 && mDays.getDays() >= 0) {
                    // The day count is at least 7 by this point, so this branch takes exactly 7
                    // and the else branch takes the rest; both print a d/MM/yyyy date with an
                    // unpadded day.
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("d/MM/yyyy");
                    mGetDateTime = String.valueOf(formatter.print(mEventDate));
                } else {
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("d/MM/yyyy");
                    mGetDateTime = String.valueOf(formatter.print(mEventDate));
                }
            } catch (Exception err){
                // The exception is printed and swallowed, so the caller sees only an empty label.
                mGetDateTime = "";
                err.printStackTrace();
            }
        }

        return mGetDateTime;
    }

}
