/*
 * Shows stored notifications in a list loaded from the notification SQLite helper under the
 * contact key "notification", and opens a dialog with title and message when a row is tapped. A
 * long press opens a context menu that records the row position and offers view, delete for that
 * row, or delete all rows for that row's contact followed by a reload. Before loading, the
 * resources locale is set from the saved "locale" setting, which defaults to "en". Tap and menu
 * handlers index list by adapter position, so list must stay aligned with what the adapter shows.
 */
package com.rallanix.nanu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rallanix.nanu.preferences.OldSettingsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ViewNotificationsActivity extends ActionBarActivity{
	
	private ListView listView;
	
	/**
	 * The rows on screen; the field is reassigned when data is reloaded, so handlers must read
	 * this field rather than a cached reference.
	 */
	private List<NotificationDBModel> list = new ArrayList<NotificationDBModel>();
	private NotificationHistoryAdapter objAdapter; 
	/**
	 * Written by both context-menu callbacks and used as the row index for the selected action.
	 */
	private int listPosition = 0;
	/**
	 * Static helper that every onCreate replaces with a new one bound to the current activity.
	 */
	private static NotificationSQLiteHelper db;
	
	@Override
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_list);
		
		// The toolbar becomes the action bar only when the layout has one; any error here is
		// printed and setup goes on.
		try{
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			if(toolbar!=null)
				setSupportActionBar(toolbar);
			
		}catch(Exception err)
			{
				err.printStackTrace();
			}
		
		this.setTitle(this.getResources().getText(R.string.more_notifications));
		this.getSupportActionBar().setIcon(R.drawable.settings_settings);
		OldSettingsManager settingsManager = OldSettingsManager.getInstance();
		
		settingsManager.setMainContext(this);

		//Sets the back arrow and handles the back arrow button
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The title set above was already resolved before this locale change; resource lookups
		// after setLocale use the new locale.
		String applicationLocale = OldSettingsManager.getString("locale", "en");
	        
	    setLocale(applicationLocale);
	    
	    	
	    db= new NotificationSQLiteHelper(ViewNotificationsActivity.this);
	    
        
        // The list is cleared here and then replaced wholesale by the database query below.
        list.clear();
		listView = (ListView) findViewById(R.id.list);
        
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        	// Loads every message stored under the contact key "notification".
        	list = db.getAllMessagesFromContact("notification");
         	
           objAdapter = new NotificationHistoryAdapter(ViewNotificationsActivity.this,R.layout.notification_item, list);
           listView.setAdapter(objAdapter); // notify adapter by new data.
           
           // Selecting a position equal to the count scrolls the list to its last row.
           listView.setSelection(listView.getCount()); // set focus in last position of list view
        
		
		 // position indexes list directly, so a tapped row shows the message at the same index in
		 // list.
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             public void onItemClick(AdapterView<?> parent, View view,
     				int position, long id) {
            	 
            	    View viewNotification = LayoutInflater.from(ViewNotificationsActivity.this).inflate(R.layout.notification, null);

		         	   TextView txtMessage = (TextView)viewNotification.findViewById(R.id.txtMessage);
		         	   txtMessage.setText(list.get(position).getMessage());
		         	   String pushTitle = list.get(position).getMessageTitle();
		          	   TextView txtTitle = (TextView)viewNotification.findViewById(R.id.txtTitle);
		          	   // An empty title is first set as blank text, then the check below hides the
		          	   // view.
		          	   txtTitle.setText(pushTitle);
		           	   
			           	// An empty title hides the title view.
			           	if(pushTitle.length() > 0){
			           		txtTitle.setText(pushTitle);
			           	}
			           	else{
			           		txtTitle.setVisibility(View.GONE);
			           	}
		         	  // The builder uses the inflated view's context, which is this activity.
		         	  AlertDialog.Builder builder = 
		         			  	new AlertDialog.Builder(viewNotification.getContext());
		           	  builder.setPositiveButton(android.R.string.ok,
				            new DialogInterface.OnClickListener() {
				              public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				              }
				            });
		           	  
		         		// show the dialog
		       			builder.setView(viewNotification);
		                
		       			
		       			final AlertDialog alert = builder.create();
		               
		                alert.show();
		                
		                
		        		   // button1 is the positive button; it is looked up after show, once the
		        		   // dialog has built its views.
		        		   Button positiveBtn = (Button) alert.findViewById(android.R.id.button1);
		        	    	 positiveBtn.setBackgroundResource(R.drawable.alertdialogbutton_colorstate);
		        	    	 positiveBtn.setTextColor(Color.rgb(0, 0, 0));
            	 
             }
		 });
		 
		// Enables the long-press context menu on rows; the menu's handlers are defined below.
		registerForContextMenu(listView);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    // Only the toolbar home arrow is handled here, by closing the activity; every other item
	    // goes to the superclass.
	    switch (item.getItemId()) 
	    {	        
	        case android.R.id.home:
	        {
	        	finish();
	        	handled = true;
	        	break;
	        }
	    }
	    
	    if(handled == false)
		 handled = super.onOptionsItemSelected(item);
	    
	    return handled;
	}
		

	/**
	 * Records the long-pressed row so later handling knows which notification was chosen.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
			
			
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		listPosition = info.position;
		
		menu.setHeaderTitle("Notification");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.notification_contextmenu, menu);
	}
	
	@Override
	  public boolean onContextItemSelected(MenuItem item) {
		
		boolean handled = false;
		
		// The position is read again from the chosen menu item, which carries the same adapter
		// context info.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		listPosition = info.position;
		View targetView = info.targetView;
	
		// All four fields of the selected row are read up front; delete uses contact, title and
		// date, while delete-all uses only the contact.
		String selectedContact = objAdapter.getItem(listPosition).getContact();
		String selectedContactName = objAdapter.getItem(listPosition).getContactName();
		String selectedMessageTitle = objAdapter.getItem(listPosition).getMessageTitle();
		String selectedDate = objAdapter.getItem(listPosition).getDate();
		
		switch(item.getItemId())
		{	
		     case R.id.delete:
		     {
		    	 // Deletes the row in the database by contact, title and date, then removes the
		    	 // same index from list and tells the adapter to refresh.
		    	 db.deleteCurrentUserSelectedMessage(selectedContact,selectedMessageTitle,selectedDate) ;
		    	 list.remove(listPosition);
		    	 objAdapter.notifyDataSetChanged();
		    	 
		    	 handled = true;
		    	 break;
		     }
			     
		     case R.id.view:
		     {
		    	
         	   View view = LayoutInflater.from(ViewNotificationsActivity.this).inflate(R.layout.notification, null);
         	   TextView txtMessage = (TextView)view.findViewById(R.id.txtMessage);
         	   txtMessage.setText(list.get(listPosition).getMessage());
         	   String pushTitle = list.get(listPosition).getMessageTitle();
         	   TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
         	   txtTitle.setText(pushTitle);
           
            	   if(pushTitle.length() > 0){
            		   txtTitle.setText(pushTitle);
            	   }
            	   else{
            		   txtTitle.setVisibility(View.GONE);
            	   }
         	   
         	   
         	   // The OK label is the platform string converted to uppercase; its click handler is
         	   // empty because a button click already closes an AlertDialog.
         	   AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext()).setView(view)
                         .setPositiveButton(view.getResources().getString(android.R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                            
                         }
                       });

                       // show the dialog
                       builder.show();

		    	 	handled = true;
		    	 break;
		     } 	 
		    		 
		     case R.id.deleteAll:
		     {
		    	 // Removes every message for the selected row's contact, reloads the
		    	 // "notification" rows, and installs a new adapter over the new list.
		    	 objAdapter.notifyDataSetChanged();
		    	 db.deleteCurrentUserAllMessages(selectedContact) ;
		    	 list = db.getAllMessagesFromContact("notification");
		            
		          objAdapter = new NotificationHistoryAdapter(this,R.layout.notification_item, list);
		          listView.setAdapter(objAdapter);
		          
		    	 handled = true;
		    	 break;
		     }
		    
		     default:
		     {
		    	 handled = super.onContextItemSelected(item);
		    	 break;
		     }
		}
		
	    return handled;
	  }
	 
	/**
	 * Returning true without inflating anything leaves the options menu empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 
		return true;
	}
    
	
	
	/**
	 * Sets the app resources to the given language; for example "en" gives new Locale("en"), which
	 * updateConfiguration applies with the current display metrics.
	 */
	public void setLocale(String lang) 
	{
	    Locale myLocale = new Locale(lang);
	    Resources res = getResources();
	    DisplayMetrics dm = res.getDisplayMetrics();
	    Configuration conf = res.getConfiguration();
	    conf.locale = myLocale;
	      
	    res.updateConfiguration(conf, dm);
	}
}
