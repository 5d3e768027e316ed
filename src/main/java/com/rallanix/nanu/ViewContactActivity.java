/*
 * Shows one phone contact with a call button for each of its numbers, and runs each tap through a
 * check of whether that number belongs to an app user before offering call or invite choices.
 * onCreate copies the intent extras into static fields. The options menu later reads those fields
 * to find the contact's lookup key, then either toggles its starred flag or opens the system
 * editor, and the editor's result overwrites the same fields. A tap checks connectivity and
 * normalizes the number, then checkNanuContact tries a local SQLite cache and falls back to a
 * network lookup behind a spinner. processNanuContact fills a shared choice dialog and shows it
 * once per tap, guarded by a static flag.
 */
package com.rallanix.nanu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallanix.nanu.restservice.NetworkService;
import com.rallanix.nanu.restservice.NetworkTask;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.authenticator.OnBoardActivity1;
import com.rallanix.nanu.activities.CallActivityNew;
import com.rallanix.nanu.preferences.OldSettingsManager;
import com.rallanix.nanu.utils.NanuService;
import com.rallanix.nanu.utils.Utils;

import io.branch.referral.Branch;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Most per-contact state is static, so it outlives one instance and is shared by every instance of
 * this screen. A new onCreate only replaces the fields whose extras are present.
 */
public class ViewContactActivity extends ActionBarActivity {

	/**
	 * Created fresh in every onCreate, replacing the handler of any earlier instance.
	 */
	public static ContactHandler contactHandler;
	/**
	 * Comma-separated list of the contact's numbers. onCreate splits it into buttons, and the menu
	 * handlers pass the whole string, encoded, as the phone lookup filter.
	 */
	public static String contact = "";
	private static String name = "";
	private static String appStatus = "false";
	private TextView txtContactName;
	private ImageViewRounded imgContactPhoto;
	private static Bitmap contactPhoto;
	/**
	 * Content URI string of the contact photo, or null when the extras carry none, in which case
	 * the layout's default image stays.
	 */
	private static String photoURI = null;
	private Menu menu;
	/**
	 * Action name shared by the receiver filter registered in onCreate and the broadcast
	 * PendingIntent built in sendSMSInvite, so send results come back to sentReceiver.
	 */
	private static String SENT = "SMS_SENT";
	private BroadcastReceiver sendBroadcastReceiver = new sentReceiver();
	private Typeface tfLight;
	private String fontPathLight = "fonts/HelveticaNeueLTStd-Lt.otf";
	/**
	 * Local store of numbers already known to belong to app users, read before any network lookup
	 * and written when a lookup confirms a user.
	 */
	private NanuContactSQLiteHelper nanuContactSQLiteHelper;
	/**
	 * One spinner is shared between checkNanuContact, its network callback and the 30-second
	 * timer. Each path nulls the field after dismissing it, so the null checks keep a dialog from
	 * being closed twice.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Number last passed to processNanuContact. The dialog buttons read it when clicked, not when
	 * created, so they always use the latest checked number.
	 */
	private static String userNumber = "";
	/**
	 * Pending contact lookup request, kept so that processNanuContact can cancel it once the
	 * choice dialog has been handled.
	 */
	private NetworkTask networkTask = null;
	/**
	 * One-shot gate: a button tap sets it, and processNanuContact clears it after showing the
	 * dialog. Later calls for the same tap only refresh the dialog's contents.
	 */
	private static boolean isDialogSelectEnabled = false;
	private static Dialog dialogSelect = null;
	static final int EDIT_CONTACT_REQUEST = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.viewcontact);

		// A missing toolbar view, or a failure to install it, is only logged; the activity keeps
		// the action bar it already has.
		try {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> contact: " + contact);

		// Runs after setSupportActionBar so that, when a toolbar exists, the icon and up button go
		// on it.
		getSupportActionBar().setIcon(R.drawable.tab_contacts_icon_selected);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// With no extras, name, contact, appStatus and photoURI keep the values of a previous
		// instance because they are static.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			name = extras.getString("name");
			contact = extras.getString("contact");
			appStatus = extras.getString("appStatus");
			photoURI = extras.getString("photoURI");
		}

		// Change activity title to name of the contact
		setTitle(name);

		OldSettingsManager settingsManager = OldSettingsManager.getInstance();
		settingsManager.setMainContext(ViewContactActivity.this);

		// The cache helper and the handler exist before any button can be tapped, since the click
		// path reaches checkNanuContact, which uses the helper.
		nanuContactSQLiteHelper = new NanuContactSQLiteHelper(this);
		contactHandler = new ContactHandler();

		// Light font loaded from assets and applied to the contact name below.
		tfLight = Typeface.createFromAsset(getAssets(), fontPathLight);

		// Register for SMS sent receiver
		registerReceiver(sendBroadcastReceiver, new IntentFilter(SENT));

		// Clears any gate left set by a previous instance, so that no dialog appears until a
		// button is tapped.
		isDialogSelectEnabled = false;
		txtContactName = (TextView) findViewById(R.id.contactName);
		txtContactName.setText(name);
		txtContactName.setTypeface(tfLight);

		imgContactPhoto = (ImageViewRounded) findViewById(R.id.list_image);

		// Any failure to decode the photo is logged, including running out of memory. The view
		// then keeps its default image.
		if (photoURI != null) {
			try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(photoURI));
				imgContactPhoto.setImageBitmap(bitmap);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		// Whitespace is stripped from each number before it becomes a button label. For example,
		// "+65 9123 4567,555 1234" yields the buttons "+6591234567" and "5551234".
		if (contact != null && contact.length() > 0)
		{
			String[] contactNumbers = contact.split(",");
			
			LinearLayout ll = (LinearLayout) findViewById(R.id.layoutCallNumberButtons);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			// Each number gets its own button, wrapped in its own horizontal layout and appended
			// to the vertical container in order.
			for (int i = 0; i < contactNumbers.length; i++)
			{
				Button contactButton = new Button(this);
				String formattedPhoneNumber = contactNumbers[i].replaceAll("\\s+", "");
				contactButton.setText(formattedPhoneNumber);
				contactButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_icon, 0, 0, 0);
				contactButton.setGravity(Gravity.RIGHT);
				contactButton.setTextSize(25.0f);
				contactButton.setTextColor(getApplication().getResources().getColor(R.color.white));
				contactButton.setBackgroundResource(R.drawable.contactbutton_colorstate);
				
				LinearLayout contactBtnLinearLayout = new LinearLayout(this);
				// The container is set to vertical so the wrapped buttons stack one under another.
				ll.setOrientation(LinearLayout.VERTICAL);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// A 1-pixel top margin leaves a thin gap between consecutive buttons.
				layoutParams.setMargins(0, 1, 0, 0);
				contactBtnLinearLayout.addView(contactButton, layoutParams);
				
				ll.addView(contactBtnLinearLayout,lp);
				
				// On a tap, the number is only checked when a network is connected or connecting.
				// Otherwise the same offline alert appears for both a missing and an inactive
				// network.
				contactButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
			            NetworkInfo netInfo = cm.getActiveNetworkInfo(); 
			            if (netInfo != null) 
			            { 
			                if(netInfo.isConnectedOrConnecting()) 
			                { 
								// The number comes from the button label, so the
								// whitespace-stripped form shown on screen is what gets converted.
								Button b = (Button) v;
								String phoneNumber = b.getText().toString();
								// These defaults apply when the settings hold no country yet.
								String currentCountryCode = OldSettingsManager.getString("prefCountryCode", "65");
								String currentCountryISO = OldSettingsManager.getString("prefCountryISO", "SG");
								String currentCountry = OldSettingsManager.getString("prefCountry", "Singapore");

								// An empty result means the number could not be made valid; the
								// tap then does nothing, and the gate and dialog are left
								// untouched.
								String nanuNumber = Utils.makeValidNanuNumber(phoneNumber, currentCountryISO, currentCountryCode);
								Log.v("com.rallanix.nanu", ">>>>>>>>> nanuNumber: " + nanuNumber);
								if (nanuNumber.length() > 0) 
								{
									// The gate is set before the check so that processNanuContact,
									// reached either directly or from the network callback, shows
									// the dialog for this tap.
									isDialogSelectEnabled = true;
									checkNanuContact(nanuNumber);
									
								}	
			                } 
			                else 
			                { 
			                    AlertDialog.Builder builder = new AlertDialog.Builder(ViewContactActivity.this);
			                    builder.setMessage(
			                    "You appear to be offline. Please check your internet connection."
			                    );
			                    builder.setPositiveButton(
			                    getString(android.R.string.ok),
			                        new DialogInterface.OnClickListener() {
			                            public void onClick(DialogInterface dialog, int which) {
			                                dialog.dismiss();
			                            }
			                        }
			                    );
			                    AlertDialog alert = builder.create();
			                    alert.show();
			                }   
			            }
			            else
			            { 
			                AlertDialog.Builder builder = new AlertDialog.Builder(ViewContactActivity.this);
			                builder.setMessage(
			                "You appear to be offline. Please check your internet connection."
			                );
			                builder.setPositiveButton(
			                getString(android.R.string.ok),
			                    new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int which) {
			                            dialog.dismiss();
			                        }
			                    }
			                );
			                AlertDialog alert = builder.create();
			                alert.show();
			            }	
					}
				});
			}
		}

	}


	// Hides the given dialog after the given delay
	public void timerDelayRemoveDialog(long time, final ProgressDialog d){ 
		// The Handler is bound to the calling thread's looper, here the UI thread, so hide() runs
		// on that thread after the delay in milliseconds.
		new Handler().postDelayed(new Runnable() { 
			public void run() { 
				if (d != null)
				{
					try
					{
						// hide() leaves the dialog object intact, so the network callback can
						// still dismiss it later.
						d.hide(); 
					}
					catch (Exception err)
					{
						err.printStackTrace();
					}
				}
			} 
		}, time); 
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP makes an existing call screen in the task come to the front and
	 * removes the activities above it.
	 */
	private void showCallActivity() {
		Intent intent = new Intent(ViewContactActivity.this, CallActivityNew.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(intent);
	}	

	/**
	 * Places the call through NanuService. The caller chooses whether the number carries a leading
	 * plus.
	 */
	private void startCall(String userPhoneNumber) {
		NanuService.connectCall(userPhoneNumber, ViewContactActivity.this);
	}

	/**
	 * Syncs the favorite icon with the contact's current starred flag each time the menu is
	 * prepared. The code treats item 0 of viewcontact_menu as the favorite item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		String lookupKey = "";
		String isStarred = "";
		// The whole contact string, commas included, is encoded as the phone-lookup filter.
		Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact));
		Cursor cur = null;
		try
		{
			cur = getContentResolver().query(contactUri, null, null, null, null);
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		

		// The cursor stays null when the query threw, and the icon is then left as it is.
		if(cur != null)
		{
			try
			{
				if (cur.moveToFirst()) 
				{
					do 
					{
						String cur_name = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
						// Among the contacts matching the number, the first whose display name
						// equals name, ignoring case, supplies the lookup key and starred flag.
						if (cur_name.equalsIgnoreCase(name)) 
						{
							int curInt = cur.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY);
							lookupKey = cur.getString(curInt);
							curInt = cur.getColumnIndex(ContactsContract.PhoneLookup.STARRED);
							isStarred = cur.getString(curInt);
							break;
						}
					} while (cur.moveToNext());                    
				}
			}
			catch(Exception e)
			{ 
				System.out.println(e.getStackTrace()); 
			} 
			finally
			{
				cur.close();           
			}                  
		}   

		Log.v("com.rallanix.nanu", ">>>>>>>>>>>> isStarred: " + isStarred);

		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
		ContentValues values = new ContentValues();
		String[] fv = { name };

		// STARRED is read as text, "0" or "1". With no matching row, isStarred stays empty and
		// neither icon is set.
		if (isStarred.equals("0"))
		{
			menu.getItem(0).setIcon(R.drawable.menu_favorite);
		}
		else if (isStarred.equals("1"))
		{
			menu.getItem(0).setIcon(R.drawable.menu_favorite_starred);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {

		// menu navigate back button
		case android.R.id.home:
			finish();
			return true;
			
		// The starred flag is queried again rather than cached, so the toggle acts on the
		// provider's current value.
		case R.id.menu_favorite:
			String lookupKey = "";
			String isStarred = "";
			Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact));

			// A null cursor throws at moveToFirst inside the try; the exception is caught there,
			// isStarred stays empty, and nothing is updated.
			Cursor cur = getContentResolver().query(contactUri, null, null, null, null);

			try{ 
				if (cur.moveToFirst()) {
					do {
						String cur_name = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
						if (cur_name.equalsIgnoreCase(name)) {
							int curInt = cur.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY);
							lookupKey = cur.getString(curInt);
							curInt = cur.getColumnIndex(ContactsContract.PhoneLookup.STARRED);
							isStarred = cur.getString(curInt);
							break;
						}
					} while (cur.moveToNext());
				}
			} catch(Exception e){ System.out.println(e.getStackTrace()); } finally { if (cur != null) cur.close(); }

			Log.v("com.rallanix.nanu", ">>>>>>>>>>>> isStarred: " + isStarred);

			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
			ContentValues values = new ContentValues();
			String[] fv = { name };

			// if contact is not starred yet, star it
			if (isStarred.equals("0"))
			{
				// Flag "0" becomes 1 and flag "1" becomes 0, each updated on the lookup URI and
				// limited to rows whose display name equals name; any other value leaves the
				// contact unchanged.
				values.put(ContactsContract.Contacts.STARRED, 1);
				getContentResolver().update(uri, values, ContactsContract.Contacts.DISPLAY_NAME + "= ?", fv);
				item.setIcon(R.drawable.menu_favorite_starred);
			}
			else if (isStarred.equals("1"))// de-select starred
			{
				values.put(ContactsContract.Contacts.STARRED, 0);
				getContentResolver().update(uri, values, ContactsContract.Contacts.DISPLAY_NAME + "= ?", fv);
				item.setIcon(R.drawable.menu_favorite);
			}
			return true;
			
		// Finds the lookup key the same way as the favorite case, then opens the system contact
		// editor on that contact.
		case R.id.menu_edit:
			
			String lookupKey2 = "";
			Uri contactUri2 = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact));

			Cursor cur2 = getContentResolver().query(contactUri2, null, null, null, null);

			try{ 
				if (cur2.moveToFirst()) {
					do {
						String cur_name = cur2.getString(cur2.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
						if (cur_name.equalsIgnoreCase(name)) {
							int curInt = cur2.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY);
							lookupKey2 = cur2.getString(curInt);
							break;
						}
					} while (cur2.moveToNext());
				}
			} catch(Exception e){ System.out.println(e.getStackTrace()); } finally { if (cur2 != null) cur2.close(); }

			// The editor opens only when a matching contact was found.
			if (lookupKey2 != null && lookupKey2.length() > 0)
			{
				Uri uri2 = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey2);
				Intent editIntent = new Intent(Intent.ACTION_EDIT);
				editIntent.putExtra("contactID", "test");
				// Resolves the lookup URI to the contact's current content URI, which serves as
				// the edit intent's data.
				Uri res = ContactsContract.Contacts.lookupContact(getContentResolver(), uri2);
				editIntent.setDataAndType(res, Contacts.CONTENT_ITEM_TYPE);
				// Build.VERSION.SDK is the API level as text. Above 14, the extra asks the
				// contacts editor to finish after saving and return here.
				if (Integer.valueOf(Build.VERSION.SDK) > 14)
					editIntent.putExtra("finishActivityOnSaveCompleted", true);
				// Request code 6 is the value onActivityResult checks for.
				startActivityForResult(editIntent, 6);
			}
			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.v("com.rallanix.com", ">>>>>>>>>>>>>>> onactivityresult: " + requestCode + " " + resultCode);

		// Only results from the editor are handled, and only when it returned RESULT_OK.
		if (requestCode == 6)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Uri uri = data.getData();
				Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>> uri: " + uri);
				
				String contactName = "";
				String contactNumber = "";
				
				// The first query reads the display name of the returned contact URI. A name is
				// needed to select its data rows below.
				Cursor cursor = getContentResolver().query(uri, new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
				if(cursor.moveToFirst()){
				   int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				   contactName = cursor.getString(columnIndex);
				   
				   String[] projection = new String[] {
							ContactsContract.Data.DISPLAY_NAME,
						    ContactsContract.CommonDataKinds.Phone.NUMBER,
						    ContactsContract.Data.MIMETYPE
					};

					// Data rows are matched by display name, and only phone rows count. Each phone
					// row overwrites contactNumber, so with two numbers the last row returned
					// wins.
					String selection = ContactsContract.Data.DISPLAY_NAME + " = ?";
					String[] selectionArgs = new String[] { contactName };
					// The first cursor is closed before the variable is reused for the data query.
					cursor.close();
					cursor = this.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);

					if (cursor.moveToFirst()) 
					{
						int mimeTypeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
						int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
						
						do 
						{
							String mimeType = cursor.getString(mimeTypeIndex);
							if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType))
							{
								String phoneNo = cursor.getString(numberIndex);
								// The number is reformatted for display, then stripped of
								// whitespace before it is shown.
								String phoneNumber = PhoneNumberUtils.formatNumber(phoneNo);
								contactNumber = phoneNumber;						         
							}
						} while (cursor.moveToNext());
					}

				   
				}
				
				if (cursor != null) cursor.close();
				Log.v("com.rallanix.com", ">>>>>>>>>>>>>>> contactName: " + contactName);
				Log.v("com.rallanix.com", ">>>>>>>>>>>>>>> contactNumber: " + contactNumber);
				
				// Writing back to the static fields makes the next menu lookup use the edited name
				// and number.
				name = contactName;
				contact = contactNumber;
				setTitle(contactName);
				
				TextView txtContactNumber = (TextView) findViewById(R.id.phoneNumber);
				// When the layout has no phoneNumber view, findViewById returns null and the
				// edited number is not shown.
				if (contactNumber != null && txtContactNumber != null) {
					try {
						String formattedPhoneNumber = contactNumber.replaceAll("\\s+", "");
						txtContactNumber.setText(formattedPhoneNumber);
					}
					catch (Exception err)
					{
						err.printStackTrace();
					}
				}
			}//result if
		}//request if
		// The superclass is called for every request code, after this one is handled.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Failures from unregisterReceiver are logged rather than allowed to break teardown.
		try
		{
			unregisterReceiver(sendBroadcastReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates viewcontact_menu; onPrepareOptionsMenu then sets the favorite icon.
		getMenuInflater().inflate(R.menu.viewcontact_menu, menu);
		return true;
	}

	// Looks up the dialing code for the given country abbreviation
	private String getCountrycode(String countryAbbrev) {

		// Each array entry is split on commas into the dialing code, the abbreviation and the
		// country name. For example, "65,SG,Singapore" with "SG" returns "65". The method returns
		// "" when no entry matches or the name is "Unknown", and otherwise returns the entry's
		// code.
		String[] rl = this.getResources().getStringArray(R.array.CountryCodes);
		String CountryName = "";
		String CountryCode ="" ;
		
		for (int i = 0; i < rl.length; i++) {
			String[] g = rl[i].split(",");
			if (g[1].trim().equals(countryAbbrev.trim())) {
				CountryName = g[2];
				CountryCode = g[0];
				break;
			}
		}

		String finalCountryCode="";

		if (CountryName.equals("Unknown") || CountryName.equals("")) 
		{
			CountryName = "";
			finalCountryCode = "";
		} 
		else
		{
			if (CountryName.equals("USA") || CountryName.equals("Canada"))
			{
				finalCountryCode = CountryCode;
			}
			else if (CountryName.equals("Russian Federation") || CountryName.equals("Kazakhstan"))
			{
				finalCountryCode = CountryCode;
			}

			else
			{
				finalCountryCode = CountryCode;
			}
		}
		return finalCountryCode;
	}


	// Sends an SMS to a non-nanu user recommending nanu
	private void sendSMSInvite(String referredPhoneNumber)
	{
		String SENT = "SMS_SENT";
		// The broadcast carries the SENT action, so the send result reaches sentReceiver, which
		// was registered in onCreate.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);

		String[] str_phone = NanuService.currentAccount.cfg.getIdUri().replace("sip:", "").split("@");
		String s = str_phone[0];
		String downloadLink = "http://www.app-site.example/download";

		SmsManager sms = SmsManager.getDefault();
		String message = "Hello, I started using nanu. It lets you call for free. Try it! " + downloadLink;
		// Sends a single text part with no delivery-report intent; only the sent status is
		// reported back.
		sms.sendTextMessage(referredPhoneNumber, null, message, sentPI, null);
	}


	/**
	 * Reaches the activity only through a WeakReference, so queued messages do not keep an
	 * activity alive.
	 */
	static class ContactHandler extends Handler{
		WeakReference<ViewContactActivity> mAct;

		@Override
		public void handleMessage(Message msg)
		{
			ViewContactActivity activity = mAct.get();
		}

	}

	/**
	 * Inner receiver that turns send results into toasts through the outer activity's base
	 * context. Any result code not listed shows nothing.
	 */
	class sentReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent arg1) 
		{
			switch (getResultCode()) 
			{
			case Activity.RESULT_OK: 
			{
				Toast.makeText(getBaseContext(), "Message Sent", Toast.LENGTH_SHORT).show();
				break;
			}

			case SmsManager.RESULT_ERROR_GENERIC_FAILURE: 
			{
				Toast.makeText(getBaseContext(), "Message not sent", Toast.LENGTH_SHORT).show();
				break;
			}
			case SmsManager.RESULT_ERROR_NO_SERVICE:
			{
				Toast.makeText(getBaseContext(), "Message not sent", Toast.LENGTH_SHORT).show();
				break;
			}
			case SmsManager.RESULT_ERROR_NULL_PDU:
			{
				Toast.makeText(getBaseContext(), "Message not sent", Toast.LENGTH_SHORT).show();
				break;
			}
			case SmsManager.RESULT_ERROR_RADIO_OFF:
			{
				Toast.makeText(getBaseContext(), "Message not sent", Toast.LENGTH_SHORT).show();
				break;
			}
			}
		}
	}


	// Checks whether the number belongs to a nanu user, first in the local list and then with a lookup request
	private void checkNanuContact(String userPhoneNumber)
	{
		// Each check builds a new choice dialog from callcheck_dialog and replaces the shared
		// static reference that processNanuContact fills.
		dialogSelect = new Dialog(this);
		dialogSelect.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogSelect.setContentView(R.layout.callcheck_dialog);

		String nanuAppUsersStr = OldSettingsManager.getString("prefNanuContactList", "");
		List<String> nanuAppUsers = Arrays.asList(nanuAppUsersStr.split("\\s*,\\s*"));

		boolean isNanuContactRegistered = false;

		// A hit in the local cache closes any spinner and fills the dialog at once. A cache miss,
		// or an exception in the lookup, leaves isNanuContactRegistered false and leads to the
		// network request below.
		if (nanuContactSQLiteHelper != null)
		{
			try
			{
				if (nanuContactSQLiteHelper.isNanuContactExist(userPhoneNumber))
				{
					if (progressDialog != null)
					{
						try
						{
							progressDialog.hide();
							progressDialog.cancel();
							progressDialog = null;
						}
						catch (Exception err)
						{
							err.printStackTrace();
						}
					}
					isNanuContactRegistered = true;
					processNanuContact(userPhoneNumber, true);
					Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> nanuAppUsers FOUND: " + userPhoneNumber);
				}
				else
				{
					isNanuContactRegistered = false;
					Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> nanuAppUsers not found: " + userPhoneNumber);
				}
			}
			catch (Exception err)
			{
				err.printStackTrace();
			}
		}

		// Nanu contact might have been added since the local list was last updated
		// Make a network call
		if (isNanuContactRegistered == false)
		{
			try
			{
				// cancel previous progress dialog
				if (progressDialog != null)
				{
					// A spinner left from an earlier tap is dismissed before a new one replaces
					// it.
					progressDialog.dismiss();
					progressDialog = null;
				}
				progressDialog = new ProgressDialog(this);
				
				progressDialog.setMessage(getResources().getText(R.string.verification_verifying));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// The spinner cannot be cancelled by the user. Only the 30-second timer or the
				// network callback removes it.
				progressDialog.setCancelable(false);

				// Timeout if phone is scanning towers or unable to receive internet
				timerDelayRemoveDialog(30000, progressDialog); 

				// Final copy for use in the callback, which runs after this method returns.
				final String contactNumber = userPhoneNumber;
				networkTask = NetworkService.getInstance().callContactLookup(this, new OnRequestCompletedListener(){

					@SuppressWarnings({ "unchecked", "rawtypes" })
					@Override
					public void onRequestCompleted(NetworkService service, HashMap<String, Object> response, Exception exception)
					{
						// dismiss progress dialog
						if (progressDialog != null)
						{				
							// The callback dismisses whatever spinner the shared field holds at
							// that moment and clears the field.
							progressDialog.dismiss();
							progressDialog = null;
						}

						if (response != null)
						{

							// Only "200" and "483" are acted on. Any other code, a missing "Users"
							// key or a null response leaves only the spinner dismissed.
							String httpResponseCode = (String) response.get("ResponseCode");
							// ResponseCode is compared as a string. With "200", a non-empty Users
							// value marks the number as registered and an empty one marks it as
							// not registered.
							if (httpResponseCode.equals("200") == true)
							{
								if (response.containsKey("Users"))
								{
									// retrieve the response- usernames
									String userContacts = response.get("Users").toString();
									if (userContacts.length() > 0)
									{
										processNanuContact(contactNumber, true);
									}
									else // is not a nanu user
									{
										processNanuContact(contactNumber, false);
									}
								}
							}
							else if (httpResponseCode.equals("483") == true)// Access code has changed
							{
								// For "483" the app shows the access-code error dialog. It offers
								// one button, which starts re-registration.
								AlertDialog.Builder builder = new AlertDialog.Builder(ViewContactActivity.this);
								builder.setMessage(ViewContactActivity.this.getResources().getString(R.string.error_accesscode));
								builder.setOnKeyListener(
									new DialogInterface.OnKeyListener() {
									    @Override
									    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
									        // Returning true consumes every key. Back closes the
									        // screen; all other keys are ignored while the dialog
									        // is up.
									        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
									        	try
									        	{
									        		ViewContactActivity.this.finish();
									        	}
									        	catch (Exception err)
									        	{
									        		err.printStackTrace();
									        	}
									        }
									        return true;
									    }
									});
								builder.setPositiveButton(ViewContactActivity.this.getResources().getText(R.string.error_accesscode_reregister), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (dialog != null)
										{
											try
											{
												dialog.dismiss();
											}
											catch (Exception err)
											{
												err.printStackTrace();
											}
											
											// clear login codes
							            	OldSettingsManager.putString("prefPhoneNumber", "");
							            	OldSettingsManager.putString("prefPassword", "");
							            	OldSettingsManager.putString("prefCredits", "");
							            	
							            	OldSettingsManager.putString("prefCountryCode", "");
							            	OldSettingsManager.putString("prefCountryISO", "");
							            	OldSettingsManager.putString("prefCountry", "");
							            	
							            	try
							            	{
												// Logs out of the Branch library. Any error,
												// including a stack overflow, is logged so that the
												// switch to onboarding still happens.
												Branch branch = Branch.getInstance(ViewContactActivity.this);
												branch.logout();
											}
							            	catch (StackOverflowError err)
							            	{
							            		err.printStackTrace();
							            	}
							            	catch (NullPointerException err)
							            	{
							            		err.printStackTrace();
							            	}
							            	catch (Exception err)
							            	{
							            		err.printStackTrace();
							            	}

							            	// show login activity
							            	ViewContactActivity.this.finish();
											Intent intent = new Intent(ViewContactActivity.this, OnBoardActivity1.class);
											// FLAG_ACTIVITY_NEW_TASK starts onboarding in a new
											// task, after this screen has been told to finish.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(intent);
										}
									}
								});
								AlertDialog alert = builder.create();
								try
								{
									// alert.show() can fail while the activity is finishing; the
									// failure is only logged.
									alert.show();
								}
								catch (InflateException err)
								{
									err.printStackTrace();
								}
								catch (Exception err)
								{
									err.printStackTrace();
								}
				            }
						}
					}
				}, userPhoneNumber);

				// show progress dialog
				if (progressDialog != null)
				{
					try
					{
						// The spinner is shown after the request is started. The 30-second timer
						// runs from the moment it was scheduled above.
						progressDialog.show();
					}
					catch (Exception err)
					{
						err.printStackTrace();
					}
				}
			}
			catch (Exception err)
			{
				err.printStackTrace();
			}
		}
	}

	/**
	 * Fills the shared dialog for one checked number and shows it at most once per tap. Nothing
	 * may call it before checkNanuContact has created dialogSelect.
	 */
	private void processNanuContact(String userPhoneNumber, boolean isRegistered)
	{
		userNumber = userPhoneNumber;

		TextView txtTitle = (TextView) dialogSelect.findViewById(R.id.txtTitle);
		TextView txtSubTitle = (TextView) dialogSelect.findViewById(R.id.txtSubTitle);
		Button btnFirstOption = (Button) dialogSelect.findViewById(R.id.btnFirstOption);
		Button btnSecondOption = (Button) dialogSelect.findViewById(R.id.btnSecondOption);
		final Button btnOk = (Button) dialogSelect.findViewById(R.id.btnOk);

		// The OK button simply closes the dialog without calling.
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialogSelect != null)
					dialogSelect.dismiss();
			}
		});

		if (ViewContactActivity.this != null)
		{
			String txtTitleString = "";
			String txtSubTitleString = "";
			String btnFirstOptionString = "";
			String btnSecondOptionString = "";

			// A confirmed user is added to the local cache, so later taps on this number skip the
			// network.
			if (isRegistered == true)
			{
				if (nanuContactSQLiteHelper != null)
				{
					try
					{
						nanuContactSQLiteHelper.addNanuContact(userPhoneNumber);
					}
					catch (Exception err)
					{
						err.printStackTrace();
					}
				}

				txtTitleString = getResources().getText(R.string.call_alreadywithnanu).toString();
				txtSubTitleString = "";
				txtSubTitle.setVisibility(View.GONE);
				// First option: an ordinary call to the number with a plus sign added.
				btnFirstOptionString = getResources().getText(R.string.call_nanutononnanu).toString();
				btnFirstOption.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialogSelect != null)
							dialogSelect.dismiss();
						// call user as non-nanu call
						// The ordinary call adds a plus sign to the number, e.g. "6591234567"
						// becomes "+6591234567".
						String finalUserNumber = "+" + userNumber;
						startCall(finalUserNumber);
					}
				});

				btnSecondOptionString = getResources().getText(R.string.call_nanutonanu).toString();
				btnSecondOption.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialogSelect != null)
							dialogSelect.dismiss();
						// call user as nanu call
						// The app-to-app call uses the number as stored, with no plus sign.
						String finalUserNumber = userNumber;
						startCall(finalUserNumber);
					}
				});
			}
			else
			{
				// The "XXXXXXXXX" placeholder in the title is replaced with the number plus a
				// leading plus sign. For example, "6591234567" is shown as "+6591234567".
				txtTitleString = getResources().getText(R.string.call_withoutnanu).toString();
				txtTitleString = txtTitleString.replace("XXXXXXXXX", "+" + userNumber);
				txtSubTitleString = getResources().getText(R.string.call_invitesub).toString();
				btnFirstOptionString = getResources().getText(R.string.call_invite).toString();
				// Invite option: passes the plus-prefixed number to Utils.shareNanu.
				btnFirstOption.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialogSelect != null)
							dialogSelect.dismiss();

						String finalUserNumber = "+" + userNumber;
						Utils.shareNanu(ViewContactActivity.this, finalUserNumber);
					}
				});

				btnSecondOptionString = getResources().getText(R.string.call_nanutononnanu).toString();
				btnSecondOption.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialogSelect != null)
							dialogSelect.dismiss();

						// call user as non-nanu call
						String finalUserNumber = "+" + userNumber;
						startCall(finalUserNumber);
					}
				});
			}

			txtTitle.setText(txtTitleString);
			txtSubTitle.setText(txtSubTitleString);
			btnFirstOption.setText(btnFirstOptionString);
			btnSecondOption.setText(btnSecondOptionString);

			dialogSelect.setCancelable(true);
			// If the dialog is already visible, its text is updated in place and the gate is
			// cleared. Otherwise it is shown only while the gate is set. Both paths cancel any
			// pending lookup, so a late network response finds the gate cleared and does not show
			// the dialog again.
			if (dialogSelect.isShowing())
			{
				if (networkTask != null)
				{
					try
					{
						networkTask.cancel(true);
					}
					catch (Exception err)
					{
						err.printStackTrace();
					}
				}
				isDialogSelectEnabled = false;
			}
			else if (isDialogSelectEnabled)
			{
				if (dialogSelect != null)
				{
					try
					{
						dialogSelect.show();
					}
					catch (Exception err)
					{
						err.printStackTrace();
					}
				}
				isDialogSelectEnabled = false;
				if (networkTask != null)
				{
					try
					{
						networkTask.cancel(true);
					}
					catch (Exception err)
					{
						err.printStackTrace();
					}
				}
			}

		}
	}

}
