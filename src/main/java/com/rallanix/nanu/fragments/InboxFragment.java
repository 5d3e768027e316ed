/*
 * Shows the inbox as a RecyclerView list filled from MessagingSQLiteHelper.getNanuInboxList and
 * keeps it current. onCreate loads the list and registers an MQTT broadcast receiver and a
 * contacts observer, and onDestroy unregisters both. onCreateView builds the adapter over mList
 * and clears the message notification and its counters. The list is reloaded in place when an MQTT
 * message arrives and on every resume, while a contacts change goes through updateInbox and the
 * adapter's own query. The options menu opens either the contact picker, whose result starts
 * MessageActivity, or the group-creation screen.
 */
package com.rallanix.nanu.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.ContactPickerActivity;
import com.rallanix.nanu.activities.CreateGroupActivity;
import com.rallanix.nanu.activities.MessageActivity;
import com.rallanix.nanu.adapters.InboxAdapter;
import com.rallanix.nanu.database.GroupMessageSQLiteHelper;
import com.rallanix.nanu.database.MessagingSQLiteHelper;
import com.rallanix.nanu.models.InboxItem;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.Utils;
import com.rallanix.nanu.utils.mqtt.MqttEventReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class InboxFragment extends Fragment {

    /**
     * Ties the startActivityForResult call in showContactPicker to the matching case in
     * onActivityResult.
     */
    private static final int CONTACT_PICKER_REQUEST_CODE = 200;
    /**
     * mParticipantsList is filled by addedParticipant and emptied by reactivateSubscription.
     */
    List<String> mParticipantsList, toBeDeleted;
    private RecyclerView rcvInbox;
    private RecyclerView.LayoutManager mLayoutManager;
    private InboxAdapter mAdapter;
    /**
     * Loaded in onCreate before the adapter exists; later reloads clear and refill this same list
     * object instead of replacing it.
     */
    private List<InboxItem> mList = new ArrayList<>();
    private MessagingSQLiteHelper db;
    private SettingsManager mSettingsManager;
    private MqttEventReceiver mMqttEventReceiver;
    private MyContentObserver mContentObserver;
    GroupMessageSQLiteHelper db_groups;
    private int tempGroupID = 0;

    public static InboxFragment newInstance(String tag) {

        InboxFragment inboxFragment = new InboxFragment();

        Bundle args = new Bundle();
        args.putString("tag", tag);
        inboxFragment.setArguments(args);

        return inboxFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        db = new MessagingSQLiteHelper(getActivity());
        mSettingsManager = new SettingsManager(getActivity());
        db_groups = new GroupMessageSQLiteHelper(getActivity());
        // The list is filled before any view exists, so the adapter made in onCreateView starts
        // out with data.
        mList.addAll(db.getNanuInboxList());
        // Both the receiver and the observer are registered here and removed in onDestroy, so they
        // last as long as the fragment rather than just its view.
        registerReceiver();
        addContactObserver();

        // Show the options menu items in the ActionBar
        setHasOptionsMenu(true);
    }

    private void registerReceiver() {

        mMqttEventReceiver = new MqttEventReceiver() {
            @Override
            public void addedParticipant(String participants) {
                super.addedParticipant(participants);
                // Splits on commas with any surrounding whitespace, so "a , b,c" gives a, b and c.
                // The LinkedList copy is needed because Arrays.asList is fixed-size, and
                // reactivateSubscription later calls clear() on this list.
                mParticipantsList = new LinkedList<String>(Arrays.asList(participants.split("\\s*,\\s*")));

            }

            @Override
            public void onMessageArrived(String sender, String message, String timeStamp) {

                // The subscription is re-set only on these two device models, using the part of
                // the sender after its last "/" as the id.
                if (Build.MODEL.equals("SM-G530H") || Build.MODEL.equals("LG-D802")) {
                    reactivateSubscription(sender.substring(sender.lastIndexOf("/") + 1));
                }
                // Uses mAdapter, which is only set once onCreateView has run.
                mList.clear();
                mList.addAll(db.getNanuInboxList());
                mAdapter.notifyDataSetChanged();
            }

        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMqttEventReceiver, new IntentFilter("Mqtt Event"));
    }


    private void reactivateSubscription(final String id) {
        // Does nothing until addedParticipant has supplied a non-empty list.
        if (mParticipantsList != null && mParticipantsList.size() > 0) {

            SettingsManager settingsManager = new SettingsManager(getActivity());
            GroupMessageSQLiteHelper db_groups = new GroupMessageSQLiteHelper(getActivity());
            String currentNum = settingsManager.getString("prefPhoneNumber", "");
            // With no stored phone number the list is left untouched; otherwise it is cleared
            // after the search whether or not a match was found.
            if (!currentNum.equals("")) {
                for (int i = 0; i < mParticipantsList.size(); i++) {
                    if (currentNum.equals(mParticipantsList.get(i))) {


                        // id must be a decimal number, since Long.valueOf throws
                        // NumberFormatException otherwise.
                        db_groups.setSubscription(Long.valueOf(id), 200);
                        break;
                    }
                }
                mParticipantsList.clear();

            }

        }
    }

    /**
     * Returns a value in the inclusive range min to max. For 1 and 6, nextInt(6) yields 0 to 5,
     * and adding 1 gives 1 to 6. max - min + 1 must be positive.
     */
    public static int randInt(int min, int max) //creates a random number
    {
        Random rand = new Random();
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_inbox, container, false);

        rcvInbox = (RecyclerView) view.findViewById(R.id.rcvInbox);

        mLayoutManager = new LinearLayoutManager(getActivity());
        rcvInbox.setLayoutManager(mLayoutManager);

        mAdapter = new InboxAdapter(getActivity(), mList);
        rcvInbox.setAdapter(mAdapter);

        // Opening the inbox cancels the notification with id 1 and resets the stored message count
        // and the same-sender flag.
        int messageNotificationId = 1;
        NotificationManager mNotificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(messageNotificationId);
        mSettingsManager.putInt("prefMessageCount", 0);
        mSettingsManager.putBoolean("prefIsSameSender", true);
        mSettingsManager.commit();

        return view;
    }

    public void showContactPicker() {
        Intent intent = new Intent(getActivity(), ContactPickerActivity.class);
        startActivityForResult(intent, CONTACT_PICKER_REQUEST_CODE);
    }

    public void createNewGroup() {
        Intent intent = new Intent(getActivity(), CreateGroupActivity.class);
        startActivity(intent);
    }

    public void addContactObserver() {
        MyContentObserver myContentObserver = new MyContentObserver();
        mContentObserver = myContentObserver;
        getActivity().getContentResolver()
                .registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, myContentObserver);
    }

    public void updateInbox() {
        // Acts only while the fragment is attached and visible, because the contacts observer can
        // call it at any time. The adapter re-queries its own data instead of reading mList, and
        // is then set on the RecyclerView again.
        if (this != null && isAdded() && isVisible()) {
            mAdapter.queryAdapter();
            mAdapter.notifyDataSetChanged();
            rcvInbox.setAdapter(mAdapter);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (CONTACT_PICKER_REQUEST_CODE):
                if (resultCode == Activity.RESULT_OK) {
                    // A missing contact_id reads as 0 and is treated as no selection.
                    int id = data.getIntExtra("contact_id", 0);
                    if (id != 0) {
                        Intent intent = new Intent(getActivity(), MessageActivity.class);
                        String tempMessages = String.valueOf(id);
                        String tempRecipientId = String.valueOf(id);
                        intent.putExtra("messages", tempMessages);
                        intent.putExtra("recipient_id", tempRecipientId);
                        intent.putExtra("recipient_name", data.getStringExtra("contact_name"));
                        String currentCountryCode = mSettingsManager.getString("prefCountryCode", "65");
                        String currentCountryISO = mSettingsManager.getString("prefCountryISO", "SG");
                        String tempNumber = data.getStringExtra("contact_number");
                        // The picked number is normalized with the stored country ISO and code,
                        // which default to SG and 65. The normalized form goes into
                        // contact_number, while recipient_number keeps the raw number.
                        tempNumber = Utils.makeValidNanuNumber(tempNumber, currentCountryISO, currentCountryCode);
                        intent.putExtra("recipient_number", data.getStringExtra("contact_number"));
                        intent.putExtra("contact_number", tempNumber);
                        String userNumber = mSettingsManager.getString("prefPhoneNumber", "");
                        // The check compares the stored own number with the normalized picked
                        // number.
                        if (!userNumber.equals(tempNumber)) {     // skip when the user is the recipient
                            startActivity(intent);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.inbox_menu, menu);
    }


    @Override
    public void onResume() {

        super.onResume();

        if (mSettingsManager != null) {
            // Blanks both keys and commits on every resume of the inbox.
            mSettingsManager.putString("prefMsgActCurrentUser", "");
            mSettingsManager.putString("prefGrpMsgActCurrentGroup", "");
            mSettingsManager.commit();
        }


        // Makes sure we have the latest messages in the inbox when
        // the fragment resumes
        if (mList != null
                && db != null
                && mAdapter != null) {

            try {
                mList.clear();
                mList.addAll(db.getNanuInboxList());
                mAdapter.notifyDataSetChanged();
            } catch (Exception err) {
                err.printStackTrace();
            }

        }
    }

    @Override
    public void onDestroy() {
        // Each is unregistered and then nulled, so the null checks skip it if this runs again.
        if (mMqttEventReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMqttEventReceiver);
            mMqttEventReceiver = null;
        }
        if (mContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
        super.onDestroy();
    }

    /**
     * Forwards every contacts change to updateInbox.
     */
    public class MyContentObserver extends ContentObserver {
        public MyContentObserver() {
            // A Handler made without a Looper uses the creating thread's Looper. It is created
            // from onCreate, so onChange runs on the main thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateInbox();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
// action item clicks
        switch (item.getItemId()) {
            case R.id.new_message:
                showContactPicker();
                break;
            case R.id.new_group_message:
                createNewGroup();
                break;
            default:
                break;
        }
        // Returns the superclass result even for the two items handled above.
        return super.onOptionsItemSelected(item);
    }
}
