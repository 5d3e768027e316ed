/*
 * Lets the user pick or type a phone number and send it an SMS invitation. The contacts button
 * starts a phone-number picker with request code 7, and onActivityResult copies the chosen number
 * into the text field. The invite button sends a text whose link carries the current account's
 * user part as referrer and the encoded number as referred. A receiver registered in onCreate and
 * unregistered in onDestroy listens for the SMS_SENT broadcast and shows a toast for the send
 * result.
 */
package com.rallanix.nanu;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rallanix.nanu.preferences.OldSettingsManager;
import com.rallanix.nanu.utils.NanuService;

public class ViewReferAFriendActivity extends ActionBarActivity {
	
	 /**
	  * Action name shared by the receiver's filter and the PendingIntent built in sendSMSInvite;
	  * the two must match for results to arrive.
	  */
	 private static String SENT = "SMS_SENT";
	 BroadcastReceiver sendBroadcastReceiver = new sentReceiver();
	 private EditText txtPhonenumber;
	 @Override
		
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		  	
			this.setTitle("Refer A Friend");
		   
			
			this.getSupportActionBar().setIcon(R.drawable.tab_contacts_icon_selected);
			OldSettingsManager settingsManager = OldSettingsManager.getInstance();
			
			settingsManager.setMainContext(this);
			
			setContentView(R.layout.refer_a_friend);
			// Registered here and unregistered in onDestroy, so the receiver lives exactly as long
			// as the activity.
			registerReceiver(sendBroadcastReceiver,new IntentFilter(SENT));
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		     txtPhonenumber = (EditText) findViewById(R.id.txtPhonenumber);
		   
		    Button btnContacts = (Button) findViewById(R.id.btnContacts);
		    btnContacts.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		        startActivityForResult(intent, 7);
		      }
		    });
		    
		    Button btnInvite = (Button) findViewById(R.id.btnInvite);
		    btnInvite.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
					
		    	  String phoneNumberTxt = txtPhonenumber.getText().toString();
		    	  // An empty field sends nothing.
		    	  if(phoneNumberTxt.length() > 0){
		    		  ViewReferAFriendActivity.this.sendSMSInvite(phoneNumberTxt);
		    	  }
		      }
		    });
		}

		public void onActivityResult(int reqCode, int resultCode, Intent data) {

		  switch (reqCode) {
		    case (7):
		      // Only request code 7 with RESULT_OK is handled; data points to the single phone row
		      // the user picked.
		      if (resultCode == Activity.RESULT_OK) {
		        Uri contactData = data.getData();
		        Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
		        // The row's NUMBER column holds the picked phone number, which replaces any text
		        // already in the field.
		        cursor.moveToFirst();
		        int column = cursor
		            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		        String phoneNo = cursor.getString(column);
		        cursor.close();
		        
		        txtPhonenumber.setText(phoneNo);
		      }
		      break;
		  }
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			
	
			return super.onOptionsItemSelected(item);
		}
	   
		@Override
		public void onResume()
		{
			super.onResume();
		}
		
		 @Override
		 protected void onDestroy() {
			 unregisterReceiver(sendBroadcastReceiver);
			 super.onDestroy();
		 }
		 
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			 
			return true;
		} 
		
		private void sendSMSInvite(String referredPhoneNumber)
		{
			
			 // This local SENT has the same value as the static field, so the broadcast still
			 // matches the receiver's filter.
			 String SENT = "SMS_SENT";
			 
			 // Request code 0 and flags 0 with the same action give one reusable PendingIntent for
			 // every send.
			 PendingIntent sentPI = PendingIntent.getBroadcast(ViewReferAFriendActivity.this, 0,
					 new Intent(SENT), 0);
	
             // Takes the user part of the account's SIP identity; for example "sip:12345@host"
             // becomes "12345@host", splits into "12345" and "host", and "12345" is the referrer.
             String[] str_phone = NanuService.currentAccount.cfg.getIdUri().replace("sip:", "").split("@");
               String referralPhoneHumber = str_phone[0];
               
                // Uri.encode keeps characters such as "+" and spaces in the referred number from
                // breaking the query string.
                String downloadLink = "http://203.0.113.10/InviteContact.php?referrer="+referralPhoneHumber+"&referred="+Uri.encode(referredPhoneNumber);
	           SmsManager sms = SmsManager.getDefault();
	        
	    		String message = "Hey, I started using Nanu. It lets you call and text for free. Try it! "+downloadLink;
                // The message is sent as one part with no delivery intent, so only the send result
                // comes back to the receiver.
                sms.sendTextMessage(referredPhoneNumber, null, message, sentPI, null);

		}
		
		class sentReceiver extends BroadcastReceiver
		{
		    @Override    
		    public void onReceive(Context context, Intent intent) 
		    {       
		    	// The result code is the one set for the sent PendingIntent; any code not listed
		    	// below shows no toast.
		    	switch (getResultCode())
		        {
		            case Activity.RESULT_OK:      
		            Toast.makeText(getBaseContext(), "Message Sent", 
		                    Toast.LENGTH_SHORT).show();        
		            break;  
		    	
		            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:       
		           
		            Toast.makeText(getBaseContext(), "Message not sent", 
		                    Toast.LENGTH_SHORT).show();    
		            break; 
		    	
		            case SmsManager.RESULT_ERROR_NO_SERVICE:        
		            Toast.makeText(getBaseContext(), "Message not sent", 
		                    Toast.LENGTH_SHORT).show();   
		            break;
		            
		            case SmsManager.RESULT_ERROR_NULL_PDU:      
		            
		            Toast.makeText(getBaseContext(), "Message not sent", 
		                    Toast.LENGTH_SHORT).show();   
		            break;
		                
		            case SmsManager.RESULT_ERROR_RADIO_OFF:     
		            
		            Toast.makeText(getBaseContext(), "Message not sent", 
		                    Toast.LENGTH_SHORT).show();    
		            break;
		        }    
		    }
		}
	
}
