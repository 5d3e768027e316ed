/*
 * Stores chat messages in one SQLite table and reads them back either as full Messages objects or
 * as InboxItem rows, one per message_id. Every data method loads the writable handle into the
 * shared db field, runs one query or write, and closes the handle again. The synchronized keyword
 * keeps those methods from using that field at the same time. Inserts can also go through the
 * AsyncTask subclasses at the end, which call regNewMessage on a pool thread and then notify the
 * caller's listener on the main thread. Status, category and group values are plain integers and
 * strings that other methods filter on or overwrite; for example, rows with status 100 are read
 * back and then set to 101 per group.
 */
package com.rallanix.nanu.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.rallanix.nanu.interfaces.OnSaveCompletedListener;
import com.rallanix.nanu.interfaces.OnSaveCompletedListenerV2;
import com.rallanix.nanu.interfaces.OnSaveCompletedV2Listener;
import com.rallanix.nanu.models.InboxItem;
import com.rallanix.nanu.models.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance wraps the database file named by DATABASE_NAME. SQLiteOpenHelper compares
 * DATABASE_VERSION with the version stored in that file and calls onCreate or onUpgrade as needed.
 */
public class MessagingSQLiteHelper extends SQLiteOpenHelper {

    private final static String DATABASE_NAME = "NanuDBMessaging";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new values; the
     * upgrade code only handles the step from 1 to 2.
     */
    private final static int DATABASE_VERSION = 2;
    private static final String TABLE_MESSAGING = "messaging";


    /**
     * Column names. The order in which onCreate lists them fixes the positions used by the COL_
     * constants below.
     */
    private static final String KEY_ID = "_id";
    private static final String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_RECEIVER_ID = "receiver_id";
    private static final String KEY_SENDER_ID = "sender_id";
    private static final String KEY_MESSAGE_BODY = "message_body";
    private static final String KEY_MESSAGE_TYPE = "message_type";
    private static final String KEY_MESSAGE_DATE = "message_date";
    private static final String KEY_MESSAGE_ATTACHMENT = "message_attachment";
    private static final String KEY_MESSAGE_ATTACHMENT_TYPE = "message_attachment_type";
    private static final String KEY_RECEIVER_NAME = "receiver_name";
    private static final String KEY_SENDER_NAME = "sender_name";
    private static final String KEY_RECEIVER_NUMBER = "receiver_number";
    private static final String KEY_SENDER_NUMBER = "sender_number";
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_GROUP_NAME = "group_name";
    private static final String KEY_GROUP_MEMBERS = "group_members";
    private static final String KEY_GROUP_ADMIN = "group_admin";
    private static final String KEY_MESSAGE_STATUS = "message_status";
    private static final String KEY_MESSAGE_CATEGORY = "message_category";
    private static final String KEY_MESSAGE_TIMESTAMP = "message_timestamp";

    /**
     * Positions in a SELECT * row, so they must follow the table's column order. Timestamp is at
     * 18 and category at 19 because onCreate declares them in that order, which differs from the
     * order of the KEY_ constants above.
     */
    private static final int COL_ID = 0;
    private static final int COL_MESSAGE_ID = 1;
    private static final int COL_RECEIVER_ID = 2;
    private static final int COL_SENDER_ID = 3;
    private static final int COL_MESSAGE_BODY = 4;
    private static final int COL_MESSAGE_TYPE = 5;
    private static final int COL_MESSAGE_DATE = 6;
    private static final int COL_MESSAGE_ATTACHMENT = 7;
    private static final int COL_MESSAGE_ATTACHMENT_TYPE = 8;
    private static final int COL_RECEIVER_NAME = 9;
    private static final int COL_SENDER_NAME = 10;
    private static final int COL_RECEIVER_NUMBER = 11;
    private static final int COL_SENDER_NUMBER = 12;
    private static final int COL_GROUP_ID = 13;
    private static final int COL_GROUP_NAME = 14;
    private static final int COL_GROUP_MEMBERS = 15;
    private static final int COL_GROUP_ADMIN = 16;
    private static final int COL_MESSAGE_STATUS = 17;
    private static final int COL_MESSAGE_TIMESTAMP = 18;
    private static final int COL_MESSAGE_CATEGORY = 19;

    /**
     * Shared handle that each data method reassigns before use and closes at its end. Every method
     * that touches it is synchronized, so two callers never swap it under each other.
     */
    private SQLiteDatabase db;

    private Context ctx;

    /**
     * The file is not opened here. SQLiteOpenHelper opens it, and creates or upgrades it if
     * needed, on the first getWritableDatabase call.
     */
    public MessagingSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        ctx = context;
    }

    @Override
    public void onCreate (SQLiteDatabase db) {

        // IF NOT EXISTS lets onUpgrade call this again on an existing database without an error.
        String CREATE_MESSAGING_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGING + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_MESSAGE_ID + " INTEGER, " +
                KEY_RECEIVER_ID + " INTEGER, " +
                KEY_SENDER_ID + " INTEGER, " +
                KEY_MESSAGE_BODY + " TEXT, " +
                KEY_MESSAGE_TYPE + " INTEGER, " +
                KEY_MESSAGE_DATE + " TEXT, " +
                KEY_MESSAGE_ATTACHMENT + " TEXT, " +
                KEY_MESSAGE_ATTACHMENT_TYPE + " INTEGER, " +
                KEY_RECEIVER_NAME +" TEXT, " +
                KEY_SENDER_NAME + " TEXT, " +
                KEY_RECEIVER_NUMBER + " TEXT, " +
                KEY_SENDER_NUMBER + " TEXT, " +
                KEY_GROUP_ID + " INTEGER, " +
                KEY_GROUP_NAME + " TEXT, " +
                KEY_GROUP_MEMBERS + " TEXT, " +
                KEY_GROUP_ADMIN + " TEXT, " +
                KEY_MESSAGE_STATUS + " INTEGER, " +
                KEY_MESSAGE_TIMESTAMP + " INTEGER, " +
                KEY_MESSAGE_CATEGORY + " INTEGER" +
                ")";

        db.execSQL(CREATE_MESSAGING_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // DEFAULT 40 gives the new column the value 40 in every row already in the table.
        String upgradeQuery = "ALTER TABLE " + TABLE_MESSAGING + " ADD COLUMN " + KEY_MESSAGE_CATEGORY + " INTEGER DEFAULT 40";

        // Only a 1 to 2 upgrade alters the table. For example, oldVersion 1 and newVersion 2 adds
        // message_category, while any other pair goes straight to onCreate.
        if (oldVersion == 1 && newVersion == 2)
        db.execSQL(upgradeQuery);

        // On an existing table this does nothing because of IF NOT EXISTS; it only builds the
        // table when it is missing.
        onCreate(db);
    }


    /**
     * Returns at once. The insert happens later on a pool thread, so the new row may not exist yet
     * when this method returns; wait for the listener before reading it.
     */
    public void regNewMessageAsync(Messages messages, OnSaveCompletedListener sListener){
        new BackgroundInsertTask(sListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,messages);

    }

    /**
     * synchronized here covers only handing the task to the executor; the insert itself runs later
     * on a pool thread, which takes the same lock again in regNewMessage. V3 does exactly the same as V2.
     */
    public synchronized void regNewMessageAsyncV2(Messages messages, OnSaveCompletedListenerV2 sListener){
        new BackgroundInsertTaskV2(sListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,messages);
    }

    public synchronized void regNewMessageAsyncV3(Messages messages, OnSaveCompletedListenerV2 sListener){
        new BackgroundInsertTaskV2(sListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,messages);
    }

    /**
     * Copies every field of the Messages object into one new row. _id is left out so that SQLite
     * assigns the next AUTOINCREMENT value. Failures are printed, not thrown, so callers cannot
     * tell whether the row was written.
     */
    public synchronized void regNewMessage (Messages messages) {

        // The first getWritableDatabase on a new or older file runs onCreate or onUpgrade before
        // returning.
        db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_MESSAGE_ID, messages.getMessage_id());
        values.put(KEY_RECEIVER_ID, messages.getReceiver_id());
        values.put(KEY_SENDER_ID, messages.getSender_id());
        values.put(KEY_MESSAGE_BODY,messages.getMessage_body());
        values.put(KEY_MESSAGE_TYPE, messages.getMessage_type());
        values.put(KEY_MESSAGE_DATE, messages.getMessage_date());
        values.put(KEY_MESSAGE_ATTACHMENT, messages.getMessage_attachment());
        values.put(KEY_MESSAGE_ATTACHMENT_TYPE, messages.getMessage_attachment_type());
        values.put(KEY_RECEIVER_NAME, messages.getReceiver_name());
        values.put(KEY_SENDER_NAME, messages.getSender_name());
        values.put(KEY_RECEIVER_NUMBER, messages.getReceiver_number());
        values.put(KEY_SENDER_NUMBER, messages.getSender_number());
        values.put(KEY_GROUP_ID,messages.getGroup_id());
        values.put(KEY_GROUP_NAME, messages.getGroup_name());
        values.put(KEY_GROUP_MEMBERS,messages.getGroup_members());
        values.put(KEY_GROUP_ADMIN,messages.getGroup_admin());
        values.put(KEY_MESSAGE_STATUS,messages.getMessage_status());
        values.put(KEY_MESSAGE_TIMESTAMP, messages.getMessage_timestamp());
        values.put(KEY_MESSAGE_CATEGORY, messages.getMessage_category());

        try {
            // If the handle is no longer open, a fresh one is fetched and the insert is tried once
            // more.
            if (db.isOpen()) {
              db.insert(TABLE_MESSAGING,null,values);
            } else {
                db = this.getWritableDatabase();

                try {
                    if (db.isOpen()) {
                        db.insert(TABLE_MESSAGING,null,values);
                    }
                } catch (IllegalStateException err) {
                    err.printStackTrace();
                }catch (Exception er) {
                    er.printStackTrace();
                }
            }

        } catch (IllegalStateException err) {
            err.printStackTrace();

            // An IllegalStateException from the first attempt leads to one more
            // getWritableDatabase and a single retry; a second failure is only printed.
            db = this.getWritableDatabase();

            try {
                if (db.isOpen()) {
                    db.insert(TABLE_MESSAGING,null,values);
                }
            }catch (Exception er) {
                er.printStackTrace();
            }
        } catch (Exception err) {
            err.printStackTrace();

            // Any other exception gets the same single retry as the IllegalStateException branch
            // above.
            db = this.getWritableDatabase();

            try {
                if (db.isOpen()) {
                    db.insert(TABLE_MESSAGING,null,values);
                }
            }catch (Exception er) {
                er.printStackTrace();
            }}

        // This line is reached on every path, even after a failed retry, because every exception
        // above is caught.
        db.close();
    }

    /**
     * Returns every row, newest insert first, because _id grows with each insert. An empty table
     * gives an empty list.
     */
    public synchronized List<Messages> getAll () {

        List<Messages> messagesList = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_MESSAGING + " ORDER BY " + KEY_ID + " DESC";

        db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        while (cursor.moveToNext()) {

            Messages messages = new Messages();

            messages.setId(cursor.getInt(COL_ID));
            messages.setMessage_id(cursor.getLong(COL_MESSAGE_ID));
            messages.setReceiver_id(cursor.getLong(COL_RECEIVER_ID));
            messages.setSender_id(cursor.getLong(COL_SENDER_ID));
            messages.setMessage_body(cursor.getString(COL_MESSAGE_BODY));
            messages.setMessage_type(cursor.getInt(COL_MESSAGE_TYPE));
            messages.setMessage_date(cursor.getString(COL_MESSAGE_DATE));
            messages.setMessage_attachment(cursor.getString(COL_MESSAGE_ATTACHMENT));
            messages.setMessage_attachment_type(cursor.getInt(COL_MESSAGE_ATTACHMENT_TYPE));
            messages.setReceiver_name(cursor.getString(COL_RECEIVER_NAME));
            messages.setSender_name(cursor.getString(COL_SENDER_NAME));
            messages.setReceiver_number(cursor.getString(COL_RECEIVER_NUMBER));
            messages.setSender_number(cursor.getString(COL_SENDER_NUMBER));
            messages.setGroup_id(cursor.getLong(COL_GROUP_ID));
            messages.setGroup_name(cursor.getString(COL_GROUP_NAME));
            messages.setGroup_members(cursor.getString(COL_GROUP_MEMBERS));
            messages.setGroup_admin(cursor.getString(COL_GROUP_ADMIN));
            messages.setMessage_status(cursor.getInt(COL_MESSAGE_STATUS));
            messages.setMessage_timestamp(cursor.getLong(COL_MESSAGE_TIMESTAMP));
            messages.setMessage_category(cursor.getInt(COL_MESSAGE_CATEGORY));

            messagesList.add(messages);
        }

        cursor.close();
        db.close();

        return messagesList;
    }

    public synchronized List<Messages> getListOfMessagesByMessageId (long message_id) {

        List<Messages> messagesList = new ArrayList<>();
        // Keeps rows of one thread whose date text is at most 19 characters. A 20-character date
        // is left out, and so is a NULL date, because LENGTH(NULL) <= 19 is not true. Rows come
        // out by timestamp, oldest first, not in insert order.
        String query = "SELECT * FROM " + TABLE_MESSAGING + " WHERE " + KEY_MESSAGE_ID + "=" + message_id + " AND LENGTH(" + KEY_MESSAGE_DATE + ")" + " <= 19" + " ORDER BY " + KEY_MESSAGE_TIMESTAMP + " ASC";

        db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        while (cursor.moveToNext()) {

            Messages messages = new Messages();

            messages.setId(cursor.getInt(COL_ID));
            messages.setMessage_id(cursor.getLong(COL_MESSAGE_ID));
            messages.setReceiver_id(cursor.getLong(COL_RECEIVER_ID));
            messages.setSender_id(cursor.getLong(COL_SENDER_ID));
            messages.setMessage_body(cursor.getString(COL_MESSAGE_BODY));
            messages.setMessage_type(cursor.getInt(COL_MESSAGE_TYPE));
            messages.setMessage_date(cursor.getString(COL_MESSAGE_DATE));
            messages.setMessage_attachment(cursor.getString(COL_MESSAGE_ATTACHMENT));
            messages.setMessage_attachment_type(cursor.getInt(COL_MESSAGE_ATTACHMENT_TYPE));
            messages.setReceiver_name(cursor.getString(COL_RECEIVER_NAME));
            messages.setSender_name(cursor.getString(COL_SENDER_NAME));
            messages.setReceiver_number(cursor.getString(COL_RECEIVER_NUMBER));
            messages.setSender_number(cursor.getString(COL_SENDER_NUMBER));
            messages.setGroup_id(cursor.getLong(COL_GROUP_ID));
            messages.setGroup_name(cursor.getString(COL_GROUP_NAME));
            messages.setGroup_members(cursor.getString(COL_GROUP_MEMBERS));
            messages.setGroup_admin(cursor.getString(COL_GROUP_ADMIN));
            messages.setMessage_status(cursor.getInt(COL_MESSAGE_STATUS));
            messages.setMessage_timestamp(cursor.getLong(COL_MESSAGE_TIMESTAMP));
            messages.setMessage_category(cursor.getInt(COL_MESSAGE_CATEGORY));

            messagesList.add(messages);
        }

        cursor.close();
        db.close();

        return messagesList;
    }

    public synchronized List<Messages> getAllPendingMessages () {

        List<Messages> messagesList = new ArrayList<>();
        // Returns rows with status 100 from all threads, in insert order, oldest _id first.
        String query = "SELECT * FROM " + TABLE_MESSAGING + " WHERE " + KEY_MESSAGE_STATUS + "=100" + " ORDER BY " + KEY_ID + " ASC";

        db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        while (cursor.moveToNext()) {

            Messages messages = new Messages();

            messages.setId(cursor.getInt(COL_ID));
            messages.setMessage_id(cursor.getLong(COL_MESSAGE_ID));
            messages.setReceiver_id(cursor.getLong(COL_RECEIVER_ID));
            messages.setSender_id(cursor.getLong(COL_SENDER_ID));
            messages.setMessage_body(cursor.getString(COL_MESSAGE_BODY));
            messages.setMessage_type(cursor.getInt(COL_MESSAGE_TYPE));
            messages.setMessage_date(cursor.getString(COL_MESSAGE_DATE));
            messages.setMessage_attachment(cursor.getString(COL_MESSAGE_ATTACHMENT));
            messages.setMessage_attachment_type(cursor.getInt(COL_MESSAGE_ATTACHMENT_TYPE));
            messages.setReceiver_name(cursor.getString(COL_RECEIVER_NAME));
            messages.setSender_name(cursor.getString(COL_SENDER_NAME));
            messages.setReceiver_number(cursor.getString(COL_RECEIVER_NUMBER));
            messages.setSender_number(cursor.getString(COL_SENDER_NUMBER));
            messages.setGroup_id(cursor.getLong(COL_GROUP_ID));
            messages.setGroup_name(cursor.getString(COL_GROUP_NAME));
            messages.setGroup_members(cursor.getString(COL_GROUP_MEMBERS));
            messages.setGroup_admin(cursor.getString(COL_GROUP_ADMIN));
            messages.setMessage_status(cursor.getInt(COL_MESSAGE_STATUS));
            messages.setMessage_timestamp(cursor.getLong(COL_MESSAGE_TIMESTAMP));
            messages.setMessage_category(cursor.getInt(COL_MESSAGE_CATEGORY));

            messagesList.add(messages);
        }

        cursor.close();
        db.close();

        return messagesList;
    }

    /**
     * True when the group has at least one row with status 100. The cursor and the handle are
     * closed on both paths.
     */
    public synchronized boolean isPendingAvailable (long group_id) {
        String query = "SELECT * FROM " + TABLE_MESSAGING + " WHERE " + KEY_MESSAGE_STATUS + "=100" + " AND " + KEY_GROUP_ID + "=" + group_id + " ORDER BY " + KEY_ID + " ASC";
        boolean available;

        db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        // getCount makes the cursor run the query to its end, so the rows are counted even though
        // none of them is read.
        if (cursor != null && cursor.getCount() > 0) {
           available = true;
           cursor.close();
           db.close();
        } else {
            available = false;
            if (cursor != null)
                cursor.close();
            db.close();
        }

        return available;
    }


    /**
     * Sets status 101 on every row of the group, whatever its current status. Those rows then stop
     * appearing in getAllPendingMessages and isPendingAvailable.
     */
    public synchronized void updateToSent (long group_id) {

        db = this.getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put(KEY_MESSAGE_STATUS, 101);
        String whereClause = KEY_GROUP_ID + "=?";
        // The id is bound as text. SQLite applies the column's INTEGER affinity to the comparison,
        // so the text '7' still matches a stored 7.
        String [] whereArgs = {String.valueOf(group_id)};

        db.update(TABLE_MESSAGING, data, whereClause, whereArgs);

        db.close();

    }

    /**
     * Returns the newest row of one thread by _id, or null when the thread has no rows; callers
     * must handle null.
     */
    public synchronized Messages getLastMessage(long messageId) {

        Messages messages = null;
        String query = "SELECT * FROM " + TABLE_MESSAGING + " WHERE " + KEY_MESSAGE_ID + "=" + messageId + " ORDER BY " + KEY_ID + " DESC LIMIT 1";

        db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            messages = new Messages();

            messages.setId(cursor.getInt(COL_ID));
            messages.setMessage_id(cursor.getLong(COL_MESSAGE_ID));
            messages.setReceiver_id(cursor.getLong(COL_RECEIVER_ID));
            messages.setSender_id(cursor.getLong(COL_SENDER_ID));
            messages.setMessage_body(cursor.getString(COL_MESSAGE_BODY));
            messages.setMessage_type(cursor.getInt(COL_MESSAGE_TYPE));
            messages.setMessage_date(cursor.getString(COL_MESSAGE_DATE));
            messages.setMessage_attachment(cursor.getString(COL_MESSAGE_ATTACHMENT));
            messages.setMessage_attachment_type(cursor.getInt(COL_MESSAGE_ATTACHMENT_TYPE));
            messages.setReceiver_name(cursor.getString(COL_RECEIVER_NAME));
            messages.setSender_name(cursor.getString(COL_SENDER_NAME));
            messages.setReceiver_number(cursor.getString(COL_RECEIVER_NUMBER));
            messages.setSender_number(cursor.getString(COL_SENDER_NUMBER));
            messages.setGroup_id(cursor.getLong(COL_GROUP_ID));
            messages.setGroup_name(cursor.getString(COL_GROUP_NAME));
            messages.setGroup_members(cursor.getString(COL_GROUP_MEMBERS));
            messages.setGroup_admin(cursor.getString(COL_GROUP_ADMIN));
            messages.setMessage_status(cursor.getInt(COL_MESSAGE_STATUS));
            messages.setMessage_timestamp(cursor.getLong(COL_MESSAGE_TIMESTAMP));
            messages.setMessage_category(cursor.getInt(COL_MESSAGE_CATEGORY));
        }

        cursor.close();
        db.close();

        return messages;
    }

    public synchronized List<InboxItem> getNanuInboxList() {
        List<InboxItem> inboxList = new ArrayList<>();

        // With GROUP BY, SQLite returns one row per message_id; MAX(_id) makes the other columns
        // come from the newest row of that group. The groups are then ordered by _id, newest
        // first.
        String query = "SELECT *, MAX(" + KEY_ID + ") FROM " + TABLE_MESSAGING + " GROUP BY " + KEY_MESSAGE_ID + " ORDER BY " + KEY_ID + " DESC";
        db = this.getWritableDatabase();

        // The extra MAX column comes after the table columns, at position 20, so the COL_
        // positions still apply to this cursor.
        Cursor cursor = db.rawQuery(query, null);

        // Declared outside the loop, but reset for each row below.
        long columnMessageId = -1;
        String columnMessageIdStr ="";

        while (cursor.moveToNext()) {

            // Each row starts again from -1, so a failed parse leaves columnMessageId at -1 and the
            // trimmed retry below runs for that row.
            columnMessageId = -1;
            try {
                // The value is read as text and then parsed. A NULL value gives null, which makes
                // parseLong throw a NumberFormatException.
                columnMessageIdStr = cursor.getString(COL_MESSAGE_ID);
                columnMessageId = Long.parseLong(columnMessageIdStr);
            } catch (NumberFormatException err) {

            }


            if (columnMessageId == -1) {
                try {
                    // For a value like " 42", the first parse fails and this one yields 42. For
                    // null, trim throws a NullPointerException, which is caught, so the row stays
                    // at -1.
                    columnMessageId = Long.valueOf(columnMessageIdStr.trim());
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

            // Rows whose id could not be parsed, or is negative, are left out of the inbox.
            if (columnMessageId>=0) {
                InboxItem inbox = new InboxItem();

                inbox.setmId(cursor.getInt(COL_ID));
                inbox.setmMessageId(columnMessageId);
                inbox.setmType(cursor.getInt(COL_MESSAGE_TYPE));

                // Type 1 takes the contact from the receiver columns; every other type takes it
                // from the sender columns.
                if (cursor.getInt(COL_MESSAGE_TYPE) == 1) {
                    inbox.setmContactName(cursor.getString(COL_RECEIVER_NAME));
                    inbox.setmContactId(cursor.getLong(COL_RECEIVER_ID));
                    inbox.setmContactNumber(cursor.getString(COL_RECEIVER_NUMBER));
                } else {
                    inbox.setmContactName(cursor.getString(COL_SENDER_NAME));
                    inbox.setmContactId(cursor.getLong(COL_SENDER_ID));
                    inbox.setmContactNumber(cursor.getString(COL_SENDER_NUMBER));
                }

                // For category 41, the group name replaces the contact name chosen above.
                if (cursor.getInt(COL_MESSAGE_CATEGORY) == 41) {
                    inbox.setmContactName(cursor.getString(COL_GROUP_NAME));
                }

                inbox.setMessage_category(cursor.getInt(COL_MESSAGE_CATEGORY));
                inbox.setGroup_name(cursor.getString(COL_GROUP_NAME));
                inbox.setmMessage(cursor.getString(COL_MESSAGE_BODY));
                inbox.setmDate(cursor.getString(COL_MESSAGE_DATE));

                inboxList.add(inbox);
            }
        }

        cursor.close();
        db.close();

        return inboxList;

    }

    /**
     * Despite its name, this filters on group_id, not message_id, and returns the group's rows in
     * insert order.
     */
    public synchronized List<Messages> getListOfGroupMessagesByMessageId (long group_id) {

        List<Messages> messagesList = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_MESSAGING + " WHERE " + KEY_GROUP_ID + "=" + group_id + " ORDER BY " + KEY_ID + " ASC";

        db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        while (cursor.moveToNext()) {

            Messages messages = new Messages();

            messages.setId(cursor.getInt(COL_ID));
            messages.setMessage_id(cursor.getLong(COL_MESSAGE_ID));
            messages.setReceiver_id(cursor.getLong(COL_RECEIVER_ID));
            messages.setSender_id(cursor.getLong(COL_SENDER_ID));
            messages.setMessage_body(cursor.getString(COL_MESSAGE_BODY));
            messages.setMessage_type(cursor.getInt(COL_MESSAGE_TYPE));
            messages.setMessage_date(cursor.getString(COL_MESSAGE_DATE));
            messages.setMessage_attachment(cursor.getString(COL_MESSAGE_ATTACHMENT));
            messages.setMessage_attachment_type(cursor.getInt(COL_MESSAGE_ATTACHMENT_TYPE));
            messages.setReceiver_name(cursor.getString(COL_RECEIVER_NAME));
            messages.setSender_name(cursor.getString(COL_SENDER_NAME));
            messages.setReceiver_number(cursor.getString(COL_RECEIVER_NUMBER));
            messages.setSender_number(cursor.getString(COL_SENDER_NUMBER));
            messages.setGroup_id(cursor.getLong(COL_GROUP_ID));
            messages.setGroup_name(cursor.getString(COL_GROUP_NAME));
            messages.setGroup_members(cursor.getString(COL_GROUP_MEMBERS));
            messages.setGroup_admin(cursor.getString(COL_GROUP_ADMIN));
            messages.setMessage_status(cursor.getInt(COL_MESSAGE_STATUS));
            messages.setMessage_timestamp(cursor.getLong(COL_MESSAGE_TIMESTAMP));
            messages.setMessage_category(cursor.getInt(COL_MESSAGE_CATEGORY));

            messagesList.add(messages);
        }

        cursor.close();
        db.close();

        return messagesList;
    }

    
    /**
     * Matches the message_id column, so every row of that thread gets the status; the int overload
     * below matches _id instead. For example, updateMessageStatus(5L, 101) changes all of thread
     * 5, while updateMessageStatus(5, 101) changes only the row whose _id is 5.
     */
    public synchronized void updateMessageStatus (long messageId, int status) {

        db = this.getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put(KEY_MESSAGE_STATUS, status);
        String whereClause = KEY_MESSAGE_ID + "=?";
        String [] whereArgs = {String.valueOf(messageId)};

        db.update(TABLE_MESSAGING, data, whereClause, whereArgs);

        db.close();

    }

    /**
     * Renames the group on every row of the thread. message_id is already a String; a null one
     * becomes the text "null" through String.valueOf.
     */
    public synchronized void updateMessageGroupName (String message_id, String group_name) {

        db = this.getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put(KEY_GROUP_NAME, group_name);
        String whereClause = KEY_MESSAGE_ID + "=?";
        String [] whereArgs = {String.valueOf(message_id)};

        db.update(TABLE_MESSAGING, data, whereClause, whereArgs);

        db.close();

    }

    /**
     * Matches _id, so at most one row changes. Any failure is caught and printed instead of
     * reaching the caller.
     */
    public synchronized void updateMessageStatus (int mId, int status) {

        try{
            db = this.getWritableDatabase();

            ContentValues data = new ContentValues();
            data.put(KEY_MESSAGE_STATUS, status);
            String whereClause = KEY_ID + "=?";
            String [] whereArgs = {String.valueOf(mId)};

            db.update(TABLE_MESSAGING, data, whereClause, whereArgs);

            db.close();
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            if (db != null)
            db.close();
        }

    }

    /**
     * Matching rows get the given status. Rows match only when the
     * trimmed body and the date are exactly equal. The listener is told true even when no row
     * changed.
     */
    public synchronized void updateMessageStatus (String message, String messageDate, int status, OnSaveCompletedListener onSaveCompletedListener) {

        db = this.getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put(KEY_MESSAGE_STATUS, status);

        if (message != null)
        message = message.replaceAll("'","'");

        // A null message skips the database call entirely. Otherwise the update runs, but its row
        // count is never read.
        long status_update = message == null ? 0 : db.update(TABLE_MESSAGING, data,KEY_MESSAGE_BODY + "=? AND " + KEY_MESSAGE_DATE + "=?", new String[] {message.trim(), messageDate});

        try {
            db.close();
        } catch (Exception err) {
            err.printStackTrace();
        }

        onSaveCompletedListener.onSaveCompleted(true);

    }

    /**
     * Same matching and status as the overload above. This version leaves the handle
     * open and passes the message and date back to the listener.
     */
    public synchronized void updateMessageStatusV2 (String message, String messageDate, int status, OnSaveCompletedV2Listener onSaveCompletedListener) {

        db = this.getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put(KEY_MESSAGE_STATUS, status);

        if (message != null)
            message = message.replaceAll("'","'");

        // With a null message no update is attempted, and the listener receives null as the
        // message.
        long status_update = message == null ? 0 : db.update(TABLE_MESSAGING, data,KEY_MESSAGE_BODY + "=? AND " + KEY_MESSAGE_DATE + "=?", new String[] {message.trim(), messageDate});

        // The listener runs on the caller's thread before this method returns. The next data
        // method fetches the handle again through getWritableDatabase.
        onSaveCompletedListener.onSaveCompleted(true,message, messageDate);

    }

    /**
     * Looks up one row by _id and returns its date text. Returns an empty string when no row has
     * that id, and null when the row's date is NULL.
     */
    public synchronized String getLastInboxDate (int id) {
        String tempDate = "";

        db = this.getWritableDatabase();

        String query = "SELECT " + KEY_MESSAGE_DATE + " FROM " + TABLE_MESSAGING + " WHERE " + KEY_ID + "=" + id;

        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null)
            if (cursor.moveToFirst())
            tempDate = cursor.getString(0);

        if (cursor != null)
            cursor.close();

        db.close();

        return tempDate;
    }

    /**
     * Deletes every row of one thread; other threads are left as they are.
     */
    public synchronized void deleteMessageThread (long messageID) {

        db = this.getWritableDatabase();

        String whereClause = KEY_MESSAGE_ID + "=?";
        String [] whereArgs = {String.valueOf(messageID)};

        db.delete(TABLE_MESSAGING,whereClause,whereArgs);
        db.close();
    }

    /**
     * Removes all rows but keeps the table. With AUTOINCREMENT, SQLite remembers the highest _id
     * used so far, so later inserts continue above the old ids.
     */
    public synchronized void deleteTable () {

        db = this.getWritableDatabase();

        db.execSQL("delete from " + TABLE_MESSAGING);
        db.close();

    }

    /**
     * Looks up the phone rows for contact_id, and the loop keeps the display name of the last row.
     * Only when rows exist is that name written into receiver_name for the whole thread. Returns
     * that name, or an empty string when there are no rows or the query returns null. Reading the
     * contacts provider needs the READ_CONTACTS permission, and the database write is serialized
     * by updateInboxItems.
     */
    public String updateContacts (Context ctx, long contact_id, long message_id) {

        Cursor cursor;
        String name = "";
        cursor = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",new String[]{String.valueOf(contact_id)}, null);

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            }

            updateInboxItems(message_id, name);
        }

        if (cursor != null)
            cursor.close();

        return name;
    }

    /**
     * Overwrites receiver_name on every row of the thread, including rows where the other side is
     * the sender.
     */
    public synchronized void updateInboxItems (long message_id, String name) {

        db = this.getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put(KEY_RECEIVER_NAME, name);

        String whereClause = KEY_MESSAGE_ID + "=?";
        String [] whereArgs = {String.valueOf(message_id)};

        db.update(TABLE_MESSAGING, data, whereClause, whereArgs);

        db.close();

    }

    /**
     * With no where clause, every row gets category 40. Rows that had category 41 then no longer
     * show the group name in getNanuInboxList.
     */
    public synchronized void updateMessageCategory () {
        db = this.getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put(KEY_MESSAGE_CATEGORY, 40);

        db.update(TABLE_MESSAGING, data, null, null);

        db.close();
    }

    public synchronized void showAllMessages () {
        String query = "SELECT * FROM " + TABLE_MESSAGING;

        db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query,null);

        if (cursor != null || cursor.getCount() > 0) {

            while (cursor.moveToNext()) {

            }

        }
        cursor.close();
        db.close();
    }

    /**
     * Moves a thread to a new id: every row whose message_id equals prev_id gets number as its
     * message_id. The column's affinity stores a numeric string as an integer. Non-numeric text
     * stays text, and getNanuInboxList then skips those rows because their id does not parse.
     */
    public synchronized void updateMessageIDFromRecents (String number, String prev_id) {

        db = this.getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put(KEY_MESSAGE_ID, number);

        String whereClause = KEY_MESSAGE_ID + "=?";
        String [] whereArgs = {String.valueOf(prev_id)};

        db.update(TABLE_MESSAGING, data, whereClause, whereArgs);

        db.close();

        // This call happens while the lock is still held, which Java allows because monitors are
        // reentrant.
        showAllMessages();

    }

    /**
     * Compares body and date exactly, without trimming. Returns true when at least one row
     * matches.
     */
    public synchronized boolean isDuplicate (String messageBody, String mDate) {

        db = this.getWritableDatabase();

        boolean duplicate;

        String query = "SELECT * FROM " + TABLE_MESSAGING + " WHERE " + KEY_MESSAGE_BODY + "=? AND " + KEY_MESSAGE_DATE + "=?";

        Cursor cursor = db.rawQuery(query, new String[] {messageBody, mDate});

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                duplicate = false;
                cursor.close();
                db.close();
            } else {
                duplicate = true;
                cursor.close();
                db.close();
            }
        } else {
            duplicate = false;
            db.close();
        }


        return duplicate;

    }

    /**
     * Returns the _id of a row with this body and date, or 0 when none matches; AUTOINCREMENT ids
     * start at 1, so 0 never names a real row. With several matches, no ORDER BY decides which row
     * comes first.
     */
    public synchronized int getRecordID(String messageBody, String mDate) throws Exception{

        db = this.getWritableDatabase();

        int mid = 0;

        String query = "SELECT * FROM " + TABLE_MESSAGING + " WHERE " + KEY_MESSAGE_BODY + "=? AND " + KEY_MESSAGE_DATE + "=?";

        Cursor cursor = db.rawQuery(query, new String[] {messageBody, mDate});

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst())
                mid = cursor.getInt(0);
            }
            cursor.close();
        }

        db.close();

        return mid;

    }

    /**
     * Runs regNewMessage off the main thread, then notifies the listener on the main thread.
     */
    public class BackgroundInsertTask extends AsyncTask<Messages,String,String> {

        private OnSaveCompletedListener mListener;

        public BackgroundInsertTask (OnSaveCompletedListener listener) {
            mListener = listener;
        }

        @Override
        protected String doInBackground(Messages... params) {

            // Only the first argument is used; any further Messages passed to execute are ignored.
            // The call waits on the helper's lock, so it runs after any database method already in
            // progress.
            regNewMessage(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Always reports true, because regNewMessage prints failures instead of throwing them.
            mListener.onSaveCompleted(true);

        }
    }


    /**
     * Works like BackgroundInsertTask, but also hands the saved Messages object back to the
     * listener.
     */
    public class BackgroundInsertTaskV2 extends AsyncTask<Messages,String,String> {

        private OnSaveCompletedListenerV2 mListener;

        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs only after
         * doInBackground has returned.
         */
        Messages messages;

        public BackgroundInsertTaskV2 (OnSaveCompletedListenerV2 listener) {
            mListener = listener;
        }

        @Override
        protected String doInBackground(Messages... params) {
            messages = params[0];
            regNewMessage(params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // A null listener is allowed. Any exception the listener throws is caught and
                // printed, so it does not escape onPostExecute.
                if (mListener != null)
                mListener.onSaveCompletedV2(true, messages);
            } catch (Exception err) {
                err.printStackTrace();
            }

        }
    }

}
