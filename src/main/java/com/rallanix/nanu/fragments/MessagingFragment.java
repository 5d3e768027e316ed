/*
 * Shows a number field, a message field and a send button, and listens for MQTT broadcasts. The
 * number text is read into recipientNumber when the view is built and again on every send click;
 * the click does nothing else. An MqttEventReceiver is registered for the local "Mqtt Event"
 * action in onCreateView and unregistered in onPause. Its message, publish-state and delivery
 * callbacks take no action.
 */
package com.rallanix.nanu.fragments;

import android.app.Fragment;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.rallanix.nanu.R;
import com.rallanix.nanu.utils.mqtt.MqttEventReceiver;

public class MessagingFragment extends Fragment {

    private EditText txtNumber;
    private EditText txtMessage;
    private Button btnSend;
    private String recipientNumber;
    private MqttEventReceiver mMqttEventReceiver;

    public static MessagingFragment newInstance(String tag) {

        MessagingFragment messagingFragment = new MessagingFragment();

        Bundle args = new Bundle();
        args.putString("tag", tag);
        messagingFragment.setArguments(args);

        return messagingFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_messaging, container, false);

        txtNumber = (EditText) v.findViewById(R.id.txtNumber);
        txtMessage = (EditText) v.findViewById(R.id.txtMessage);

        btnSend = (Button) v.findViewById(R.id.btnSend);
        // Keeps the button text in the case the layout gives it.
        btnSend.setAllCaps(false);

        try {
            // At this point the field holds only the text the layout sets, so recipientNumber
            // starts from that initial value.
            recipientNumber = txtNumber.getText().toString();
        } catch (Exception err) {
            err.printStackTrace();
        }

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    recipientNumber = txtNumber.getText().toString();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });

        mMqttEventReceiver = new MqttEventReceiver() {
            @Override
            public void onMessageArrived(String sender, String message, String timeStamp) {

            }

            @Override
            public void onPublishState(String result) {
                switch (result) {
                    case "SUCCESS":
                        break;
                    case "FAILED":
                        break;
                }
            }

            @Override
            public void deliveryComplete(String result) {
                switch (result) {

                    case "SUCCESS":

                        break;
                }
            }
        };

        // Registered each time the view is created, and paired with the unregister call in
        // onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMqttEventReceiver, new IntentFilter("Mqtt Event"));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMqttEventReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
