/*
 * Runs one chat conversation: it reads a contact or group from the launching intent, loads that
 * conversation's stored messages into a bottom-anchored RecyclerView, and uses one button to
 * either send the typed text or start a call. Sent text is saved to the messaging database first;
 * when online the save callback adds it to the list and queues a PublishMessageJob whose success
 * marks it status 101, while offline it is only saved. Incoming messages arrive through an
 * MqttEventReceiver that init builds, onResume registers and onPause unregisters. The message
 * list, adapter, database helpers and several flags are static, so every instance shares them. A
 * layout listener measures the soft keyboard so the emoji popup can sit over it.
 */
package com.rallanix.nanu.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallanix.nanu.R;
import com.rallanix.nanu.adapters.MessagesAdapter;
import com.rallanix.nanu.authenticator.OnBoardActivity1;
import com.rallanix.nanu.database.MessagingSQLiteHelper;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.interfaces.OnPublishV2Listener;
import com.rallanix.nanu.interfaces.OnSaveCompletedListenerV2;
import com.rallanix.nanu.jobs.PublishMessageJob;
import com.rallanix.nanu.jobs.ResendPendingMessagesJob;
import com.rallanix.nanu.models.Messages;
import com.rallanix.nanu.models.Recents2;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.NanuApplication;
import com.rallanix.nanu.utils.NanuService;
import com.rallanix.nanu.utils.Utils;
import com.rallanix.nanu.utils.mqtt.MqttEventReceiver;
import com.rallanix.nanu.utils.mqtt.NanuMqtt;
import com.path.android.jobqueue.JobManager;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Holds the conversation screen. onCreate must run setContentView, then init, then getMessages,
 * because getMessages reads mMessageId and the adapter that init sets up.
 */
@SuppressWarnings("unused")
public class MessageActivity extends AppCompatActivity {
	// Database & runnable handler

	private static List<Messages> mMessageItemList = new ArrayList<Messages>();
    /**
     * Adapter over the shared static list; PublishMessageJob also receives both so it can update
     * rows.
     */
    private static MessagesAdapter mAdapter;

	/**
	 * Replaced with a new helper on each init; getMessages creates one if it is still null.
	 */
	private static MessagingSQLiteHelper db;
	private static RecentsSQLiteHelper db_recents;

	// Graphical UI components
	private Toolbar mToolbar;
	private EmojiconEditText mEdtNanuMessage;
	private View mMessageView;
	private LocalBroadcastManager mMqttBroadcastManager;
	private InputMethodManager mInputMethodManager;
	private EditText txtBlank;
	/**
	 * Tracks whether the emoji popup is showing; the emoji button, the dismiss listener and the
	 * layout listener keep it in step.
	 */
	private static boolean isEmojiPopUpWindowOpen = false;
	private static boolean isCallButtonPressed = false;
	/**
	 * True only when the typed text holds at least one character other than a space or the line
	 * separator; the afterTextChanged watcher sets it and the send path checks it.
	 */
	private static boolean allowSendText = false;
	/**
	 * Cleared by onPause and onDestroy, so the attach handler recreates it before use.
	 */
	private static Toast mToast;

	// onActivityResult() request codes for external intents
	public static final int ACTION_REQUEST_GALLERY = 1;
	public static final int ACTION_REQUEST_CAMERA = 2;

	// Used to store group details
	private int group_id;
	private String group_name;
	private String group_admin;
	private String group_members;
	private List<String> group_members_list;
	/**
	 * A value of 103 selects the group branch in init, which leaves contactNumber null.
	 */
	private int messageType;
	private View rootView;

	/**
	 * Set by call() to the number Utils.makeValidNanuNumber returns, then sent to the call screen.
	 */
	private static String formattedPhoneNumber;
    /**
     * Digits-only contact number with whitespace and '+' removed, or null for a group chat. It is
     * compared against incoming senders and stored as prefMsgActCurrentUser.
     */
    private static String contactNumber;
	private long mRecipientId;
    /**
     * Key used to load this conversation from the database and the id stamped on every list item
     * added here.
     */
    private static long mMessageId;
	private String mRecipientName;
	private String mRecipientNumber;
	/**
	 * With previousTimestamp, remembers the last incoming message accepted so an exact repeat is
	 * dropped; onCreate resets both to empty.
	 */
	private static String previousMessage;
	private static String previousTimestamp;

	// Global utility variables
    private boolean isCall = true;
    private String messageDate;
    private boolean isSoftKeyboardOpen = false;
	private boolean isCallActivityProcessing = false;
	private boolean isFirstLaunched = true;
	private boolean checkFirstLaunch = false;
	/**
	 * Raised when the keyboard is requested; the layout listener consumes it once to open the
	 * emoji popup and then lowers it.
	 */
	private static boolean keyboardLaunchFinished = false;

	// Other
	private RecyclerView rcvMessage;
	private LinearLayoutManager mLayoutManager;
	/**
	 * Bound to the main looper in onCreate so the delayed resend after a send runs on the UI
	 * thread.
	 */
	private static Handler resendHandler;
	private static Handler messageActHandler = new Handler();
	private ImageView mImvEmojiButton, mImvChatBg, mImvAttach;
	private ImageView mImvMsgCallButton;
	private MqttEventReceiver mMqttEventReceiver;

	private EmojiconsPopup emojiconsPopup;
	private static String callRate;
	/**
	 * Records the wall-clock time at which the receiver last accepted a changed incoming message.
	 */
	private static long previousGetMessageTimestamp = 0;
	private static long currentGetMessageTimestamp = 0;
	private CircleImageView testFAB;

    private boolean toShowEmojiPopup = false;

	// Internal shared preferences (save settings and etc)
	private SettingsManager mSettingsManager;

    /**
     * Read from settings with defaults 720 and 1280 and used only to resize the chat background
     * image.
     */
    private int screenWidth;
    private int screenHeight;

    // Dataview
    private View activityRootView;
    /**
     * Root view height minus the content view height, in pixels; a value above 252 is treated as
     * the keyboard being open.
     */
    private int heightDiff = 0;
    private boolean isGetMessagesRunning = false;

	// Compares two date strings in "yyyy-MM-dd HH:mm:ss" format
	Comparator<String> dateComparator = new Comparator<String>() {
		// Parses both strings with the same pattern. If either fails to parse, or is null, the
		// exception is swallowed and 0 is returned, so such a pair counts as equal.
		@Override
		public int compare(String lhs, String rhs) {
			int compareResult = 0;
			DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				compareResult = f.parse(lhs).compareTo(f.parse(rhs));
			} catch (Exception e) {

			}
			return compareResult;
		}
	};

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initiate layout resource
		setContentView(R.layout.activity_messages);
		// Kept so deinit can walk the view tree through unbindDrawables.
		rootView = findViewById(android.R.id.content);
        // Reset so the first incoming message after launch is always accepted by the receiver's
        // duplicate check.
        previousMessage = "";
        previousTimestamp = "";
		isGetMessagesRunning = false;

		// Initiate relevant components
		init();

		// Soft keyboard is hidden by default
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Load Messages
		getMessages();

		// Resend handler is used when a message is sent
		if (resendHandler == null) {
			// Created only once and kept across instances because the field is static.
			resendHandler = new Handler(Looper.getMainLooper());
		}

		// Initiate utility variables
		isEmojiPopUpWindowOpen = false;
		isSoftKeyboardOpen = false;

		// Initialize toast
		mToast = Toast.makeText(MessageActivity.this, "", Toast.LENGTH_SHORT);

		// Initialize emoji keyboard
		mMessageView = findViewById(R.id.activity_message);

		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// The popup is anchored to the activity's root layout so showAtBottom places it at the
		// screen bottom.
		emojiconsPopup = new EmojiconsPopup(mMessageView,
				getApplicationContext());
		// Gives the popup a non-null background drawable.
		emojiconsPopup.setBackgroundDrawable(new BitmapDrawable());

		mEdtNanuMessage.bindEmojiPopup(emojiconsPopup);

        // However the popup closes, the button icon returns to the emoji image.
        emojiconsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                changeEmojiKeyboardIcon(mImvEmojiButton, R.drawable.emoji);
            }
        });

		emojiconsPopup
				.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

					@Override
					public void onEmojiconClicked(Emojicon emojicon) {
						// Guards against clicks arriving after deinit has nulled the field.
						if (mEdtNanuMessage == null || emojicon == null) {
							return;
						}

						// With no cursor (start below 0) the emoji is appended. Otherwise the
						// selection is replaced, using min and max because a backward selection
						// has start past end: start 5 and end 2 replace characters 2 to 5.
						int start = mEdtNanuMessage.getSelectionStart();
						int end = mEdtNanuMessage.getSelectionEnd();
						if (start < 0) {
							mEdtNanuMessage.append(emojicon.getEmoji());
						} else {
							mEdtNanuMessage.getText().replace(
									Math.min(start, end),
									Math.max(start, end),
									emojicon.getEmoji(), 0,
									emojicon.getEmoji().length());
						}
					}
				});

		emojiconsPopup
				.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

					@Override
					public void onEmojiconBackspaceClicked(View v) {
						// Builds a soft-keyboard DEL key event so the popup's backspace deletes
						// exactly as the keyboard's would, including whole emoji spans.
						KeyEvent event = new KeyEvent(0, 0, 0,
								KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
								KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
						mEdtNanuMessage.dispatchKeyEvent(event);
					}
				});

		// Only shows a not-available toast; the toast is recreated first if onPause cleared it.
		mImvAttach.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (mToast == null)
					mToast = Toast.makeText(MessageActivity.this, "",
							Toast.LENGTH_SHORT);
				if (mToast != null) {
					try {
						mToast.setText(getString(R.string.feature_notavailable));
						 mToast.show();
					} catch (Exception err) {
						err.printStackTrace();
					}
				}
			}
		});


		mImvEmojiButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The first click only clears isFirstLaunched. Later clicks disable the button for
				// 50 ms so a quick double tap cannot toggle the popup twice.
				if (isFirstLaunched) {
					isFirstLaunched = false;
				} else {
					mImvEmojiButton.setEnabled(false);
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mImvEmojiButton.setEnabled(true);
						}

					}, 50);
				}

				// Toggles: an open popup is dismissed; otherwise, with the keyboard closed, focus
				// moves to txtBlank, and with it open the popup is sized to the keyboard and
				// shown.
				if (isEmojiPopUpWindowOpen) {
					changeEmojiKeyboardIcon(mImvEmojiButton, R.drawable.emoji);
					isEmojiPopUpWindowOpen = false;
					emojiconsPopup.dismiss();
				} else {
					// If the text keyboard was not already open
					if (!isSoftKeyboardOpen) {
						txtBlank.requestFocus();
					} else {
						emojiconsPopup.setSizeForSoftKeyboard();
						emojiconsPopup
								.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
						emojiconsPopup.showAtBottom();
						changeEmojiKeyboardIcon(mImvEmojiButton,
								R.drawable.ic_action_keyboard);
						isEmojiPopUpWindowOpen = true;
					}
				}

				// By this point isFirstLaunched is already false, so only isSoftKeyboardOpen
				// decides. With it false the text field is focused, the keyboard is requested, and
				// keyboardLaunchFinished lets the layout listener open the popup once the keyboard
				// height appears.
				if (isSoftKeyboardOpen || isFirstLaunched) {
				} else {
					mEdtNanuMessage.requestFocus();
					InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					lManager.showSoftInput(mEdtNanuMessage,
							InputMethodManager.SHOW_IMPLICIT);

					keyboardLaunchFinished = true;
					isSoftKeyboardOpen = true;
				}

			}
		});
	}

	/**
	 * Reads ids and names from the intent, builds database and settings helpers, wires views and
	 * listeners, queues pending resends, and creates the MQTT receiver. The message and recipient
	 * ids parsed in the first block are overwritten by the second parse further down.
	 */
	private void init() {

		// Read group or individual chat details from the intent
		Bundle extras = getIntent().getExtras();
        String tempName = "";
        String tempSub = "";
		if (extras != null) {
			messageType = extras.getInt("message_type");
			// Group chats leave contactNumber null, so the call and send branches of the button do
			// nothing for them.
			if (messageType == 103) {
                group_id = extras.getInt("group_id");
				group_name = extras.getString("group_name");
                tempName = group_name;
                contactNumber = null;
			} else {
                // Whitespace and '+' are removed, so "+1 555 0100" becomes "15550100", the same
                // form used for prefPhoneNumber comparisons.
                contactNumber = extras.getString("contact_number");
                if(contactNumber != null && contactNumber.length() > 0) {
                    contactNumber = contactNumber.replaceAll("\\s+", "");
                    contactNumber = contactNumber.replace("+", "");
                }
                // Whitespace, '+', and parentheses are stripped before parsing: "(12) 34" becomes
                // 1234. A parse failure is logged and leaves the static mMessageId unchanged.
                String tempmMessageId = extras.getString("messages");
                String tempmRecipientId = extras.getString("recipient_id");

                if (tempmMessageId != null) {
                    tempmMessageId = tempmMessageId.replaceAll("\\s+", "");
                    tempmMessageId = tempmMessageId.replace("+", "");
                    tempmMessageId = tempmMessageId.replace("(", "");
                    tempmMessageId = tempmMessageId.replace(")", "");
                }

                if (tempmMessageId != null) {
                    try {
                        mMessageId = Long.parseLong(tempmMessageId);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                } else {
                    mMessageId = 0;
                }

                if (tempmRecipientId != null) {
                    tempmRecipientId = tempmRecipientId.replaceAll("\\s+", "");
                    tempmRecipientId = tempmRecipientId.replace("+", "");
                    // Unlike the message id, this parse is not wrapped, so non-numeric text throws
                    // out of init.
                    mRecipientId = Long.parseLong(tempmRecipientId);
                } else {
                    mRecipientId = 0;
                }

				mRecipientName = getIntent().getStringExtra("recipient_name");
				mRecipientNumber = getIntent().getStringExtra("recipient_number");

                if (mRecipientNumber != null) {
                    mRecipientNumber = mRecipientNumber.replaceAll("\\s+", "");
                    mRecipientNumber = mRecipientNumber.replace("+", "");
                }

                tempName = mRecipientName;
                tempSub = mRecipientNumber;
			}
		}

		// Database and shared preferences initialization
		db = new MessagingSQLiteHelper(this);
		db_recents = new RecentsSQLiteHelper(this);
		mSettingsManager = new SettingsManager(this);
		mMqttBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Applies the stored language, default "en", to the app resources before the strings below
		// are read.
		String applicationLocale = mSettingsManager.getString("locale", "en");
		setLocale(applicationLocale);

		// Resets the unread message count and the call-in-progress flag that call() checks.
		mSettingsManager.putInt("prefMessageCount", 0);
        mSettingsManager.putBoolean("prefIsCallActivityProcessing", false);
        mSettingsManager.commit();

		// Set toolbar title and subtitle
		mToolbar = (Toolbar) findViewById(R.id.tlbMessageBar);

        // The subtitle is blanked when there is no name, or when the name equals the number: name
        // "15550100" and number "15550100" show only the title.
        if (tempName == null) {
            tempSub = "";
        } else if ((tempSub != null) && (tempName.equals(tempSub))) {
            tempSub = "";
        }

        mToolbar.setTitle(tempName);
        mToolbar.setSubtitle(tempSub);

        isCallButtonPressed = false;

		// Removes the notification with id 1.
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int messageNotificationId = 1;
        mNotifyMgr.cancel(messageNotificationId);

		mSettingsManager.putInt("prefMessageCount", 0);

		//Get previous sender's phone number if available
        String previousSender = mSettingsManager.getString("prefMsgActCurrentUser", "");

        if (previousSender.equals(contactNumber)) {
            mSettingsManager.putBoolean("prefIsSameSender", true);
        } else {
            mSettingsManager.putBoolean("prefIsSameSender", false);
        }

		// onPause clears this key and onResume sets it again, so it names the contact only while
		// the screen is in the foreground.
		mSettingsManager.putString("prefMsgActCurrentUser", contactNumber);
		mSettingsManager.commit();

        previousSender = mSettingsManager.getString("prefMsgActCurrentUser", "");
        previousSender = mSettingsManager.getString("prefMsgActCurrentUser", "");

		// Set ActionBar
		setSupportActionBar(mToolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mImvChatBg = (ImageView) findViewById(R.id.imvChatBg);

        // The background is resized to the stored screen size and center-cropped into the image
        // view.
        screenWidth =   mSettingsManager.getInt("prefDeviceWidth", 720);
        screenHeight =  mSettingsManager.getInt("prefDeviceHeight",1280);

        Picasso.with(this).load(R.drawable.chatbg1)
                .resize(screenWidth, screenHeight).centerCrop().into(mImvChatBg);

		// Initialize all graphical user interface components
		mEdtNanuMessage = (EmojiconEditText) findViewById(R.id.edtNanuMessage);
		mImvEmojiButton = (ImageView) findViewById(R.id.imvEmoji);
		mImvMsgCallButton = (ImageView) findViewById(R.id.imvMsgCallButton);
		mImvAttach = (ImageView) findViewById(R.id.imvAttach);
		txtBlank = (EditText) findViewById(R.id.txtBlank);

		// The button starts as a call button; the text watcher switches it to send once any text
		// is typed.
		mImvMsgCallButton.setImageResource(R.mipmap.call_icon_message);
		mEdtNanuMessage.requestFocus();

        activityRootView = findViewById(R.id.activity_message);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The difference grows by the keyboard height when the keyboard pushes the content
                // up.
                heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                // Runs once per keyboard launch: when the flag is raised and the keyboard is open,
                // the popup is sized and shown. On SDK 23 and above its height is set to the
                // measured difference. It is made non-focusable so typing stays in the text field.
                if(keyboardLaunchFinished && heightDiff > 252) {
                    emojiconsPopup.setSizeForSoftKeyboard();
                    emojiconsPopup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);


                    if (Build.VERSION.SDK_INT >= 23) {
                        emojiconsPopup.setHeight(heightDiff);
                    }

                    emojiconsPopup.setFocusable(false);
                    emojiconsPopup.showAtBottom();
                    changeEmojiKeyboardIcon(mImvEmojiButton,R.drawable.ic_action_keyboard);
                    isEmojiPopUpWindowOpen = true;
                    keyboardLaunchFinished = false;
                }

                // Keeps the keyboard flag in step with the layout; when the difference drops to
                // 252 or below both the keyboard and popup flags are cleared.
                if(heightDiff > 252) {
                    isSoftKeyboardOpen = true;
                } else {
                    isEmojiPopUpWindowOpen = false;
                    isSoftKeyboardOpen = false;
                }

            }
        });

		// This listener checks to see if send / call button should be enabled
		mEdtNanuMessage.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			// Counts spaces and line separators by length difference. "  \n" has length 3, two
			// spaces and one separator, so 3 is not above 3 and sending stays off; "hi " gives 3
			// above 1, so it is allowed.
			public void afterTextChanged(Editable s) {
                allowSendText = false;
                String textInput = s.toString();
                int textInputLength = textInput.length();
                textInput = textInput.replaceAll(" ", "");
                int numSpaces = textInputLength - textInput.length();
                textInput = s.toString();
                textInput = textInput.replaceAll(System.getProperty("line.separator"),"");
                int numEnter = textInputLength - textInput.length();

                if(textInputLength > (numSpaces + numEnter)) {
                    allowSendText = true;
                } else {
                    allowSendText = false;
                }

                // The icon depends only on length, so whitespace-only text shows the send icon and
                // clears isCall while allowSendText stays false; tapping then sends nothing and
                // just re-enables the button.
                if (textInputLength > 0) {
                    mImvMsgCallButton.setImageResource(R.mipmap.send_message);
                    isCall = false;
                } else {
                    mImvMsgCallButton.setImageResource(R.mipmap.call_icon_message);
                    isCall = true;
                }
			}
		});

		mEdtNanuMessage
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					// Every focus gain asks for the keyboard; when it reports shown, the layout
					// listener may open the emoji popup.
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

							imm.showSoftInput(mEdtNanuMessage,
									InputMethodManager.SHOW_IMPLICIT,
									new ResultReceiver(null) {
										@Override
										public void onReceiveResult(
												int resultCode, Bundle resultData) {
											// Once the keyboard has been shown, let the layout
											// listener open the emoji popup
                                            if(resultCode == InputMethodManager.RESULT_SHOWN) {
                                                keyboardLaunchFinished = true;
												isSoftKeyboardOpen = false;
                                            }
										}
									});
						}
					}
				});

		mImvMsgCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read before the delay, so a call started elsewhere in the 500 ms window is not
				// seen by this click.
				isCallActivityProcessing = mSettingsManager.getBoolean("prefIsCallActivityProcessing",false);

				// The button stays disabled until the delayed handler below has run.
				mImvMsgCallButton.setEnabled(false);
                // Runs 500 ms after the tap. Every path through it ends by re-enabling the button.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // Calls need a contact number, so groups never reach call(). Offline, a
                        // dialog is shown instead.
                        if (isCall) {
                            if (contactNumber != null) {
                                if (isNetworkAvailable()) {
                                    if (!isCallActivityProcessing) {
                                        if (contactNumber != null && contactNumber.length() > 0) {
                                            contactNumber = contactNumber.replaceAll("\\s+", "");
                                            contactNumber = contactNumber.replace("+", "");
                                        }
                                        call(contactNumber);
                                        mImvMsgCallButton.setEnabled(true);
                                    }
                                } else {
                                    isCallButtonPressed = false;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivity.this);
                                    builder.setMessage(getString(R.string.connection_offline));
                                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    // Get the AlertDialog from create()
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        } else {
                            // Sending to one's own number does nothing: userNumber equal to
                            // contactNumber skips both the online and offline paths.
                            final String userNumber = mSettingsManager.getString("prefPhoneNumber", "");

                            if (contactNumber != null && contactNumber.length() > 0) {
                                contactNumber = contactNumber.replaceAll("\\s+", "");
                                contactNumber = contactNumber.replace("+", "");
                            }

                            if (!userNumber.equals(contactNumber)) {
                                String messageContent = "";
                                try {
                                    messageContent = mEdtNanuMessage.getText().toString();
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }

                                // Online with sendable text the message is saved and published,
                                // and 60 seconds later all pending messages are resent through
                                // NanuService and one ResendPendingMessagesJob per pending row.
                                if (isNetworkAvailable()) {
                                    if (contactNumber != null) {
                                        if (allowSendText) {
                                            sendMessage(mMessageId, contactNumber, messageContent);

                                            if (resendHandler != null) {
                                                try {
                                                    resendHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                NanuService.resendPendingMessages(MessageActivity.this);
                                                                List<Messages> listPending = db.getAllPendingMessages();
                                                                for (int i = 0; i < listPending.size(); i++) {
                                                                    JobManager jobManager = NanuApplication.getInstance().getJobManager();
                                                                    jobManager.addJobInBackground(new ResendPendingMessagesJob(NanuService.getContext(), listPending.get(i)));
                                                                }
                                                            } catch (Exception err) {
                                                                err.printStackTrace();
                                                            }
                                                        }
                                                    }, 60000);
                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }
                                            }
                                        }
                                        mImvMsgCallButton.setEnabled(true);
                                    }
                                } else {
                                    // Offline the text is only saved; the online branch of a later
                                    // send or the pending queue at launch picks it up for
                                    // resending.
                                    try {
                                        if (allowSendText) {
                                            saveMessageOffline(mMessageId, contactNumber, messageContent);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    mImvMsgCallButton.setEnabled(true);
                                }
                            }

                        }
                        mImvMsgCallButton.setEnabled(true);
                    }
                };
                mImvMsgCallButton.postDelayed(r, 500);
			}
		});

		// Second parse of the same extras, whose result replaces the first block's. Here only '+'
		// is removed and the text is trimmed, so " 1234 " gives 1234 while "12 34" fails and
		// leaves 0.
		String tempmMessageId = getIntent().getStringExtra("messages");
        String tempmRecipientId = getIntent().getStringExtra("recipient_id");
        if (tempmMessageId != null) {
            tempmMessageId = tempmMessageId.replace("+", "");
        }

        // Starting from 0 means a missing extra yields 0 rather than a value left in the static
        // field by an earlier instance.
        mMessageId = 0;
        mRecipientId = 0;

        if (tempmMessageId != null) {
            try {
                mMessageId = Long.parseLong(tempmMessageId.trim());
            } catch (NumberFormatException err) {

            }

            // When parseLong failed, Long.valueOf is tried on the same trimmed text; a failure
            // there is logged and the id stays 0.
            if (mMessageId == 0) {
                try {
                    mMessageId = Long.valueOf(tempmMessageId.trim());
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }

        if (tempmRecipientId != null) {
            // recipient_id must be a plain number after whitespace is removed. Any other text makes
            // parseLong throw out of init, and onCreate fails.
            mRecipientId = Long.parseLong(tempmRecipientId.replaceAll("\\s+", ""));
        }

        // Without a recipient id, the message id stands in: no recipient_id and messages "42" give
        // 42 for both.
        if (mRecipientId == 0) {
            mRecipientId = mMessageId;
        }

		// Initialize and populate recycler view
		rcvMessage = (RecyclerView) findViewById(R.id.rcvMessage);
		mLayoutManager = new LinearLayoutManager(this);
		// Stacking from the end keeps the newest message at the bottom, next to the input box.
		mLayoutManager.setStackFromEnd(true);
		rcvMessage.setLayoutManager(mLayoutManager);

		// The adapter holds the static list itself, so clearing and refilling it in getMessages
		// shows through after notifyDataSetChanged.
		mAdapter = new MessagesAdapter(this, mMessageItemList);
		rcvMessage.setAdapter(mAdapter);

		// Queue all pending messages for resending
        List<Messages> listPending = db.getAllPendingMessages();
        JobManager jobManager = NanuApplication.getInstance().getJobManager();
        for (int i = 0; i < listPending.size(); i++) {
            jobManager.addJobInBackground(new ResendPendingMessagesJob(this, listPending.get(i)));
        }

        // Only builds the receiver; registration happens in onResume.
        registerReceiver();
	}

    private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId){
    	iconToBeChanged.setImageResource(drawableResourceId);
    }

    /**
     * Rebuilds the shared list from the database rows for mMessageId, refreshes the adapter and
     * scrolls to the last row. Called from onCreate and each onResume, so rows saved while paused
     * appear on return; synchronized so the send methods cannot interleave with the reload.
     */
    public synchronized void getMessages() {
        if (mMessageItemList != null) {
            mMessageItemList.clear();
        }

        if (db == null) {
            db = new MessagingSQLiteHelper(this);
        }

        if (db != null) {
            List<Messages> listAll = db.getListOfMessagesByMessageId(mMessageId);
            if (mMessageItemList != null) {
                mMessageItemList.addAll(listAll);
            }

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }


            if (rcvMessage != null) {
                rcvMessage.scrollToPosition(mMessageItemList.size() - 1);
            }
        }
        isGetMessagesRunning = false;
    }

	// Saves a message that could not be sent while offline
	public synchronized void saveMessageOffline(long messageId, String mContactNumber, String messageContent) throws Exception {
        long timeStampInt = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The second-precision date string is what updateMessageStatus and getRecordID later match
        // on, together with the body.
        String mMessageDate = sdf.format(timeStampInt);

        mEdtNanuMessage.setText("");

        Recents2 r = new Recents2(messageId, mRecipientName, mRecipientNumber, 102, null, mMessageDate, 0, 0.0, messageContent, "");
        db_recents.regNewRecentAsyncV2(r);

        Messages messages = new Messages();
        messages.setReceiver_id(mRecipientId);
        messages.setReceiver_name(mRecipientName);
        messages.setReceiver_number(mContactNumber);
        messages.setSender_number(mSettingsManager.getString("prefPhoneNumber", ""));
        messages.setMessage_id(messageId);
        messages.setMessage_body(messageContent);
        messages.setMessage_type(1);
        // Status 100 is the saved state; a successful publish or resend confirmation sets 101
        // through updateMessageStatus.
        messages.setMessage_status(100);
        messages.setMessage_timestamp(timeStampInt);
        messages.setMessage_date(mMessageDate);

        db.regNewMessageAsyncV2(messages, new OnSaveCompletedListenerV2() {
            @Override
            public void onSaveCompletedV2(boolean result, Messages message) {
                String messageContent = message.getMessage_body();
                String messageDate = message.getMessage_date();
                String messageContactNumber = message.getReceiver_number();

                Messages messages = new Messages();
                messages.setMessage_id(mMessageId);
                messages.setMessage_body(messageContent);
                messages.setMessage_type(1);
                messages.setMessage_status(100);
                messages.setMessage_date(messageDate);
                mMessageItemList.add(messages);
                mAdapter.notifyDataSetChanged();
                rcvMessage.smoothScrollToPosition(mMessageItemList.size() - 1);
            }
        });
	}

	// Saves a message and publishes it once stored
	public synchronized void sendMessage(long messageId, String mContactNumber, String messageContent) {
        long timeStampInt = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String mMessageDate = sdf.format(timeStampInt);

        mEdtNanuMessage.setText("");

        Recents2 r = new Recents2(messageId, mRecipientName, mRecipientNumber, 102, null, mMessageDate, 0, 0.0, messageContent, "");
        db_recents.regNewRecentAsyncV2(r);


        Messages messages = new Messages();
        messages.setReceiver_id(mRecipientId);
        messages.setReceiver_name(mRecipientName);
        messages.setReceiver_number(mContactNumber);
        messages.setSender_number(mSettingsManager.getString("prefPhoneNumber", ""));
        messages.setMessage_id(messageId);
        messages.setMessage_body(messageContent);
        messages.setMessage_type(1);
        messages.setMessage_status(100);
        messages.setMessage_timestamp(timeStampInt);
        messages.setMessage_date(mMessageDate);
        db.regNewMessageAsyncV2(messages, new OnSaveCompletedListenerV2() {
            @Override
            public void onSaveCompletedV2(boolean result, Messages message) {
                String messageContent = message.getMessage_body();
                String messageDate = message.getMessage_date();
                // Strips '+' from the stored receiver number before it is passed to the publish
                // job.
                String messageContactNumber =  message.getReceiver_number().replace("+", "");
                long messageId = message.getMessage_id();

                int mId = 0;

                try {
                    // Looks up the saved row by body and date; if that throws, mId stays 0 and the
                    // publish still goes ahead.
                    mId = db.getRecordID(messageContent, messageDate);
                } catch (Exception err) {
                    err.printStackTrace();
                }

                Messages messages = new Messages();
                messages.setMessage_id(mMessageId);
                messages.setMessage_body(messageContent);
                messages.setMessage_type(1);
                messages.setMessage_status(100);
                messages.setMessage_date(messageDate);
                mMessageItemList.add(messages);
                mAdapter.notifyDataSetChanged();
                rcvMessage.smoothScrollToPosition(mMessageItemList.size() - 1);

                publishMessage(mId, message, messageId, messageContactNumber, messageContent, messageDate);
            }
        });
	}

    /**
     * Queues a PublishMessageJob that is given the database, the shared list and the adapter. On
     * success the row whose body and date match is set to status 101.
     */
    public void publishMessage(int mId, Messages messageObj, long messageId, String mContactNumber, String messageContent, String messageDate) {
        JobManager jobManager = NanuApplication.getInstance().getJobManager();
        jobManager.addJobInBackground(new PublishMessageJob(MessageActivity.this, mId, messageObj, messageContent, messageDate,
                mContactNumber, db, mMessageItemList, mAdapter, new OnPublishV2Listener() {
            @Override
            public void onPublishV2Completed(boolean publishresult, int mId, Messages messageObj, String message, String messageDate, MqttMessage mqttmessage) {
                if (publishresult) {
                    updateMessageStatus(message, messageDate, 101);
                }
            }
        }));
    }

    /**
     * Builds the receiver. A resend confirmation sets the matching row to 101. An arrived message
     * is shown only when its sender equals contactNumber, so group chats never display incoming
     * messages here.
     */
    private void registerReceiver() {
        mMqttEventReceiver = new MqttEventReceiver() {
            @Override
            public void onResendStatus(String sender, String message, String timeStamp) {
                updateMessageStatus(message, timeStamp, 101);
            }

            @Override
            public void onMessageArrived(String sender, String message, String timeStamp) {
                if ((sender != null) && (contactNumber != null) && (sender.equals(contactNumber))) {
                    Utils.playNotification(getApplicationContext());

                    // After these null checks the condition below is always true, so acceptance
                    // rests on the empty-string and changed-pair tests.
                    if (previousMessage == null) {
                        previousMessage = "";
                    }

                    if (previousTimestamp == null) {
                        previousTimestamp = "";
                    }

                    if (previousTimestamp != null && previousMessage != null) {
                        // With no previous message stored, the first non-null message and
                        // timestamp are accepted. Later ones are accepted when body or timestamp
                        // differs: ("hi","t1") then ("hi","t1") is dropped, ("hi","t2") is shown.
                        if (previousMessage.equals("") && previousTimestamp.equals("")) {
                            if (message != null && timeStamp != null) {
                                previousMessage = message;
                                previousTimestamp = timeStamp;
                                previousGetMessageTimestamp = System.currentTimeMillis();

                                Messages messages = new Messages();
                                messages.setMessage_id(mMessageId);
                                messages.setMessage_body(message);
                                // Incoming rows use type 2; rows sent from here use type 1.
                                messages.setMessage_type(2);
                                messages.setMessage_date(timeStamp);
                                mMessageItemList.add(messages);
                                mAdapter.notifyDataSetChanged();
                                rcvMessage.smoothScrollToPosition(mMessageItemList.size() - 1);
                            }
                        } else if (!(previousMessage.equals(message)) || !(previousTimestamp.equals(timeStamp))) {
                            // A null message or timestamp still reaches here and updates this
                            // time, but the null check below keeps it out of the list.
                            previousGetMessageTimestamp = System.currentTimeMillis();

                            if (message != null && timeStamp != null) {
                                previousMessage = message;
                                previousTimestamp = timeStamp;

                                Messages messages = new Messages();
                                messages.setMessage_id(mMessageId);
                                messages.setMessage_body(message);
                                messages.setMessage_type(2);
                                messages.setMessage_date(timeStamp);
                                mMessageItemList.add(messages);
                                mAdapter.notifyDataSetChanged();
                                rcvMessage.smoothScrollToPosition(mMessageItemList.size() - 1);
                            }
                        }
                    }
                }
            }
        };
        // The receiver listens on the local "Mqtt Event" action. onResume registers it and
        // onPause unregisters it.
    }

	/**
	 * Only the gallery request code is handled, and only when the picker returned RESULT_OK with
	 * data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case ACTION_REQUEST_GALLERY:
				if (resultCode == RESULT_OK && data != null) {
					Uri selectedImage = data.getData();
					handleImage(selectedImage);
				}
				break;
		}
	}

	/**
	 * Offers the items from the attachment array; choosing index 0 opens the gallery picker, and
	 * other indexes do nothing.
	 */
	private void addAttachment() {
		String[] items = getResources().getStringArray(R.array.attachment_arrays);
		new MaterialDialog.Builder(this)

				.items(items)
				.itemsCallback(new MaterialDialog.ListCallback() {


					@Override
					public void onSelection(MaterialDialog dialog, View view,
											int which, CharSequence text) {

						switch (which) {
							case 0:
								sendFromGallery();
								break;
						}

					}

				}).show();

	}

	private void sendFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		Intent chooser = Intent.createChooser(intent,
				getString(R.string.profile_choosepicture));
		startActivityForResult(chooser, ACTION_REQUEST_GALLERY);
	}

	private void sendFromCamera() {

	}

	private void sendVideo() {

	}

	/**
	 * Samples and rotates the picked image to 75 by 75 and converts it to bytes; an IOException is
	 * logged.
	 */
	private void handleImage(Uri uri) {
		try {
			Bitmap image = Utils.handleSamplingAndRotationBitmap(this, uri, 75,
					75);
			byte[] data = Utils.convertBitmapToBytes(image);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Normalises the number with the stored country ISO and code, defaults "SG" and "65".
	 * prefIsCallActivityProcessing is set true before the call screen starts, so a second tap
	 * finds it set and starts nothing; init resets it to false.
	 */
	public void call(String number) {
		String currentCountryCode = mSettingsManager.getString("prefCountryCode", "65");
        String currentCountryISO = mSettingsManager.getString("prefCountryISO", "SG");

        formattedPhoneNumber = Utils.makeValidNanuNumber(number, currentCountryISO, currentCountryCode);

        String userContactNumber = mSettingsManager.getString("prefPhoneNumber", "");

        if (isNetworkAvailable()) {
            isCallActivityProcessing = mSettingsManager.getBoolean("prefIsCallActivityProcessing",false);

            if (!isCallActivityProcessing) {
                mSettingsManager.putBoolean("prefIsCallActivityProcessing", true);
                mSettingsManager.commit();

                // Calling one's own number clears the flag again and starts no call.
                if (userContactNumber.equals(formattedPhoneNumber)) {
                    mSettingsManager.putBoolean("prefIsCallActivityProcessing", false);
                    mSettingsManager.commit();
                } else {

                    Intent callActivityIntent = new Intent(this, CallActivityNew.class);
                    // NEW_TASK with CLEAR_TOP and BROUGHT_TO_FRONT reuses an existing call screen
                    // in its task rather than stacking another.
                    callActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    callActivityIntent.putExtra("TYPE", "OUTGOING");
                    callActivityIntent.putExtra("NANUTYPE", "NANU");
                    callActivityIntent.putExtra("PHONENUMBER", formattedPhoneNumber);
                    callActivityIntent.putExtra("CALLCONTACT_ID", (long) 0);
                    callActivityIntent.putExtra("CALLCONTACT_NAME", formattedPhoneNumber);
                    startActivity(callActivityIntent);
                }
            }
        } else {
            isCallButtonPressed = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.connection_offline));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Get the AlertDialog from create()
            AlertDialog alert = builder.create();
            alert.show();
        }
	}

    /**
     * Online, shows a dialog whose back key finishes this screen; the key listener returns true,
     * so the dialog consumes every key. Offline, it sets prefMqttConnectionSuccess and shows the
     * offline dialog.
     */
    private void processErrorAccessCode() {
        if (isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.error_accesscode));

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        try {
                            MessageActivity.this.finish();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }

                    return true;
                }
            });

            builder.setPositiveButton(getResources().getText(R.string.error_accesscode_reregister), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                        // Re-registering wipes the stored account values and flags before the
                        // tables are deleted and MQTT disconnects, then MainActivity and this
                        // screen are finished and onboarding starts in a new task.
                        mSettingsManager.putString("prefPhoneNumber", "");
                        mSettingsManager.putString("prefPassword", "");
                        mSettingsManager.putString("prefCredits", "0");
                        mSettingsManager.putString("prefCountryCode", "");
                        mSettingsManager.putString("prefCountryISO", "");
                        mSettingsManager.putString("prefCountry", "");
                        mSettingsManager.putString("prefRegPhoneNumber", "");
                        mSettingsManager.putString("prefSmsPin", "");
                        mSettingsManager.putString("prefDeviceToken", "");
                        mSettingsManager.putString("prefUniqueID", "");
                        mSettingsManager.putBoolean("prefIsFromDeactivateAccount", true);
                        mSettingsManager.putBoolean("appWelcome", false);
                        mSettingsManager.putBoolean("prefSetupIsComplete", false);
                        mSettingsManager.putInt("prefMessageCount", 0);
                        mSettingsManager.putBoolean("prefIsSameSender", true);
                        mSettingsManager.commit();

                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Cancels notification ids 0, 1, 2 and 0xdeadbeef.
                        mNotificationManager.cancel(0);
                        mNotificationManager.cancel(1);
                        mNotificationManager.cancel(2);
                        mNotificationManager.cancel(0xdeadbeef);

                        db.deleteTable();
                        db_recents.deleteTable();

                        try {
                            NanuMqtt.disconnect(MessageActivity.this);
                        } catch (Exception err) {
                            err.fillInStackTrace();
                        }

                        try {
                            System.gc();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                        MessageActivity.this.finish();

                        if (MainActivity.instance != null) {
                            try {
                                MainActivity.instance.finish();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        }

                        Intent intent = new Intent(MessageActivity.this, OnBoardActivity1.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        MessageActivity.this.finish();
                        startActivity(intent);
                    }
                }
            });

            AlertDialog alert = builder.create();

            try {
                alert.show();
            } catch (InflateException err) {
                err.printStackTrace();
            } catch (Exception err) {
                err.printStackTrace();
            }
        } else {
            mSettingsManager.putBoolean("prefMqttConnectionSuccess", true);
            mSettingsManager.commit();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.connection_offline));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Get the AlertDialog from create()
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * Dismissing here keeps the popup from staying attached to a window that is no longer visible.
     */
    @Override
    protected void onStop(){
        super.onStop();
        emojiconsPopup.dismiss();
    }

    /**
     * Returns a value from min to max inclusive: min 1 and max 6 give nextInt(6) plus 1, so 1 to
     * 6. With max below min the bound is zero or negative and nextInt throws
     * IllegalArgumentException.
     */
    public static int randInt(int min, int max) {
        Random rand = new Random();
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }

    /**
     * True when any network whose type name is WIFI or MOBILE, in any letter case, reports
     * connected; other types are ignored.
     */
    private boolean isNetworkAvailable() {
        boolean isConnectedWifi = false;
        boolean isConnectedMobileData = false;
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();

        for (NetworkInfo networkInfo : netInfo) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI"))
                if (networkInfo.isConnected()) {
                    isConnectedWifi = true;
                }
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                if (networkInfo.isConnected()) {
                    isConnectedMobileData = true;
                }
        }

        return isConnectedWifi || isConnectedMobileData;
    }

	/**
	 * Clears prefMsgActCurrentUser, cancels the toast, and unregisters the receiver, so no
	 * incoming message is added while the screen is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();

        if (mSettingsManager == null) {
            mSettingsManager = new SettingsManager(MessageActivity.this);
        }

        mSettingsManager.putString("prefMsgActCurrentUser", "");
        mSettingsManager.commit();

        if (mToast != null) {
            try {
                mToast.cancel();
                mToast = null;
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					mMqttEventReceiver);
		} catch (Exception err) {
            err.printStackTrace();
        }
	}

	/**
	 * Restores the current-user key, reloads messages from the database, and registers the
	 * receiver.
	 */
	@Override
	public void onResume() {
		super.onResume();

        if (mSettingsManager == null) {
            mSettingsManager = new SettingsManager(MessageActivity.this);
        }

        mSettingsManager.putString("prefMsgActCurrentUser", contactNumber);
        mSettingsManager.commit();
        getMessages();

        try {
            if (mMqttEventReceiver != null) {
                // Registers the receiver created in init. Before init has run it is null and is
                // skipped.
                LocalBroadcastManager.getInstance(this).registerReceiver(mMqttEventReceiver, new IntentFilter("Mqtt Event"));


            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

	@Override
	public void onPostResume() {
		super.onPostResume();
	}

	/**
	 * The ActionBar home button finishes this screen like back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Handle back press button in ActionBar
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * super.onBackPressed already finishes the activity; the flags are cleared so the static popup
	 * state does not carry into the next instance.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
        isSoftKeyboardOpen = false;
        isEmojiPopUpWindowOpen = false;
		finish();
	}

	/**
	 * The toast is cancelled and cleared before super so the static field does not keep this
	 * context.
	 */
	@Override
	public void onDestroy() {

        if (mToast != null) {
            try {
                mToast.cancel();
                mToast = null;
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        super.onDestroy();
    }

    /**
     * Linear scan that matches on both body and date string; every matching row gets the status
     * and its own change notification. Two rows "ok" sent in the same second both change. Rows or
     * arguments with null body or date are skipped.
     */
    public void updateMessageStatus(String message, String date, int status) {
        if (mMessageItemList != null) {
            for (int i = 0; i < mMessageItemList.size(); i++) {
                String messageBody = null;
                String messageDate = null;

                try {
                    messageBody = mMessageItemList.get(i).getMessage_body();
                    messageDate = mMessageItemList.get(i).getMessage_date();
                } catch (Exception err) {
                    err.printStackTrace();
                }

                if ((messageBody != null) && (message != null) && (messageDate != null) && (date != null)) {
                    if (messageBody.equals(message) && messageDate.equals(date)) {
                        mMessageItemList.get(i).setMessage_status(status);
                        mAdapter.notifyItemChanged(i);
                    }
                }
            }
        }
    }

    /**
     * Replaces the locale in the app resources configuration, so strings read after this call use
     * the stored language.
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Depth first, clears each background drawable's callback, then removes all children of each
     * group. rootView is set to null at the end of every level.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }

            ((ViewGroup) view).removeAllViews();
        }

        rootView = null;
    }

    // Releases references held by this activity
    public void deinit() {
        mSettingsManager = null;
        mToolbar = null;
        mLayoutManager = null;
        testFAB = null;
        group_members_list = null;
        mEdtNanuMessage = null;
        mMessageView = null;
        emojiconsPopup = null;
        mMqttEventReceiver = null;
        mMqttBroadcastManager = null;
        mInputMethodManager = null;
        txtBlank = null;
        mImvEmojiButton = null;
        mImvChatBg = null;
        mImvAttach = null;

        mImvMsgCallButton = null;
        callRate = null;
        mToast = null;
        resendHandler = null;
        messageActHandler = null;
        activityRootView = null;

        if (rootView != null) {
            try {
                unbindDrawables(rootView);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

}
