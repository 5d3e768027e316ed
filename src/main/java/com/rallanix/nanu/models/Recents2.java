/*
 * Describes one entry of a recents timeline, which may be a call, a single or group message, or a
 * notification, tagged by event_type and, for calls, by call_type. Entries come from fromCursor,
 * which reads eleven columns by position, or from one of the two constructors. getDateTime turns
 * event_date into a relative label using the same branches as InboxItem.getDateTime, with wording
 * from MainActivity.resources. The group fields and notification actions are filled only by the
 * longer constructor or by their setters, never by fromCursor.
 */
package com.rallanix.nanu.models;

import android.content.Context;
import android.database.Cursor;

import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.MainActivity;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.LocalDate;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Recents2 {

    /**
     * Zero value, which is also what event_type and call_type hold on an instance built with the
     * no-arg constructor.
     */
    public static final int DEFAULT = 0;

    /**
     * event_type codes; nothing in this class checks that event_type is one of them.
     */
    public static final int EVENT_CALL = 101;
    public static final int EVENT_MESSAGE_SINGLE = 102;
    public static final int EVENT_MESSAGE_GROUP = 103;
    public static final int EVENT_NOTIFICATION = 104;

    /**
     * call_type codes, numbered apart from the event codes and stored as given without a check.
     */
    public static final int CALL_INCOMING = 201;
    public static final int CALL_OUTGOING = 202;
    public static final int CALL_MISSED = 203;
    public static final int CALL_BUSY = 204;

    /**
     * Row id, set by fromCursor from column 0 or by setId, but by neither constructor.
     */
    private int id;
    private long contact_id;
    private String contact_name;
    private String contact_number;
    private int event_type;
    /**
     * event_time is only stored; getDateTime reads event_date alone, which needs the "yyyy-MM-dd
     * HH:mm:ss" form to give a label.
     */
    private String event_time;
    private String event_date;

    private int call_type;
    /**
     * Held as a double, and fromCursor reads it with getDouble from column 8.
     */
    private double call_duration;

    private String text_message;

    private String notification_message;
    private String notification_actions;

    private long group_id;
    private String group_name;
    private String group_members;
    /**
     * Set only through its setter; neither the constructors nor fromCursor fill it, and it is not
     * derived from group_members.
     */
    private List<String> group_members_list;
    private String group_admin;

    /**
     * Leaves every field at its default; fromCursor starts from this and fills eleven of them.
     */
    public Recents2() {
    }

    /**
     * Message and call form, which sets no id and no group or notification-action fields.
     */
    public Recents2(long contact_id, String contact_name, String contact_number, int event_type, String event_time, String event_date, int call_type, double call_duration, String text_message, String notification_message) {
        this.contact_id = contact_id;
        this.contact_name = contact_name;
        this.contact_number = contact_number;
        this.event_type = event_type;
        this.event_time = event_time;
        this.event_date = event_date;
        this.call_type = call_type;
        this.call_duration = call_duration;
        this.text_message = text_message;
        this.notification_message = notification_message;
    }

    /**
     * Full form with group data; contact_id and group_id arrive as int and are widened into the
     * long fields.
     */
    public Recents2(int contact_id, String contact_name, String contact_number, int event_type, String event_time, String event_date, int call_type, double call_duration, String text_message, String notification_message, int group_id, String group_name, String group_members, String group_admin, String notification_actions) {
        this.contact_id = contact_id;
        this.contact_name = contact_name;
        this.contact_number = contact_number;
        this.event_type = event_type;
        this.event_time = event_time;
        this.event_date = event_date;
        this.call_type = call_type;
        this.call_duration = call_duration;
        this.text_message = text_message;
        this.notification_message = notification_message;
        this.group_id = group_id;
        this.group_name = group_name;
        this.group_members = group_members;
        this.group_admin = group_admin;
        this.notification_actions = notification_actions;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getContact_id() {
        return contact_id;
    }

    public void setContact_id(long contact_id) {
        this.contact_id = contact_id;
    }

    public String getContact_name() {
        return contact_name;
    }

    public void setContact_name(String contact_name) {
        this.contact_name = contact_name;
    }

    public String getContact_number() {
        return contact_number;
    }

    public void setContact_number(String contact_number) {
        this.contact_number = contact_number;
    }

    public int getEvent_type() {
        return event_type;
    }

    public void setEvent_type(int event_type) {
        this.event_type = event_type;
    }

    public String getEvent_time() {
        return event_time;
    }

    public void setEvent_time(String event_time) {
        this.event_time = event_time;
    }

    public String getEvent_date() {
        return event_date;
    }

    public void setEvent_date(String event_date) {
        this.event_date = event_date;
    }

    public int getCall_type() {
        return call_type;
    }

    public void setCall_type(int call_type) {
        this.call_type = call_type;
    }

    public double getCall_duration() {
        return call_duration;
    }

    public void setCall_duration(double call_duration) {
        this.call_duration = call_duration;
    }

    public String getText_message() {
        return text_message;
    }

    public void setText_message(String text_message) {
        this.text_message = text_message;
    }

    public String getNotification_message() {
        return notification_message;
    }

    public void setNotification_message(String notification_message) {
        this.notification_message = notification_message;
    }

    public long getGroup_id() {
        return group_id;
    }

    public void setGroup_id(long group_id) {
        this.group_id = group_id;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getGroup_members() {
        return group_members;
    }

    public void setGroup_members(String group_members) {
        this.group_members = group_members;
    }

    public List<String> getGroup_members_list() {
        return group_members_list;
    }

    public void setGroup_members_list(List<String> group_members_list) {
        this.group_members_list = group_members_list;
    }

    public String getGroup_admin() {
        return group_admin;
    }

    public void setGroup_admin(String group_admin) {
        this.group_admin = group_admin;
    }

    public String getNotification_actions() {
        return notification_actions;
    }

    public void setNotification_actions(String notification_actions) {
        this.notification_actions = notification_actions;
    }

    /**
     * Instance counterpart of InboxItem.getDateTime that works on event_date: a null date,
     * unparseable text or any exception gives an empty string.
     */
    public String getDateTime(){
        String mGetDateTime = "";
        if(this.event_date!=null) {
            try {
                // Parsed in the default time zone, the same zone as the current time taken on the
                // next line.
                DateTime mEventDate = DateTime.parse(this.event_date, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                DateTime mCurrentDateTime = new DateTime();

                // Whole-period counts truncated toward zero and negative when event_date lies
                // ahead; 2 hours 10 minutes ago gives 0 days and 2 hours.
                Days mDays = Days.daysBetween(mEventDate, mCurrentDateTime);
                Hours mHours = Hours.hoursBetween(mEventDate, mCurrentDateTime);

                if (mDays.getDays() < 1) {
                    if (mHours.getHours() < 1) {
                        // Zero whole minutes covers times from 59 seconds ago to 59 seconds ahead.
                        if (Minutes.minutesBetween(mEventDate, mCurrentDateTime).getMinutes() == 0) {
                            mGetDateTime = MainActivity.resources.getString(R.string.time_justnow);
                        } else if (Minutes.minutesBetween(mEventDate, mCurrentDateTime).getMinutes() == 1) {
                            mGetDateTime = MainActivity.resources.getString(R.string.time_minuteago);
                        } else if (Minutes.minutesBetween(mEventDate, mCurrentDateTime).getMinutes() > 1) {
                            // For example, 15 minutes ago gives "15 " followed by the minutes-ago
                            // string.
                            mGetDateTime = Minutes.minutesBetween(mEventDate, mCurrentDateTime).getMinutes() + " " + MainActivity.resources.getString(R.string.time_minutesago);
                        } else {
                            // Reached only by a negative minute count, meaning a time at least a
                            // minute ahead, which is shown as a plain date.
                            DateTimeFormatter formatter = DateTimeFormat.forPattern("d/MM/yyyy");
                            mGetDateTime = String.valueOf(formatter.print(mEventDate));
                        }
                    } else if ((mHours.getHours()) == 1) {
                        mGetDateTime = MainActivity.resources.getString(R.string.time_hourago);
                    } else if (mHours.getHours() > 1) {
                        // For 3 hours 40 minutes ago the count is 3, giving "3 " followed by the
                        // hours-ago string.
                        mGetDateTime = (mHours.getHours() + " "+ MainActivity.resources.getString(R.string.time_hoursago));
                    } else {
                        // Reached only by a negative hour count, meaning a time more than an hour
                        // ahead.
                        DateTimeFormatter formatter = DateTimeFormat.forPattern("d/MM/yyyy");
                        mGetDateTime = String.valueOf(formatter.print(mEventDate));
                    }
                } else if (mDays.getDays() < 2) {
                    // A day count of exactly 1 means one whole day back but not two, whatever the
                    // calendar dates.
                    mGetDateTime = (MainActivity.resources.getString(R.string.time_yesterday));
                } else if (2 <= mDays.getDays() && mDays.getDays() < 7) {
                    // Only the weekday of the shifted date matters, not the date itself; an event
                    // four days back that fell on a Friday yields the Friday string.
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

                        // A name matching none of the cases leaves the label empty.
                        default:
                            mGetDateTime = "";
                            break;
                    }

                } else if (mDays.getDays() <= 7 && mDays.getDays() >= 0) {
                    // The day count is at least 7 here, so this branch takes exactly 7 and the
                    // else branch takes the rest; both print a plain d/MM/yyyy date.
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("d/MM/yyyy");
                    mGetDateTime = String.valueOf(formatter.print(mEventDate));
                } else {
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("d/MM/yyyy");
                    mGetDateTime = String.valueOf(formatter.print(mEventDate));
                }
            } catch (Exception err){
                // The exception is printed and swallowed, so the caller gets an empty label
                // instead of a failure.
                mGetDateTime = "";
                err.printStackTrace();
            }
        }

        return mGetDateTime;
    }

    /**
     * Static and overwritten by every fromCursor call, so it holds only the application context
     * of the last context passed in.
     */
    private static Context ctx;

    /**
     * Reads the row at the cursor's current position, so the cursor has to be moved onto a row
     * first. The fixed column order is id, contact id, name, number, event type, time, date, call
     * type, duration, text and notification message.
     */
    public static Recents2 fromCursor(Context con, Cursor c){
        Recents2 e = new Recents2();
        // A null context stores null rather than failing.
        ctx = con != null ? con.getApplicationContext() : null;

        // Columns are read by index, not by name, so a query that reorders or drops any of columns
        // 0 to 10 shifts or breaks every later value.
        e.setId(c.getInt(0));
        // Read with getInt and widened into the long field.
        e.setContact_id(c.getInt(1));
        e.setContact_name(c.getString(2));
        e.setContact_number(c.getString(3));
        e.setEvent_type(c.getInt(4));
        e.setEvent_time(c.getString(5));
        e.setEvent_date(c.getString(6));
        e.setCall_type(c.getInt(7));
        e.setCall_duration(c.getDouble(8));
        e.setText_message(c.getString(9));
        // Group fields and notification_actions are not read from the cursor and stay null or 0.
        e.setNotification_message(c.getString(10));

        return e;
    }

    @Override
    public String toString() {
        // Prints every field, including the group member list and the notification actions.
        return "Recents2{" +
                "id=" + id +
                ", contact_id=" + contact_id +
                ", contact_name='" + contact_name + '\'' +
                ", contact_number='" + contact_number + '\'' +
                ", event_type=" + event_type +
                ", event_time='" + event_time + '\'' +
                ", event_date='" + event_date + '\'' +
                ", call_type=" + call_type +
                ", call_duration=" + call_duration +
                ", text_message='" + text_message + '\'' +
                ", notification_message='" + notification_message + '\'' +
                ", group_id=" + group_id +
                ", group_name='" + group_name + '\'' +
                ", group_members='" + group_members + '\'' +
                ", group_members_list=" + group_members_list +
                ", group_admin='" + group_admin + '\'' +
                ", notification_actions='" + notification_actions + '\'' +
                '}';
    }
}
