/*
 * Runs a dial pad screen: the digit, star, pound and plus keys insert characters at the cursor of
 * a number field, backspace edits it, and after each edit displayCountryName updates a label with
 * the country that matches a leading "+" code. The newest call-log entry is read from the call-log
 * provider in onCreateView and again in onResume, and tapping its row dials it. Dialling goes
 * through makeCall, which builds a SIP URI from the current account's registrar, sets Opus codec
 * priorities on the shared SIP endpoint according to the network type, places a SipCall, stores it
 * in NanuService.currentCall and opens CallActivityNew. onCreate must run before onCreateView and
 * onResume, because both read the credits from the static preferences field that onCreate sets.
 */
package com.rallanix.nanu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.rallanix.nanu.activities.CallActivityNew;
import com.rallanix.nanu.preferences.OldSettingsManager;
import com.rallanix.nanu.ui.Settings.Settings;
import com.rallanix.nanu.utils.NanuService;
import com.rallanix.nanu.utils.SipManager;
import com.rallanix.nanu.utils.sip.SipCall;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;

/**
 * Besides the dial pad, it shows the Wi-Fi or mobile status, the credit balance, an add-contact
 * button, a help dialog and a settings menu entry.
 */
public class CallFragment extends Fragment {
	/**
	 * The status views are public and static, so they can be reached without an instance; each
	 * onCreateView replaces them with the views of the newest layout.
	 */
	public static ImageView imgOnlineStatusIcon;
	public static TextView txtOnlineStatus;
	TextView txtCallLogName,txtCallLogPhoneNumber,txtCountryCode,txtCredits;
    TableRow tblrowCallLog;
    EditText txtDialPhoneNumber;
    /**
     * Holds the number most recently read by the call button or the call-log row just before it is
     * passed to makeCall; onCreateView resets it to an empty string.
     */
    String txtDialPhoneNumberValue;
	/**
	 * Both typefaces are loaded from the app's assets in onCreateView, using the two paths below.
	 */
	private Typeface tfThin,tfLight;
    private String fontPathThin = "fonts/HelveticaNeueLTStd-Th.otf";
    private String fontPathLight = "fonts/HelveticaNeueLTStd-Lt.otf";
    Intent intent;
	/**
	 * Static and read by onCreateView and onResume for "prefCredits", so those methods depend on
	 * onCreate having run first.
	 */
	private static SharedPreferences pref;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the host never calls onCreateOptionsMenu or onOptionsItemSelected on
        // this fragment.
        setHasOptionsMenu(true);
    	// The static field is replaced on every onCreate.
    	pref = getActivity().getApplicationContext().getSharedPreferences("NanuPref", Context.MODE_PRIVATE); 

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Passing null as the parent ignores the container, so layout parameters that depend on a
        // parent are not applied to the inflated root.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialpad, null);
        // getCurrentFocus returns null when no view has focus, and there is no window token to
        // hide the keyboard from in that case.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        tfThin = Typeface.createFromAsset(getActivity().getAssets(), fontPathThin);
        tfLight = Typeface.createFromAsset(getActivity().getAssets(), fontPathLight);
        txtOnlineStatus = (TextView) v.findViewById(R.id.txtOnlineStatus);
        imgOnlineStatusIcon = (ImageView) v.findViewById(R.id.status_icon);
        txtOnlineStatus.setTypeface(tfLight);
        // The label starts with the country stored in preferences; getCountrycode returns an empty
        // string when the stored abbreviation matches no entry or maps to "Unknown".
        txtCountryCode = (TextView) v.findViewById(R.id.txtCountryCode);
        //Load Country Code
		txtCountryCode.setText(getCountrycode(OldSettingsManager.getString("prefCountryISO", "")));
        txtCountryCode.setTypeface(tfLight);
        txtCallLogName = (TextView) v.findViewById(R.id.txtCallLogName);
        txtCallLogName.setTypeface(tfThin);
        txtCallLogPhoneNumber = (TextView) v.findViewById(R.id.txtCallLogNumber);
        txtCallLogPhoneNumber.setTypeface(tfThin);
        txtDialPhoneNumber = (EditText) v.findViewById(R.id.txtDialPhoneNumber);
        txtDialPhoneNumberValue = "";
        txtDialPhoneNumber.setText(txtDialPhoneNumberValue);
        txtDialPhoneNumber.setTypeface(tfThin);
        // The cursor stays hidden until the field is first touched, and the touch listener below
        // turns it on.
        txtDialPhoneNumber.setCursorVisible(false);
        //When edittext is touched, show cursor but keep the soft keyboard hidden
        txtDialPhoneNumber.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The event is passed on to the field itself so that tapping still places the
                // cursor and selects text, even though the listener returns true and consumes it.
                v.onTouchEvent(event);
                txtDialPhoneNumber.setCursorVisible(true);
                InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                return true;
            }
        });

        // "0" is shown when no credit value is stored, so the label reads "Credits: 0 min";
        // onResume rebuilds the same text.
        String userCredits = pref.getString("prefCredits","0");
        txtCredits = (TextView) v.findViewById(R.id.txtCredits);
        txtCredits.setText("Credits: " + userCredits + " min");
        txtCredits.setTypeface(tfLight);
       
        ImageButton buttonAddContact = (ImageButton) v.findViewById(R.id.buttonAddContact);
        buttonAddContact.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The contact editor opens with whatever has been typed, which may be an empty
					// string.
					String insertedPhoneNumber = txtDialPhoneNumber.getText().toString();	
					Intent i = new Intent(Intent.ACTION_INSERT);
					i.setType(ContactsContract.Contacts.CONTENT_TYPE);
					i.putExtra(ContactsContract.Intents.Insert.PHONE,insertedPhoneNumber);
					// Build.VERSION.SDK is a string, so it is parsed before the comparison; from
					// API level 15 up, the extra asks the contacts app to return here once the
					// contact is saved.
					if (Integer.valueOf(android.os.Build.VERSION.SDK) > 14)
						i.putExtra("finishActivityOnSaveCompleted",true);
					startActivity(i);
				}	   
        });
        //Help Button
        ImageButton buttonHelp = (ImageButton) v.findViewById(R.id.buttonHelp);
        buttonHelp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog body is the customdialog layout; the OK button has an empty
					// handler and only dismisses the dialog, as AlertDialog buttons do by default.
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					new AlertDialog.Builder(v.getContext())    
					        .setView(inflater.inflate(R.layout.customdialog,null))
					        .setPositiveButton(v.getContext().getResources().getString(android.R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
					            @Override
					            public void onClick(DialogInterface arg0, int arg1) {
					            }
					        }).show();
				}	   
        });
        ImageButton btnDial0 = (ImageButton) v.findViewById(R.id.button0);
        btnDial0.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Every dial key follows this pattern: it inserts at the selection start,
                        // so selected text is not replaced and the new character goes in front of
                        // it. Passing false lets displayCountryName keep a country label it has
                        // already found.
                        int cursorPosition = txtDialPhoneNumber.getSelectionStart();       
                        txtDialPhoneNumber.getText().insert(cursorPosition, "0");
                        displayCountryName(false);
                }                
        });

		// A long press on 0 types "+", the prefix that displayCountryName looks for when it
		// resolves a country.
		btnDial0.setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View arg0)
				{
					int cursorPosition = txtDialPhoneNumber.getSelectionStart();
					txtDialPhoneNumber.getText().insert(cursorPosition, "+");
					displayCountryName(false);
					return true;
				}
			});

		// The view with the id btnSend is wired as the "1" key.
		ImageButton btnDial1 = (ImageButton) v.findViewById(R.id.btnSend);
        btnDial1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        int cursorPosition = txtDialPhoneNumber.getSelectionStart();
                        txtDialPhoneNumber.getText().insert(cursorPosition, "1");
                        displayCountryName(false);
                }                
        });

        ImageButton btnDial2 = (ImageButton) v.findViewById(R.id.button2);
        btnDial2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        int cursorPosition = txtDialPhoneNumber.getSelectionStart();
                        txtDialPhoneNumber.getText().insert(cursorPosition, "2");
                        displayCountryName(false);
                }                
        });

		ImageButton btnDial3 = (ImageButton) v.findViewById(R.id.button3);
        btnDial3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        int cursorPosition = txtDialPhoneNumber.getSelectionStart();
                        txtDialPhoneNumber.getText().insert(cursorPosition, "3");
                        displayCountryName(false);
                }                
        });

		ImageButton btnDial4 = (ImageButton) v.findViewById(R.id.button4);
        btnDial4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        int cursorPosition = txtDialPhoneNumber.getSelectionStart();
                        txtDialPhoneNumber.getText().insert(cursorPosition, "4");
                        displayCountryName(false);
                }                
        });

		ImageButton btnDial5 = (ImageButton) v.findViewById(R.id.button5);
        btnDial5.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Insert 5 at the current cursor position
                        int cursorPosition = txtDialPhoneNumber.getSelectionStart();
                        txtDialPhoneNumber.getText().insert(cursorPosition, "5");
                        displayCountryName(false);
                }                
        });        

		ImageButton btnDial6 = (ImageButton) v.findViewById(R.id.button6);
        btnDial6.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        int cursorPosition = txtDialPhoneNumber.getSelectionStart();
                        txtDialPhoneNumber.getText().insert(cursorPosition, "6");
                        displayCountryName(false);
                }                
        });   

		ImageButton btnDial7 = (ImageButton) v.findViewById(R.id.button7);
        btnDial7.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        int cursorPosition = txtDialPhoneNumber.getSelectionStart();
                        txtDialPhoneNumber.getText().insert(cursorPosition, "7");
                        displayCountryName(false);
                }                
        });      

		ImageButton btnDial8 = (ImageButton) v.findViewById(R.id.button8);
        btnDial8.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        int cursorPosition = txtDialPhoneNumber.getSelectionStart();
                        txtDialPhoneNumber.getText().insert(cursorPosition, "8");
                        displayCountryName(false);
                }                
        });  

		ImageButton btnDial9 = (ImageButton) v.findViewById(R.id.button9);
        btnDial9.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        int cursorPosition = txtDialPhoneNumber.getSelectionStart();
                        txtDialPhoneNumber.getText().insert(cursorPosition, "9");
                        displayCountryName(false);
                }                
        });  
        // Pound and star are inserted like digits, so they also become part of the text that
        // displayCountryName matches after a leading "+".
        ImageButton btnDialPound = (ImageButton) v.findViewById(R.id.buttonpound);
        btnDialPound.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        int cursorPosition = txtDialPhoneNumber.getSelectionStart();
                        txtDialPhoneNumber.getText().insert(cursorPosition, "#");
                        displayCountryName(false);
                }                
        });  

		ImageButton btnDialStar = (ImageButton) v.findViewById(R.id.buttonstar);
        btnDialStar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        int cursorPosition = txtDialPhoneNumber.getSelectionStart();
                        txtDialPhoneNumber.getText().insert(cursorPosition, "*");
                        displayCountryName(false);
                }                
        });

		ImageButton btnDialBackspace = (ImageButton) v.findViewById(R.id.buttonBackspace);
        btnDialBackspace.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        // With "12345" and the cursor after "3" and no selection, the else branch
                        // deletes "3", leaving "1245" with the cursor at 2. With "23" selected
                        // (from 1 to 3), the selected branch leaves "145" with the cursor at 1.
                        String dialledNumber = txtDialPhoneNumber.getText().toString();
                        //Only delete when there is something to delete
                        if (dialledNumber.length()>0) {
                                //Create a buffer to hold the updated string based on the string we got from the TextView field
                                StringBuilder dialledNumberStr = new StringBuilder(dialledNumber);
                                //Get the cursor position on the screen which is the strings position to delete
                                int cursorPositionStart = txtDialPhoneNumber.getSelectionStart();
                                int cursorPositionEnd = txtDialPhoneNumber.getSelectionEnd();
                                //Check if there is any selection
                                if(cursorPositionEnd > cursorPositionStart)
                                {
                                        //Delete the selected characters
                                        txtDialPhoneNumber.setText(dialledNumberStr.delete(cursorPositionStart, cursorPositionEnd)); 
                                        
                                        //Restore previous position of cursor
                                        if(txtDialPhoneNumber.getText().toString().length() > 1){
                                                // The cursor is put back only when more than one
                                                // character is left; otherwise it stays wherever
                                                // setText leaves it.
                                                txtDialPhoneNumber.setSelection(cursorPositionStart);
                                        }
                                }
                                else {
                                        //Delete the character left of the cursor, if any
                                 if(cursorPositionStart > 0) {
                                        // The start position moves back one step, so it is both
                                        // the index of the character to delete and the new cursor
                                        // position.
                                        cursorPositionStart -= 1;
                                        dialledNumberStr.deleteCharAt(cursorPositionStart);
                                        //Set the new edited string to the output
                                        txtDialPhoneNumber.setText(dialledNumberStr);
                                        //Put back the cursor to the same position as before the deletion
                                        txtDialPhoneNumber.setSelection(cursorPositionStart);
                                 }
                                }
                                // Passing true clears the current label inside displayCountryName,
                                // so the country is looked up again from the digits that remain
                                // after the deletion.
                                displayCountryName(true);
                        }
                }                
        });
        // A long press clears the whole number and restores the default country label from
        // preferences, the same value onCreateView shows.
        btnDialBackspace.setOnLongClickListener(new OnLongClickListener()
        {
			@Override
			public boolean onLongClick(View arg0)
			{
				txtDialPhoneNumber.setText("");
				txtCountryCode.setText(getCountrycode(OldSettingsManager.getString("prefCountryISO", "")));
				return true;
			}
		});
        //Call Button
        //Dials the entered number; if nothing is entered, fills in the last call log number
        ImageButton upButton = (ImageButton) v.findViewById(R.id.buttondial);
        upButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-empty field is dialled at once. An empty field is instead filled with
                    // the last call-log number, so a second press dials that number.
                    txtDialPhoneNumberValue = txtDialPhoneNumber.getText().toString();
	                String txtFormattedPhoneNumberValue = txtDialPhoneNumberValue;
	                if (txtFormattedPhoneNumberValue.length() > 0)
	                    makeCall(v, txtFormattedPhoneNumberValue);                		    
                	
                	//Edittext is empty: fill in the last call log number
                	else{
                		txtDialPhoneNumber.setText(txtCallLogPhoneNumber.getText().toString());
		                try{
			                // The registration status text is read and thrown away; any exception,
			                // including one raised because there is no current account, is only
			                // printed.
			                NanuService.currentAccount.getInfo().getRegStatusText();
		                }catch(Exception e){
		                	e.printStackTrace();
		                }
                	}
                }                
        });
        //Retrieve Last Call Log and store it in the call log text view
        try{
            // "limit 1" is added to the sort clause, so the provider returns at most the newest
            // call. loadInBackground is called directly here, so the query runs on the calling
            // thread.
            String strOrder = android.provider.CallLog.Calls.DATE + " DESC limit 1";
            Uri callUri = Uri.parse("content://call_log/calls");
            CursorLoader cursorCallLog  = new CursorLoader(getActivity(), callUri, null, null, null, strOrder);
           
			// If the query fails or returns null, the catch below swallows the error and the
			// call-log row keeps its layout text.
			Cursor callLogsCursor = cursorCallLog.loadInBackground();
			while(callLogsCursor.moveToNext()){
	            int indexCallLogName = callLogsCursor.getColumnIndex( android.provider.CallLog.Calls.CACHED_NAME);
	            int indexCallLogDate = callLogsCursor.getColumnIndex(android.provider.CallLog.Calls.DATE);
	            int indexCallLogType = callLogsCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
	            int indexCallLogNumber = callLogsCursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
	            String callLogName = callLogsCursor.getString(indexCallLogName);
	            // The date and type columns are read, but their values are not used.
	            callLogsCursor.getString(indexCallLogDate);
	            callLogsCursor.getString(indexCallLogType);
	            String callLogNumber = callLogsCursor.getString(indexCallLogNumber);
	            // Calls whose number has no cached contact name are shown as "Unknown".
	            if(callLogName == null)
	            	callLogName = "Unknown";
	            txtCallLogName.setText(callLogName);
	            txtCallLogPhoneNumber.setText(callLogNumber);
	        }
			callLogsCursor.close();
        }catch(Exception e1){
        	
        }
        //Call the last call log number when its row is tapped
        tblrowCallLog = (TableRow) v.findViewById(R.id.tblrowCallLog);
        // Tapping the row dials the call-log number shown in it, without copying it into the dial
        // field; nothing happens while that number is empty.
        tblrowCallLog.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        txtDialPhoneNumberValue = txtCallLogPhoneNumber.getText().toString();
    	                String txtFormattedPhoneNumberValue = txtDialPhoneNumberValue;
    	                if (txtFormattedPhoneNumberValue.length() > 0)
    	                    makeCall(v, txtFormattedPhoneNumberValue);    	             
                }                
        });
        return v;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// Wi-Fi takes precedence over mobile. For mobile data the label shows the network subtype
		// name, such as "LTE". The status is read once here and is not refreshed by this method.
		ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
   		if ((wifi != null && wifi.isConnectedOrConnecting ()) || (mobile != null && mobile.isConnectedOrConnecting ())) {
			try{
	    		if(wifi != null && wifi.isConnectedOrConnecting ()) {
	    			txtOnlineStatus.setText("WIFI"); 
	    		}
	    		else{
	    			// This line runs only when Wi-Fi is not connected, and the outer check then
	    			// guarantees that mobile is non-null and connecting or connected.
	    			txtOnlineStatus.setText(mobile.getSubtypeName()); 
	    		}
	    		imgOnlineStatusIcon.setImageResource(R.drawable.status_online_icon);     		
			}catch(Exception e){
				
			}
   		}else{
			try{
	    		txtOnlineStatus.setText("Offline"); 
	    		imgOnlineStatusIcon.setImageResource(R.drawable.status_offline_icon);     		
			}catch(Exception e){
				
			}
   		}
    }

	@Override
	public void onResume(){
		//Refresh credits
        String userCredits = pref.getString("prefCredits","0");
        txtCredits.setText("Credits: " + userCredits + " min");
		try{
			// Turns off muting of the notification stream through the shared audio manager; any
			// failure, including a null manager, is ignored.
			OldSettingsManager.audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
		}catch(Exception e){
			
		}
		//Retrieve Last Call Log and store it in the call log text view
        try{
            // This repeats the call-log read from onCreateView, so a call made while away shows up
            // in the row.
            String strOrder = android.provider.CallLog.Calls.DATE + " DESC limit 1";
            Uri callUri = Uri.parse("content://call_log/calls");
            CursorLoader cursorCallLog  = new CursorLoader(getActivity(), callUri, null, null, null, strOrder);
           
			Cursor callLogsCursor = cursorCallLog.loadInBackground();
			while(callLogsCursor.moveToNext()){
	            int indexCallLogName = callLogsCursor.getColumnIndex( android.provider.CallLog.Calls.CACHED_NAME);
	            int indexCallLogDate = callLogsCursor.getColumnIndex(android.provider.CallLog.Calls.DATE);
	            int indexCallLogType = callLogsCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
	            int indexCallLogNumber = callLogsCursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
	            String callLogName = callLogsCursor.getString(indexCallLogName);
	            callLogsCursor.getString(indexCallLogDate);
	            callLogsCursor.getString(indexCallLogType);
	            String callLogNumber = callLogsCursor.getString(indexCallLogNumber);
	            if(callLogName == null)
	            	callLogName = "Unknown";
	            txtCallLogName.setText(callLogName);
	            txtCallLogPhoneNumber.setText(callLogNumber);
	        }
			callLogsCursor.close();
        }catch(Exception e1){
        	
        }
		// super.onResume runs only after the credits and call log have been refreshed.
		super.onResume();
	}
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
 
           // The menu's settings item is handled in onOptionsItemSelected.
           inflater.inflate(R.menu.call_menu, menu);
           super.onCreateOptionsMenu(menu, inflater);
 
    }

	private void showCallActivity() 
	{
		/*
		 * Show call activity when there is an active call
		 * */
		Intent intent = new Intent(getActivity(), CallActivityNew.class);
		// With CLEAR_TOP, if CallActivityNew is already in the task, the activities above it are
		// closed and that instance is brought to the front rather than a second one being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Does nothing while NanuService.currentCall is set, so only one call at a time is started
	 * from here.
	 */
	public void makeCall(View view, String phoneNumber)
	{
		/*
		 * Function to call a phone number specified in the text view
		 * */
		if(NanuService.currentCall == null) {
			String uriServer = NanuService.currentAccount.cfg.getRegConfig().getRegistrarUri();
			// The registrar URI has "sip:" replaced by "@", and this is joined after the number; a
			// registrar of "sip:host" and the number "123" give "sip:123@host". String.replace
			// swaps every occurrence of "sip:", not only the prefix.
			String buddy_uri = "sip:" + phoneNumber + uriServer.replace("sip:", "@");

			/* Start Dialing phone number */
			ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			Boolean isConnected;
			isConnected = ((wifi != null && wifi.isConnectedOrConnecting ()) || (mobile != null && mobile.isConnectedOrConnecting ()));
			// When neither Wi-Fi nor mobile is connecting or connected, the method returns without
			// dialling and without telling the user.
			if (isConnected) {
				try{
					/* Set codec priority based on Network Type */
					final short QUALITY_NORMAL = 0;
					final short PRIORITY_HIGH = 150;
					final short PRIORITY_HIGHEST = 155;
					final short PRIORITY_LOW = 135;
					// On Wi-Fi, opus3g is preferred over opus2g and opus4g is turned off.
					if(wifi != null && wifi.isConnectedOrConnecting ()) {
						SipManager.ep.codecSetPriority("opus2g/8000/1", PRIORITY_LOW);
						SipManager.ep.codecSetPriority("opus3g/16000/1", PRIORITY_HIGH);
						SipManager.ep.codecSetPriority("opus4g/24000/1", QUALITY_NORMAL);
					}
					else
					{
					    // getSubtype returns one of the TelephonyManager.NETWORK_TYPE constants
					    // that the switch below matches.
					    int networkTypeID = mobile.getSubtype();
					    switch (networkTypeID) {
					    // On these slow networks, opus2g is the only codec left enabled.
					    case TelephonyManager.NETWORK_TYPE_GPRS:
					    case TelephonyManager.NETWORK_TYPE_EDGE:
					    case TelephonyManager.NETWORK_TYPE_CDMA:
					    case TelephonyManager.NETWORK_TYPE_1xRTT:
					    case TelephonyManager.NETWORK_TYPE_IDEN:
							SipManager.ep.codecSetPriority("opus2g/8000/1", PRIORITY_LOW);
							SipManager.ep.codecSetPriority("opus3g/16000/1", QUALITY_NORMAL);
							SipManager.ep.codecSetPriority("opus4g/24000/1", QUALITY_NORMAL);
						break;
					    // On these networks, opus3g is preferred over opus2g and opus4g is turned
					    // off, the same as on Wi-Fi.
					    case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
							SipManager.ep.codecSetPriority("opus2g/8000/1", PRIORITY_LOW);
							SipManager.ep.codecSetPriority("opus3g/16000/1", PRIORITY_HIGH);
							SipManager.ep.codecSetPriority("opus4g/24000/1", QUALITY_NORMAL);
						break;
						// On these faster networks, all three codecs are enabled, in the order
						// opus4g, then opus3g, then opus2g.
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_LTE:
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							SipManager.ep.codecSetPriority("opus2g/8000/1", PRIORITY_LOW);
							SipManager.ep.codecSetPriority("opus3g/16000/1", PRIORITY_HIGH);
							SipManager.ep.codecSetPriority("opus4g/24000/1", PRIORITY_HIGHEST);
						break;
					    // Unknown or unlisted network types get the same settings as the slowest
					    // group.
					    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
						default:
							SipManager.ep.codecSetPriority("opus2g/8000/1", PRIORITY_LOW);
							SipManager.ep.codecSetPriority("opus3g/16000/1", QUALITY_NORMAL);
							SipManager.ep.codecSetPriority("opus4g/24000/1", QUALITY_NORMAL);
					        break;
					    }
					}
				}catch(Exception e){

				}
				/* Start Dialing phone number */
				SipCall call = null;
				try{
					call = new SipCall(NanuService.currentAccount, -1, false);
				}catch(Exception e){
					
				}
			
				
				// The call is set up with a single audio stream and no video.
				CallOpParam prm = new CallOpParam();
				CallSetting opt = prm.getOpt();
				opt.setAudioCount(1);
				opt.setVideoCount(0);
				
				// If dialling throws, the shared current call is set back to null and the call
				// screen is not opened.
				try{
					call.makeCall(buddy_uri, prm);
				}catch(Exception e){
					call = null;
					NanuService.currentCall=call;
					return;
	
				}
				// The call is stored in the shared field before the call screen opens, which
				// blocks further makeCall attempts until that field is null again.
				NanuService.currentCall = call;
				showCallActivity();  
			}
		}
	}

	public void myOnKeyDown(int key_code)
	{

	}
	/*
	 *  Function: This function receives country abbreviation(USA, UK), gets the values from resource array
	 *  and returns the corresponding country name and code.
	 *  Values are trimmed before comparison.
	 */
	private String getCountrycode(String CountryabbrevName) { 
		// Each array entry is split on commas into code, abbreviation and name. Only the
		// abbreviation is trimmed and compared, and the first match wins. An entry with the name
		// "Canada" and the code "1" gives "USA/Canada (1)".
		Resources res = getResources();
		String[] rl = res.getStringArray(R.array.CountryCodes); 
		String CountryName="";
		String CountryCode = "";

		for (int i = 0; i < rl.length; i++) { 
		       String[] g = rl[i].split(",");
		       if (g[1].trim().equals(CountryabbrevName.trim())) {
		           CountryName = g[2];
		           CountryCode = g[0];
		           break;
		       } 
		} 
		// An empty string is returned both when no entry matches and when the matching entry's
		// name is "Unknown".
		if (CountryName.equals("Unknown") || CountryName.equals(""))
			return "";
		else{
			if (CountryName.equals("USA") ||
				CountryName.equals("Canada")){
				CountryName = "USA/Canada";
				}
			else if (CountryName.equals("Russian Federation") ||
					CountryName.equals("Kazakhstan"))
				CountryName = "Russian Federation/Kazakhstan";
			CountryName =  CountryName + " (" + CountryCode+ ")";
		}
		return CountryName; 
	}
	/**
	 * Function to take the inserted value and set the corresponding
	 * country name and code in its textview
	 */

	private void displayCountryName(boolean backSpacePressed) {
		//Transfer the value in the EditText to a string
		String CountryCode = txtDialPhoneNumber.getText().toString();
 
		//Only numbers starting with + are looked up
		if (CountryCode.length() > 0) {
			// The lookup runs only when the text starts with "+". Typing "+" strips to an empty
			// code, and the check at the end clears the label. Typing "+4" then looks up "4"
			// exactly: if no entry matches, the label shows "Unknown", and a later "+44" is looked
			// up again because the label reads "Unknown".
			String initialOperator = CountryCode.substring(0,1);
				if (initialOperator.equals("+")) {
					String CountryName = txtCountryCode.getText().toString();
					CountryCode = CountryCode.substring(1);
					Resources res = getResources();
					String[] rl = res.getStringArray(R.array.CountryCodes); 
					// When backspace is pressed, the label is treated as blank so that the
					// shortened code is looked up afresh.
					if (backSpacePressed)
						CountryName = "";
					// A lookup happens only while the code has at most three characters and the
					// label is blank or "Unknown". Once a country is found, it stays on the label
					// as more digits are typed.
					if ((CountryCode.length() <= 3) && (CountryName.equals("Unknown") || CountryName.equals(""))) { 
						for (int i = 0; i < rl.length; i++) { 
					       String[] g = rl[i].split(",");
					       // Unlike getCountrycode, this matches on the code field, and the whole
					       // text after "+" must equal it, so "+4" never matches an entry with the
					       // code "44".
					       if (g[0].trim().equals(CountryCode.trim())) {
					           CountryName = g[2];
					           break;    
					       } 
						} 
						if (CountryName.equals("Unknown") || CountryName.equals(""))
							txtCountryCode.setText("Unknown"); // Display only Unknown Name in the TextView
						else{
							if (CountryName.equals("USA") ||
								CountryName.equals("Canada")){
								CountryName = "USA/Canada";
								}
							else if (CountryName.equals("Russian Federation") ||
									CountryName.equals("Kazakhstan"))
								CountryName = "Russian Federation/Kazakhstan";
							// The label shows the typed code, not the code field from the array,
							// with the same merged names for USA/Canada and Russian
							// Federation/Kazakhstan as getCountrycode.
							txtCountryCode.setText(CountryName +" (" + CountryCode+ ")"); // Displays Country Name and Code
						}
				}
				}
			}
		//Clear the country label when the number is empty or only +
		if (CountryCode.equals("") ||
				CountryCode.equals("+")) {
			// The plus sign was stripped above, so a field holding just "+" arrives here as an
			// empty string. Clearing the label then is what lets the next digit start a lookup.
			// Text without a leading "+" leaves the label unchanged.
			txtCountryCode.setText("");
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  // Only the settings item is handled here. Returning false for any other item leaves it
		  // to other handlers in the menu chain.
		  switch (item.getItemId()) {
		   case R.id.menu_settings:
		    Intent intent = new Intent(getActivity(), Settings.class);
		    startActivity(intent);

		    return true;
	    
	 
		   default:
		    return false;
		  }
	}
 
    

}
