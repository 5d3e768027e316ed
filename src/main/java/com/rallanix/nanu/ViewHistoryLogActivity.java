/*
 * Shows one call-history entry as a contact screen, with buttons to open an SMS, place a
 * voice-only SIP call, or text an invite, and a menu to star, unstar or edit the matching device
 * contact. The static name and contact fields hold the entry: onCreate fills them from the launch
 * extras, onActivityResult replaces them after an edit, and onResume reads name back from the
 * title to refresh the mobile and work numbers. Calls use the shared NanuService account and
 * SipManager endpoint, with NanuService.currentCall as the busy flag. Invite SMS results come back
 * as a SENT broadcast, which sentReceiver shows as a toast between registration in onCreate and
 * removal in onDestroy.
 */
package com.rallanix.nanu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallanix.nanu.activities.CallActivityNew;
import com.rallanix.nanu.utils.NanuService;
import com.rallanix.nanu.utils.SipManager;
import com.rallanix.nanu.utils.sip.SipCall;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;

public class ViewHistoryLogActivity extends ActionBarActivity{

	private TextView txtContactNumber, txtContactName, txtContactWorkNumber;
	static final int EDIT_CONTACT_REQUEST = 1;
	/**
	 * Static, so the value outlives this instance; a launch without extras keeps whatever name an
	 * earlier instance left here.
	 */
	private static String name = "";
	/**
	 * Number of the shown entry, also static; the menu lookups search the contacts provider with
	 * it.
	 */
	public static String contact="";
	private LinearLayout layoutWorkNumberTitle, layoutWorkNumber;
	private Menu menu;
	private Typeface tfLight;
	private String fontPathLight = "fonts/HelveticaNeueLTStd-Lt.otf";
	/**
	 * Action shared by the PendingIntent in sendSMSInvite and the receiver filter in onCreate,
	 * which is how send results reach sentReceiver.
	 */
	private static String SENT = "SMS_SENT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			name = extras.getString("name");
			contact = extras.getString("contact");
		}
		
		// The title matters beyond display: onResume reads name back from it.
		setTitle(name);
		getSupportActionBar().setIcon(R.drawable.tab_history_icon_selected);
		setContentView(R.layout.viewcontact);
		
		tfLight = Typeface.createFromAsset(getAssets(),fontPathLight);
		// Registered here and removed in onDestroy, so SMS results only show while this screen
		// exists.
		registerReceiver(sendBroadcastReceiver, new IntentFilter(SENT));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		txtContactNumber=(TextView) findViewById(R.id.phoneNumber);
		txtContactNumber.setTypeface(tfLight);
		txtContactNumber.setText(contact);
		txtContactNumber.setTypeface(tfLight);

		txtContactWorkNumber=(TextView) findViewById(R.id.workNumber);
		txtContactWorkNumber.setTypeface(tfLight);
		layoutWorkNumber = (LinearLayout) findViewById(R.id.layoutWorkNumber);
		layoutWorkNumberTitle = (LinearLayout) findViewById(R.id.layoutWorkNumberTitle);
		// The work rows stay hidden unless onResume finds a work-type phone row whose display name
		// equals name.
		layoutWorkNumber.setVisibility(View.GONE);
		layoutWorkNumberTitle.setVisibility(View.GONE);
		
		txtContactName=(TextView) findViewById(R.id.contactName);
		txtContactName.setText(name);
		txtContactName.setTypeface(tfLight);


		ImageButton btnMessaging = (ImageButton) findViewById(R.id.btnMessage);

		btnMessaging.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Bundle extras = getIntent().getExtras();

				if (extras != null) 
				{
					extras.getString("name");
					extras.getString("contact");
				}

				// Whitespace is stripped, so a shown "+1 555 0100" becomes "sms:+15550100"; the
				// ACTION_VIEW intent leaves composing to whatever messaging app handles it.
				String formattedPhoneNumber = txtContactNumber.getText().toString();
				formattedPhoneNumber = formattedPhoneNumber.replaceAll("\\s+","");


				Intent sendIntent = new Intent(Intent.ACTION_VIEW);         
				sendIntent.setData(Uri.parse("sms:"+formattedPhoneNumber));
				startActivity(sendIntent);

			}

		});

		ImageButton btnDialContact = (ImageButton) findViewById(R.id.btnCall);
		btnDialContact.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Bundle extras = getIntent().getExtras();

				if (extras != null) 
				{
					extras.getString("name");
					extras.getString("contact");
				}

				String phoneNumber = txtContactNumber.getText().toString();

				// A click while NanuService.currentCall is set does nothing, so only one outgoing
				// call is started at a time.
				if(NanuService.currentCall==null)
				{
					String formattedPhoneNumber = phoneNumber.replaceAll("\\s+","");

					String uriServer = NanuService.currentAccount.cfg.getRegConfig().getRegistrarUri();
					String buddy_uri = "sip:" + formattedPhoneNumber + uriServer.replace("sip:","@");

					Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+buddy_uri);

					ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

					boolean isConnected = false;

					// Connecting networks count as available, so a call can be tried while a link
					// is still coming up.
					if ((wifi != null && wifi.isConnectedOrConnecting()) || (mobile != null && mobile.isConnectedOrConnecting())) 
					{
						isConnected = true;
					}

					if(isConnected)
					{
						Log.v("com.rallanix.com", "Network Available");

						// Choose the Opus bandwidth variants to favour based on the connection type
						try
						{
							// Wi-Fi wins when both links are up; in the else branch mobile is
							// non-null, because isConnected was only set true when one of the two
							// was up.
							if(wifi != null && wifi.isConnectedOrConnecting())
							{
								// In pjsua2 a priority of 0 disables a codec and higher values are
								// preferred. On Wi-Fi the 16000 Hz variant is preferred, the 8000
								// Hz one is the fallback and the 24000 Hz one is off.
								SipManager.ep.codecSetPriority("opus2g/8000/1",(short) 135);
								SipManager.ep.codecSetPriority("opus3g/16000/1",(short) 150);
								SipManager.ep.codecSetPriority("opus4g/24000/1",(short) 0);
							}
							else
							{
								int networkTypeID = mobile.getSubtype();

								switch (networkTypeID) 
								{

								// Slowest mobile links: only the 8000 Hz variant stays enabled.
								case TelephonyManager.NETWORK_TYPE_GPRS:
								case TelephonyManager.NETWORK_TYPE_EDGE:
								case TelephonyManager.NETWORK_TYPE_CDMA:
								case TelephonyManager.NETWORK_TYPE_1xRTT:
								case TelephonyManager.NETWORK_TYPE_IDEN:
								{
									SipManager.ep.codecSetPriority("opus2g/8000/1",(short) 135);
									SipManager.ep.codecSetPriority("opus3g/16000/1",(short) 0);
									SipManager.ep.codecSetPriority("opus4g/24000/1",(short) 0);
									break;
								}
								// Middle-speed mobile links enable the 8000 and 16000 Hz variants,
								// preferring 16000.
								case TelephonyManager.NETWORK_TYPE_UMTS:
								case TelephonyManager.NETWORK_TYPE_EVDO_0:
								case TelephonyManager.NETWORK_TYPE_EVDO_A:
								case TelephonyManager.NETWORK_TYPE_HSPA:
								case TelephonyManager.NETWORK_TYPE_EVDO_B:
								{
									SipManager.ep.codecSetPriority("opus2g/8000/1",(short) 135);
									SipManager.ep.codecSetPriority("opus3g/16000/1",(short) 150);
									SipManager.ep.codecSetPriority("opus4g/24000/1",(short) 0);
									break;
								}
								// Fastest listed links enable all three, preferring 24000 Hz (155
								// beats 150 and 135).
								case TelephonyManager.NETWORK_TYPE_HSDPA:
								case TelephonyManager.NETWORK_TYPE_HSUPA:
								case TelephonyManager.NETWORK_TYPE_LTE:
								case TelephonyManager.NETWORK_TYPE_EHRPD:
								case TelephonyManager.NETWORK_TYPE_HSPAP:
								{
									SipManager.ep.codecSetPriority("opus2g/8000/1",(short) 135);
									SipManager.ep.codecSetPriority("opus3g/16000/1",(short) 150);
									SipManager.ep.codecSetPriority("opus4g/24000/1",(short) 155);
									break;
								}

								// Subtypes not listed above are handled like the slowest links.
								default:
								{
									SipManager.ep.codecSetPriority("opus2g/8000/1",(short) 135);
									SipManager.ep.codecSetPriority("opus3g/16000/1",(short) 0);
									SipManager.ep.codecSetPriority("opus4g/24000/1",(short) 0);
									break;
								} 

								}
							}
						}
						catch(Exception err)
						{

						}


						SipCall call = null;
						try {
							call = new SipCall(NanuService.currentAccount, -1, false);
						} catch (Exception e1) {
						}
						CallOpParam prm = new CallOpParam();

						CallSetting opt = prm.getOpt();

						// One audio stream and no video, so the call is voice only.
						opt.setAudioCount(1);
						opt.setVideoCount(0);

						try 
						{
							call.makeCall(buddy_uri, prm);
						} 
						catch (Exception e) 
						{
							// On failure the busy flag is cleared and the method returns before
							// the call screen opens, so the user can press call again.
							NanuService.currentCall = null;
							Toast.makeText(ViewHistoryLogActivity.this, "Call could not be placed", Toast.LENGTH_SHORT).show();
							return;
						}

						// The busy flag is set only after makeCall succeeded; it is the flag
						// checked before any new call is placed.
						NanuService.currentCall = call;

						showCallActivity();

					}
					else
					{
						Log.v("com.rallanix.com", "Network Unavailable");
					}
				}
			}
		});

		ImageButton btnInvite = (ImageButton) findViewById(R.id.btnInvite);
		btnInvite.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Bundle extras = getIntent().getExtras();
				if (extras != null) 
				{
					extras.getString("name");
					// This re-reads the number from the launch extras; the invite itself goes to
					// the number currently shown.
					contact = extras.getString("contact");
				}

				// setCancelable(false) means only Confirm or Cancel closes the prompt, and only
				// Confirm sends the SMS.
				new AlertDialog.Builder(v.getContext()).setMessage("Do you want to share Nanu to your friend via SMS?").setCancelable(false).setPositiveButton("Confirm", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						sendSMSInvite(txtContactNumber.getText().toString());
					}

				}).setNegativeButton("Cancel",null).show();
			}
		});

	}



	private void showCallActivity()
	{
		Intent intent = new Intent(this,CallActivityNew.class);
		// CLEAR_TOP brings an existing call screen in this task to the front and finishes anything
		// above it, instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	BroadcastReceiver sendBroadcastReceiver = new sentReceiver();	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu is about to show. If no contact row matches, isStarred stays ""
		// and neither branch below changes the icon.
		String lookupKey="",isStarred="";

		// PhoneLookup filters contacts by phone number; among the rows it returns, the first whose
		// display name equals name (ignoring case) is used, so a number shared by several contacts
		// resolves by name.
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact));

		Cursor cur = getContentResolver().query(contactUri, null, null, null, null);

		try 
		{
			if (cur.moveToFirst()) 
			{
				do 
				{   
					int nameColumnID = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);

					Boolean nameMatches = cur.getString(nameColumnID).equalsIgnoreCase(name);

					if(nameMatches)   
					{
						int curInt = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

						lookupKey = cur.getString(curInt);

						curInt = cur.getColumnIndex(ContactsContract.Contacts.STARRED);
						isStarred = cur.getString(curInt);

						break;
					}
				} while (cur.moveToNext());
			}
		} catch (Exception e) 
		{
			System.out.println(e.getStackTrace());
		}
		finally
		{
			if (cur != null) cur.close();
		}
		Log.v("com.rallanix.nanu", ">>>>>>>>>>>> isStarred: "+isStarred);

		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
		ContentValues values = new ContentValues();

		String[] fv = new String[1];
		fv[0] = name;

		// STARRED is read as text, "0" or "1". Item 0 of the inflated menu is the favourite item
		// whose icon shows the state.
		if(isStarred.equals("0"))
		{			
			menu.getItem(0).setIcon(R.drawable.menu_favorite);
		}
		else if(isStarred.equals("1"))
		{
			menu.getItem(0).setIcon(R.drawable.menu_favorite_starred);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		// Re-queries the provider instead of trusting the icon, so the toggle acts on the stored
		// state even if it changed in another app.
		case  R.id.menu_favorite:
		{
			String lookupKey="",isStarred="";

			Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact));

			Cursor cur = getContentResolver().query(contactUri, null, null, null, null);

			try 
			{
				if (cur.moveToFirst()) 
				{
					do 
					{   
						int nameColumnID = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);

						Boolean nameMatches = cur.getString(nameColumnID).equalsIgnoreCase(name);

						if(nameMatches)   
						{
							int curInt = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

							lookupKey = cur.getString(curInt);

							curInt = cur.getColumnIndex(ContactsContract.Contacts.STARRED);
							isStarred = cur.getString(curInt);
							break;
						}
					} while (cur.moveToNext());
				}
			} catch (Exception e) 
			{
				System.out.println(e.getStackTrace());
			}
			finally
			{
				if (cur != null) cur.close();
			}
			Log.v("com.rallanix.nanu", ">>>>>>>>>>>> isStarred: "+isStarred);

			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
			ContentValues values = new ContentValues();

			String[] fv = new String[1];
			fv[0] = name;

			if(isStarred.equals("0"))
			{
				values.put(ContactsContract.Contacts.STARRED, 1);		
				// Writes the opposite STARRED value to the contact found by lookup key, limited to
				// rows whose display name equals name, then swaps the icon at once without waiting
				// for the menu to be prepared again.
				getContentResolver().update(uri, values, ContactsContract.Contacts.DISPLAY_NAME+"= ?", fv);
				item.setIcon(R.drawable.menu_favorite_starred);
			}
			else if(isStarred.equals("1"))
			{
				values.put(ContactsContract.Contacts.STARRED, 0);
				getContentResolver().update(uri, values, ContactsContract.Contacts.DISPLAY_NAME+"= ?", fv);
				item.setIcon(R.drawable.menu_favorite);
			}
		}
		return true;
		case R.id.menu_edit:
		{
			String lookupKey="";

			Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact));
			Cursor cur = getContentResolver().query(contactUri, null, null, null, null);

			try 
			{
				if (cur.moveToFirst()) 
				{
					do 
					{   
						int nameColumnID = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);

						Boolean nameMatches = cur.getString(nameColumnID).equalsIgnoreCase(name);

						if(nameMatches)   
						{
							int curInt = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
							lookupKey = cur.getString(curInt);
							break;
						}
					} while (cur.moveToNext());
				}
			} catch (Exception e) 
			{
				System.out.println(e.getStackTrace());
			}
			finally
			{
				if (cur != null) cur.close();
			}

			// An empty key means no contact had both this number and this name, so no edit screen
			// is opened.
			if (lookupKey == null || lookupKey.length() == 0)
			{
				Toast.makeText(this, "Contact not found", Toast.LENGTH_SHORT).show();
				return true;
			}

			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
			Intent editIntent = new Intent(Intent.ACTION_EDIT);
			editIntent.putExtra("contactID", "test");

			// lookupContact turns the lookup key into the contact's current URI, since a contact's
			// row id can change over time.
			Uri res = ContactsContract.Contacts.lookupContact(getContentResolver(), uri);


			editIntent.setDataAndType(res, "vnd.android.cursor.item/contact");
			// Build.VERSION.SDK is the API level as a string. Above API 14 this extra asks the
			// contacts editor to return here after saving.
			if (Integer.valueOf(android.os.Build.VERSION.SDK) > 14)
				editIntent.putExtra("finishActivityOnSaveCompleted", true);

			// Request code 6 is the value onActivityResult checks to handle the edit result.
			startActivityForResult(editIntent, 6);
		}
		return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.v("com.rallanix.com", ">>>>>>>>>>>>>>> onactivityresult: "+requestCode+" "+resultCode);

		// Only a successful return from the edit launched with request code 6 is handled; any
		// other result is just passed to the superclass.
		if(requestCode==6)
		{
			if(resultCode==RESULT_OK)
			{
				Uri uri = data.getData();
				Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>> uri: " + uri);

				String contactName="",contactNumber="";

				// First reads the edited contact's display name, then looks up its data rows by
				// that exact name.
				Cursor cursor = getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},null, null, null);
				if (cursor.moveToFirst()) 
				{

					int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
					contactName = cursor.getString(nameIdx);

					String[] projection = new String[] 
							{
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							ContactsContract.CommonDataKinds.Phone.MIMETYPE,
							};

					Cursor numbercursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,projection, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" = ?", new String[]{contactName},null);

					if (numbercursor.moveToFirst()) 
					{
						int NumberDataColumn = numbercursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE);
						int NumberColumn = numbercursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

						do {
							// Get the field values


							String numbers = numbercursor.getString(NumberDataColumn);
							// Only rows with the phone MIME type hold numbers. Each match
							// overwrites contactNumber, so with several numbers the last row
							// returned wins. formatNumber applies the device locale's formatting.
							if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(numbers)) 
							{
								String phoneNumber = numbercursor.getString(numbercursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								contactNumber = PhoneNumberUtils.formatNumber(phoneNumber);
							}
						} while (numbercursor.moveToNext());
					}
					numbercursor.close();
				}
				cursor.close();

				Log.v("com.rallanix.com", ">>>>>>>>>>>>>>> contactName: "+contactName);
				Log.v("com.rallanix.com", ">>>>>>>>>>>>>>> contactNumber: "+contactNumber);

				// Updating the statics and the title keeps the menu lookups and the next onResume
				// in step with the edited name and number.
				name = contactName;
				contact = contactNumber;

				setTitle(name);
				txtContactNumber = (TextView) findViewById(R.id.phoneNumber);
				txtContactNumber.setText(contactNumber);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() 
	{		
		super.onResume();
		// Hidden again on every resume so a work number found earlier does not linger if it is no
		// longer present.
		layoutWorkNumber.setVisibility(View.GONE);
		layoutWorkNumberTitle.setVisibility(View.GONE);

		// Scans every phone row on the device, sorted by name, for exact, case-sensitive
		// display-name matches, unlike the case-insensitive matching used by the menu.
		Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,null,null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME +" ASC");

		Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>> before name: " + name);
		// The title is the source of truth here; onCreate and onActivityResult both set it.
		name = getTitle().toString();
		Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>> after name: " + name);

		while(phones.moveToNext())
		{
			int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

			switch(type)
			{
			// For a contact with several mobile numbers, the last matching row decides the number
			// shown.
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:                    
				String curName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

				if(curName.equals(name))
				{
					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					txtContactNumber.setText(phoneNumber);
					String isStarred = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.STARRED));

				}
				break;
			// A matching work-type row fills the work number and reveals both work rows.
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				String workName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

				if(workName.equals(name))
				{
					String workNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					txtContactWorkNumber.setText(workNumber);
					layoutWorkNumber.setVisibility(View.VISIBLE);
					layoutWorkNumberTitle.setVisibility(View.VISIBLE);
					Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>> work number: " + workNumber);
				}

				break;

			}

		}
		phones.close();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
		// that is caught and logged so finishing the activity is not interrupted.
		try
		{
			unregisterReceiver(sendBroadcastReceiver);
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.viewcontact_menu, menu);
		return true;
	}
	
	class sentReceiver extends BroadcastReceiver
	{          
		@Override
		public void onReceive(Context context, Intent arg1)
		{
			// getResultCode returns the code the SMS manager set for the sent PendingIntent. The
			// four error codes below all give the same toast; any other code shows nothing.
			switch (getResultCode())
			{   
			case Activity.RESULT_OK:
				Toast.makeText(getBaseContext(), "Message Sent", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Toast.makeText(getBaseContext(), "Message not sent", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				Toast.makeText(getBaseContext(), "Message not sent", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				Toast.makeText(getBaseContext(), "Message not sent", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				Toast.makeText(getBaseContext(), "Message not sent", Toast.LENGTH_SHORT).show();
				break;
			}
		} 
	}  

	private void sendSMSInvite(String referredPhoneNumber)
	{
		// Request code 0 and no flags, so every invite reuses an equal PendingIntent for the SENT
		// action.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,new Intent(SENT), 0);

		String str_phone[] = NanuService.currentAccount.cfg.getIdUri().replace("sip:","").split("@");

		String referralPhoneHumber = str_phone[0];

		// Only the referred number is URI-encoded, so "+1 555 0100" is sent as
		// "%2B1%20555%200100"; the referrer part is put in as it is.
		String downloadLink = "http://203.0.113.10/InviteContact.php?referrer="+referralPhoneHumber+"&referred="+Uri.encode(referredPhoneNumber);

		SmsManager sms = SmsManager.getDefault();

		String message = "Hey, I started using Nanu. It lets you call and text for free. Try it! "+downloadLink;

		// Sent as a single text with only a sent-status intent and no delivery intent, so
		// sentReceiver reports sending, not delivery.
		sms.sendTextMessage(referredPhoneNumber, null, message, sentPI, null);

	}
}
