/*
 * A chat screen for one conversation. It takes the conversation from the intent extras, loads its
 * stored messages into a list view, and lets the user compose text with an emoji popup. One button
 * either calls or sends, depending on whether the text field holds content. Sending publishes over
 * MQTT, saves a message row and a recents row, then posts a local "Mqtt Event" broadcast; while
 * the screen is resumed, the same broadcast action makes it reload the list from the database.
 * Calling formats the number, looks it up on the server, registers SIP and opens the call screen.
 */
package com.rallanix.nanu.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.rallanix.nanu.R;
import com.rallanix.nanu.adapters.MessagesAdapter;
import com.rallanix.nanu.database.MessagingSQLiteHelper;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.interfaces.OnPublishListener;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.interfaces.OnSaveCompletedListener;
import com.rallanix.nanu.interfaces.OnSipRegistrationCompletedListener;
import com.rallanix.nanu.models.Messages;
import com.rallanix.nanu.models.Recents2;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.restservice.NetworkService;
import com.rallanix.nanu.utils.NanuService;
import com.rallanix.nanu.utils.Utils;
import com.rallanix.nanu.utils.mqtt.MqttEventReceiver;
import com.rallanix.nanu.utils.mqtt.NanuMqtt;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MessageActivityNew extends AppCompatActivity {
    /**
     * Used to post the "Mqtt Event" broadcast after a message row has been saved.
     */
    private LocalBroadcastManager mMqttBroadcastManager;
    private EmojiconEditText mEdtNanuMessage;
    private ImageView mImvEmojiButton ;
    private ImageView mImvMsgCallButton;
    private Toolbar mToolbar;
    private RecyclerView rcvMessage;
    private RecentsSQLiteHelper db_recents;
    private MessagingSQLiteHelper db;
    private MessagesAdapter mMessageItemAdapter;
    /**
     * The adapter keeps this same list instance, so getMessages refills it in place rather than
     * assigning a new list.
     */
    private List<Messages> mMessageItemList = new ArrayList<>();
    /**
     * Set only in the one-to-one branch of init; it stays null for group chats, and then the
     * button does neither call nor send.
     */
    private String contactNumber;
    /**
     * Read from the "message_type" extra; the value 103 selects the group branch in init.
     */
    private int messageType;
    private int group_id;
    private String group_name;
    private String group_members;
    private String group_admin;
    private List<String> group_members_list;
    /**
     * Conversation key used to load and save message rows. It comes from the "messages" extra with
     * spaces and '+' removed, or 0 when the extra is missing.
     */
    private long mMessageId;
    private long mRecipientId;
    private String mRecipientName;
    private String mRecipientNumber;
    /**
     * Timestamp of the last message sent from this screen, shared by its message row and its
     * recents row.
     */
    private String messageDate;
    private SettingsManager mSettingsManager;
    private LinearLayoutManager linearLayoutManager;
    private EmojiconsPopup emojiconsPopup;
    private View mMessageView;
    /**
     * Static, so it keeps its value across instances of the screen. It is written at the start of
     * every call() and read later by the asynchronous lookup and registration callbacks.
     */
    private static String formattedPhoneNumber;
    /**
     * Static guard against starting two calls. It is shared by every instance of this screen in
     * the process.
     */
    private static boolean isCallButtonPressed = false;
    /**
     * Static rate passed to the call screen. It is set from the lookup response only in the
     * registered-user branch of call().
     */
    private static String callRate;
    private MqttEventReceiver mMqttEventReceiver;
    private CircleImageView testFAB;
    private ImageView mImvChatBg;
    private int screenWidth;
    private int screenHeight;
    /**
     * True while the action button works as a call button and false while it sends.
     * afterTextChanged and the Enter key handler keep it in step with the icon.
     */
    private boolean isCall = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before getMessages, because getMessages uses db, the adapter, the
        // RecyclerView and mMessageId, which init creates or sets.
        setContentView(R.layout.activity_messages);
        init();
        getMessages();
        mMessageView = findViewById(R.id.activity_message);
        // The popup is anchored to the root view and sized to the soft keyboard, so it takes the
        // keyboard's place on screen.
        emojiconsPopup = new EmojiconsPopup(mMessageView, this);
        emojiconsPopup.setSizeForSoftKeyboard();

        emojiconsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // This runs on every kind of dismissal (toggle, keyboard close, onStop, back), so
                // the button always goes back to the emoji icon.
                changeEmojiKeyboardIcon(mImvEmojiButton, R.drawable.emoji);

            }
        });

        emojiconsPopup
                .setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

                    @Override
                    public void onKeyboardOpen(int keyBoardHeight) {

                    }

                    @Override
                    public void onKeyboardClose() {
                        // The popup is sized to fit where the keyboard was, so it is dismissed
                        // when the keyboard closes rather than left over the chat.
                        if (emojiconsPopup.isShowing())
                            emojiconsPopup.dismiss();
                    }
                });


        emojiconsPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                if (mEdtNanuMessage == null || emojicon == null) {
                    return;
                }

                // The selection is -1 when the field has no cursor, and then the emoji is
                // appended. Otherwise it replaces the selected range. min/max handles a backward
                // selection: start 5 and end 2 replaces characters 2 to 5.
                int start = mEdtNanuMessage.getSelectionStart();
                int end = mEdtNanuMessage.getSelectionEnd();
                if (start < 0) {
                    mEdtNanuMessage.append(emojicon.getEmoji());
                } else {
                    mEdtNanuMessage.getText().replace(Math.min(start, end),
                            Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
                }
            }
        });

        emojiconsPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // A synthetic DEL key press makes the field delete one character just as the
                // keyboard's backspace would, including for multi-char emoji spans that the field
                // handles itself.
                KeyEvent event = new KeyEvent(
                        0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                mEdtNanuMessage.dispatchKeyEvent(event);
            }
        });


        /* 	We will listen to click event of the emoji button.
            If the emojiconsPopup is already showing, we will dismiss it, else we will show it and change the emoji button icon to keyboard.
        */
        mImvEmojiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!emojiconsPopup.isShowing()) {
                     /*	If keyboard is visible, simply show the emojiconsPopup
                         else, we will pop up the emojiconsPopup first and then will show the keyboard.
                     */
                    if (emojiconsPopup.isKeyBoardOpen()) {
                        // With the keyboard already up, the popup is shown at once and made
                        // non-focusable, so the field keeps focus and input goes on.
                        emojiconsPopup.showAtBottom();
                        emojiconsPopup.setOutsideTouchable(true);
                        emojiconsPopup.setFocusable(false);
                        changeEmojiKeyboardIcon(mImvEmojiButton, R.drawable.ic_action_keyboard);
                    } else {
                        mEdtNanuMessage.setFocusableInTouchMode(true);
                        mEdtNanuMessage.requestFocus();
                        emojiconsPopup.setOutsideTouchable(true);
                        emojiconsPopup.setFocusable(true);
                        // With the keyboard closed, the popup is shown only once the keyboard
                        // opens. So focus is requested first and the soft keyboard is then asked
                        // for, which triggers the pending show.
                        emojiconsPopup.showAtBottomPending();
                        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(mEdtNanuMessage, InputMethodManager.SHOW_IMPLICIT);
                        changeEmojiKeyboardIcon(mImvEmojiButton, R.drawable.ic_action_keyboard);
                    }
                } else {
                    // Dismissing fires the dismiss listener above, which puts the emoji icon back.
                    emojiconsPopup.dismiss();
                }
            }
        });
    }

    /**
     * Parses the intent into either group fields or recipient fields, builds the databases and
     * settings, applies the saved locale, and sets up the toolbar, background, input field, action
     * button and list. Both branches leave tempName and tempSub at "" when there are no extras, so
     * the title and subtitle calls still get strings.
     */
    private void init() {
        Bundle extras = getIntent().getExtras();
        String tempName = "";
        String tempSub = "";

        if (extras != null) {
            messageType = extras.getInt("message_type");
            if (messageType == 103) {
                group_id = extras.getInt("group_id");
                group_name = extras.getString("group_name");
                tempName = group_name;
            } else {
                contactNumber = extras.getString("contact_number");
                String tempmMessageId = extras.getString("messages");
                String tempmRecipientId = extras.getString("recipient_id");

                if (tempmMessageId != null) {
                    // Spaces and '+' are stripped before parsing, so "+65 9123 4567" becomes
                    // 6591234567. Any other non-digit character makes Long.parseLong throw
                    // NumberFormatException.
                    tempmMessageId = tempmMessageId.replaceAll("\\s+", "").replace("+", "");
                    mMessageId = Long.parseLong(tempmMessageId);
                } else {
                    mMessageId = 0;
                }

                if (tempmRecipientId != null) {
                    mRecipientId = Long.parseLong(tempmRecipientId.replaceAll("\\s+", "").replace("+", ""));
                } else {
                    mRecipientId = 0;
                }

                mRecipientName = getIntent().getStringExtra("recipient_name");
                mRecipientNumber = getIntent().getStringExtra("recipient_number");
                // The recipient number gets the same normalization. It becomes the subtitle and
                // the number stored in the recents row, while the message row uses contactNumber
                // unchanged.
                mRecipientNumber = mRecipientNumber.replaceAll("\\s+", "");
                mRecipientNumber = mRecipientNumber.replace("+", "");
                tempName = mRecipientName;
                tempSub = mRecipientNumber;
            }
        }


        db = new MessagingSQLiteHelper(this);
        db_recents = new RecentsSQLiteHelper(this);
        mSettingsManager = new SettingsManager(this);
        mMqttBroadcastManager = LocalBroadcastManager.getInstance(this);

        String applicationLocale = mSettingsManager.getString("locale", "en");
        // The locale is applied after the layout is inflated, so it affects strings fetched
        // afterwards, such as the toolbar titles and the offline dialog text.
        setLocale(applicationLocale);

        mToolbar = (Toolbar) findViewById(R.id.tlbMessageBar);

        // When the title equals the subtitle, as when the name is the number itself, the subtitle
        // is blanked so the number is not shown twice.
        if (tempName.equals(tempSub)) {
            tempSub = "";
        }
        mToolbar.setTitle(tempName);
        mToolbar.setSubtitle(tempSub);
        isCallButtonPressed = false;


        // The Up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // screen.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        mImvChatBg = (ImageView) findViewById(R.id.imvChatBg);
        // Stored device dimensions, with 720x1280 used when they have not been saved. The
        // background is decoded at that size and center-cropped to fill it.
        screenWidth = mSettingsManager.getInt("prefDeviceWidth",720);
        screenHeight = mSettingsManager.getInt("prefDeviceHeight",1280);

        Picasso.with(this)
                .load(R.drawable.chatbg1)
                .resize(screenWidth,screenHeight)
                .centerCrop()
                .into(mImvChatBg);

        mEdtNanuMessage = (EmojiconEditText) findViewById(R.id.edtNanuMessage);
        mImvEmojiButton = (ImageView) findViewById(R.id.imvEmoji);
        mImvMsgCallButton = (ImageView) findViewById(R.id.nanu_logo);
        // The button starts in call mode, matching the initial isCall value of true.
        mImvMsgCallButton.setImageResource(R.mipmap.call_icon_message);

        mEdtNanuMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {


                // This counts only ' ' characters; tabs and newlines are not counted as spaces.
                int numSpaces = s.toString().length() - s.toString().replaceAll(" ", "").length();

                // A field holding only a single line separator is cleared. The setText("")
                // re-enters this watcher with empty text, which reaches the final else and leaves
                // call mode set.
                if(s.length() == 1 && s.toString().equals(System.getProperty("line.separator")))
                {
                    mEdtNanuMessage.setText("");
                    mEdtNanuMessage.setSelection(0);
                    mImvMsgCallButton.setImageResource(R.mipmap.call_icon_message);
                    isCall = true;
                }
                else if(s.toString().length() == 1 && s.toString().length() == numSpaces)
                {
                    mEdtNanuMessage.setText("");
                    mEdtNanuMessage.setSelection(0);
                    mImvMsgCallButton.setImageResource(R.mipmap.call_icon_message);
                    isCall = true;
                }

                else if(!s.toString().equals(""))
                {
                    // Any other non-empty text, for example "a " or "hi", switches the button to
                    // send mode.
                    mImvMsgCallButton.setImageResource(R.mipmap.send_message);
                    isCall = false;
                }

                else
                {
                    mImvMsgCallButton.setImageResource(R.mipmap.call_icon_message);
                    isCall = true;
                }


            }
        });

        mEdtNanuMessage.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every Enter key-down is consumed, so this listener never inserts a newline
                // itself. If the field holds exactly one character, the field is cleared and the
                // button returns to call mode.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    if(mEdtNanuMessage.length() == 1)
                    {
                        mEdtNanuMessage.setText("");
                        mEdtNanuMessage.setSelection(0);
                        mImvMsgCallButton.setImageResource(R.mipmap.call_icon_message);
                        isCall = true;
                    }

                    return true;
                }
                return false;
            }
        });

        mImvMsgCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call mode needs contactNumber and a network. Send mode needs contactNumber and
                // at least one character that is not a space.
                if(isCall) {
                    if (contactNumber != null) {
                        if (isNetworkAvailable()) {
                            // The flag blocks a second tap from starting a second call. It is
                            // cleared when offline, when the lookup leads to no call, on every
                            // registration result in call(), and when the screen is created.
                            if (!isCallButtonPressed) {
                                isCallButtonPressed = true;
                                call(contactNumber);
                            }
                        } else {
                            isCallButtonPressed = false;
                            AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivityNew.this);

                            builder.setMessage(getString(R.string.connection_offline));
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alert = builder.create();

                            alert.show();
                        }
                    }
                    Log.d("com.rallanix.nanu", "isButtonForCall called: " + isCall);
                }
                else {
                    Log.d("com.rallanix.nanu", "isButtonForCall not called");
                    String messageContent = "";
                    try {
                        // Text is read before any check; if reading fails, the message is treated
                        // as empty, 0 equals 0 spaces, and nothing is sent.
                        messageContent = mEdtNanuMessage.getText().toString();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    Log.d("com.rallanix.nanu", "contactNumber: " + contactNumber);
                    if(contactNumber != null) {

                        int numSpaces = messageContent.length() - messageContent.replaceAll(" ", "").length();
                        Log.d("com.rallanix.nanu", "numSpaces: " + numSpaces);
                        Log.d("com.rallanix.nanu", "messageContent.length(): " + messageContent.length());


                        // For example "   " has length 3 and numSpaces 3 and is skipped, while "
                        // a" has length 2 and numSpaces 1 and is sent.
                        if(messageContent.length() != numSpaces) {

                            Log.d("com.rallanix.nanu", "messageContent.length() != numSpaces");


                            // Publishing does not depend on the network check below; the local
                            // save and the clearing of the field do.
                            NanuMqtt.publish(MessageActivityNew.this, messageContent, "", contactNumber, new OnPublishListener() {
                                @Override
                                public void onPublishCompleted(boolean publishresult, String message, String messageDate, MqttMessage mqttmessage) {

                                }
                            });

                            // The outgoing message row is built from the recipient fields parsed
                            // in init, the user's own number from settings, and the type 1.
                            Messages messages = new Messages();

                            messages.setReceiver_id(mRecipientId);
                            messages.setReceiver_name(mRecipientName);
                            messages.setReceiver_number(contactNumber);
                            messages.setSender_number(mSettingsManager.getString("prefPhoneNumber", ""));
                            messages.setMessage_id(mMessageId);
                            messages.setMessage_body(messageContent);
                            messages.setMessage_type(1);

                            // A 24-hour "yyyy-MM-dd HH:mm:ss" pattern in the device's default time
                            // zone. The same string goes into both the message row and the recents
                            // row.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            messageDate = sdf.format(new Date());
                            messages.setMessage_date(messageDate);
                            // When offline, no rows are saved and the text stays in the field.
                            if (isNetworkAvailable()) {
                                Log.d("com.rallanix.nanu", "isNetworkAvailable: " + isNetworkAvailable());
                                //Saves the Messages to the Messages DB if the app is Online
                                final String tempMessage = messageContent;
                                // Records the conversation in the recents list with this message's
                                // date and body.
                                db_recents.regNewRecentAsync(new Recents2(mMessageId, mRecipientName, mRecipientNumber, 102, null, messageDate, 0, 0.0, tempMessage, ""));

                                // The broadcast is sent only after the message row is written.
                                // That order matters because receivers, this screen's among them,
                                // reload their lists from the database.
                                db.regNewMessageAsync(messages, new OnSaveCompletedListener() {
                                    @Override
                                    public void onSaveCompleted(boolean result) {
                                        sendSavedBroadcast();
                                    }
                                });
                                // The field is cleared without waiting for the saves. The watcher
                                // then turns the button back into a call button.
                                mEdtNanuMessage.setText("");
                            }
                        }


                    }
                }
            }
        });

        // These re-read the same extras and replace the values parsed above, stripping spaces and
        // '+' the same way. When an extra is missing, its value ends as 0.
        String tempmMessageId = getIntent().getStringExtra("messages");
        String tempmRecipientId = getIntent().getStringExtra("recipient_id");

        mMessageId = 0;
        mRecipientId = 0;

        if(tempmMessageId != null)
        {
            mMessageId = Long.parseLong(tempmMessageId.replaceAll("\\s+", "").replace("+", ""));
        }

        if(tempmRecipientId != null)
        {

            mRecipientId = Long.parseLong(tempmRecipientId.replaceAll("\\s+", "").replace("+", ""));
        }

        rcvMessage = (RecyclerView) findViewById(R.id.rcvMessage);
        linearLayoutManager = new LinearLayoutManager(this);
        rcvMessage.setLayoutManager(linearLayoutManager);
        // The adapter is attached to the same list object that getMessages clears and refills.
        mMessageItemAdapter = new MessagesAdapter(this, mMessageItemList);
        rcvMessage.setAdapter(mMessageItemAdapter);
    }

    /**
     * Posts an intent with the "Mqtt Event" action, the same action registerReceiver listens for,
     * and tags it with "Mqtt Type" = "MESSAGE".
     */
    public void sendSavedBroadcast() {
        Log.d("com.rallanix.nanu", "Message DB OnSaveCompletedListener");
        Intent intent = new Intent("Mqtt Event");
        intent.putExtra("Mqtt Type", "MESSAGE");
        mMqttBroadcastManager.sendBroadcast(intent);
    }

    private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId) {
        iconToBeChanged.setImageResource(drawableResourceId);
    }

    /**
     * Replaces the list contents with the stored rows for mMessageId, refreshes the adapter, and
     * jumps without animation to the last item.
     */
    public void getMessages() {
        mMessageItemList.clear();
        mMessageItemList.addAll(db.getListOfMessagesByMessageId(mMessageId));
        mMessageItemAdapter.notifyDataSetChanged();
        rcvMessage.scrollToPosition(mMessageItemList.size() - 1);
    }

    /**
     * Creates a fresh receiver on each resume; onPause unregisters whichever one is current, so at
     * most one is registered at a time.
     */
    private void registerReceiver() {

        mMqttEventReceiver = new MqttEventReceiver() {

            @Override
            public void onMessageArrived(String sender, String message, String timeStamp) {
                Log.d("com.rallanix.nanu", "Message Arrived in Ibox: " + sender + " " + message);
                // The list is reloaded from the stored rows for this conversation, not the
                // sender/message arguments. Those rows have to be saved before this callback runs.
                getMessages();
                mMessageItemAdapter.notifyDataSetChanged();
                // Unlike the jump in getMessages, this scroll is animated, so a message that
                // arrives while the chat is open slides into view.
                rcvMessage.smoothScrollToPosition(mMessageItemList.size() - 1);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mMqttEventReceiver, new IntentFilter("Mqtt Event"));
    }

    /**
     * Normalizes the number with the saved country ISO and code, which default to "SG" and "65"
     * when unset, then runs an asynchronous contact lookup. A registered user ("Users" non-empty)
     * gets an in-app call. A non-user with a "Rate" key gets a call on a '+'-prefixed number. Each
     * path that starts a call registers SIP first, connects the call and opens CallActivityNew.
     */
    public void call(final String number) {
        String currentCountryCode = mSettingsManager.getString("prefCountryCode", "65");
        String currentCountryISO = mSettingsManager.getString("prefCountryISO", "SG");

        formattedPhoneNumber = Utils.makeValidNanuNumber(number, currentCountryISO, currentCountryCode);
        final String userContactNumber = mSettingsManager.getString("prefPhoneNumber", "");

        Log.d("com.rallanix.nanu", "Formatted Number: " + formattedPhoneNumber);

        if (isNetworkAvailable()) {
            // Calling one's own number does nothing except release the guard flag.
            if (!userContactNumber.equals(formattedPhoneNumber)) {

                NetworkService.getInstance().callContactLookup(this, new OnRequestCompletedListener() {
                    @Override
                    public void onRequestCompleted(NetworkService service, HashMap<String, Object> response, Exception exception) {
                        // The guard is released as soon as any lookup response arrives. The
                        // branches that register SIP set it again.
                        isCallButtonPressed = false;
                        if (response != null) {
                            // ResponseCode is cast to String and compared with "200"; any other
                            // code makes no call.
                            if (((String) response.get("ResponseCode")).equals("200")) {
                                if (response.containsKey("Users")) {
                                    String userContacts = response.get("Users").toString();
                                    final String phoneNumber = mSettingsManager.getString("prefPhoneNumber", "");
                                    final String password = mSettingsManager.getString("prefPassword", "");

                                    if (userContacts.length() > 0) {

                                        mSettingsManager.putString("prefLastDialledNumber", formattedPhoneNumber);
                                        mSettingsManager.commit();

                                        mSettingsManager.putString("prefLastDialledNumber", formattedPhoneNumber);
                                        mSettingsManager.commit();

                                        // When the lookup gives no rate, "1" is passed to the call
                                        // screen.
                                        if (response.containsKey("Rate"))
                                            callRate = response.get("Rate").toString();
                                        else
                                            callRate = "1";


                                        // The guard is held during SIP registration, so taps
                                        // before the result arrives cannot start a second call.
                                        isCallButtonPressed = true;
                                        try {
                                            NanuService.sipRegister(phoneNumber, password, true, new OnSipRegistrationCompletedListener() {
                                                @Override
                                                public void onRegistrationCompleted(String result) {
                                                    switch (result) {
                                                        case "Reg Success":

                                                            // The call is connected before the call screen
                                                            // opens. NEW_TASK|CLEAR_TOP reuses an existing
                                                            // CallActivityNew instance and clears activities
                                                            // above it.
                                                            NanuService.connectCall(formattedPhoneNumber, MessageActivityNew.this);
                                                            isCallButtonPressed = false;
                                                            Intent callActivityIntent = new Intent(MessageActivityNew.this, CallActivityNew.class);
                                                            callActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            callActivityIntent.putExtra("TYPE", "OUTGOING");
                                                            callActivityIntent.putExtra("NANUTYPE", "NANU");
                                                            callActivityIntent.putExtra("PHONENUMBER", formattedPhoneNumber);
                                                            callActivityIntent.putExtra("CALLRATE", callRate);
                                                            // No contact record is involved here, so the id is 0
                                                            // and the number also serves as the display name.
                                                            callActivityIntent.putExtra("CALLCONTACT_ID", 0L);
                                                            callActivityIntent.putExtra("CALLCONTACT_NAME", formattedPhoneNumber);
                                                            startActivity(callActivityIntent);
                                                            break;

                                                        case "Reg Failed":
                                                            isCallButtonPressed = false;
                                                            break;

                                                        case "Reg Unauthorized":
                                                            isCallButtonPressed = false;
                                                            break;

                                                        default:
                                                            isCallButtonPressed = false;
                                                    }
                                                }
                                            }, MessageActivityNew.this);
                                        } catch (Exception err) {
                                            // Only exceptions thrown directly by sipRegister are
                                            // caught and logged here.
                                            err.printStackTrace();
                                        }

                                    } else if (response.containsKey("Rate")) {
                                        final String currentCredits = mSettingsManager.getString("prefCredits", "0");

                                        isCallButtonPressed = true;
                                        try {
                                            NanuService.sipRegister(phoneNumber, password, true, new OnSipRegistrationCompletedListener() {
                                                @Override
                                                public void onRegistrationCompleted(String result) {
                                                    isCallButtonPressed = false;
                                                    switch (result) {
                                                        case "Reg Success":

                                                            // The '+' is added to the static field itself, so
                                                            // "6591234567" becomes "+6591234567" for both
                                                            // connectCall and the call screen.
                                                            formattedPhoneNumber = "+" + formattedPhoneNumber;
                                                            NanuService.connectCall(formattedPhoneNumber, MessageActivityNew.this);
                                                            Intent callActivityIntent = new Intent(MessageActivityNew.this, CallActivityNew.class);
                                                            callActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            callActivityIntent.putExtra("TYPE", "OUTGOING");
                                                            // "NANUCONNECT" tells the call screen this is the
                                                            // non-user path, while the other branch passes
                                                            // "NANU".
                                                            callActivityIntent.putExtra("NANUTYPE", "NANUCONNECT");
                                                            callActivityIntent.putExtra("CALLRATE", callRate);
                                                            callActivityIntent.putExtra("PHONENUMBER", formattedPhoneNumber);
                                                            callActivityIntent.putExtra("CALLCONTACT_ID", 0L);
                                                            callActivityIntent.putExtra("CALLCONTACT_NAME", formattedPhoneNumber);
                                                            startActivity(callActivityIntent);

                                                            break;

                                                        case "Reg Failed":
                                                            break;

                                                        case "Reg Unauthorized":
                                                            break;

                                                        default:
                                                    }
                                                }
                                            }, MessageActivityNew.this);
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }

                                    }
                                }
                            }
                        }
                    }
                }, formattedPhoneNumber);
            } else {
                isCallButtonPressed = false;
            }

        } else {
            isCallButtonPressed = false;
            // The same offline dialog as the click handler's, shown when the network drops between
            // the tap and this check.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getString(R.string.connection_offline));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing the popup when the screen stops keeps it from staying attached to a window
        // that is no longer visible.
        emojiconsPopup.dismiss();

    }

    public static int randInt(int min, int max) {
        Random rand = new Random();
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }

    /**
     * Returns true if any network reported with type name WIFI or MOBILE is connected. Networks of
     * other types are not counted.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean isConnectedWifi = false;
        boolean isConnectedMobileData = false;
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    isConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    isConnectedMobileData = true;
        }
        return isConnectedWifi || isConnectedMobileData;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered in onResume and unregistered in onPause, so list reloads
        // happen only while the screen is in the foreground.
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMqttEventReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's Up arrow simply closes this screen instead of navigating to a
                // parent activity.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the screen first; the popup is then dismissed so it
        // does not outlive the activity.
        super.onBackPressed();
        if (emojiconsPopup != null && emojiconsPopup.isShowing()) {
            emojiconsPopup.dismiss();
        }
    }

    /**
     * Builds a Locale from a language code such as "en" and writes it into the app's resource
     * configuration. Views inflated earlier keep their text; later resource lookups use the new
     * language.
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }
}
