/*
 * Binds a list of recent-activity entries (calls, one-to-one messages, group messages and system
 * notifications) into RecyclerView rows and reacts to taps on them. onBindViewHolder fills each
 * row by event type, turning known fixed English server texts into localized string resources, and
 * attaches a click listener that starts a call, opens a chat or shows the notification. Long
 * clicks lead to createDialog or a delete confirmation, and both can end in deleteLog. The list
 * given to the constructor is held by reference and changed in place by deleteLog and
 * queryAdapter. The call throttle flag, the settings manager and the last formatted number are
 * static, so every adapter instance shares them.
 */
package com.rallanix.nanu.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.CallActivityNew;
import com.rallanix.nanu.activities.GroupMessageActivity;
import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.activities.MessageActivity;
import com.rallanix.nanu.authenticator.OnBoardActivity1;
import com.rallanix.nanu.database.GroupMessageSQLiteHelper;
import com.rallanix.nanu.database.MessagingSQLiteHelper;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.fragments.DialPadDialogFragment;
import com.rallanix.nanu.interfaces.OnGroupRequestNameListener;
import com.rallanix.nanu.interfaces.RecentsDeleteListener;
import com.rallanix.nanu.models.Contacts;
import com.rallanix.nanu.models.Recents2;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.NanuService;
import com.rallanix.nanu.utils.Utils;
import com.rallanix.nanu.utils.mqtt.MqttService;
import com.rallanix.nanu.utils.mqtt.NanuMqtt;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class RecentsAdapter2 extends RecyclerView.Adapter<RecentsAdapter2.RecentsViewHolder> {

	/**
	 * The constructor replaces this with the caller's list, which getItemCount, deleteLog and
	 * queryAdapter all use directly.
	 */
	private List<Recents2> mList = new ArrayList<Recents2>();
	/**
	 * Static and created lazily on the first call tap, then reused by every adapter instance.
	 */
	private static SettingsManager mSettingsManager;
	/**
	 * Re-entrance guard for queryAdapter: a nested call made while the loop runs on the same
	 * thread returns without doing anything.
	 */
	boolean isCalledFromObserver = false;
	/**
	 * Request code for the insert-contact activity started in addToContact; the host activity's
	 * onActivityResult receives it.
	 */
	public static final int INSERT_CODE = 202;

	private RecentsSQLiteHelper recentsSQLiteHelper;
	private MessagingSQLiteHelper messagingSQLiteHelper;

	private RecentsDeleteListener recentsDeleteListener;
	private Context ctx;
	private GroupMessageSQLiteHelper db_groups;

	/**
	 * Static debounce for call taps. It is false for 3 seconds after a call is started and true
	 * otherwise.
	 */
	private static boolean allowCall = true;
	private MaterialDialog materialDialog;
	/**
	 * Static and reset to null at the start of each call tap, so it never keeps a number from an
	 * earlier row.
	 */
	private static String formattedPhoneNumber;
	private static String callRate;
	/**
	 * Set only in processErrorAccessCode, from ctx cast to Activity.
	 */
	private Activity act;

	/**
	 * Opens the three database helpers on the given context. Several paths later cast ctx to
	 * Activity or MainActivity, so the context passed in needs to be one.
	 */
	public RecentsAdapter2(Context context, List<Recents2> mList,
			RecentsDeleteListener listener) {
		super();
		this.mList = mList;
		this.ctx = context;
		this.recentsDeleteListener = listener;

		recentsSQLiteHelper = new RecentsSQLiteHelper(ctx);
		messagingSQLiteHelper = new MessagingSQLiteHelper(ctx);
		db_groups = new GroupMessageSQLiteHelper(ctx);

	}

	@Override
	public RecentsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// getItemViewType returns the position, so RecyclerView treats every position as its own
		// view type and only reuses a holder for the same position. Every row inflates the same
		// call layout.
		i = getItemViewType(i);

		View recents_call = LayoutInflater
				.from(viewGroup.getContext())
				.inflate(R.layout.recents_list_item_call, viewGroup, false);
		// The holder constructor ignores its second argument, so the 101 has no effect on the row.
		RecentsViewHolder viewHolder = new RecentsViewHolder(recents_call,
				101);

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecentsViewHolder holder, int position) {
		// The whole bind is wrapped in one handler. An exception anywhere is printed and leaves
		// the row partly bound, possibly still showing data from a previous bind.
		try {
			// This is a final copy so that the anonymous callbacks below can capture the holder.
			final RecentsViewHolder HOLDER;
			HOLDER = holder;
			final Recents2 recents2 = mList.get(position);
			// For non-group rows Picasso loads the contact photo from this URI, falling back to
			// the empty-contact drawable when it is missing or fails to load.
			Uri contactUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI,
					recents2.getContact_id());

			// Group rows use a fixed image because their contact_id holds the group id, the same
			// value the name request below sends as the group.
			if (recents2.getEvent_type() == Recents2.EVENT_MESSAGE_GROUP) {
				holder.mAvatar.setImageResource(R.drawable.group_image);
			} else {
				Picasso.with(ctx).load(contactUri)
						.placeholder(R.drawable.empty_contact)
						.error(R.drawable.empty_contact).into(holder.mAvatar);
			}

			switch (recents2.getEvent_type()) {
			case Recents2.EVENT_CALL:
				// Call rows show the direction icon, while message and notification rows set it to
				// GONE. Visibility is set on every bind for this reason.
				if (holder.mRecentStatusIcon != null) {
					holder.mRecentStatusIcon.setVisibility(View.VISIBLE);
				}
				// A call type outside these four cases leaves the icon, name and detail unchanged
				// from whatever the holder showed before.
				switch (recents2.getCall_type()) {
				case Recents2.CALL_INCOMING:
					holder.mRecentStatusIcon
							.setImageResource(R.drawable.icon_incoming_call);
					holder.mRecentName.setText(recents2.getContact_name());
					holder.mRecentDetail.setText(ctx
							.getString(R.string.incoming_call));
					break;
				case Recents2.CALL_OUTGOING:
					holder.mRecentStatusIcon
							.setImageResource(R.drawable.icon_outgoing_call);
					holder.mRecentName.setText(recents2.getContact_name());
					holder.mRecentDetail.setText(ctx
							.getString(R.string.outgoing_call));
					break;
				case Recents2.CALL_MISSED:
					holder.mRecentStatusIcon
							.setImageResource(R.drawable.icon_missed_call);
					holder.mRecentName.setText(recents2.getContact_name());
					holder.mRecentDetail.setText(ctx
							.getString(R.string.missed_call));
					break;
				// A busy call reuses the missed-call icon but shows the cancelled-call text.
				case Recents2.CALL_BUSY:
					holder.mRecentStatusIcon
							.setImageResource(R.drawable.icon_missed_call);
					holder.mRecentName.setText(recents2.getContact_name());
					holder.mRecentDetail.setText(ctx
							.getString(R.string.cancelled_call));
					break;

				}
				break;
			case Recents2.EVENT_MESSAGE_SINGLE:

				if (holder.mRecentStatusIcon != null) {
					holder.mRecentStatusIcon.setVisibility(View.GONE);
				}
				// The number is shown when no contact name is stored.
				if (recents2.getContact_name() != null) {
					holder.mRecentName.setText(recents2.getContact_name());
				} else {
					holder.mRecentName.setText(recents2.getContact_number());
				}
				String messageBody = recents2.getText_message();
				// A fixed English auto-reply text from the server is swapped for its localized
				// resource. If getString fails, the original text stays.
				if(messageBody.contains("The person you have sent a message to does not have nanu v2 yet")){
					if(ctx!=null){
						try{
							messageBody = ctx.getString(R.string.message_autoreply);
						} catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				holder.mRecentDetail.setText(messageBody);
				break;


			case Recents2.EVENT_MESSAGE_GROUP:


				if (holder.mRecentStatusIcon != null) {
					holder.mRecentStatusIcon.setVisibility(View.GONE);
				}
				// An empty name and a null name both start a server request. With an empty name
				// the row stays blank until the callback; with null the callback also sets the
				// text directly.
				if (recents2.getContact_name() != null) {
					if (recents2.getContact_name().equals("")) {

						// The callback may run off the main thread, so view updates go through
						// runOnUiThread. This is why ctx must be an Activity here.
						NanuMqtt.requestGroupName(ctx, recents2.getContact_id(),new OnGroupRequestNameListener() {
							
							@Override
							public void onGroupNameRequestCompleted(String groupID, final String groupName) {
								recents2.setContact_name(groupName);
								recents2.setGroup_name(groupName);
								// groupID is parsed as a long, so a non-numeric id throws
								// NumberFormatException. The stored name is only written when
								// isGroupNameExist returns false.
								if(!db_groups.isGroupNameExist(Long.parseLong(groupID))){
									db_groups.updateGroupName(Long.parseLong(groupID), groupName);
								}
								
								((Activity) ctx).runOnUiThread(new Runnable() {
							        @Override
							        public void run() {
							    		// The holder may be bound to another position by the time
							    		// this runs. The notifyDataSetChanged that follows rebinds
							    		// every row from the model objects, which now carry the
							    		// name.
							    		HOLDER.mRecentName.setText(groupName);
							        }
							    });
								
								((Activity) ctx).runOnUiThread(new Runnable() {
							        @Override
							        public void run() {
							    		notifyDataSetChanged();
							        }
							    });
							}
						});

					}
				} else {
					//Perform Group Name Request from Server
					NanuMqtt.requestGroupName(ctx, recents2.getContact_id(), new OnGroupRequestNameListener() {
						
						@Override
						public void onGroupNameRequestCompleted(String groupID, final String groupName) {
							try{
								// Setting text from the callback thread can throw, so the error is
								// only printed; the UI-thread post below sets the same text again.
								HOLDER.mRecentName.setText(groupName);
							} catch(Exception e){
								e.printStackTrace();
							}
							recents2.setContact_name(groupName);
							recents2.setGroup_name(groupName);
							if(!db_groups.isGroupNameExist(Long.parseLong(groupID))){
								db_groups.updateGroupName(Long.parseLong(groupID), groupName);
							}
							
							((Activity) ctx).runOnUiThread(new Runnable() {
						        @Override
						        public void run() {
						    		HOLDER.mRecentName.setText(groupName);
						        }
						    });
							
							((Activity) ctx).runOnUiThread(new Runnable() {
						        @Override
						        public void run() {
						    		notifyDataSetChanged();
						        }
						    });
						
						
						
						}
					});
				}

				// The group events arrive as English sentences and are mapped to localized
				// templates whose "xx" is replaced by the extracted name. For example, "group Trip
				// created" gives the name "Trip", which fills the group_created template.
				String message = recents2.getText_message();

				if (message != null && message.startsWith("group ")
						&& message.endsWith(" created")) {
					String groupName = message;
					groupName = groupName.replace("group ", "");
					groupName = groupName.replace(" created", "");
					
					if(ctx!=null){
						message = ctx.getString(R.string.group_created);
						message = message.replace("xx",groupName);
					}
					
				}
				
				// The exact "you left the group" is tested before the contains check, so the
				// user's own event gets its own string. "Ann left the group" strips to "Ann" for
				// the left_group template.
				if(message!=null){
					if (message.equals("you left the group")) {
						if(ctx!=null){
							message = ctx.getString(R.string.you_left_group);
						}
						
					} else if (message.contains("left the group")) {
						
						String groupMember = message;
						groupMember = groupMember.replace(" left the group",
								"");
					
						if(ctx!=null){
							message = ctx.getString(R.string.left_group);
							message = message.replace("xx",groupMember);
						} 
						
					}
				}
				
				// These pattern blocks run one after another on the same variable, so a later
				// block tests the text produced by an earlier one.
				if(message!=null){
					if (message.equals("you are removed from the group")) {
						if(ctx!=null){
							message = ctx.getString(R.string.you_are_removed_from_group);
						}
						
					} else if (message.contains("removed from the group")) {
						
						String groupMember = message;
						groupMember = groupMember.replace(" removed from the group",
								"");
					
						if(ctx!=null){
							message = ctx.getString(R.string.removed_from_group);
							message = message.replace("xx",groupMember);
						} 
						
					}
				}
				
				
				// This follows the same shape as the left and removed blocks: an exact "you"
				// sentence first, then a member name stripped from the suffix.
				if(message!=null){					
					if (message.equals("you are added to the group")) {
						if(ctx!=null){
							message = ctx.getString(R.string.you_are_added_to_group);
						}
						
					} else if (message.contains("added to the group")) {
						String groupMember = message;
						groupMember = groupMember.replace(" added to the group",
								"");
						if(ctx!=null){
							message = ctx.getString(R.string.added_to_group);
							message = message.replace("xx",groupMember);
						} 
					}
				}
				
				// Only the member form exists for joins; there is no separate "you joined" string.
				if (message != null
						&& message.contains("joined the group")) {
					String groupMember = message;
					groupMember = groupMember.replace(" joined the group", "");
					if(ctx!=null){
						message = ctx.getString(R.string.joined_the_group);
						message = message.replace("xx",groupMember);
					}
					
				}

				// The model name can still be empty or null here until a pending name request
				// completes.
				holder.mRecentName.setText(recents2.getContact_name());
				holder.mRecentDetail.setText(message);

				break;
				
				
				
			case Recents2.EVENT_NOTIFICATION:

				if (holder.mRecentStatusIcon != null) {
					holder.mRecentStatusIcon.setVisibility(View.GONE);
				}
				
				String notificationMessage = recents2.getNotification_message();
				
				// A null notification message throws here. The outer handler catches it and the
				// row stays partly bound.
				if(recents2.getNotification_message().equals("welcome to nanu!")){
					notificationMessage = ctx.getString(R.string.message_welcome);
				} 
				
				
				
				
				String prefixCreditsMessage = notificationMessage
						.replace("congratulations! you earned ", "");
				prefixCreditsMessage = prefixCreditsMessage.replace(
						" nanu-out credit(s). happy calling.", "");
				// This strips the fixed earned-credits prefix and suffix so only the amount
				// remains. A message for 5 credits becomes "5", which then replaces xx in
				// notification_creditsmessage.
				String nanuCredits = notificationMessage.replace(
						"congratulations! you earned ", "");
				nanuCredits = nanuCredits.replace(
						" nanu-out credit(s). happy calling.", "");

				String compareString = "";
				// substring(0, 15) is 15 characters, the length of "congratulations", so the test
				// passes only when the message starts with that word. The length guard avoids
				// StringIndexOutOfBoundsException on shorter messages.
				if (notificationMessage.length() >= 15) {
					compareString = notificationMessage.substring(0, 15);

				}

				if (compareString.equals("congratulations")) {
					notificationMessage = ctx.getString(R.string.notification_creditsmessage).replace("xx",nanuCredits);
				}
				// These are independent ifs applied in order, not else-ifs. Each test sees the
				// text left by the previous ones, so the last match decides the result.
				if(notificationMessage.contains("please enjoy 20 nanu-out credits")){
					notificationMessage = ctx.getString(R.string.notification_twentycreditsfree);
				}
				if(notificationMessage.contains("please enjoy your free 30 nanu-out credits")){
					notificationMessage = ctx.getString(R.string.notification_fiftycreditsfree);
				}
				if(notificationMessage.contains("here is 50 nanu-out credits to call your family and friends")){
					notificationMessage = ctx.getString(R.string.notification_birthday);
				}
				if(notificationMessage.contains("here is 20 nanu-out credits to call your family and friends")){
					notificationMessage = ctx.getString(R.string.notification_birthday_twenty);
				}
				if(notificationMessage.contains("please enjoy your free 50 nanu-out credits")){
					notificationMessage = ctx.getString(R.string.notification_birthday);
				}
				if(notificationMessage.contains("please enjoy your free 20 nanu-out credits")){
					notificationMessage = ctx.getString(R.string.notification_birthday_twenty);
				}
				// The reminder variant puts the localized title, two line separators and then the
				// body together.
				if(notificationMessage.contains("want to earn more free credits")){
					if(notificationMessage.contains("nanu reminder")){
						notificationMessage = ctx.getString(R.string.notification_earncredits_title) + System.getProperty("line.separator") + System.getProperty("line.separator")
						+ ctx.getString(R.string.notification_earncredits);
					} else {
						notificationMessage = ctx.getString(R.string.notification_earncredits);
					}
				}
				
				if(notificationMessage.contains("The person you have sent a message to does not have nanu v2 yet")){
					if(ctx!=null){
						try{
							notificationMessage = ctx.getString(R.string.message_autoreply);
						} catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				
				holder.mRecentName.setText(recents2.getContact_name());
				holder.mRecentDetail.setText(notificationMessage);
				
				break;
				
			}

			// If getDateTime throws, the row shows an empty time instead of failing the bind.
			String tempTime = "";
			try {
				tempTime = recents2.getDateTime();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (HOLDER.mRecentDateTime != null) {
					HOLDER.mRecentDateTime.setText(tempTime);
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
			
			
			
			// A new listener is set on every bind. It captures this row's model, while pos comes
			// from the holder at click time.
			holder.setClickListener(new RecentsViewHolder.ClickListener() {

				@Override
				public void onClick(View v, int pos, boolean isLongClick) {
					// A long click on a notification offers only deletion. Every other type gets
					// the option menu from createDialog.
					if (isLongClick) {
						final int posList = pos;
						if(recents2.getEvent_type()!=Recents2.EVENT_NOTIFICATION){
							createDialog(recents2, pos);
						} else {
							new MaterialDialog.Builder(ctx).content(R.string.delete_log).positiveText(R.string.call_terminateyes).positiveColorRes(R.color.nanu_orange).negativeText(R.string.verification_no).negativeColorRes(R.color.nanu_orange).callback(new MaterialDialog.ButtonCallback() {
	                            @Override
	                            public void onPositive(MaterialDialog dialog) {
	                                super.onPositive(dialog);
	                                // deleteLog removes the list entry by position and the
	                                // database row by the id given here.
	                                deleteLog(recents2.getContact_id(), posList);
	                            }
	
	                            @Override
	                            public void onNegative(MaterialDialog dialog) {
	                                super.onNegative(dialog);
	                            }
	                        }).build().show();
						}
					} else {
						switch (recents2.getEvent_type()) {
						case Recents2.EVENT_CALL:
							if (mSettingsManager == null) {
								mSettingsManager = new SettingsManager(ctx);
							}

							// This shared preference flag blocks a second call start while one is
							// in progress. In this adapter it is set to true just below and
							// cleared only when no call is started.
							if (!mSettingsManager.getBoolean(
									"prefIsCallActivityProcessing", false)) {
								if (allowCall) {
									if (isNetworkAvailable()) {
										// Re-allow calls after a short delay
										Handler handler = new Handler();
										handler.postDelayed(new Runnable() {
											public void run() {
												try {
													allowCall = true;
												} catch (Exception err) {
													err.printStackTrace();
												}
											}
										}, 3000);

										allowCall = false;

										mSettingsManager.putBoolean(
												"prefIsCallActivityProcessing",
												true);
										mSettingsManager.commit();

										int callEvent = recents2
												.getEvent_type();
										String userContact = mSettingsManager
												.getString("prefPhoneNumber",
														"");
										String countryISO = mSettingsManager
												.getString("prefCountryISO",
														"SG");
										String countryCode = mSettingsManager
												.getString("prefCountryCode",
														"65");

										formattedPhoneNumber = null;
										if (recents2.getContact_number() != null) {
											// Keeps digits and whitespace, then drops the
											// whitespace: "+65 1234 5678" becomes "6512345678".
											// When the contact number is null, no number is set
											// and no call starts.
											formattedPhoneNumber = recents2
													.getContact_number()
													.replaceAll("[^0-9\\s]", "");
											formattedPhoneNumber = formattedPhoneNumber
													.replaceAll("\\s+", "");
										}

										// No call is started when the number is null or equals the
										// user's own stored number. In that case the processing
										// flag is cleared so that later taps are not blocked.
										if (formattedPhoneNumber != null && !userContact
												.equals(formattedPhoneNumber)) {

											Intent callActivityIntent = new Intent(
													ctx,
													CallActivityNew.class);
											// FLAG_ACTIVITY_NEW_TASK is needed when ctx is not an
											// Activity. CLEAR_TOP brings an existing call screen
											// forward instead of stacking another one.
											callActivityIntent
													.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
											callActivityIntent.putExtra(
													"TYPE", "OUTGOING");

											callActivityIntent.putExtra(
													"NANUTYPE", "NANU");
											callActivityIntent.putExtra(
													"PHONENUMBER",
													formattedPhoneNumber);
											// The contact id extra is always 0 here, and the
											// display name extra is the formatted number itself.
											callActivityIntent.putExtra(
													"CALLCONTACT_ID",
													Long.parseLong(Long
															.toString(0)));
											callActivityIntent
													.putExtra(
															"CALLCONTACT_NAME",
															formattedPhoneNumber);
											ctx.startActivity(callActivityIntent);
										} else {
											mSettingsManager
													.putBoolean(
															"prefIsCallActivityProcessing",
															false);
											mSettingsManager.commit();
										}

									} else {
										// The offline case only shows a dismissible alert.
										// allowCall and the processing flag are left unchanged.
										AlertDialog.Builder builder = new AlertDialog.Builder(
												ctx);
										builder.setMessage(ctx
												.getString(R.string.connection_offline));
										builder.setPositiveButton(
												ctx.getString(R.string.ok),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												});
										AlertDialog alert = builder.create();
										alert.show();
									}
								}
							}
							break;
						case Recents2.EVENT_MESSAGE_SINGLE:
							// Whitespace is removed from the stored number in the model itself
							// before it is used in the extras and the contact lookup.
							recents2.setContact_number(recents2.getContact_number().replaceAll("\\s+",""));
							Intent intent = new Intent(ctx,
									MessageActivity.class);
							
							// This is the same message_type value that sendMessage uses for
							// one-to-one chats.
							intent.putExtra("message_type", 102);
							intent.putExtra("messages",
									String.valueOf(recents2.getContact_number()));
							intent.putExtra("recipient_number",
									recents2.getContact_number());
							intent.putExtra("recipient_name",
									recents2.getContact_name());
							intent.putExtra("contact_number",
									recents2.getContact_number());

							// When the number matches a device contact, "messages" and
							// "recipient_id" become the contact id, overriding the number put
							// above.
							Contacts temp = Utils.SearchContact(ctx,
									recents2.getContact_number());
							if (temp != null) {
								intent.putExtra(
										"messages",
										String.valueOf(temp.getContactID()));
								intent.putExtra(
										"recipient_id",
										String.valueOf(temp.getContactID()));
							} else {
								// Both branches put the same extras, so without a matching contact
								// the name and id both become the number whether or not the stored
								// name equals it.
								if (!recents2.getContact_number().equals(
										recents2.getContact_name())) {
									intent.putExtra("recipient_name",
											recents2.getContact_number());
									intent.putExtra(
											"recipient_id",
											String.valueOf(recents2
													.getContact_number()));
								} else if (recents2.getContact_number().equals(
										recents2.getContact_name())) {
									intent.putExtra("recipient_name",
											recents2.getContact_number());
									intent.putExtra(
											"recipient_id",
											String.valueOf(recents2
													.getContact_number()));
								}

							}
							ctx.startActivity(intent);
							break;


						case Recents2.EVENT_MESSAGE_GROUP:

							Intent groupIntent = new Intent(ctx,
									GroupMessageActivity.class);
							groupIntent.putExtra("message_type",
									103);
							groupIntent.putExtra("group_id",
									recents2.getContact_id());
							groupIntent
									.putExtra("group_name", recents2.getContact_name());
							ctx.startActivity(groupIntent);
							break;
							
							
							
						case Recents2.EVENT_NOTIFICATION:
							
								// Only notifications whose sender equals the localized sender
								// string open a dialog. Any other sender does nothing on tap.
								String notificationSender = recents2.getContact_name();
								String notificationMsg = recents2.getNotification_message();
								
								if(notificationSender.equals(ctx.getString(R.string.nanu))){
									
									// The welcome text gets a plain dialog. Other texts go through
									// a rewrite like the one in onBindViewHolder, but this list
									// matches the longer full-sentence phrases and has no free 50
									// or 20 checks, so a row and its dialog can show different
									// text.
									if(notificationMsg.equals("welcome to nanu!")){
										notificationMsg = ctx.getString(R.string.message_welcome);
										new MaterialDialog.Builder(ctx).title(notificationSender).titleColorRes(R.color.nanu_orange).content(notificationMsg).neutralText(ctx.getString(R.string.ok)).neutralColorRes(R.color.nanu_orange).show();
									} else {
									
									String prefixCreditsMessage = notificationMsg
											.replace("congratulations! you earned ", "");
									prefixCreditsMessage = prefixCreditsMessage.replace(
											" nanu-out credit(s). happy calling.", "");
									String nanuCredits = notificationMsg.replace(
											"congratulations! you earned ", "");
									nanuCredits = nanuCredits.replace(
											" nanu-out credit(s). happy calling.", "");

									String compareString = "";
									if (notificationMsg.length() >= 15) {
										compareString = notificationMsg.substring(0, 15);

									}

									if (compareString.equals("congratulations")) {
										notificationMsg = ctx.getString(R.string.notification_creditsmessage).replace("xx",nanuCredits);
									}
									if(notificationMsg.contains("thank you for downloading nanu, please enjoy 20 nanu-out credits")){
										notificationMsg = ctx.getString(R.string.notification_twentycreditsfree);
									}
									if(notificationMsg.contains("thank you for downloading nanu, please enjoy your free 30 nanu-out credits")){
										notificationMsg = ctx.getString(R.string.notification_fiftycreditsfree);
									}
									if(notificationMsg.contains("here is 50 nanu-out credits to call your family and friends")){
										notificationMsg = ctx.getString(R.string.notification_birthday);
									}
									if(notificationMsg.contains("here is 20 nanu-out credits to call your family and friends")){
										notificationMsg = ctx.getString(R.string.notification_birthday_twenty);
									}
									if(notificationMsg.contains("want to earn more free credits")){
										if(notificationMsg.contains("nanu reminder")){
											notificationMsg = ctx.getString(R.string.notification_earncredits_title) + System.getProperty("line.separator") + System.getProperty("line.separator")
											+ ctx.getString(R.string.notification_earncredits);
										} else {
											notificationMsg = ctx.getString(R.string.notification_earncredits);
										}
									}
									
									if(notificationMsg.contains("The person you have sent a message to does not have nanu v2 yet")){
										if(ctx!=null){
											try{
												notificationMsg = ctx.getString(R.string.message_autoreply);
											} catch(Exception e){
												e.printStackTrace();
											}
										}
									}
									
									String notificationActions = recents2.getNotification_actions();
									
									// The rewritten text and the stored notification actions are
									// handed to Utils.showNotificationDialog.
									Utils.showNotificationDialog(ctx,notificationSender,notificationMsg,notificationActions);
									}
								}
								break;
							
						}
					}
				}
			});
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * This scans every network the ConnectivityManager reports and returns true if any network
	 * typed WIFI or MOBILE is connected. Other types are ignored, and an empty array gives false.
	 */
	private boolean isNetworkAvailable() {
		boolean available = true;
		boolean wifi = false;
		boolean data = false;

		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					wifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					data = true;
		}
		if (wifi == true || data == true) {
			available = true;
		} else {
			available = false;
		}
		return available;
	}

	/**
	 * The holder looks up its views once, forwards both clicks and long clicks to the
	 * ClickListener set by onBindViewHolder, and does nothing until one is set.
	 */
	public static class RecentsViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener {

		private TextView mRecentName, mRecentDateTime, mRecentDetail;

		private ImageView mRecentStatusIcon, mAvatar;

		private ClickListener clickListener;

		public RecentsViewHolder(View itemView, int viewType) {
			super(itemView);

			mRecentStatusIcon = (ImageView) itemView
					.findViewById(R.id.imgCallStatusIcon);
			mAvatar = (ImageView) itemView.findViewById(R.id.imvRecentAvatar);

			mRecentName = (TextView) itemView.findViewById(R.id.txtName);
			mRecentDateTime = (TextView) itemView.findViewById(R.id.txtDateTime);
			mRecentDetail = (TextView) itemView.findViewById(R.id.txtDetails);

			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);

		}

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				// getPosition is read at click time, so the position reflects any later insertions
				// or removals.
				clickListener.onClick(v, getPosition(), false);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (clickListener != null) {
				clickListener.onClick(v, getPosition(), true);
			}
			// Returning true consumes the long press, so the ordinary click is not also delivered.
			return true;
		}

		public void setClickListener(ClickListener clickListener) {
			this.clickListener = clickListener;
		}

		public static interface ClickListener {
			public void onClick(View v, int pos, boolean isLongClick);

		}

	}

	/**
	 * This broadcasts the database-update action. When ctx is null it tries NanuService's context
	 * and then the MqttService instance, and it sends nothing if both fail.
	 */
	private void sendBroadcast() {

		Intent i = new Intent("com.rallanix.nanu.DBUpdates");
		if (ctx == null) {
			try{
				ctx = NanuService.getContext();
			} catch (Exception e){
				e.printStackTrace();
			}
			if(ctx==null){
				try{
					ctx = MqttService.getInstance();
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		if (ctx != null) {

			ctx.sendBroadcast(i);
		}
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	/**
	 * The menu array depends on whether the number matches a device contact. Group rows override
	 * that choice, and group rows the user has left get a shorter array. The selection index is
	 * mapped to actions in the callbacks below.
	 */
	private void createDialog(final Recents2 recents2, final int position) {

		String[] mChoicesList = null;

		Contacts temp = Utils.SearchContact(ctx,
				recents2.getContact_number());
		if (temp != null) {
			mChoicesList = ctx.getResources().getStringArray(
					R.array.recentdialogarray2);
		} else {
			mChoicesList = ctx.getResources().getStringArray(
					R.array.recentdialogarray);
		}

		if (recents2.getEvent_type() == Recents2.EVENT_MESSAGE_GROUP) {
			mChoicesList = ctx.getResources().getStringArray(
					R.array.recentdialogarraygroup);
			if (recents2.getText_message() != null && recents2.getText_message().contains("you left the group")) {
				mChoicesList = ctx.getResources().getStringArray(
						R.array.recentdialogarraygroupleft);
			}
		}

		// Any earlier menu is hidden before the field is replaced. Errors from hiding are ignored.
		if (materialDialog != null) {
			try {
				materialDialog.hide();
			} catch (Exception e1) {

			}
		}

		if (recents2.getEvent_type() == Recents2.EVENT_MESSAGE_GROUP) {
			// The left-group menu has only one action, delete at index 0.
			if (recents2.getText_message() != null && recents2.getText_message().contains("you left the group")) {
				materialDialog = new MaterialDialog.Builder(ctx)
						.title(recents2.getContact_name())
						.titleColorRes(R.color.nanu_orange)
						.items(mChoicesList)
						.itemsCallback(new MaterialDialog.ListCallback() {
							@Override
							public void onSelection(MaterialDialog dialog,
									View view, int which, CharSequence text) {
								switch (which) {
								case 0:
									deleteLog(recents2.getContact_id(),
											position);
									break;
								}
							}
						}).build();
			} else {
				materialDialog = new MaterialDialog.Builder(ctx)
						.title(recents2.getContact_name())
						.titleColorRes(R.color.nanu_orange)
						.items(mChoicesList)
						.itemsCallback(new MaterialDialog.ListCallback() {
							@Override
							public void onSelection(MaterialDialog dialog,
									View view, int which, CharSequence text) {
								// For an active group, index 0 opens the group chat and index 1
								// deletes the entry.
								switch (which) {
								case 0:
									sendMessageGroup(recents2);
									break;
								case 1:
									deleteLog(recents2.getContact_id(),
											position);
									break;

								}
							}
						}).build();
			}
		} else {
			materialDialog = new MaterialDialog.Builder(ctx)
					.title(recents2.getContact_name())
					.titleColorRes(R.color.nanu_orange).items(mChoicesList)
					.itemsCallback(new MaterialDialog.ListCallback() {
						@Override
						public void onSelection(MaterialDialog dialog,
								View view, int which, CharSequence text) {
							// Both non-group arrays share this index mapping, so their entries
							// must keep the order edit and call, message, delete, add contact.
							switch (which) {
							case 0:
								editBeforeCalling(recents2.getContact_number());
								break;
							case 1:
								sendMessage(recents2);
								break;
							case 2:
								deleteLog(recents2.getContact_id(), position);
								break;
							case 3:
								addToContact(recents2.getContact_number());
								break;
							}
						}
					}).build();

		}
		materialDialog.show();

	}

	/**
	 * Shows a dialog that cannot be dismissed with Back. onKey returns true for every key, and
	 * Back finishes the activity. The re-register button wipes the stored account and setup
	 * preferences, cancels the listed notifications, deletes the recents and messaging tables,
	 * disconnects the MQTT client and restarts at the onboarding screen in a new task.
	 */
	private void processErrorAccessCode() {
		act = (Activity) ctx;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(ctx.getResources().getString(
				R.string.error_accesscode));
		

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
					try{
						act.finish();
					} catch(Exception err){
						err.printStackTrace();
					}
					
				}
				return true;
			}
		});

		builder.setPositiveButton(ctx.getResources().getText(
				R.string.error_accesscode_reregister),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (dialog != null) {

							try {
								dialog.dismiss();
							} catch (Exception err) {
								err.printStackTrace();
							}
							final SettingsManager settingsManager = new SettingsManager(
									ctx);
							// Clearing these keys and setting prefSetupIsComplete to false makes
							// the app treat the device as unregistered.
							settingsManager.putString("prefPhoneNumber", "");
							settingsManager.putString("prefPassword", "");
							settingsManager.putString("prefCredits", "");
							settingsManager.putString("prefCountryCode", "");
							settingsManager.putString("prefCountryISO", "");
							settingsManager.putString("prefCountry", "");
							settingsManager.putString("prefRegPhoneNumber", "");
							settingsManager.putString("prefSmsPin", "");
							settingsManager.putString("prefDeviceToken", "");
							settingsManager.putString("prefUniqueID", "");
							settingsManager.putBoolean("prefIsFromDeactivateAccount", true);
							settingsManager.putBoolean("appWelcome", false);
							settingsManager.putBoolean("prefSetupIsComplete", false);
							settingsManager.putInt("prefMessageCount", 0);
							settingsManager.putBoolean("prefIsSameSender", true);
							settingsManager.commit();

							NotificationManager mNotificationManager = (NotificationManager) act
									.getSystemService(Context.NOTIFICATION_SERVICE);
							mNotificationManager.cancel(0);
							mNotificationManager.cancel(1);
							mNotificationManager.cancel(2);
							mNotificationManager
									.cancel(-559038737);

							// Only the recents and messaging tables are deleted; the group table
							// helper is not touched here.
							recentsSQLiteHelper.deleteTable();
							messagingSQLiteHelper.deleteTable();

							try {
								NanuMqtt.disconnect(ctx);
							} catch (Exception err) {
								err.fillInStackTrace();
							}

							try {
								System.gc();
							} catch (Exception err) {
								err.printStackTrace();
							}
							
							act.finish();

							Intent intent = new Intent(act,
									OnBoardActivity1.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							act.finish();
							act.startActivity(intent);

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

	}

	/**
	 * The insert-contact screen is opened prefilled with the number. ctx must be a MainActivity
	 * because the result is requested through it with INSERT_CODE.
	 */
	private void addToContact(String number) {
		// Creates a new Intent to insert a contact
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		// Sets the MIME type to match the Contacts Provider
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		// Inserts a phone number
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		// This extra asks the contacts app to close after saving and return to the caller.
		intent.putExtra("finishActivityOnSaveCompleted", true);

		((MainActivity) ctx).startActivityForResult(intent, INSERT_CODE);

	}

	/**
	 * The list entry is removed by position and the database row by id, and the listener is told
	 * the entry was deleted. An out-of-range pos leaves the list unchanged (a negative one throws
	 * inside remove and is caught), but the database row is still deleted.
	 */
	private void deleteLog(long id, int pos) {
		if(mList!=null){
			try{
			if(pos<mList.size()){
				mList.remove(pos);	
			}
			} catch(Exception err){
				err.printStackTrace();
			}
		}
		notifyDataSetChanged();
		recentsDeleteListener.recentEntryDeleted();

		// A new helper is created here rather than using the recentsSQLiteHelper field.
		RecentsSQLiteHelper db = new RecentsSQLiteHelper(ctx);
		db.deleteRow(id);

		Toast.makeText(ctx, ctx.getString(R.string.entry_deleted),
				Toast.LENGTH_SHORT).show();

	}

	/**
	 * Opens the dial-pad dialog prefilled with the number so it can be edited before calling. ctx
	 * must be an Activity to get its FragmentManager.
	 */
	private void editBeforeCalling(String number) {
		FragmentManager fm = ((Activity) ctx).getFragmentManager();
		DialPadDialogFragment dialPadDialogFragment = DialPadDialogFragment
				.newInstance("dial_pad", number);
		dialPadDialogFragment.show(fm, "fragment_dialpad");

	}

	/**
	 * Unlike the tap path, whitespace is not stripped from the number, and recipient_id is set
	 * only when a device contact matches.
	 */
	private void sendMessage(Recents2 rec) {
		Intent intent = new Intent(ctx, MessageActivity.class);
		intent.putExtra("messages", rec.getContact_number());
		intent.putExtra("recipient_number", rec.getContact_number());
		intent.putExtra("recipient_name", rec.getContact_name());
		intent.putExtra("contact_number", rec.getContact_number());
		Contacts temp = Utils.SearchContact(ctx, rec.getContact_number());
		
		intent.putExtra("message_type", 102);

		if (temp != null) {
			String temContactId = String.valueOf(temp.getContactID());
			intent.putExtra("messages", temContactId);
			intent.putExtra("recipient_id", temContactId);
		}

		ctx.startActivity(intent);
	}

	/**
	 * Puts the same extras as a tap on a group row: type 103, the group id from contact_id, and
	 * the name.
	 */
	private void sendMessageGroup(Recents2 recents2) {
		Intent groupIntent = new Intent(ctx, GroupMessageActivity.class);
		
		groupIntent.putExtra("message_type", 103);
		groupIntent.putExtra("group_id", recents2.getContact_id());
		groupIntent.putExtra("group_name", recents2.getContact_name());
		
		ctx.startActivity(groupIntent);
	}

	/**
	 * Brings the in-memory list in line with the database and contacts, and skips notification
	 * rows. It changes the model objects but does not notify the adapter itself.
	 */
	public void queryAdapter() {
		if (!isCalledFromObserver) {
			isCalledFromObserver = true;

			// Update Call Recents details with database
			for (int i = 0; i < mList.size(); i++) {
				if(mList.get(i).getEvent_type()!=Recents2.EVENT_NOTIFICATION){
					// A contact id of 0 means no contact is linked. notFoundOnRecents is called
					// with the stored name and row id, and its result is discarded.
					if (mList.get(i).getContact_id() == Long.parseLong("0")) {
						recentsSQLiteHelper.notFoundOnRecents(
								ctx, mList.get(i).getContact_name(),
								mList.get(i).getId());
					} else if (String.valueOf(mList.get(i).getContact_id())
							.equals(mList.get(i).getContact_name())) {
	
						Recents2 recents2 = recentsSQLiteHelper.notFoundOnRecents(
								ctx, mList.get(i).getContact_name(),
								mList.get(i).getId());
	
						if (recents2 != null) {
							// Update Messaging Details
							messagingSQLiteHelper.updateMessageIDFromRecents(String.valueOf(recents2
											.getContact_id()), mList.get(i).getContact_name());
	
							// Update ListView
							mList.get(i).setContact_id(recents2.getContact_id());
							mList.get(i).setContact_name(
									recents2.getContact_name());
						}
					} else {
						// Group rows are skipped because their contact_id is a group id, not a
						// device contact.
						if (mList.get(i).getContact_number() != null && mList.get(i).getEvent_type()!=Recents2.EVENT_MESSAGE_GROUP) {
	
							Recents2 recents1 = recentsSQLiteHelper
									.getUpdateForContact(
											ctx,
											mList.get(i).getContact_id(),
											mList.get(i).getContact_number());
	
							if (recents1 != null) {
								mList.get(i).setContact_name(
										recents1.getContact_name());
								mList.get(i).setContact_number(
										recents1.getContact_number());
							}
						}
					}
				}
			}
			isCalledFromObserver = false;
		}
	}

	@Override
	public int getItemCount() {
		// This counts the same list that deleteLog shrinks, so the count drops as soon as an entry
		// is removed.
		return mList.size();
	}

}
