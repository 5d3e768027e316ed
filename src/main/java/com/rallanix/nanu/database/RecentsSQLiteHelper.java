/*
 * Keeps a history of call, message and notification events in one SQLite table and keeps those
 * rows in step with the device contacts. Inserts go through the synchronized regNewRecent, either
 * on the calling thread or from an AsyncTask on the thread pool, and a broadcast then tells
 * listeners the table changed. The update methods rewrite the name, number or contact id of rows
 * when a contact is matched, loses its phone numbers, or a group is renamed, and getAllRecents
 * reads back the newest row per contact id. Most methods open the writable database into the
 * shared db field and close it again when done. Broadcasts and contact lookups fall back to
 * NanuService, then MqttService, for a Context when none is at hand.
 */
package com.rallanix.nanu.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.rallanix.nanu.models.Contacts;
import com.rallanix.nanu.models.Recents2;
import com.rallanix.nanu.utils.NanuService;
import com.rallanix.nanu.utils.Utils;
import com.rallanix.nanu.utils.mqtt.MqttService;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the single recents table at version 1; onUpgrade drops and recreates it, so any version
 * bump discards every stored row.
 */
public class RecentsSQLiteHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "NanuDB";
    // Recents table name
    private static final String TABLE_RECENTS = "recents";
    // Recents Table Columns names
    private static final String KEY_ID = "_id";
    /**
     * Rows are matched on this column by most update and delete methods, updateDeletedContact sets
     * it to 0, and getAllRecents groups on it.
     */
    private static final String KEY_CONTACT_ID = "contact_id";
    private static final String KEY_CONTACT_NAME = "contact_name";
    private static final String KEY_CONTACT_NUMBER = "contact_number";
    private static final String KEY_EVENT_TYPE = "event_type";
    private static final String KEY_EVENT_TIME = "event_time";
    /**
     * Stored as TEXT; getAllRecents returns only rows whose text here is at most 19 characters
     * long.
     */
    private static final String KEY_EVENT_DATE = "event_date";
    private static final String KEY_CALL_TYPE = "call_type";
    /**
     * Declared DOUBLE, which SQLite stores with REAL affinity; it is read back with getDouble.
     */
    private static final String KEY_CALL_DURATION = "call_duration";
    private static final String KEY_TEXT_MESSAGE = "text_message";
    private static final String KEY_NOTIFICATION_MESSAGE = "notification_message";
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_GROUP_NAME = "group_name";
    private static final String KEY_GROUP_MEMBERS = "group_members";
    private static final String KEY_GROUP_ADMIN = "group_admin";
    /**
     * Receives the text from Recents2.getNotification_actions and is read back as the last column,
     * index 15.
     */
    private static final String KEY_NOTIFICATION_ACTION = "notification_actions";

    // FIELDS
    public static final String[] COLUMNS = { KEY_ID, KEY_CONTACT_ID, KEY_CONTACT_NAME, KEY_CONTACT_NUMBER, KEY_EVENT_TYPE, KEY_EVENT_TIME, KEY_EVENT_DATE, KEY_CALL_TYPE, KEY_CALL_DURATION, KEY_TEXT_MESSAGE, KEY_NOTIFICATION_MESSAGE, KEY_GROUP_ID, KEY_GROUP_NAME, KEY_GROUP_MEMBERS, KEY_GROUP_ADMIN, KEY_NOTIFICATION_ACTION };

    /**
     * Shared by all methods; each one reassigns it from getWritableDatabase before use, so none of
     * them relies on a value left by another.
     */
    private SQLiteDatabase db;
    /**
     * Set by the constructor; when it is null, both sendBroadcast methods fill it from NanuService
     * or MqttService and keep that value for later calls.
     */
    private Context ctx;
    public static final int RESULT_LIMIT = 50;

    public RecentsSQLiteHelper(Context context) {
        // A null CursorFactory makes queries return the default SQLite cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        ctx = context;
    }

    // Called when the database is created for the first time.
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQL statement to create an Recents table
        String CREATE_RECENTS_TABLE = "CREATE TABLE "+TABLE_RECENTS+" ( " +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_CONTACT_ID + " INTEGER, " +
                KEY_CONTACT_NAME + " TEXT, " +
                KEY_CONTACT_NUMBER + " TEXT, " +
                KEY_EVENT_TYPE + " INTEGER, " +
                KEY_EVENT_TIME + " TEXT, " +
                KEY_EVENT_DATE + " TEXT, " +
                KEY_CALL_TYPE + " INTEGER, " +
                KEY_CALL_DURATION + " DOUBLE, " +
                KEY_TEXT_MESSAGE + " TEXT, " +
                KEY_NOTIFICATION_MESSAGE + " TEXT, " +
                KEY_GROUP_ID + " INTEGER, " +
                KEY_GROUP_NAME + " TEXT, " +
                KEY_GROUP_MEMBERS + " TEXT, " +
                KEY_GROUP_ADMIN + " TEXT, " +
                KEY_NOTIFICATION_ACTION + " TEXT " +
                ")";
        // create table
        db.execSQL(CREATE_RECENTS_TABLE);
    }
    // This method is called when the database needs to be upgraded.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older Recents table if exists
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTS);
        // create table
        onCreate(db);
    }
    // Adding new RECENT
    public void regNewRecentAsync(final Recents2 recents){
        // A null recents starts no task, so no broadcast is sent either.
        if (recents != null) {
            // THREAD_POOL_EXECUTOR lets several inserts run in parallel rather than on AsyncTask's
            // serial default; the synchronized regNewRecent still lets only one of them write at a
            // time.
            new BackgroundInsertTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Recents2[]{recents});
        }
    }
    /**
     * Same insert as regNewRecentAsync, but it ends with the local broadcast that carries the
     * row's fields instead of the bare DBUpdates broadcast.
     */
    public void regNewRecentAsyncV2(final Recents2 recents){
        if (recents != null) {
            new BackgroundInsertV2Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Recents2[]{recents});
        }
    }
    /**
     * Inserts and broadcasts on the calling thread, so the caller blocks until the write is done;
     * the broadcast goes out even when recents is null.
     */
    public void regNewRecentV3(final Recents2 recents, long msg_id){
        regNewRecent(recents);
        sendBroadcast();
    }
    //Register a new recent on the database
    public synchronized void regNewRecent(Recents2 recents){
        // A null argument skips everything, including the close at the end.
        if (recents != null) {

            // Opened again on every call, because the previous call closed it at the end.
            db = this.getWritableDatabase();

            // _id is left out so AUTOINCREMENT assigns it; this one ContentValues is reused by
            // each insert attempt below.
            ContentValues values = new ContentValues();
            values.put(KEY_CONTACT_ID, recents.getContact_id());
            values.put(KEY_CONTACT_NAME, recents.getContact_name());
            values.put(KEY_CONTACT_NUMBER, recents.getContact_number());
            values.put(KEY_EVENT_TYPE, recents.getEvent_type());
            values.put(KEY_EVENT_TIME, recents.getEvent_time());
            values.put(KEY_EVENT_DATE, recents.getEvent_date());
            values.put(KEY_CALL_TYPE, recents.getCall_type());
            values.put(KEY_CALL_DURATION, recents.getCall_duration());
            values.put(KEY_TEXT_MESSAGE, recents.getText_message());
            values.put(KEY_NOTIFICATION_MESSAGE, recents.getNotification_message());
            values.put(KEY_GROUP_ID, recents.getGroup_id());
            values.put(KEY_GROUP_NAME, recents.getGroup_name());
            values.put(KEY_GROUP_MEMBERS, recents.getGroup_members());
            values.put(KEY_GROUP_ADMIN, recents.getGroup_admin());
            values.put(KEY_NOTIFICATION_ACTION, recents.getNotification_actions());

            // 3. insert

            if (db.isOpen()) {
                // SQL errors that SQLiteDatabase.insert reports by returning -1 do not reach these
                // catches; only a thrown exception, such as IllegalStateException on a closed
                // connection, leads to the single retry after the database is reopened.
                try {
                    db.insert(TABLE_RECENTS, // table
                            null, //nullColumnHack
                            values); // key/value -> keys = column names/ values = column values
                } catch (IllegalStateException er) {
                    er.printStackTrace();
                    //If not able to insert the data... simply retry
                    db = this.getWritableDatabase();
                    // Second and last attempt: if it fails too, the exception is only printed and
                    // the row is not stored.
                    if (db.isOpen()) {
                        try {
                            db.insert(TABLE_RECENTS, // table
                                    null, //nullColumnHack
                                    values); // key/value -> keys = column names/ values = column values
                        } catch (IllegalStateException err) {
                            err.printStackTrace();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                } catch (Exception er) {
                    // Any other exception type takes the same path: print, reopen, and try the
                    // insert once more.
                    er.printStackTrace();
                    //If not able to insert the data... simply retry
                    db = this.getWritableDatabase();
                    if (db.isOpen()) {
                        try {
                            db.insert(TABLE_RECENTS, // table
                                    null, //nullColumnHack
                                    values); // key/value -> keys = column names/ values = column values
                        } catch (IllegalStateException err) {
                            err.printStackTrace();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }
            } else {
                //If the database is not open... simply retry
                db = this.getWritableDatabase();
                // The connection was closed before the first attempt, so this reopened insert is
                // the only one made.
                if (db.isOpen()){
                    try {
                        db.insert(TABLE_RECENTS, // table
                                null, //nullColumnHack
                                values); // key/value -> keys = column names/ values = column values
                    } catch (IllegalStateException err) {
                        err.printStackTrace();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }

            // 4. close
            db.close();
        }

    }
    /**
     * Being an inner class, it uses this helper's regNewRecent and sendBroadcast; onPostExecute
     * runs on the main thread after doInBackground returns, so the broadcast always follows the
     * write.
     */
    public class BackgroundInsertTask extends AsyncTask<Recents2, String, String>{

        @Override
        protected String doInBackground(Recents2... params) {

            // Only the first element is used; regNewRecentAsync always passes a one-element array.
            regNewRecent(params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Notify that the recents changed
            sendBroadcast();
        }
    }
    /**
     * The task's result type is Recents2, so doInBackground can hand the inserted object on to
     * onPostExecute for the broadcast payload.
     */
    public class BackgroundInsertV2Task extends AsyncTask<Recents2, Recents2, Recents2>{

        @Override
        protected Recents2 doInBackground(Recents2... params) {

            regNewRecent(params[0]);

            // Returns the same object that was inserted; it does not carry the _id SQLite
            // assigned.
            return params[0];
        }

        @Override
        protected void onPostExecute(Recents2 result) {
            super.onPostExecute(result);
            // Notify that a recent was inserted
            sendBroadcast(result);
        }
    }
    // Delete the complete table
    public synchronized void deleteTable(){
        // DELETE keeps the table and its AUTOINCREMENT counter, so new rows go on getting higher
        // _id values, which the ordering in getAllRecents depends on.
        db = this.getWritableDatabase();
        db.execSQL("delete from "+ TABLE_RECENTS);
        db.close();
    }
    /**
     * Re-reads the device contact behind contact_id and rewrites its recents rows. It returns null
     * when no Context can be found, when the number does not parse as digits, or when the contacts
     * query gives no cursor; otherwise it returns a Recents2 with the chosen name and number.
     */
    public Recents2 getUpdateForContact(Context con, long contact_id, String number){
        Recents2 recents2 = null;

        //Get the global context
        if (con == null) {
            // Tried only when the caller passes no Context; the MqttService instance is the second
            // fallback.
            try {
                //Get the global context
                con = NanuService.getContext();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (con == null) {
                try {
                    con = MqttService.getInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (con != null) {
            // -1 means not parsed; after the cleanup below the text holds no minus sign, so a
            // parsed number can never equal it.
            long tempNum = -1;
            try {
                if (number != null) {
                    number = number.replace("+", "");
                    // Example: "+1 (555) 010-2000" becomes "1 (555) 010-2000", then "1 555
                    // 0102000", and after the next line "15550102000".
                    String mNumberA = number.replaceAll("[^0-9\\s]", "");
                    number = mNumberA.replaceAll("\\s+", "");
                }
                // A null number, an empty string, or more digits than a long can hold throws here;
                // the exception is printed and tempNum stays -1.
                tempNum = Long.parseLong(number);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tempNum == -1) {
                try {
                    tempNum = Long.valueOf(number);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The rest only runs when the number parsed, but resNumber keeps the cleaned text, not
            // the parsed long.
            if (tempNum != -1) {
                //Get continue
                String resNumber = number;

                // Holds every phone row stored for this contact, raw and with its own formatting.
                List<String> mNumbers = new ArrayList<>();
                // Returns all columns of the phone data rows whose CONTACT_ID equals contact_id.
                Cursor numberCursor = con.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{String.valueOf(contact_id)}, null);

                if (numberCursor != null) {
                    // Created once the cursor exists, so a Recents2 is returned even when the
                    // contact has no phone rows.
                    recents2 = new Recents2();
                    //Iterate to get the contacts numbers
                    while (numberCursor.moveToNext()) {
                        String dName = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        // Each row overwrites the name, so the DISPLAY_NAME of the last row read
                        // is kept.
                        recents2.setContact_name(dName);
                        String contactNumber = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        //Read all the contacts for this ID (assuiming different lebels for same contact)
                        mNumbers.add(contactNumber);
                    }
                    numberCursor.close();
                    //Create the recents for this contacts
                    int sizeCount = mNumbers.size();

                    // The path depends on how many phone rows the contact still has.
                    switch (sizeCount) {
                        // Zero rows means the contact has no numbers left: its recents rows are
                        // renamed to the number and their contact id reset to 0, and the messages
                        // table is told the same number and old id.
                        case 0: {
                            //No numbers found for this contact.
                            //Set all the same for number and name.
                            recents2.setContact_number(resNumber);
                            recents2.setContact_name(resNumber);
                            //Make the changes to the database.
                            updateDeletedContact(resNumber, contact_id);
                            //Update the msg_id
                            MessagingSQLiteHelper messagingSQLiteHelper = new MessagingSQLiteHelper(con);
                            // The old contact id is passed as a string together with the cleaned
                            // number.
                            messagingSQLiteHelper.updateMessageIDFromRecents(resNumber, String.valueOf(contact_id));
                            break;
                        }
                        // With exactly one stored number, the cleaned caller number is kept
                        // instead of the contact's stored one.
                        case 1: {
                            //One numbers found
                            recents2.setContact_number(resNumber);
                            break;
                        }
                        default: {
                            // Picks the first stored number that differs from the cleaned one.
                            // Stored numbers keep their formatting, so with a cleaned
                            // "15550102000" and stored ["+1 555 010 2000", "15550102000"], the
                            // first entry is picked. If every entry equals it, no number is set on
                            // recents2 and resNumber stays the cleaned input.
                            for (int i = 0; i < mNumbers.size(); i++) {
                                if (!number.equals(mNumbers.get(i))) {
                                    resNumber = mNumbers.get(i);
                                    recents2.setContact_number(resNumber);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    //Make the update
                    updateRecentItem(recents2.getContact_name(), resNumber, contact_id);
                }
            }
        }
        return recents2;
    }
    /**
     * Sets the same name and number on every row with this contact_id; any exception is printed
     * and swallowed, so the caller cannot tell whether rows changed.
     */
    public synchronized void updateRecentItem(String name, String number, long contact_id){
        try{
            db = this.getWritableDatabase();

            ContentValues data = new ContentValues();
            data.put(KEY_CONTACT_NAME, name);
            data.put(KEY_CONTACT_NUMBER, number);
            String whereClause = KEY_CONTACT_ID + "=?";
            String[] whereArgs = new String[] { String.valueOf(contact_id)};

            db.update(TABLE_RECENTS, data, whereClause, whereArgs);

            db.close();
        }catch (Exception err){
            err.printStackTrace();
        }
    }
    //NOT FOUND ON RECENTS
    public Recents2 notFoundOnRecents(Context con, String number , int size){
        // When the number matches a device contact, links every recents row found for it to that
        // contact's id and name and returns a Recents2 describing the contact; otherwise it
        // returns null and changes nothing.
        Recents2 recents2 = null;
        //Get the global context
        if (con == null) {
            // Same Context fallback as getUpdateForContact, tried only when the caller passes
            // none.
            try {
                //Get the global context
                con = NanuService.getContext();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (con == null) {
                try {
                    con = MqttService.getInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (con != null) {
            long tempNum = -1;
            try 	{
                // A number of "-1" parses to the sentinel value and is treated as a parse
                // failure.
                tempNum = Long.parseLong(number);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tempNum == -1){
                try 	{
                    tempNum = Long.valueOf(number);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Unlike getUpdateForContact, the number is not stripped of "+" or spaces, so
            // "+15550102000" does not parse and nothing happens.
            if (tempNum != -1){
                //Get continue
                Contacts contacts = Utils.SearchContact(con, number);
                // A null result from Utils.SearchContact leaves the table untouched and the method
                // returns null.
                if (contacts != null){
                    //Change all the recents items
                    List<Integer> list2 =  getAllRecentsForThisNumber(number);
                    // getAllRecentsForThisNumber returns a list in every path, empty when nothing
                    // matches.
                    if (list2 != null){
                        // Each row is updated on its own, and each call opens and closes the
                        // database.
                        for (int c = 0; c < list2.size(); c++){
                            notFoundOnRecentsDBUpdate(contacts.getContactID(), contacts.getDisplayName(), number, list2.get(c));
                        }
                    }
                    //Create the recents for this contacts
                    recents2 = new Recents2();
                    // The returned object carries only id, name and number; its event fields keep
                    // their defaults.
                    recents2.setContact_id(contacts.getContactID());
                    recents2.setContact_name(contacts.getDisplayName());
                    recents2.setContact_number(number);
                }
            }
        }
        return recents2;
    }
    //Retrieve the ids of all the recents items whose contact id is this number
    public synchronized List<Integer> getAllRecentsForThisNumber(String number){
        // Stays empty for a null or non-numeric number.
        List<Integer> mList = new ArrayList<>();
        if (number != null){
            //Check it it if an integer
            long tempNum = -1;
            try 	{
                // Only NumberFormatException is caught here, which covers empty text and values
                // too large for a long; null was ruled out above.
                tempNum = Long.parseLong(number);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (tempNum == -1){
                try 	{
                    tempNum = Long.valueOf(number);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (tempNum != -1) {
                //Build the query
                String query = "SELECT " + KEY_ID + " FROM " + TABLE_RECENTS + " WHERE " + KEY_CONTACT_ID + "=?";
                // getWritableDatabase opens a connection that serves reads as well as writes.
                db = this.getWritableDatabase();
                Cursor cursor = null;
                // The text is bound as is; SQLite applies the INTEGER column's numeric affinity to
                // it, so "123" matches rows whose contact_id is 123.
                String uString [] = new String[] {number};
                cursor = db.rawQuery(query, uString);
                while (cursor.moveToNext()){
                    // Column 0 is _id, the only column selected.
                    mList.add(cursor.getInt(0));
                }
                cursor.close();
            }
        }
        return mList;
    }
    /**
     * Updates exactly one row, chosen by its _id, setting its contact id, name and number
     * together.
     */
    public synchronized void notFoundOnRecentsDBUpdate(int contact_id, String name, String number, int recent_id){

        db = this.getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put(KEY_CONTACT_NAME, name);
        data.put(KEY_CONTACT_ID, contact_id);
        data.put(KEY_CONTACT_NUMBER, number);
        String whereClause = KEY_ID + "=?";
        String[] whereArgs = new String[] { String.valueOf(recent_id)};

        db.update(TABLE_RECENTS, data, whereClause, whereArgs);

        db.close();
    }
    //UPDATE THE NAMES OF THE GROUPS
    public synchronized void updateRecentNameGroup(long contac_id, String recent_name){

        // Writes the new name into both contact_name and group_name of every row whose contact_id
        // matches.
        db = this.getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put(KEY_CONTACT_NAME, recent_name);
        data.put(KEY_GROUP_NAME, recent_name);
        //Set the Where Clause
        String whereClause = KEY_CONTACT_ID + "=?";
        String[] whereArgs = new String[] { String.valueOf(contac_id)};
        // Update the recents table
        db.update(TABLE_RECENTS, data, whereClause, whereArgs);
        //Close connection
        db.close();
    }
    //Method to be used to update the deleted_contacts (the recents items)
    public synchronized void updateDeletedContact(String number, long contact_id){

        // After this the rows can no longer be found by the old id, and getAllRecents folds them
        // into the one group at contact_id 0 with any other reset rows.
        db = this.getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put(KEY_CONTACT_NAME, number);//Renaming the contact with the number
        data.put(KEY_CONTACT_ID, 0);//Resetting the contacts id
        String whereClause = KEY_CONTACT_ID + "=?";
        String[] whereArgs = new String[] { String.valueOf(contact_id)};
        // Every row with the old id changes in a single UPDATE statement.
        db.update(TABLE_RECENTS, data, whereClause, whereArgs);
        db.close();
    }
    //UPDATING THE DATA ENDS HERE
    // Method is called for Delete the recents
    public synchronized void deleteRow(long contact_id){

        // Removes every row for this contact_id, not a single event; passing 0 removes all rows
        // reset by updateDeletedContact.
        db = this.getWritableDatabase();
        // Define 'where' part of query.
        String whereClause = KEY_CONTACT_ID + "=?";
        // Specify arguments in placeholder order.
        String[] whereArgs = new String[] { String.valueOf(contact_id)};
        // Delete row
        db.delete(TABLE_RECENTS, whereClause, whereArgs);
        // Closing database connection
        db.close();
        // Notify that the recents changed
        sendBroadcast();
    }
    // View all the Recents
    public synchronized List<Recents2> getAllRecents(int resultSize) {

        List<Recents2> res = new ArrayList<>();

        // GROUP BY contact_id returns one row per contact, and MAX(_id) makes the newest row of
        // the group supply the other columns. Rows reset to contact_id 0 by
        // updateDeletedContact all fall into one group. Rows whose event_date text is longer than
        // 19 characters are left out. Because _id is AUTOINCREMENT, ordering by _id DESC lists the
        // newest groups first. resultSize goes straight into LIMIT.
        String query = "SELECT *, MAX(" + KEY_ID + ") FROM " + TABLE_RECENTS + " WHERE LENGTH("+ KEY_EVENT_DATE +") <=19 GROUP BY " +KEY_CONTACT_ID+" ORDER BY " + KEY_ID + " DESC LIMIT " + resultSize;

        // The query only reads, but the writable connection is used and closed afterwards like
        // everywhere else.
        db = this.getWritableDatabase();

        // SELECT * yields the table columns first, then the MAX value as an extra column 16, which
        // the loop never reads.
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            Recents2 recents = new Recents2();

            // Column positions 0 to 15 follow the CREATE TABLE order, which matches COLUMNS;
            // adding or moving a column means changing these indices too.
            recents.setId(cursor.getInt(0));
            recents.setContact_id(cursor.getLong(1));
            recents.setContact_name(cursor.getString(2));
            recents.setContact_number(cursor.getString(3));
            recents.setEvent_type(cursor.getInt(4));
            recents.setEvent_time(cursor.getString(5));
            recents.setEvent_date(cursor.getString(6));
            recents.setCall_type(cursor.getInt(7));
            // Duration is read as a double, matching the DOUBLE declaration.
            recents.setCall_duration(cursor.getDouble(8));
            recents.setText_message(cursor.getString(9));
            recents.setNotification_message(cursor.getString(10));
            // group_id is read as an int, though it is declared INTEGER like contact_id, which is
            // read as a long.
            recents.setGroup_id(cursor.getInt(11));
            recents.setGroup_name(cursor.getString(12));
            recents.setGroup_members(cursor.getString(13));
            recents.setGroup_admin(cursor.getString(14));
            recents.setNotification_actions(cursor.getString(15));
            res.add(recents);
        }
        cursor.close();

        // Closed only after the cursor is closed and every row is copied into res.
        db.close();

        return res;
    }

    // Broadcast that the recents table changed
    private void sendBroadcast() {
        // Sent with Context.sendBroadcast, so it is a global broadcast that carries no extras;
        // receivers must re-query the table.
        Intent i = new Intent("com.rallanix.nanu.DBUpdates");
        // The Context found here is stored in ctx and reused by later broadcasts.
        if (ctx == null) {
            try {
                //Get the global context
                ctx = NanuService.getContext();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ctx == null) {
                try {
                    ctx = MqttService.getInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // With no Context from any source, the notification is dropped without error.
        if (ctx != null) ctx.sendBroadcast(i);
    }
    // Local broadcast carrying the inserted recent
    private void sendBroadcast(Recents2 recentObj) {
        // Carries 10 of the row's fields as extras, under the column names as keys; _id, the group
        // fields and the notification actions are not included.
        Intent intent = new Intent("com.rallanix.nanu.DBRecentsUpdates");
        intent.putExtra(KEY_CONTACT_ID, recentObj.getContact_id());
        intent.putExtra(KEY_CONTACT_NAME, recentObj.getContact_name());
        intent.putExtra(KEY_CONTACT_NUMBER, recentObj.getContact_number());
        intent.putExtra(KEY_EVENT_TYPE, recentObj.getEvent_type());
        intent.putExtra(KEY_EVENT_TIME, recentObj.getEvent_time());
        intent.putExtra(KEY_EVENT_DATE, recentObj.getEvent_date());
        intent.putExtra(KEY_CALL_TYPE, recentObj.getCall_type());
        intent.putExtra(KEY_CALL_DURATION, recentObj.getCall_duration());
        intent.putExtra(KEY_TEXT_MESSAGE, recentObj.getText_message());
        intent.putExtra(KEY_NOTIFICATION_MESSAGE, recentObj.getNotification_message());
        // Same fallback as the global broadcast, and the Context found is cached in ctx the same
        // way.
        if (ctx == null) {
            try {
                //Get the global context
                ctx = NanuService.getContext();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ctx == null) {
                try {
                    ctx = MqttService.getInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        LocalBroadcastManager mMqttBroadcastManager = LocalBroadcastManager.getInstance(ctx);
        // LocalBroadcastManager delivers only to receivers registered with it inside this app
        // process.
        mMqttBroadcastManager.sendBroadcast(intent);
    }
}
