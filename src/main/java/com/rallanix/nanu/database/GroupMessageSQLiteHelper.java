/*
 * Stores group records in one SQLite table and lets callers insert, update, delete and look them
 * up, either by group id or by the name-and-timestamp pair. Every database method is synchronized
 * on the helper instance. Each one opens the database into the shared db field, runs one statement
 * and closes the database before returning. Inserts can also run off the main thread through
 * addNewGroupAsync: its task calls addNewGroup and then notifies a listener on the main thread.
 * Lookups return an empty string or zero when no row matches.
 */
package com.rallanix.nanu.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.rallanix.nanu.interfaces.OnSaveCompletedListener;
import com.rallanix.nanu.models.Groups;

public class GroupMessageSQLiteHelper extends SQLiteOpenHelper {

    private Context ctx;

    private static final String DATABASE_NAME = "NanuDBGroup";
    /**
     * Raising this number makes onUpgrade drop and rebuild the table, so every stored group is
     * lost on upgrade.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TABLE_GROUPING = "grouping";
    private static final String KEY_ID = "_id";
    private static final String KEY_GROUP_NAME = "group_name";
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_GROUP_TIMESTAMP = "group_timestamp";
    private static final String KEY_GROUP_PARTICIPANTS = "group_participants";
    private static final String KEY_GROUP_ADMIN = "group_admin";
    private static final String KEY_GROUP_SUBSCRIPTION = "group_subscription";


    /**
     * Every method shares this field, reassigns it and closes it again, so it holds no usable
     * connection between calls.
     */
    private SQLiteDatabase db;

    public GroupMessageSQLiteHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.ctx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // group_id is TEXT while most lookups bind a long through String.valueOf. A row therefore
        // matches only when its stored id text equals that decimal form, e.g. id 42 matches the
        // text "42".
        String CREATE_GROUP_TABLE = "CREATE TABLE " + TABLE_GROUPING +
                " ( " +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_GROUP_NAME + " TEXT, " +
                KEY_GROUP_ID + " TEXT, " +
                KEY_GROUP_TIMESTAMP+ " TEXT, "+
                KEY_GROUP_PARTICIPANTS + " TEXT, "+
                KEY_GROUP_ADMIN + " TEXT, "+
                KEY_GROUP_SUBSCRIPTION + " INTEGER)";
        db.execSQL(CREATE_GROUP_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old table and its rows are discarded rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " +TABLE_GROUPING);
        onCreate(db);
    }

    //SAVING GROUP
    public void addNewGroupAsync(Groups groups, OnSaveCompletedListener sListener){
        // The task runs on the shared thread pool, so several saves can be in flight at once.
        // Because addNewGroup is synchronized, their inserts still run one at a time.
        BackgroundInsertTask task = new BackgroundInsertTask(sListener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, groups);
    }

    /**
     * Takes a Groups argument and returns null as its result, so the listener is the only way
     * callers learn the save finished.
     */
    public class BackgroundInsertTask extends AsyncTask<Groups, String, String> {
        private OnSaveCompletedListener mListener;

        public BackgroundInsertTask(OnSaveCompletedListener listener) {
            mListener = listener;
        }

        @Override
        protected String doInBackground(Groups... params) {

            // Only params[0] is saved; any further groups passed to execute are skipped.
            addNewGroup(params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground. It reports true whatever the insert's
            // outcome, because addNewGroup returns nothing.
            super.onPostExecute(result);
            // Async operation completed - notify the listener
            mListener.onSaveCompleted(true);
        }
    }

    /**
     * Builds one row from the Groups getters, and AUTOINCREMENT assigns _id. Nothing here stops
     * two rows from sharing a group_id or a name-and-timestamp pair.
     */
    public synchronized void addNewGroup(Groups groups){
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_GROUP_NAME, groups.getGroup_name());
        values.put(KEY_GROUP_ID, groups.getGroup_id());
        values.put(KEY_GROUP_TIMESTAMP, groups.getGroup_timeStamp());
        values.put(KEY_GROUP_PARTICIPANTS, groups.getGroup_participants());
        values.put(KEY_GROUP_ADMIN, groups.getGroup_admin());
        values.put(KEY_GROUP_SUBSCRIPTION, groups.getGroup_subscription());

        // The returned row id, or -1 on failure, is not passed back to callers.
        db.insert(TABLE_GROUPING, null, values);
        db.close();
    }

    /**
     * Finds rows by name and timestamp instead of by id and writes group_id into every row that
     * matches. If no row matches, nothing changes.
     */
    public synchronized void updateGroupId(String group_id, String group_name, String group_timeStamp){
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_GROUP_ID, group_id);

        String whereClause = KEY_GROUP_NAME + "=? AND " + KEY_GROUP_TIMESTAMP + "=?";
        String [] whereArgs = {group_name, group_timeStamp};
        db.update(TABLE_GROUPING, values, whereClause, whereArgs);
        db.close();
    }

    /**
     * Removes every row whose name and timestamp both match, so duplicates of that pair all go.
     */
    public synchronized void deleteGroup(String group_name, String group_timeStamp){
        db = this.getWritableDatabase();
        String whereClause = KEY_GROUP_NAME + "=? AND " + KEY_GROUP_TIMESTAMP + "=?";
        String [] whereArgs = {group_name, group_timeStamp};
        db.delete(TABLE_GROUPING, whereClause, whereArgs);
        db.close();
    }

    /**
     * The id is bound as passed, with no conversion, and every row holding that text is removed.
     */
    public synchronized void deleteGroupByID(String group_id){
        db = this.getWritableDatabase();
        String whereClause = KEY_GROUP_ID + "=?";
        String [] whereArgs = {group_id};
        db.delete(TABLE_GROUPING, whereClause, whereArgs);
        db.close();
    }

    /**
     * Only the row count is checked. The result is true when any row matches the name and
     * timestamp, whether or not that row's group_id has been set.
     */
    public synchronized boolean isGroupIdExist(String group_name, String group_timeStamp){
        boolean res = true;
        db = this.getWritableDatabase();
        String query = "SELECT " + KEY_GROUP_ID + " FROM " +
                TABLE_GROUPING + " WHERE " + KEY_GROUP_NAME + "=? AND " + KEY_GROUP_TIMESTAMP + "=?";

        Cursor cursor = db.rawQuery(query, new String[] {group_name, group_timeStamp});

        if(cursor != null && cursor.getCount() > 0){
            db.close();
        }else{
            db.close();
            res = false;
        }
        if(cursor != null) cursor.close();

        return res;
    }

    /**
     * Returns true only when a row with this id exists and its group_name is not null. With
     * several matching rows, only the first is checked.
     */
    public synchronized boolean isGroupNameExist(long group_id){
        boolean res = true;
        db = this.getReadableDatabase();
        String query = "SELECT " +
                KEY_GROUP_NAME + " FROM " + TABLE_GROUPING + " WHERE "+ KEY_GROUP_ID +"=?";
        Cursor cursor = db.rawQuery(query,
                new String[] {String.valueOf(group_id)});

        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            String temp = cursor.getString(0);

            if(temp != null){

                db.close();
            }else{
                db.close();
                res = false;
            }
        }else{
            db.close();
            res = false;
        }
        if(cursor != null) cursor.close();

        return res;
    }

    /**
     * Returns true when at least one row has this group_id; the selected column is never read.
     */
    public synchronized boolean isGroupIdExistByID(long group_id){
        boolean res = true;
        db = this.getWritableDatabase();
        String query = "SELECT " + KEY_GROUP_ID + " FROM " +
                TABLE_GROUPING + " WHERE " + KEY_GROUP_ID + "=?";

        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(group_id)});

        if(cursor != null && cursor.getCount() > 0){
            db.close();
        }else{
            db.close();
            res = false;
        }
        if(cursor != null) cursor.close();

        return res;
    }

    /**
     * Returns the name from the first row with this timestamp, or an empty string when none
     * matches. It can return null if that row's name is null.
     */
    public synchronized String getGroupName(String group_timeStamp){
        String res = "";
        db = this.getWritableDatabase();
        String query = "SELECT " + KEY_GROUP_NAME + " FROM " +
                TABLE_GROUPING + " WHERE " + KEY_GROUP_TIMESTAMP + "=?";

        Cursor cursor = db.rawQuery(query, new String[] {group_timeStamp});
        if(cursor != null && cursor.moveToFirst()){
            res = cursor.getString(0);
        }
        if(cursor != null) cursor.close();

        db.close();
        return res;
    }

    /**
     * Same single-column lookup as getGroupName, keyed by the id's decimal text, e.g. 7 is bound
     * as "7".
     */
    public synchronized String getGroupNameByID(long group_id){
        String res = "";
        db = this.getWritableDatabase();
        String query = "SELECT " + KEY_GROUP_NAME + " FROM " +
                TABLE_GROUPING + " WHERE " + KEY_GROUP_ID + "=?";

        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(group_id)});
        if(cursor != null && cursor.moveToFirst()){
            res = cursor.getString(0);
        }
        if(cursor != null) cursor.close();

        db.close();
        return res;
    }

    /**
     * Overwrites the admin text in every row with this id; if no row matches, the update changes
     * nothing and reports nothing.
     */
    public synchronized void setGroupAdmin(long group_id, String group_admin){
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_GROUP_ADMIN, group_admin);

        String whereClause = KEY_GROUP_ID + "=?";
        String [] whereArgs = {String.valueOf(group_id)};
        db.update(TABLE_GROUPING, values, whereClause, whereArgs);
        db.close();
    }

    /**
     * Returns an empty string when no row matches, but null when the row exists with no admin
     * stored.
     */
    public synchronized String getGroupAdmin(long group_id){
        String res = "";
        db = this.getWritableDatabase();
        String query = "SELECT " + KEY_GROUP_ADMIN + " FROM " +
                TABLE_GROUPING + " WHERE " + KEY_GROUP_ID + "=?";
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(group_id)});
        if(cursor != null && cursor.moveToFirst()){
            res = cursor.getString(0);
        }
        if(cursor != null) cursor.close();

        db.close();
        return res;
    }

    /**
     * Returns the participants text exactly as stored, without parsing it, or an empty string when
     * no row matches.
     */
    public synchronized String getGroupParticipants(long group_id){
        String res = "";
        db = this.getWritableDatabase();
        String query = "SELECT " + KEY_GROUP_PARTICIPANTS + " FROM " +
                TABLE_GROUPING + " WHERE " + KEY_GROUP_ID + "=?";
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(group_id)});
        if(cursor != null && cursor.moveToFirst()){
            res = cursor.getString(0);
        }
        if(cursor != null) cursor.close();

        db.close();
        return res;
    }

    /**
     * The whole participants text is replaced; the stored value is not merged with the new one.
     */
    public synchronized void updateGroupParticipants(long group_id, String group_participants){
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_GROUP_PARTICIPANTS, group_participants);

        String whereClause = KEY_GROUP_ID + "=?";
        String [] whereArgs = {String.valueOf(group_id)};
        db.update(TABLE_GROUPING, values, whereClause, whereArgs);
        db.close();
    }

    public synchronized void updateGroupName(long group_id, String group_name){
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_GROUP_NAME, group_name);

        String whereClause = KEY_GROUP_ID + "=?";
        String [] whereArgs = {String.valueOf(group_id)};
        db.update(TABLE_GROUPING, values, whereClause, whereArgs);
        db.close();
    }

    /**
     * Stored in an INTEGER column; this helper attaches no meaning to the value.
     */
    public synchronized void setSubscription(long group_id, int group_subscription){
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_GROUP_SUBSCRIPTION, group_subscription);

        String whereClause = KEY_GROUP_ID + "=?";
        String [] whereArgs = {String.valueOf(group_id)};
        db.update(TABLE_GROUPING, values, whereClause, whereArgs);
        db.close();
    }

    /**
     * Returns 0 when no row matches, so callers cannot tell that case apart from a stored 0.
     */
    public synchronized int getGroupSubscription(long group_id){
        int res = 0;
        db = this.getWritableDatabase();
        String query = "SELECT " + KEY_GROUP_SUBSCRIPTION + " FROM " +
                TABLE_GROUPING + " WHERE " + KEY_GROUP_ID + "=?";
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(group_id)});
        if(cursor != null && cursor.moveToFirst()){
            res = cursor.getInt(0);
        }
        if(cursor != null) cursor.close();

        db.close();
        return res;
    }
}
