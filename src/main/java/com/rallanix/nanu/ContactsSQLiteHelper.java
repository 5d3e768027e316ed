/*
 * Stores phone-book contacts in one SQLite table whose columns are all text apart from the id,
 * behind an SQLiteOpenHelper. Most methods open the database and close it before returning.
 * Writers insert rows, rewrite a number by contact name, soft-delete by setting isDeleted to
 * "true", or hard-delete by number, by name or all at once. Readers map rows to ContactsDBModel by
 * column position, so their index reads must follow the order of COLUMNS and of the CREATE
 * statement. A number cell may hold several comma-separated numbers, which getContactName and
 * getContactDetails split. The static alterTable flag links onUpgrade to getAllMessages, which
 * makes sure isDeleted exists before filtering on it.
 */
package com.rallanix.nanu;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.rallanix.nanu.preferences.OldSettingsManager;
import com.rallanix.nanu.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * helper methods to save contacts.
 * See comments below to see fields description
 */
public class ContactsSQLiteHelper extends SQLiteOpenHelper {

    /** database version. Has to be increased in case of new fields added */
    private static final int DATABASE_VERSION = 2;

    /** database with list of contacts field names.
     *
     */
    private static final String DATABASE_NAME = "ContactsDB";
    /**
     * Single table holding every contact row; every query in the class names it.
     */
    private static final String TABLE_MESSAGES = "contacts";
    /**
     * Auto-incremented primary key, read back as a string at index 0 and parsed to int.
     */
    private static final String KEY_ID = "id";

    /** phone numbers, can be comma separated */
    private static final String KEY_CONTACTNUMBER = "contactNumber";

    /** contact name from phone book */
    private static final String KEY_CONTACTNAME = "contactName";

    /** contact photo URI if photo exist */
    private static final String KEY_PHOTOURI = "photoURI";

    /** is the contact registered with nanu servers */
    private static final String KEY_ISNANU = "isNanu";

    /** nanu logo flag of the contact */
    private static final String KEY_NANULOGO = "nanuLogo";

    /** is contact marked as favorite */
    private static final String KEY_ISFAVORITE = "isFavorite";

    /** is the contact marked to be deleted */
    private static final String KEY_ISDELETED = "isDeleted";
    /**
     * Static so that a value set by onUpgrade on one helper instance is seen by getAllMessages on
     * any other. True means isDeleted may still be missing from the table.
     */
    private static boolean alterTable = false;

    /** true while getAllMessages reruns itself after a failed select */
    private boolean retryingSelect = false;

    /**
     * Projection for getMessageModel; its order fixes the cursor indexes 0 to 7 that the mapping
     * code reads.
     */
    private static final String[] COLUMNS =
            {KEY_ID,KEY_CONTACTNUMBER, KEY_CONTACTNAME,KEY_PHOTOURI, KEY_ISNANU, KEY_NANULOGO, KEY_ISFAVORITE, KEY_ISDELETED};

    /**
     * constructor
     * @param context context of the application
     */
    public ContactsSQLiteHelper(Context context){
        // Passing DATABASE_VERSION makes SQLiteOpenHelper call onCreate or onUpgrade on the first
        // getReadableDatabase or getWritableDatabase, not here.
        super(context, DATABASE_NAME,null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet, so a fresh install gets isDeleted
     * directly and never reaches onUpgrade. The flags isNanu, nanuLogo, isFavorite and isDeleted
     * are stored as TEXT, and the rest of the class compares them with the strings "true" and
     * "false".
     */
    @Override
    public void onCreate(SQLiteDatabase db){

        String CREATE_MESSAGE_TABLE = "CREATE TABLE "+TABLE_MESSAGES + " ( "+
                KEY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_CONTACTNUMBER+" TEXT, "+
                KEY_CONTACTNAME+" TEXT, "+
                KEY_PHOTOURI+" TEXT, "+
                KEY_ISNANU+" TEXT, " +
                KEY_NANULOGO+" TEXT, "+
                KEY_ISFAVORITE+" TEXT, "+
                KEY_ISDELETED+" TEXT)";

        db.execSQL(CREATE_MESSAGE_TABLE);
    }

    /**
     *  On upgrade check the database version, if upgraded,
     *  need to change value of alterTable field
     * @param db database itself
     * @param oldVersion old version of database
     * @param newVersion new version of database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // This adds isDeleted and raises alterTable, so getAllMessages also checks that the table
        // has it. Any other column added on a version bump needs its own handling.
        Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>> Database oldVersion: "+oldVersion+" newVersion:"+newVersion);
        Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>> Database onUpgrade");
        // Reset first so a call whose versions do not increase leaves the flag clear.
        alterTable = false;
        if(newVersion > oldVersion){
            alterTable = true;
            try{
                // Existing rows get 'false' from the DEFAULT, so the isDeleted='false' filter in
                // getAllMessages keeps them. If the column already exists, the SQLiteException is
                // only printed and alterTable stays true.
                db.execSQL("ALTER TABLE "+TABLE_MESSAGES+" ADD COLUMN "+KEY_ISDELETED +" TEXT DEFAULT 'false'");
            }catch (SQLiteException err){
                err.printStackTrace();
            }
        }
    }

    /**
     * creates new contact record in database
     * @param messageObj - contact object to persist.
     */
    public void addMessage(ContactsDBModel messageObj){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CONTACTNUMBER, messageObj.getContactNumber());
        values.put(KEY_CONTACTNAME, messageObj.getContactName());
        values.put(KEY_PHOTOURI, messageObj.getPhotoURI());
        values.put(KEY_ISNANU,messageObj.getIsNanu());
        values.put(KEY_NANULOGO, messageObj.getNanuLogo());

        // A null flag is stored as "false". For isDeleted this is required, because a NULL cell
        // never matches isDeleted='false' and the row would be left out of getAllMessages.
        if(messageObj.getIsFavorite()!=null){
            values.put(KEY_ISFAVORITE, messageObj.getIsFavorite());
        }else{
            values.put(KEY_ISFAVORITE, "false");
        }
        if(messageObj.getIsDeleted()!=null){
            values.put(KEY_ISDELETED, messageObj.getIsDeleted());
        }else{
            values.put(KEY_ISDELETED, "false");
        }
        try{
            db.insert(TABLE_MESSAGES,null, values);
        }catch (SQLiteException err){
            err.printStackTrace();
        }
        // Closed after every insert; the next call opens a new connection through the helper.
        db.close();
    }

    /**
     * updates contact record with new contact's phone number
     * @param contactName contact name
     * @param phoneNumber phone number
     * @param messageObj contact to insert if no record with that name exists
     */
    public void updatePhoneNumber(String contactName, String phoneNumber, ContactsDBModel messageObj){
        Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>> ContactsSQLiteHelper updatePhoneNumber");
        // A null or empty name or number skips the whole update without opening the database.
        if(contactName!=null && contactName.length()>0 && phoneNumber!=null && phoneNumber.length()>0){
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_CONTACTNUMBER, phoneNumber);
            // Doubling single quotes keeps the name valid inside the quoted SQL literal below; for
            // example, O'Neil becomes O''Neil.
            contactName = contactName.replace("'", "''");
            try{
                // update returns the count of matched rows, and every row with that exact name
                // gets the new number.
                long updResult = db.update(
                        TABLE_MESSAGES,
                        values,
                        " contactName = '" + contactName+"'",
                        null
                );
                // With no matching name, the method falls back to inserting messageObj. The new
                // row takes its number from messageObj, not from phoneNumber, and null flags
                // default to "false" as in addMessage.
                if(updResult==0 && messageObj!=null){
                    ContentValues newValues = new ContentValues();
                    newValues.put(KEY_CONTACTNUMBER, messageObj.getContactNumber());
                    newValues.put(KEY_CONTACTNAME, messageObj.getContactName());
                    newValues.put(KEY_PHOTOURI, messageObj.getPhotoURI());
                    newValues.put(KEY_ISNANU,messageObj.getIsNanu());
                    newValues.put(KEY_NANULOGO, messageObj.getNanuLogo());

                    if(messageObj.getIsFavorite()!=null){
                        newValues.put(KEY_ISFAVORITE, messageObj.getIsFavorite());
                    }else{
                        newValues.put(KEY_ISFAVORITE, "false");
                    }
                    if(messageObj.getIsDeleted()!=null){
                        newValues.put(KEY_ISDELETED, messageObj.getIsDeleted());
                    }else{
                       newValues.put(KEY_ISDELETED, "false");
                    }
                    try{
                        db.insert(TABLE_MESSAGES,null, newValues);
                    }catch (SQLiteException err){
                        err.printStackTrace();
                    }
                }
            }catch (SQLiteException err){
                err.printStackTrace();
            }
            db.close();
        }
    }

    /**
     *
     * @param contactNumber phone number to find contact name for
     * @return contact name if it exists or the given phone number if not
     */
    public String getContactName(String contactNumber){
        // Country code and ISO come from preferences, falling back to "65" and "SG" when unset;
        // both are passed to Utils.makeValidNanuNumber for every stored number.
        String currentCountryCode = OldSettingsManager.getString("prefCountryCode", "65");
        String currentCountryISO = OldSettingsManager.getString("prefCountryISO", "SG");
        String query = "SELECT  * FROM "+TABLE_MESSAGES + " ORDER BY " + KEY_CONTACTNAME;
        // If no row matches, the caller gets the number it passed in.
        String contactName = contactNumber;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query,null);
        try{
            if (cursor.moveToFirst()) {
                do {
                    String dbContactNumber = cursor.getString(1);
                    String dbContactName = cursor.getString(2);
                    // Split without trimming, so "111,222" yields "111" and "222", while "111,
                    // 222" yields "111" and " 222".
                    String[] contactNumbers = dbContactNumber.split(",");
                    String nanuNumber;
                    if(contactNumbers.length>1){
                        for(int i=0; i<contactNumbers.length;i++)
                        {
                            nanuNumber = Utils.makeValidNanuNumber(contactNumbers[i],currentCountryISO , currentCountryCode);
                            // The comparison is exact string equality between the caller's number
                            // and the value returned by makeValidNanuNumber, so the caller must
                            // pass a number in that same form.
                            if(contactNumber.equals(nanuNumber)){
                                contactName = dbContactName;
                                // Here break leaves only the for loop; moving to the last row
                                // makes the next moveToNext return false, which ends the outer
                                // do-while as well.
                                cursor.moveToLast();
                                break;
                            }
                        }
                    }else{
                        nanuNumber = Utils.makeValidNanuNumber(dbContactNumber,currentCountryISO,currentCountryCode);
                        if(contactNumber.equals(nanuNumber)){
                            contactName = dbContactName;
                            cursor.moveToLast();
                            // In this branch break exits the do-while directly, so the earlier
                            // moveToLast only matters for the multi-number branch.
                            break;
                        }
                    }

                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
            db.close();
        }

        return contactName;
    }

    /**
     * looks for the contact by id
     * @param id contact id to find contact for
     * @return contact object model
     */
    public ContactsDBModel getMessageModel(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor =
                db.query(TABLE_MESSAGES,
                        COLUMNS,
                        " id = ?",
                        new String[] { String.valueOf(id) },
                        null,
                        null,
                        null,
                        null);

        ContactsDBModel messageObj;
        try {
            // Returns null when no row has that id; the finally block still closes the cursor and
            // the database.
            if (cursor == null || !cursor.moveToFirst())
                return null;

            messageObj = new ContactsDBModel();
            // Indexes follow COLUMNS order, from 0 for id to 7 for isDeleted.
            messageObj.setId(Integer.parseInt(cursor.getString(0)));
            messageObj.setContactNumber(cursor.getString(1));
            messageObj.setContactName(cursor.getString(2));
            messageObj.setPhotoURI(cursor.getString(3));
            messageObj.setIsNanu(cursor.getString(4));
            messageObj.setNanuLogo(cursor.getString(5));
            messageObj.setIsFavorite(cursor.getString(6));
            messageObj.setIsDeleted(cursor.getString(7));
        }
        finally {
            cursor.close();
            db.close();
        }
        return messageObj;
    }

    /**
     * just a check whether contact is in the contacts database
     * @param contactNumber phone number to look for
     * @param contactName contact name to look for
     * @return true is contact is found, false if not
     */
    public boolean checkIfContactPresent(String contactNumber, String contactName){
        boolean checkResult = false;
        // The query matches the whole number cell exactly and does not use contactName, so a row
        // holding "111,222" is not found for "111".
        String query = "SELECT  * FROM "+TABLE_MESSAGES + " where " + KEY_CONTACTNUMBER + " = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try{
            // If rawQuery throws, cursor stays null and the method returns false.
            cursor = db.rawQuery(query, new String[]{String.valueOf(contactNumber)});
        }catch (Exception err){
            err.printStackTrace();
        }

        if(cursor!=null){
            try{
                if (cursor.moveToFirst()) {
                    do {
                        String dbName = cursor.getString(1);
                        // Column 1 is the number cell, so this repeats the WHERE equality.
                        // Exceptions while reading are printed and the result stays false.
                        if(dbName.equals(contactNumber)){
                            checkResult = true;
                            cursor.moveToLast();
                            break;
                        }

                    } while (cursor.moveToNext());

                }
            }catch (Exception err){
                err.printStackTrace();
            }finally {
                try{
                    cursor.close();
                    db.close();
                }catch (Exception err){
                    err.printStackTrace();
                }
            }
        }

        return checkResult;
    }

    /**
     * Returns true when some row whose name equals contactName lists contactNumber among its
     * comma-separated numbers. For example, a row with "111,222" and "222" returns true, while "
     * 222" with a leading space does not. Errors are printed and leave the result at false.
     */
    public boolean getContactDetails(String contactNumber, String contactName){
        boolean checkResult = false;
        String query = "SELECT  * FROM "+TABLE_MESSAGES + " where " + KEY_CONTACTNAME + " = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(query, new String[]{String.valueOf(contactName)});
        }catch (Exception err){
            err.printStackTrace();
        }

        if(cursor!=null){
            try{
                if (cursor.moveToFirst()) {
                    do {
                        String dbContactName = cursor.getString(2);
                        String dbContactNumber = cursor.getString(1);
                        String[] dbContactNumbers = dbContactNumber.split(",");
                        for(int i=0; i< dbContactNumbers.length; i++){
                            if(dbContactNumbers[i].equals(contactNumber)){
                                checkResult = true;
                            }
                        }
                        // Breaking on the last row ends the loop exactly as a false moveToNext
                        // would.
                        if(cursor.isLast()){
                            break;
                        }

                    } while (cursor.moveToNext());

                }
            }catch (Exception err){
                err.printStackTrace();
            }finally {
                try{
                    cursor.close();
                    db.close();
                }catch (Exception err){
                    err.printStackTrace();
                }
            }
        }

        return checkResult;
    }

    /**
     * generating the list of all contacts for main screen.
     * @return temporary list of all contacts not marked as deleted
     */
    public ArrayList<ContactsDBModel> getAllMessages(){
        Cursor cursor;
        if (alterTable) {
            SQLiteDatabase db = this.getReadableDatabase();

            String query = "PRAGMA table_info('"+TABLE_MESSAGES+"')";
            cursor = db.rawQuery(query, null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        if(cursor.getString(1).toString().equals("isDeleted")){
                            alterTable = false;
                        }

                    } while (cursor.moveToNext());
                }
            }finally {
                cursor.close();
            }
        }
        // Still set means the column was not found, so it is added here with the same 'false'
        // default as onUpgrade. A failure is printed and the select below may then fail.
        if(alterTable){
            SQLiteDatabase db = this.getWritableDatabase();
            try{
                String query = "ALTER TABLE "+TABLE_MESSAGES+" ADD COLUMN "+KEY_ISDELETED +" TEXT DEFAULT 'false'";
                db.execSQL(query);
            }catch (Exception err){
                err.printStackTrace();
            }
        }

        // Opening the database here may run onUpgrade, which sets alterTable after the checks
        // above have already been skipped. If the select below fails, the catch retries once.
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<ContactsDBModel> messagesList = new ArrayList<ContactsDBModel>();

        // Soft-deleted rows (isDeleted "true") and rows with a NULL isDeleted are both excluded;
        // results are sorted by name.
        String query = "SELECT  * FROM "+TABLE_MESSAGES + " WHERE " + KEY_ISDELETED + "='false' ORDER BY "+KEY_CONTACTNAME;

        cursor = null;
        try{
            cursor = db.rawQuery(query, null);
            try
            {
                if (cursor.moveToFirst()) {
                    do {
                        ContactsDBModel messageObj = new ContactsDBModel();
                        messageObj.setId(Integer.parseInt(cursor.getString(0)));
                        messageObj.setContactNumber(cursor.getString(1));
                        messageObj.setContactName(cursor.getString(2));
                        messageObj.setPhotoURI(cursor.getString(3));
                        messageObj.setIsNanu(cursor.getString(4));
                        messageObj.setNanuLogo(cursor.getString(5));
                        messageObj.setIsFavorite(cursor.getString(6));
                        // Set as a constant because the WHERE clause already guarantees the stored
                        // value.
                        messageObj.setIsDeleted("false");

                        messagesList.add(messageObj);

                    } while (cursor.moveToNext());
                }
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }catch(SQLiteException ex){
            // Only an SQLiteException from rawQuery itself reaches here. It forces the column
            // check and recurses once; retryingSelect stops a second failure from recursing again,
            // and that attempt returns an empty list.
            alterTable = true;
            ex.printStackTrace();
            if(!retryingSelect){
                retryingSelect = true;
                try{
                    messagesList = getAllMessages();
                }finally{
                    retryingSelect = false;
                }
            }
        }finally {
            if(cursor!=null){
                cursor.close();
            }
            // Closes this call's database even after a retry, since the recursive call opens and
            // closes its own.
            db.close();
        }

        return messagesList;
    }

    /**
     * generating the list of all contacts grouped by phone number
     * @return temporary list of all contacts
     */
    public List<ContactsDBModel> getCurrentUserMessages(){
        List<ContactsDBModel> messagesList = new LinkedList<ContactsDBModel>();

        // SELECT * with GROUP BY returns one row for each distinct number cell, and SQLite takes
        // the non-grouped columns from an arbitrary row of each group. Soft-deleted rows are
        // included, and the newest ids come first.
        String query = "SELECT  * FROM "+TABLE_MESSAGES + " GROUP BY "+KEY_CONTACTNUMBER+" ORDER BY "+KEY_ID+" DESC ";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query,null);

        try{
            if (cursor.moveToFirst()) {
                do {
                    ContactsDBModel messageObj = new ContactsDBModel();
                    messageObj.setId(Integer.parseInt(cursor.getString(0)));
                    messageObj.setContactNumber(cursor.getString(1));
                    messageObj.setContactName(cursor.getString(2));
                    messageObj.setPhotoURI(cursor.getString(3));
                    messageObj.setIsNanu(cursor.getString(4));
                    messageObj.setNanuLogo(cursor.getString(5));
                    messageObj.setIsFavorite(cursor.getString(6));
                    messageObj.setIsDeleted(cursor.getString(7));

                    messagesList.add(messageObj);

                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
            db.close();
        }

        return messagesList;
    }

    /**
     *
     * @param contact phone number of the contact we are interested in
     * @return temporary list of all records with that exact phone number
     */

    public List<ContactsDBModel> getAllMessagesFromContact(String contact){
        List<ContactsDBModel> messagesList = new LinkedList<ContactsDBModel>();

        // Reads every row sorted by name and filters in Java rather than in SQL; soft-deleted rows
        // are included.
        String query = "SELECT  * FROM "+TABLE_MESSAGES + " ORDER BY "+KEY_CONTACTNAME +" ASC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query,null);

        try{
            if (cursor.moveToFirst()) {
                do {
                    ContactsDBModel messageObj = new ContactsDBModel();
                    messageObj.setId(Integer.parseInt(cursor.getString(0)));
                    messageObj.setContactNumber(cursor.getString(1));
                    messageObj.setContactName(cursor.getString(2));
                    messageObj.setPhotoURI(cursor.getString(3));
                    messageObj.setIsNanu(cursor.getString(4));
                    messageObj.setNanuLogo(cursor.getString(5));
                    messageObj.setIsFavorite(cursor.getString(6));
                    messageObj.setIsDeleted(cursor.getString(7));

                    // Exact match on the whole number cell, so "111" does not match a row holding
                    // "111,222".
                    if(cursor.getString(1).equals(contact)){
                        messagesList.add(messageObj);
                    }

                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
            db.close();
        }

        return messagesList;
    }

    /**
     * mark contact as deleted
     * @param contactName contact to be deleted
     */
    public void deleteNanuContact(String contactName){
        if(contactName != null && contactName.length()>0){
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Soft delete: the row stays in the table and is only hidden from getAllMessages,
            // while the other readers still return it.
            values.put(KEY_ISDELETED, "true");
            // Same quote doubling as updatePhoneNumber, because the name is placed in a quoted
            // literal. The update hits every row with that exact name.
            contactName = contactName.replace("'", "''");
            try{
                long updResult = db.update(
                        TABLE_MESSAGES,
                        values,
                        " contactName = '" + contactName+"'",
                        null
                );
            }catch (SQLiteException err){
                err.printStackTrace();
            }

        }
    }

    /**
     * delete all contact records by phone number
     * @param contactNumber which records to delete
     */
    public void deleteCurrentUserAllMessages(String contactNumber){
        SQLiteDatabase db = this.getWritableDatabase();

        // Removes every row whose number cell equals the argument exactly; a comma list containing
        // it is left in place.
        db.delete(
                TABLE_MESSAGES,
                KEY_CONTACTNUMBER+" = ?",
                new String[]{String.valueOf(contactNumber)}
        );
        db.close();
    }

    /**
     * delete contact records by phone number
     * @param contactNumber which contact to delete
     */
    public void deleteCurrentUser(String contactNumber){
        SQLiteDatabase db = this.getWritableDatabase();

        // Same statement as deleteCurrentUserAllMessages, so both remove every row whose number
        // cell is exactly contactNumber.
        db.delete(
                TABLE_MESSAGES,
                KEY_CONTACTNUMBER +" = ?",
                new String[]{String.valueOf(contactNumber)}
        );
        db.close();
    }

    /**
     * delete contact records by contact name
     * @param contactName which contact to delete
     */
    public void deleteCurrentUserByName(String contactName){
        SQLiteDatabase db = this.getWritableDatabase();

        // Hard delete by exact name, unlike deleteNanuContact, which only sets isDeleted.
        db.delete(
                TABLE_MESSAGES,
                KEY_CONTACTNAME +" = ?",
                new String[]{String.valueOf(contactName)}
        );
        db.close();
    }

    /**
     * delete all contacts
     */
    public void deleteAllMessages(){
        SQLiteDatabase db = this.getWritableDatabase();

        // A null where clause deletes all rows. AUTOINCREMENT keeps its counter, so new rows do
        // not reuse old ids.
        db.delete(TABLE_MESSAGES, null, null);
        db.close();
    }
}
