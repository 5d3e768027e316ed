/*
 * Keeps MQTTStates records in one SQLite table, each with a packet number, data text, a state
 * integer and a timestamp. Callers can read a record's data or delete it by the
 * packet-and-timestamp pair. Saves go through addNewState, either directly or via
 * addNewMQTTStateAsync, whose task inserts on the shared thread pool and then notifies a listener
 * on the main thread. Every synchronized method opens the database into the shared db field and
 * closes it before returning.
 */
package com.rallanix.nanu.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.rallanix.nanu.interfaces.OnSaveCompletedListener;
import com.rallanix.nanu.utils.mqtt.MQTTStates;

public class MQTTStatesSQLiteHelper extends SQLiteOpenHelper {

    private Context ctx;

    private static final String DATABASE_NAME = "NanuDBMqttStates";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_MQTT_STATE = "mqtt_states";
    private static final String KEY_ID = "_id";
    private static final String KEY_PACKET = "ms_packet";
    private static final String KEY_DATA = "ms_data";
    private static final String KEY_STATE = "ms_state";
    private static final String KEY_TIME_STAMP = "ms_timestamp";


    private SQLiteDatabase db;

    public MQTTStatesSQLiteHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.ctx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_MQTT_STATE_TABLE = "CREATE TABLE " + TABLE_MQTT_STATE +
                " ( " +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_PACKET + " INTEGER, " +
                KEY_DATA + " TEXT, " +
                KEY_STATE + " INTEGER, "+
                KEY_TIME_STAMP+ " TEXT)";
        db.execSQL(CREATE_MQTT_STATE_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, discarding every stored record.
        db.execSQL("DROP TABLE IF EXISTS " +TABLE_MQTT_STATE);
        onCreate(db);
    }

    //SAVING MQTT STATE
    public void addNewMQTTStateAsync(MQTTStates mqttStates, OnSaveCompletedListener sListener){
        // Once the insert task finishes, the listener receives true whatever the insert returned.
        BackgroundInsertTask task = new BackgroundInsertTask(sListener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mqttStates);
    }

    public class BackgroundInsertTask extends AsyncTask<MQTTStates, String, String> {
        private OnSaveCompletedListener mListener;

        public BackgroundInsertTask(OnSaveCompletedListener listener) {
            mListener = listener;
        }

        @Override
        protected String doInBackground(MQTTStates... params) {

            // Only the first MQTTStates argument is stored; any others are ignored.
            addNewState(params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Async operation completed - notify the listener
            mListener.onSaveCompleted(true);
        }
    }

    /**
     * Inserts one row and allows duplicate packet-and-timestamp pairs. For duplicates, getData
     * returns the first row found and deleteState removes them all.
     */
    public synchronized void addNewState(MQTTStates mqttStates){
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PACKET, mqttStates.getPacket());
        values.put(KEY_DATA, mqttStates.getData());
        values.put(KEY_STATE, mqttStates.getState());
        values.put(KEY_TIME_STAMP, mqttStates.getTimestamp());

        db.insert(TABLE_MQTT_STATE, null, values);
        db.close();
    }

    /**
     * The packet is bound as decimal text, e.g. 5 as "5", and SQLite compares it with the INTEGER
     * column as a number. Returns an empty string when nothing matches.
     */
    public synchronized String getData(int packet, String timeStamp){
        String res = "";
        db = this.getWritableDatabase();
        String query = "SELECT " + KEY_DATA + " FROM " +
                TABLE_MQTT_STATE + " WHERE " + KEY_PACKET + "=? AND "+ KEY_TIME_STAMP +"=?";

        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(packet), timeStamp});
        if(cursor != null && cursor.moveToFirst()){
            res = cursor.getString(0);
        }
        if(cursor != null){
            cursor.close();
        }

        db.close();
        return res;
    }

    /**
     * Removes every row with that packet and timestamp; if none match, the table is left
     * unchanged.
     */
    public synchronized void deleteState(int packet, String timestamp){
        db = this.getWritableDatabase();
        String whereClause = KEY_PACKET + "=? AND " + KEY_TIME_STAMP + "=?";
        String [] whereArgs = {String.valueOf(packet), timestamp};
        db.delete(TABLE_MQTT_STATE, whereClause, whereArgs);
        db.close();
    }

}
