/*
 * Receives broadcasts and acts only on the recents update action. For that action it reads contact
 * and event details from the intent's extras, wraps them in a Recents2 and passes it to
 * updateRecord.
 */
package com.rallanix.nanu.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallanix.nanu.models.Recents2;

import java.io.Serializable;

public class RecentsReceiverV2 extends BroadcastReceiver implements Serializable {

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;

        // Any other action is ignored. The sender must set exactly this action string.
        if(intent.getAction().equals("com.rallanix.nanu.DBRecentsUpdates")){
            // A missing numeric extra falls back to 0, and a missing string extra comes back as
            // null.
            long contact_id = intent.getLongExtra("contact_id", 0);
            String contact_name = intent.getStringExtra("contact_name");
            String contact_number = intent.getStringExtra("contact_number");
            int event_type = intent.getIntExtra("event_type", 0);
            String event_time = intent.getStringExtra("event_time");
            String event_date = intent.getStringExtra("event_date");
            int call_type = intent.getIntExtra("call_type", 0);
            double call_duration = 00.0;
            // If reading call_duration throws, the stack trace is printed and the duration stays
            // 0.0, so the record is still built.
            try{
                call_duration = intent.getDoubleExtra("call_duration", 0.00);
            }catch (Exception err){
                err.printStackTrace();
            }
            String text_message = intent.getStringExtra("text_message");
            String notification_message = intent.getStringExtra("notification_message");

            Recents2 recents = new Recents2(contact_id,
                    contact_name,
                    contact_number,
                    event_type,
                    event_time,
                    event_date,
                    call_type,
                    call_duration,
                    text_message,
                    notification_message);

            updateRecord(recents);

        }
    }

    public void updateRecord(Recents2 recents){
    }
}
