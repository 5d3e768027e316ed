/*
 * Dispatches MQTT event broadcasts to overridable handler methods, all empty here, so subclasses
 * supply the behavior. onReceive reads the "Mqtt Type" extra and compares it with each type name
 * from MqttEventType in turn, passing that type's payload extras, keyed as in MqttEventStatus, to
 * one handler. The checks are separate ifs, but since the type names differ, at most one handler
 * runs per broadcast, and an unknown type runs none.
 */
package com.rallanix.nanu.utils.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MqttEventReceiver extends BroadcastReceiver {
    private Context mContext;

    public MqttEventReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        // Every broadcast must carry the type extra; without it getStringExtra returns null and
        // this first equals call throws.
        if (intent.getStringExtra("Mqtt Type").equals("MESSAGE")) {
            this.onMessageArrived(intent.getStringExtra("MESSAGE SENDER"), intent.getStringExtra("MESSAGE CONTENT"), intent.getStringExtra("MESSAGE TIMESTAMP"));
        }

        if (intent.getStringExtra("Mqtt Type").equals("PUBLISH")) {
            this.onPublishState(intent.getStringExtra("PUBLISH STATUS"));
        }

        if (intent.getStringExtra("Mqtt Type").equals("DELIVERY")) {
            this.deliveryComplete(intent.getStringExtra("DELIVERY STATUS"));
        }

        if (intent.getStringExtra("Mqtt Type").equals("CLOSE_STATE")) {
            // Close events carry no payload extras.
            this.onCloseActivity();
        }

        if (intent.getStringExtra("Mqtt Type").equals("DELETE_PARTICIPANT_STATE")) {
            this.deleteParticipant(intent.getStringExtra("DELETE PARTICIPANT"));
        }

        if (intent.getStringExtra("Mqtt Type").equals("ADD_PARTICIPANT_STATE")) {
            this.addedParticipant(intent.getStringExtra("ADD PARTICIPANT"));
        }

        if (intent.getStringExtra("Mqtt Type").equals("RESEND_UPDATE")) {
            // Resend updates carry the same sender, content and timestamp extras as new messages
            // but go to a separate handler.
            this.onResendStatus(intent.getStringExtra("MESSAGE SENDER"), intent.getStringExtra("MESSAGE CONTENT"), intent.getStringExtra("MESSAGE TIMESTAMP"));
        }

        if (intent.getStringExtra("Mqtt Type").equals("GROUP_REQUEST")) {
            this.onGroupRequest(intent.getStringExtra("GROUP REQUEST"));
        }

        if (intent.getStringExtra("Mqtt Type").equals("GROUP_NAME_REQUEST")) {
            // Name and info requests share the GROUP ID and GROUP NAME extras; info requests also
            // pass members and admins.
            this.onGroupNameRequest(intent.getStringExtra("GROUP ID"), intent.getStringExtra("GROUP NAME"));
        }

        if (intent.getStringExtra("Mqtt Type").equals("GROUP_INFO_REQUEST")) {
            this.onGroupInfoRequest(intent.getStringExtra("GROUP ID"), intent.getStringExtra("GROUP NAME"), intent.getStringExtra("GROUP MEMBERS"), intent.getStringExtra("GROUP ADMINS"));
        }

    }

    /**
     * Handlers get extras exactly as sent, so any argument is null when the sender omitted that
     * extra.
     */
    public void onGroupInfoRequest(String groupID, String groupName, String groupMembers, String groupAdmin) {
    }

    public void onGroupNameRequest(String groupID, String groupName) {
    }

    public void onGroupRequest(String group) {
    }

    public void onResendStatus(String sender, String message, String timeStamp) {
    }

    public void onMessageArrived(String sender, String message, String timeStamp) {
    }

    public void onPublishState(String result) {
    }

    public void deliveryComplete(String result) {
    }

    public void onCloseActivity() {
    }

    public void deleteParticipant(String participant) {
    }

    public void addedParticipant(String participant) {
    }
}
