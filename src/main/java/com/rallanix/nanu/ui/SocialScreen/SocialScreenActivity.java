/*
 * Shows a screen of three buttons that each open a cancelable dialog with the message "Under
 * Construction..." and an OK button. The two link buttons get bold-formatted labels and an icon in
 * their dialogs. The manual-entry dialog has no icon. The options menu offers a skip item that
 * replaces this activity with MainActivity.
 */
package com.rallanix.nanu.ui.SocialScreen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.R;

public class SocialScreenActivity extends ActionBarActivity {
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// An empty title and no up arrow leave only the icon in the action bar.
		setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setIcon(R.drawable.nanu_icon);
		
		// The layout must be set before the findViewById calls below, or they return null and the
		// setText and setOnClickListener calls would throw.
		setContentView(R.layout.socialscreen);
		
		// For link with Facebook button
		
		String facebookText = "Link with <b>Facebook</b>";
		Button btnFacebookLink = (Button) findViewById(R.id.facebookButton);
		// Html.fromHtml turns the <b> tag into styled text, so only the service name is bold.
		btnFacebookLink.setText(Html.fromHtml(facebookText));
		btnFacebookLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh dialog is built on every click, with the activity as its context, so
				// repeated taps each create a new one.
				AlertDialog alertDialog = new AlertDialog.Builder(SocialScreenActivity.this).create();
				alertDialog.setTitle("Link With Facebook");
				alertDialog.setIcon(R.drawable.facebook_logo);
				alertDialog.setMessage("Under Construction...");
				alertDialog.setCancelable(true);
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                // cancel() closes the dialog; setCancelable(true) also lets the back key
		                // dismiss it without the button.
		                dialog.cancel();
		          }
		        });				
				alertDialog.show();
			}// end onClick
		});// end btnFacebookLink
		
		// For link with Linkedln button
		
		String linklnText = "Link with <b>Linkedln</b>";
		Button btnLinkedlnLink = (Button) findViewById(R.id.linkedlnButton);
		btnLinkedlnLink.setText(Html.fromHtml(linklnText));
		btnLinkedlnLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(SocialScreenActivity.this).create();
				alertDialog.setTitle("Link With Linkedln");
				alertDialog.setIcon(R.drawable.linkedin_logo);
				alertDialog.setMessage("Under Construction...");
				alertDialog.setCancelable(true);
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		          }
		        });				
				alertDialog.show();
				
			}
		});
		
		// For Manual entry button
		Button btnManualEntry = (Button) findViewById(R.id.manualEntryButton);
		btnManualEntry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Unlike the two link dialogs, this one sets no icon.
				AlertDialog alertDialog = new AlertDialog.Builder(SocialScreenActivity.this).create();
				alertDialog.setTitle("Enter Information (Manual)");
				alertDialog.setMessage("Under Construction...");
				alertDialog.setCancelable(true);
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		          }
		        });				
				alertDialog.show();
				
			}//end onclick
			
		});// end btnManualEntry
	}// end onCreate
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Defaults to true so a handled skip reports the event as consumed; other items take the
	    // superclass result.
	    boolean returnVal = true;
	    switch (item.getItemId()) {
	        
	        case R.id.signon_skip:
	                Intent intent = new Intent(this, MainActivity.class);
	                // Finishing first removes this screen from the back stack, so back from
	                // MainActivity does not return here.
	                finish();
	                startActivity(intent);
	                break;
	        default:
	                returnVal = super.onOptionsItemSelected(item);
	        }

	    return returnVal;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.socialscreen_menu, menu);
	    // Returning true makes the inflated menu visible.
	    return true;
	}
	
	

}// end SocialScreenActivity
