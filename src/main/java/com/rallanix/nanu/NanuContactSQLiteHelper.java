package com.rallanix.nanu;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * Single-table store of contact numbers with an autoincrement id. Numbers are kept unique by the
 * lookup in addNanuContact, not by a constraint on the column.
 */
public class NanuContactSQLiteHelper extends SQLiteOpenHelper {

    // All Static Variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "NanuContactsDB";

    // Contacts table name
    private static final String TABLE_MESSAGES = "nanucontacts";

    // Contacts Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_CONTACT_NUMBER = "contactNumber";

    private static final String[] COLUMNS = {KEY_ID,KEY_CONTACT_NUMBER};

    public NanuContactSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String CREATE_MESSAGE_TABLE = "CREATE TABLE " + TABLE_MESSAGES + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
                KEY_CONTACT_NUMBER + " TEXT )";

        // create contacts table
        db.execSQL(CREATE_MESSAGE_TABLE);
    }

    /**
     * Any version change drops the table and creates it again, so every stored number is lost and
     * the list must be rebuilt afterwards.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drop older contacts table if existed
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_MESSAGES);

        // create fresh contacts table
        this.onCreate(db);
    }

    /**
     * If the lookup throws, the number is inserted anyway. A null number passes the lookup and is
     * stored as a NULL row.
     */
    public void addNanuContact(String contactNumber){

        boolean isNanuContactExist = false;

        try
        {
            isNanuContactExist = isNanuContactExist(contactNumber);
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }

        if(!isNanuContactExist) {
            // 1. get reference to writable DB
            SQLiteDatabase db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues values = new ContentValues();
            values.put(KEY_CONTACT_NUMBER, contactNumber);

            // 3. insert
            db.insert(TABLE_MESSAGES, // table
                    null, //nullColumnHack
                    values); // key/value -> keys = column names/ values = column values

            // 4. close
            db.close();
        }
    }

    /**
     * Returns false for null without querying. Unlike the other methods, this one leaves the
     * database open.
     */
    public boolean isNanuContactExist(String contactNumber) {
        if (contactNumber == null) {
            return false;
        }

        // 1. build the query
        String query = "SELECT  * FROM " + TABLE_MESSAGES + " WHERE "+KEY_CONTACT_NUMBER+" = ?";

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{contactNumber});

        try {
            // 3. go over each row and compare the stored number
            if (cursor.moveToFirst()) {
                do {
                    // Index 1 is contactNumber, following the column order in onCreate.
                    String contact = cursor.getString(1);

                    if(contact.equals(contactNumber)) {
                        return true;
                    }
                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }

        return false;
    }

    public List<NanuContactsDBModel> getAllNanuContacts() {
        List<NanuContactsDBModel> messagesList = new LinkedList<NanuContactsDBModel>();

        // 1. build the query
        String query = "SELECT  * FROM " + TABLE_MESSAGES;

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        try {
            // 3. go over each row, build contact and add it to list
            if (cursor.moveToFirst()) {
                do {
                    NanuContactsDBModel messageObj = new NanuContactsDBModel();

                    // The id column is INTEGER, so its string form always parses.
                    messageObj.setId(Integer.parseInt(cursor.getString(0)));
                    messageObj.setContactNumber(cursor.getString(1));

                    messagesList.add(messageObj);
                } while (cursor.moveToNext());
            }
        }
        finally {
            // close cursor
            cursor.close();

            //Close database
            db.close();
        }

        return messagesList;
    }

    /**
     * Counts rows by stepping through the cursor, giving 0 for an empty table.
     */
    public int getNanuContactsSize() {
        // 1. build the query
        String query = "SELECT  * FROM " + TABLE_MESSAGES;

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        int nanuCount = 0;

        try {
            // 3. go over each row and count it
            if (cursor.moveToFirst()) {
                do {
                    nanuCount++;
                } while (cursor.moveToNext());
            }
        }
        finally {
            // close cursor
            cursor.close();

            //Close database
            db.close();
        }

        return nanuCount;
    }

    // Deleting All Contacts
    public void deleteAllNanuContacts() {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete(TABLE_MESSAGES, //table name
                null, //selections.
                null);

        // 3. close
        db.close();


    }
}
