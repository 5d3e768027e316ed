/*
 * Shows the device's phone contacts in a pull-to-refresh list backed by a local contacts table,
 * and flags contacts whose numbers appear in a second table of known app users. On the first
 * launch processContacts shows a spinner and runs getContactList, whose readContacts copies the
 * device phone rows into the table and saves their normalized numbers to prefContactList; on later
 * launches the table is read directly. Pulling the list runs updateContactList, which re-reads the
 * device, deletes table rows whose names are gone and rebuilds the adapter. When the users table
 * is still empty after the first load, getNanuContactsRunnable sends the stored numbers to
 * NetworkService.contactsLookup and saves the users it returns. The list view, adapter, handler
 * and progress dialog are static fields that the background tasks and the runnable reach directly.
 */
package com.rallanix.nanu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.rallanix.nanu.RestService.NetworkService;
import com.rallanix.nanu.RestService.OnRequestCompletedListener;
import com.rallanix.nanu.ui.Settings.Settings;
import com.rallanix.nanu.ui.Verification.VerificationActivity;

import io.branch.referral.Branch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the contacts tab of MainActivity. It toggles the first four items of MainActivity.menu
 * when its view is built, and it hands a chosen number to the first tab through
 * MainActivity.editContactNumber and MainActivity.mTabHost.
 */
public class ContactsListFragment extends Fragment{

	/**
	 * Parsed from prefContactList in onCreate by splitting on commas and trimming the whitespace
	 * around them, so "a , b" gives [a, b]. An empty preference gives a one-element list holding
	 * an empty string.
	 */
	private List<String> contactUsers;
	/**
	 * Index into list for the row whose context menu was opened. onContextItemSelected sets it to
	 * the adapter position minus one and raises a negative result to 0 before the switch uses it.
	 */
	private int listPosition=0;
	
	/**
	 * Static so that the AsyncTask subclasses and the runnable reach the current view and adapter.
	 * onCreateView replaces the view, and processContacts and both tasks' onPostExecute replace
	 * the adapter.
	 */
	public static PullToRefreshListView listView;
	public static ContactsListAdapter objAdapter;
	/**
	 * Created in onCreate on the thread that runs the fragment callbacks. getContactList posts
	 * getNanuContactsRunnable through it, so the runnable runs on that same thread.
	 */
	public static ContactHandler contactHandler;
	/**
	 * Built anew by each processContacts call and shown only on the uncached path.
	 * getContactList's onPostExecute dismisses it if it is still showing, and so does a 200 lookup
	 * response.
	 */
	public static ProgressDialog processingProgressDialog;
	
	/**
	 * Local contacts table created in onActivityCreated. Every read and write of contact rows in
	 * this class goes through it, so it must exist before processContacts runs.
	 */
	private static ContactsSQLiteHelper db;
	/**
	 * Holds the rows behind the adapter and the position lookups in the click and context-menu
	 * handlers. Each reload from db assigns a new list object rather than refilling this one, so
	 * the adapter is rebuilt after every reload.
	 */
	public  ArrayList<ContactsDBModel> list = new ArrayList<ContactsDBModel>();
	private static boolean isContactLoadedSuccess;
	
	/**
	 * Table of numbers known to be app users. It decides isNanu for each contact number, and
	 * getNanuContactsRunnable fills it from the lookup response.
	 */
	private NanuContactSQLiteHelper nanuContactSQLiteHelper;
	
	/**
	 * A Handler built with no arguments binds to the Looper of the thread that creates it. The
	 * weak reference keeps a queued message from holding the activity alive.
	 */
	static class ContactHandler extends Handler {
		WeakReference<MainActivity> mAct;

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mAct.get();
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		// The main context is set before the SettingsManager read below.
		SettingsManager obj=SettingsManager.getInstance();
		obj.setMainContext(MessageService.getInstance().getContext());
		
		// The regex absorbs spaces on either side of each comma, so stored lists written with or
		// without spaces split the same way.
		contactUsers = Arrays.asList(SettingsManager.getString("prefContactList", "").split("\\s*,\\s*"));
		
		// Created here, before onCreateView and onActivityCreated, so the handler already exists
		// when getContactList finishes and posts to it.
		contactHandler=new ContactHandler();
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public View  onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
		// Inflated without a parent, so the root view gets no layout params from container; the
		// fragment manager attaches the returned view itself.
		final View v = LayoutInflater.from(getActivity()).inflate(R.layout.contacts_list, null);
		
		listView = (PullToRefreshListView)v.findViewById(R.id.pullrefreshlist);
        listView.setTextPullToRefresh(getResources().getText(R.string.contacts_pulltoupdate).toString());
        listView.setTextReleaseToRefresh(getResources().getText(R.string.contacts_releasetoupdate).toString());
		listView.setTextRefreshing(getResources().getText(R.string.contacts_updating).toString());
		// Called once at creation so the header starts in its idle, completed state.
		listView.onRefreshComplete();
		
		// Opens the detail screen with six fields of the row at the clicked position. An
		// out-of-range position is caught and printed, so that click does nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,long id) {
				
				try{
					Intent i=new Intent(getActivity(), ViewContactActivity.class);
					i.putExtra("name", list.get(position).getContactName());
					i.putExtra("contact", list.get(position).getContactNumber());
					i.putExtra("isNanu", list.get(position).getIsNanu());
					i.putExtra("photoURI", list.get(position).getPhotoURI());
					i.putExtra("isFavorite", list.get(position).getIsFavorite());
					i.putExtra("isDeleted", list.get(position).getIsDeleted());

					startActivity(i);
				}catch(ArrayIndexOutOfBoundsException err){
					err.printStackTrace();
				}catch(Exception err){
					err.printStackTrace();
				}
				 
			}
			
		});
		
		// A pull gesture starts an updateContactList task. Its onPostExecute calls
		// onRefreshComplete, and it does so even when the task returns null.
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            			
			@Override
            public void onRefresh() {
				new updateContactList().execute();
            }
        });
		// register context menu with your listview
		this.registerForContextMenu(listView);
		
		// The activity's shared options menu is null until it has been created. When it exists,
		// items 0, 1 and 3 are shown and item 2 is hidden for this tab.
		if(MainActivity.menu!=null){
			MainActivity.menu.getItem(0).setVisible(true);
			MainActivity.menu.getItem(1).setVisible(true);
			MainActivity.menu.getItem(2).setVisible(false);
			MainActivity.menu.getItem(3).setVisible(true);
		}
		return v;
    	
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
		super.onActivityCreated(savedInstanceState);
		
		String contactList = SettingsManager.getString("prefNanuContactList", "");
		
		// Initialize the helper class
		db= new ContactsSQLiteHelper(getActivity());
		// Both helpers are created before processContacts, because its cached path reads db at
		// once and its background task writes to db.
		nanuContactSQLiteHelper= new NanuContactSQLiteHelper(getActivity());
		
		processContacts();
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

	    	// Every long-pressed row gets the same menu; onContextItemSelected handles the chosen
	    	// item.
	    	getActivity().getMenuInflater().inflate(R.menu.contacts_contextmenu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    
		listPosition=info.position;
		
		// The adapter position is shifted down by one before it indexes list; the check below
		// clamps a negative result to 0.
		listPosition-=1;
		
		View x = info.targetView;
		
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(list.get(listPosition).getContactNumber()));
		Cursor cursor =getActivity().getContentResolver().query(contactUri, null, null, null, null);
		if(cursor != null){
			cursor.close();
		}
		
	    if(listPosition<0)
	    	listPosition=0;
	    
	    switch (item.getItemId()) {
	    case R.id.delete:
	    	// Removes the db row by contact name first, then removes the in-memory row, and
	    	// notifies the adapter so the view drops it without a reload.
	    	db.deleteNanuContact(list.get(listPosition).getContactName());
	    	list.remove(listPosition);
	    	objAdapter.notifyDataSetChanged();
	    	
	        return true;	    	
	        
	    case R.id.editnumber:
				
				// Whitespace is removed before splitting. For example "+1 555 0100, +1 555 0199"
				// becomes "+15550100,+15550199", which gives two choices.
				String cnumber=list.get(listPosition).getContactNumber().replaceAll("\\s+", "");
				
				AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
				
				String[] spl=cnumber.split(",");
				
				// Several numbers need a single-choice dialog, while a single number is handed
				// over directly.
				if(spl.length>1)
				{
					final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
	
					for(int i=0;i<spl.length;i++)
					{
						arrayAdapter.add(spl[i].toString());
					}
					
					builderSingle.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
	
				         @Override
				         public void onClick(DialogInterface dialog, int which) {
				             dialog.dismiss();
				         }
				     });
	
				    builderSingle.setAdapter(arrayAdapter,new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            String strName = arrayAdapter.getItem(which);
				            
				            // The '+' is stripped before the number is stored for the first tab,
				            // and then that tab is made current.
				            MainActivity.editContactNumber=strName.replace("+","");
				           
				            MainActivity.mTabHost.setCurrentTab(0);
				        }
				    });
				    
				    builderSingle.show();
				}
				else
				{
					MainActivity.editContactNumber=cnumber.replace("+","");
		             
			        MainActivity.mTabHost.setCurrentTab(0);
				}
	
		return true;
	        
	    case R.id.viewcontact:
	    	
	    	// Unlike the item-click path, only the name and number are passed to the detail
	    	// screen.
	    	Intent i=new Intent(getActivity(), ViewContactActivity.class);
	    	i.putExtra("name", list.get(listPosition).getContactName());
			i.putExtra("contact", list.get(listPosition).getContactNumber());

			startActivity(i);
			
	        return true;
	        
	    // Starring takes two steps. First it finds the contact's LOOKUP_KEY through a phone lookup
	    // by number, matching the display name without regard to case. Then it sets STARRED
	    // through the lookup URI.
	    case R.id.addtofavorites:
	    	
	    	String lookupKey="";
	    	
	    	contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(list.get(listPosition).getContactNumber()));
	    	
			Cursor cur = getActivity().getContentResolver().query(contactUri,null, null, null, null);
	
			try {
				// A null cursor throws here. The catch prints the error and returns true, so the
				// update below is skipped, and finally still closes any non-null cursor.
				if (cur.moveToFirst()) {
					do {
						String name = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
	
						if (name.equalsIgnoreCase(list.get(listPosition).getContactName())) {
	
							int curInt=cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
							lookupKey=cur.getString(curInt);
							
							curInt=cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED);
							break;
						}
	
					} while (cur.moveToNext());
				}
	
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
			
			// If no row's name matched, lookupKey keeps its initial value and the URI is built
			// from that.
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
			
			ContentValues values = new ContentValues();

			String[] fv = new String[1];
			fv[0] = list.get(listPosition).getContactName();

			values.put(android.provider.ContactsContract.CommonDataKinds.Phone.STARRED, 1);
			try {
				// The selection also limits the update to rows whose display name equals the list
				// name. Failures are printed, and the item still counts as handled.
				getActivity().getContentResolver().update(uri, values, ContactsContract.PhoneLookup.DISPLAY_NAME + "= ?", fv);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
	        return true;
	        
	    default:
	        return super.onContextItemSelected(item);
	    }
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contacts_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.menu_search);
		// The action view is the support SearchView declared on the menu item; the next lines swap
		// its collapsed icon and its close icon.
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		
		Drawable searchIcon = getResources().getDrawable(R.drawable.menu_search);
		
		ImageView collapsedSearchIcon = (ImageView) searchView.findViewById(R.id.search_button);
		collapsedSearchIcon.setImageDrawable(searchIcon);

		ImageView closeButton = (ImageView)searchView.findViewById(R.id.search_close_btn); 
		closeButton.setImageResource(R.drawable.menu_search_close);
		
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo sinfo = searchManager.getSearchableInfo(getActivity().getComponentName());
		// Attaches the activity's searchable configuration, so a submitted query is sent through
		// the search framework.
		searchView.setSearchableInfo(sinfo);                
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	    
			@Override
	    	public boolean onQueryTextChange(String query)
	        {
	    		// Filtering runs on every keystroke, and an empty query goes to the adapter's
	    		// filter like any other query.
	    		loadData(query);
	    		return true;
	        }

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit handling to the SearchView's default action.
				return false;
			}
		});
		
        super.onCreateOptionsMenu(menu, inflater);
	}
	/**
	 * Runs the adapter's filter on the query. Any exception is swallowed and leaves the list
	 * unchanged, including the null objAdapter seen before the first load.
	 */
	private void loadData(String query) {
        try{
        objAdapter.getFilter().filter(query);objAdapter.notifyDataSetChanged();}catch(Exception e){
        	 
        }
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays true for the three handled items. Any other item returns false, so another handler
        // can take it.
        boolean menuFound = true;
		switch(item.getItemId()){
			case R.id.menu_share:
						
				Utils.shareNanu(getActivity(), "");
			break;
			case R.id.menu_new:
				Intent i = null;
		
				try {
					i = new Intent(Intent.ACTION_INSERT);
					i.setType(ContactsContract.Contacts.CONTENT_TYPE);

					// Build.VERSION.SDK is a string, so it is parsed before the comparison with
					// 14. The extra asks the contacts editor to finish after saving, which returns
					// control here.
					if (Integer.valueOf(Build.VERSION.SDK) > 14)
							i.putExtra("finishActivityOnSaveCompleted", true);
				} catch (Exception e) {
					e.printStackTrace();
				}

				 // i stays null only if building the intent threw. If no app handles the insert,
				 // startActivityForResult throws, and that error is printed.
				 if (i != null)
			            {
			                try
			                {
			                    //LAUNCH THE INTENT
			                    startActivityForResult(i, 5);
			                }
			                catch(Exception err){
			                	err.printStackTrace();
			                }
			            }
				 break;
			case R.id.menu_settings:
	
				Intent intent=new Intent(getActivity(), Settings.class);
				startActivity(intent);
			break;
			default:
				menuFound = false;
		}
		
		return menuFound;
	}

	@Override
    public void onPause()
    {
		super.onPause();
    }
    

	@Override
    public void onResume()
    {
		SettingsManager.putBoolean("prefIsHistoryFragmentLaunched", false);

        super.onResume();
    }
	
	@Override
    public void onActivityResult(final int requestCode,final int resultCode,final Intent intent)
    {
        // The result for request code 5 from the new-contact screen only reaches super. The new
        // contact appears after the next pull to refresh, when updateContacts re-reads the device.
        super.onActivityResult(requestCode, resultCode, intent);
    }
	
	/**
	 * Only swaps the reference. The current adapter keeps the old list until a new adapter is set.
	 */
	public void setList(ArrayList<ContactsDBModel> cList){
		list=cList;
	}

	/**
	 * Called from onActivityCreated. It chooses between a background device read and a direct
	 * table read based on prefIsContactsCached, which readContacts and updateContacts set to true.
	 */
	public String processContacts()
	{
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);
		
		Boolean checkContactsCache = SettingsManager.getBoolean("prefIsContactsCached", false);
		
		// Each call replaces the static dialog with a new one, so the tasks and the runnable can
		// only dismiss the latest.
		processingProgressDialog=new ProgressDialog(getActivity());
		processingProgressDialog.setMessage(getResources().getText(R.string.contacts_loading));
		processingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		processingProgressDialog.setCancelable(false);
			
		if(!checkContactsCache)
		{
			if(processingProgressDialog != null){
				processingProgressDialog.show();
			}
			
			// Once readContacts finishes, getContactList's onPostExecute dismisses the dialog and
			// fills the list from db.
			new getContactList().execute();
		}
		else{			
			if(processingProgressDialog != null && processingProgressDialog.isShowing()){
				processingProgressDialog.dismiss();
			}
		
			String cacheCC=SettingsManager.getString("prefCountryCode", "");
			
			list.clear();
			// The table read replaces list, so the clear above only empties the list object that
			// the previous adapter held.
			list = db.getAllMessages();
			
			for(int i=0; i < list.size(); i++){
				// mark the contact as a nanu user if any of its numbers is registered
				String[] userPhoneNumbers = list.get(i).getContactNumber().replaceAll("\\s+", "").split(",");
				
				String currentCountryCode = SettingsManager.getString("prefCountryCode", "65");
				String currentCountryISO = SettingsManager.getString("prefCountryISO", "SG");
				
				for(int index = 0; index < userPhoneNumbers.length; index++){
					// Each number is normalized with the stored country ISO and code and stripped
					// of '+', then looked up. A contact with two numbers gets up to two checks and
					// stops at the first one found.
					String formattedPhoneNumber = Utils.makeValidNanuNumber(userPhoneNumbers[index], currentCountryISO, currentCountryCode);
					String tempUserNumber = formattedPhoneNumber;
					
					tempUserNumber = tempUserNumber.replace("+", "");
					
					if(nanuContactSQLiteHelper != null){
						try{
							if(nanuContactSQLiteHelper.isNanuContactExist(tempUserNumber)){
								list.get(i).setIsNanu("true");
							
								break;
							}
						}catch(Exception err){
							err.printStackTrace();
							
							// An exception from the users table stops the checks on this contact's
							// remaining numbers, and isNanu keeps the value db returned.
							break;
						}
					}
				}
			}
			
			objAdapter=new ContactsListAdapter(getActivity(), R.layout.alluser_row, list);
			
			listView.setAdapter(objAdapter);
		}
		
		// Always returns an empty string; the outcome reaches callers only through list and the
		// adapter.
		return "";
	}
	
	/**
	 * Runs on getContactList's background thread and reads every device phone row, one row per
	 * number, sorted by display_name so that a contact's numbers arrive one after another.
	 * Consecutive rows with the same name are merged into one comma-separated number list. The
	 * first row is written through addMessage and the later ones through updatePhoneNumber. It
	 * returns one model per non-null number, but the caller reloads from db instead of using them.
	 */
	public ArrayList<ContactsDBModel> readContacts()  
	{  
		Contacts objContact;    
		
		String preflistContacts = SettingsManager.getString("prefContactList", "");
		Activity contactActivity = null;
		ArrayList<ContactsDBModel> messagesList = new ArrayList<ContactsDBModel>();  
		
		String previousContactName = "";
		String currentContactName = "";
		String contactNumberRecordsList = "";
		
		try{
			// getActivity() is null if the fragment was detached before the task ran. In that case
			// nothing is read, the preferences stay untouched and an empty list is returned.
			contactActivity = getActivity();
		}catch(Exception err){
		}
		
		 if ((contactActivity != null) && getActivity().getContentResolver() != null)    
		 {                
			 ContentResolver cr = getActivity().getContentResolver();
			 Cursor cur = null;

			 try{
				cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,     
		                null,null, null, "display_name ASC"); 
			 }catch(Exception err){
				 err.printStackTrace();
			 }
			String phone = null;
			
			// Only a query that returns a cursor clears the number list. With a null cursor, the
			// previous prefContactList is written back unchanged at the end.
			if(cur != null){
				preflistContacts = "";
			}
			
			if (cur != null && cur.getCount() > 0)      
			{       
				while (cur.moveToNext())
				{
					boolean isDuplicateEntry = false;
					objContact = new Contacts();         
                
					String id = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));   
					
					String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));  
					
					String image_uri = null;
					
					try{
						image_uri = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)); 
					}catch(Exception err){
						err.printStackTrace();
					}
					
					try{
						// phone is declared outside the loop, so a failed read leaves the previous
						// row's number in it.
						phone = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); 
					}catch(Exception err){
						err.printStackTrace();
					}
				
					String type = null;
					
					try{
						type = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)); 
					}catch(Exception err){
						err.printStackTrace();
					}		

					// A row without a display name is labelled with its number.
					if(name!=null)
						objContact.setName(name);
					else
						objContact.setName(phone);
					
					if (name != null) {
						if (previousContactName.length() == 0) {
							previousContactName = name;
							currentContactName = name; // set the current as previous
						} else {
							currentContactName = name;
						}
					}
					
					// Example with the rows Ann/111, Ann/222, Bob/333. The first row sets both
					// names to Ann and starts the list at 111. The second row matches, is marked
					// duplicate and extends the list to 111,222. Bob differs, so the list restarts
					// at 333. A null name leaves current empty, which matches only while previous
					// is empty too.
					if (currentContactName.equals(previousContactName)) {
						if (contactNumberRecordsList.length() > 0) {
							isDuplicateEntry = true;
							contactNumberRecordsList += "," + phone; // add a comma to seperate the numbers
						} else {
							contactNumberRecordsList = phone;
						}
					} else {
						// reset the contact records
						contactNumberRecordsList = phone;
					}
					
					if(phone!=null) objContact.setPhoneNo(phone);  
					
					String currentCountryCode = SettingsManager.getString("prefCountryCode", "65");
					String currentCountryISO = SettingsManager.getString("prefCountryISO", "SG");
					
					String formattedPhoneNumber = Utils.makeValidNanuNumber(phone, currentCountryISO, currentCountryCode);
					// Each row's normalized number is appended, with a trailing comma, to a list
					// rebuilt from the device rows that replaces prefContactList. The runnable
					// later splits this list to build the lookup request.
					preflistContacts += formattedPhoneNumber + ",";

					if(nanuContactSQLiteHelper != null){
						try{
							if(nanuContactSQLiteHelper.isNanuContactExist(formattedPhoneNumber)){
								objContact.setAppStatus("true");
							}
							else{
								objContact.setAppStatus("false");
							}
						}catch(Exception err){
							err.printStackTrace();
						}
					}
					
					
					if(image_uri!=null) objContact.setPhotoURI(image_uri);
					
					// Read once per row. When the flag is already set, only rows that
					// checkIfContactPresent does not find by number and name are written, and the
					// name tracking moves forward only for those rows.
					Boolean checkContactsCache = SettingsManager.getBoolean("prefIsContactsCached", false);
					
					if(!checkContactsCache)
					{
						ContactsDBModel contactObject=new ContactsDBModel();
						contactObject.setContactNumber(objContact.getPhoneNo());
						contactObject.setContactName(objContact.getName());
						
						if(nanuContactSQLiteHelper != null){
							try{
								if(nanuContactSQLiteHelper.isNanuContactExist(formattedPhoneNumber)){
									contactObject.setIsNanu("true");
								}else{
									contactObject.setIsNanu("false");
								}
							}catch(Exception err){
								err.printStackTrace();
							}
						}
						
						if(image_uri!=null) contactObject.setPhotoURI(image_uri);
						
						// A row with a null number goes neither into the returned list nor into
						// db.
						if(phone !=null)
							messagesList.add(contactObject);
						
						// A later row of the same name passes the whole accumulated list to
						// updatePhoneNumber, so the stored row ends up with all of that contact's
						// numbers.
						if (isDuplicateEntry) {
							if(phone!=null && name != null && contactNumberRecordsList != null && name.length() > 0 && contactNumberRecordsList.length() > 0){
								try{
									if(db != null){
										db.updatePhoneNumber(name, contactNumberRecordsList, contactObject);
									}
								}catch(Exception err){
									err.printStackTrace();
								}
							}
						} else {
							if(phone!=null){
								db.addMessage(contactObject);
							}
						}
						
						// Moving the names forward here lets the next row compare itself against
						// this one.
						previousContactName = currentContactName;
						currentContactName = ""; // reset the current
					}
					else
					{
						boolean checkIfContactPresent = db.checkIfContactPresent(objContact.getPhoneNo(), objContact.getName());
						
						if(!checkIfContactPresent){
							ContactsDBModel contactObject = new ContactsDBModel();
							contactObject.setContactNumber(objContact.getPhoneNo());
							contactObject.setContactName(objContact.getName());
							
							if(nanuContactSQLiteHelper != null){
								try{
									if(nanuContactSQLiteHelper.isNanuContactExist(formattedPhoneNumber)){
										contactObject.setIsNanu("true");
									}else{
										contactObject.setIsNanu("false");
									}
								}catch(Exception err){
									err.printStackTrace();
								}
							}
							
							if(image_uri!=null) contactObject.setPhotoURI(image_uri);
							
							if(phone !=null)
								messagesList.add(contactObject);
							
							if (isDuplicateEntry) {
								if(phone!=null && name != null && contactNumberRecordsList != null && name.length() > 0 && contactNumberRecordsList.length() > 0){
									db.updatePhoneNumber(name, contactNumberRecordsList, contactObject);
								}
							} else {
								if(phone!=null){
									db.addMessage(contactObject);
								}
							}
							
							previousContactName = currentContactName;
							currentContactName = ""; // reset the current	
						}

					}
				}    
			} 
			
			if(cur!=null){
				cur.close();
			}
			
			// The flag sends later processContacts calls down the cached path. prefContactList now
			// holds the normalized numbers, each followed by a comma, for getNanuContactsRunnable
			// to read.
			SettingsManager.putBoolean("prefIsContactsCached", true);
			SettingsManager.putString("prefContactList",preflistContacts);     
		}   
		
		return messagesList;    
		
	}
	
	/**
	 * Runs on updateContactList's background thread and re-reads the device phone rows with the
	 * same name grouping as readContacts. It never inserts with addMessage: each row goes through
	 * updatePhoneNumber unless getContactDetails reports it present. It returns null only when the
	 * query yields no cursor, and an empty list when no activity is attached or the device has no
	 * phone rows.
	 */
	public ArrayList<ContactsDBModel> updateContacts()  
	{  
		Contacts objContact;    
		
		String preflistContacts = SettingsManager.getString("prefContactList", "");
		Activity contactActivity = null;
		ArrayList<ContactsDBModel> messagesList = new ArrayList<ContactsDBModel>();  
		
		String previousContactName = "";
		String currentContactName = "";
		String contactNumberRecordsList = "";
		
		try{
			contactActivity = getActivity();
		}catch(Exception err){
			err.printStackTrace();
		}
		
		// Cleared before the query, so the saved preference is rebuilt only from rows read in this
		// run.
		preflistContacts = "";
		
		 if ((contactActivity != null) && getActivity().getContentResolver() != null)    
		 {                
			 ContentResolver cr = getActivity().getContentResolver();
			 Cursor cur = null;

			 try{
				cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,     
		                null,null, null, "display_name ASC"); 
			 }catch(Exception err){
				 err.printStackTrace();
			 }
			String phone = null;
			
			if (cur != null && cur.getCount() > 0)      
			{       
				while (cur.moveToNext())
				{
					boolean isDuplicateEntry = false;
					objContact = new Contacts();         
                
					String id = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));   
					
					String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));  
					
					String image_uri = null;
					
					try{
						image_uri = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)); 
					}catch(Exception err){
					}
					
					try{
						phone = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); 
					}catch(Exception err){
						err.printStackTrace();
					}
				
					String type = null;
					
					try{
						type = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)); 
					}catch(Exception err){
						err.printStackTrace();
					}		

					if(name!=null)
						objContact.setName(name);
					else
						objContact.setName(phone);
					
					if (name != null) {
						if (previousContactName.length() == 0) {
							previousContactName = name;
							currentContactName = name; // set the current as previous
						} else {
							currentContactName = name;
						}
					}
					
					if (currentContactName.equals(previousContactName)) {
						if (contactNumberRecordsList.length() > 0) {
							isDuplicateEntry = true;
							contactNumberRecordsList += "," + phone; // add a comma to seperate the numbers
						} else {
							contactNumberRecordsList = phone;
						}
					} else {
						// reset the contact records
						contactNumberRecordsList = phone;
					}
					
					if(phone!=null) objContact.setPhoneNo(phone);  
					
					String currentCountryCode = SettingsManager.getString("prefCountryCode", "65");
					String currentCountryISO = SettingsManager.getString("prefCountryISO", "SG");
					
					String formattedPhoneNumber = Utils.makeValidNanuNumber(phone, currentCountryISO, currentCountryCode);
					preflistContacts += formattedPhoneNumber + ",";

					if(nanuContactSQLiteHelper != null){
						try{
							if(nanuContactSQLiteHelper.isNanuContactExist(formattedPhoneNumber)){
								objContact.setAppStatus("true");
							}
							else{
								objContact.setAppStatus("false");
							}
						}catch(Exception err){
							err.printStackTrace();
						}
					}
					
					if(image_uri!=null) objContact.setPhotoURI(image_uri);
					
					ContactsDBModel contactObject=new ContactsDBModel();
					contactObject.setContactNumber(objContact.getPhoneNo());
					contactObject.setContactName(objContact.getName());
					
					if(nanuContactSQLiteHelper != null){
						try{
							if(nanuContactSQLiteHelper.isNanuContactExist(formattedPhoneNumber)){
								contactObject.setIsNanu("true");
							}else{
								contactObject.setIsNanu("false");
							}
						}catch(Exception err){
							err.printStackTrace();
						}
					}
					
					if(image_uri!=null) contactObject.setPhotoURI(image_uri);
					
					if(phone !=null)
						messagesList.add(contactObject);
					
					if (isDuplicateEntry) {
						if(phone!=null && name != null && contactNumberRecordsList != null && name.length() > 0 && contactNumberRecordsList.length() > 0 ){
							try{
								if(db != null){
									// For a repeated row the check uses this row's number alone,
									// while the update writes the full accumulated list.
									boolean checkIfContactPresent = db.getContactDetails(phone, name);

									if(!checkIfContactPresent){
										db.updatePhoneNumber(name, contactNumberRecordsList, contactObject);
									}
								}
							}catch(Exception err){
								err.printStackTrace();
							}
						}
					} else {
						if(phone!=null){
							// For the first row of a name, contactNumberRecordsList holds only
							// this number, so the check and the update both use it.
							boolean checkIfContactPresent = db.getContactDetails(contactNumberRecordsList, name);
							
							if(!checkIfContactPresent){
								try{
									if(db != null){
										db.updatePhoneNumber(name, contactNumberRecordsList, contactObject);
									}
								}catch(Exception err){
									err.printStackTrace();
								}
							}
						}
					}
					
					previousContactName = currentContactName;
					currentContactName = ""; // reset the current
				}    
			} 
			
			if(cur!=null){
				cur.close();
			}
			else{
				// A null cursor returns before the flag and the list are saved, and onPostExecute
				// treats null as nothing to apply.
				return null;
			}
			
			SettingsManager.putBoolean("prefIsContactsCached", true);
			SettingsManager.putString("prefContactList",preflistContacts);     
		}   
		
		return messagesList;    
		
	}
	
	// Looks up the dialing code for a country abbreviation in the CountryCodes resource
	private String getCountrycode(String countryAbbrev) {
	  
	     // Each entry is split on commas. Field 1 is compared with the trimmed abbreviation, field
	     // 0 is returned, and field 2 must exist. For example, the entry "12,XY,Name" gives "12"
	     // for " XY ". With no match, the result is an empty string.
	     String[] rl = getResources().getStringArray(R.array.CountryCodes);
	     String CountryZipCode="";
	     for(int i=0;i<rl.length;i++){
	      String[] g=rl[i].split(",");
	      if(g[1].trim().equals(countryAbbrev.trim())){
	       String s = g[2];
	       CountryZipCode=g[0];
	       break;
	      }
	   }

	  String finalCountryCode = CountryZipCode;
	  return finalCountryCode;
	 }
	
	/**
	 * Pull-to-refresh task. updateContacts runs in the background, and onPostExecute reconciles db
	 * with the result, reloads list from db and rebuilds the adapter.
	 */
	private class updateContactList extends AsyncTask<ArrayList<ContactsDBModel>, Void, ArrayList<ContactsDBModel>> {
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<ContactsDBModel> doInBackground(ArrayList<ContactsDBModel>... params) {
			ArrayList<ContactsDBModel> resultStatus=null;
			
			try{
				// Any exception becomes a null result, and onPostExecute handles that by only
				// ending the refresh.
				resultStatus = updateContacts();
			}catch(Exception err){
				err.printStackTrace();
			}
			
			return resultStatus;
		}

		@Override
		protected void onProgressUpdate(final Void... values) {
		}

		// Once data is loaded you can assign value to listAdapter object
		@Override
		protected void onPostExecute(final ArrayList<ContactsDBModel> result) {
			
			// The refresh indicator is ended first, so it stops even when the result is null.
			if(listView!=null){
				listView.onRefreshComplete();
			}
			
			if(result == null){
				return;
			}
			
			// The flag carries across outer iterations and is set by the inner scan, so an entry
			// is deleted from db by name when no result entry shares its name. For example, list
			// Ann, Bob against result Ann, Cy deletes only Bob. With an empty result the inner
			// loop never runs, so nothing is deleted here.
			String isContactDeleted="processing";
			
			for(int i=0;i<list.size();i++)
			{
				
				for(int j=0;j<result.size();j++)
				{
					if(result.get(j).getContactName().equals(list.get(i).getContactName()))
					{
						isContactDeleted="false";
						break;
					}
					else
					{
						isContactDeleted="true";
					}
				}
				
				if(isContactDeleted.equals("true"))
				{
					db.deleteCurrentUserByName(list.get(i).getContactName());
				}
			}
			
			// Empties the list object the current adapter holds; the table read below assigns a
			// new list.
			list.clear();
			
			// An empty result means the device returned no phone rows. The whole table is cleared
			// while the fragment is attached, and the list stays empty.
			if(result.size()>0){
				list = db.getAllMessages();
			}
			else if(getActivity() != null){
				db.deleteAllMessages();
			}
			
			for(int i=0; i < list.size(); i++){
				// mark the contact as a nanu user if any of its numbers is registered
				String[] userPhoneNumbers = list.get(i).getContactNumber().replaceAll("\\s+", "").split(",");
				
				String currentCountryCode = SettingsManager.getString("prefCountryCode", "65");
				String currentCountryISO = SettingsManager.getString("prefCountryISO", "SG");
				
				for(int index = 0; index < userPhoneNumbers.length; index++){
					String formattedPhoneNumber = Utils.makeValidNanuNumber(userPhoneNumbers[index], currentCountryISO, currentCountryCode);
					String tempUserNumber = formattedPhoneNumber;
					
					tempUserNumber = tempUserNumber.replace("+", "");
					
					if(nanuContactSQLiteHelper != null){
						try{
							if(nanuContactSQLiteHelper.isNanuContactExist(tempUserNumber)){
								list.get(i).setIsNanu("true");
							
								break;
							}
						}catch(Exception err){
							// Unlike processContacts, an exception here does not stop the checks
							// on this contact's remaining numbers.
							err.printStackTrace();
						}
					}
				}
			}
			
			
			Activity act = null;
			
			try{
				act = getActivity();
			}catch(Exception err){
				err.printStackTrace();
			}
			
			// With no attached activity, the adapter stays as it was even though list has already
			// been replaced.
			if(act != null){
				objAdapter=new ContactsListAdapter(act, R.layout.alluser_row, list);
				
				listView.setAdapter(objAdapter);
			}
		}
	}
	
	/*************  AsyncTask to get contact list  ************/
	private class getContactList extends AsyncTask<ArrayList<ContactsDBModel>, Void, ArrayList<ContactsDBModel>> {
	
		@Override
		protected void onPreExecute() {
		}

		/**
		 * Runs readContacts off the main thread. An exception yields a null result, after which
		 * onPostExecute only dismisses the dialog.
		 */
		@Override
		protected ArrayList<ContactsDBModel> doInBackground(ArrayList<ContactsDBModel>... params) {
			ArrayList<ContactsDBModel> resultStatus=null;
			
			try{
				resultStatus = readContacts();
			}catch(Exception err){
				err.printStackTrace();
			}
			
			return resultStatus;
		}

		@Override
		protected void onProgressUpdate(final Void... values) {
		}
	
		// Once data is loaded you can assign value to listAdapter object
		@Override
		protected void onPostExecute(final ArrayList<ContactsDBModel> result) {
			
				try{
					// The dialog is dismissed first, whether or not the read produced a result.
					// Exceptions from dismissing are printed and ignored.
					if(processingProgressDialog != null && processingProgressDialog.isShowing()){
						try{
							processingProgressDialog.dismiss();
						}catch(Exception err){
							err.printStackTrace();
						}
					}
				}catch(Exception err){
					err.printStackTrace();
				}
			
				if(result != null){
					list.clear();
					// The displayed rows come from db, not from result, so they reflect the
					// merging that readContacts did in the table.
					list = db.getAllMessages();
					if(listView != null){
						objAdapter = new ContactsListAdapter(getActivity(), R.layout.alluser_row, list);
						listView.setAdapter(objAdapter);
					
						SettingsManager.putBoolean("prefIsContactUpdated", true);
						
						// now try to call the remote function to sync contacts.
						if(nanuContactSQLiteHelper != null){
							try{
								// The lookup is posted only while the users table is empty. The
								// 500 ms delay runs it on the handler's thread after this callback
								// has returned.
								if((nanuContactSQLiteHelper.getNanuContactsSize()==0) && (contactHandler != null)){
									contactHandler.postDelayed(getNanuContactsRunnable, 500);
								}
							}catch(Exception err){
								err.printStackTrace();
							}
						}
						
					}
				}
	    }
	}    
	
	/**
	 * Runs on the handler's thread after the first load. It sends the stored numbers that are not
	 * yet in the users table to NetworkService.contactsLookup. In the reply, 200 stores the
	 * returned users, 483 asks the user to register again, and any other code is only logged.
	 */
	final Runnable getNanuContactsRunnable = new Runnable() {
		public void run() {
			
			Activity act = null;
			
			try{
				act = getActivity();
			}catch(Exception err){
				err.printStackTrace();
			}
			
			if(act != null){
				// build the numbers that are not yet known nanu users
				String[] storedContactNumbers = SettingsManager.getString("prefContactList", "").split(",");
				String finalStrContacts = "";
				
				// If the table throws partway through, the numbers collected so far are still
				// sent.
				if(nanuContactSQLiteHelper != null){
					try{
						for(int i = 0; i < storedContactNumbers.length; i++){
							if(!nanuContactSQLiteHelper.isNanuContactExist(storedContactNumbers[i])){
								finalStrContacts += storedContactNumbers[i] + ",";
							}
						}
					}catch(Exception err){
						err.printStackTrace();
					}
				}
				
				Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>> start getNanuContactsRunnable");
				Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>> finalStrContacts length: " + finalStrContacts.length());
				
				// finalStrContacts goes last as the numbers to look up. It is empty when every
				// stored number is already known.
				NetworkService.getInstance().contactsLookup(act, new OnRequestCompletedListener(){
					@Override
					public void onRequestCompleted(NetworkService service, HashMap<String, Object> response, Exception exception) {
						// Used when no response map arrives. It matches no case, so the default
						// branch logs it. A map whose ResponseCode is null would make the String
						// switch throw NullPointerException.
						String httpResponseCode = "600";
						
						if(response != null){
							httpResponseCode = (String)response.get("ResponseCode");
						}
						
						switch(httpResponseCode){
							case "200": {
								Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>> start getNanuContactsRunnable NanuApi.HTTP_200");
								
								// A 200 reply without a Users key changes nothing, and a showing
								// dialog stays up.
								if(response.containsKey("Users")){
									String userContacts = response.get("Users").toString();
									
									Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>> userContacts: " + userContacts);
									
									// The raw reply is saved as prefNanuContactList, then each
									// entry is added to the users table one at a time. A failed
									// insert is printed and the rest continue.
									SettingsManager.putString("prefNanuContactList", userContacts);
									
									// Splitting trims the spaces around commas, so "111, 222"
									// gives two users.
									List<String> nanuAppUsers = Arrays.asList(userContacts.split("\\s*,\\s*"));
									
									Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>> nanuAppUsers size: " + nanuAppUsers.size());
						
									for(int i = 0; i < nanuAppUsers.size(); i++){
										try{
											if(nanuContactSQLiteHelper != null){
												nanuContactSQLiteHelper.addNanuContact(nanuAppUsers.get(i));
												
												String s = nanuAppUsers.get(i);
											}
										}catch(Exception err){
											err.printStackTrace();
										}
									}
									
									try{
										if(processingProgressDialog != null && processingProgressDialog.isShowing()){
											try{
												processingProgressDialog.dismiss();
											}catch(Exception err){
												err.printStackTrace();
											}
										}
									}catch(Exception err){
										err.printStackTrace();
									}
								}
								
							}break;
							case "483": {
									// getActivity() and getResources() need the fragment to still
									// be attached when this reply arrives.
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
									builder.setMessage(getResources().getString(R.string.error_accesscode));
			
									// The listener consumes every key, and a back press finishes
									// the activity instead of only closing the dialog.
									builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
										@Override
										public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
											if (keyCode == KeyEvent.KEYCODE_BACK) {
												try{
													getActivity().finish();
												}catch(Exception err){
													err.printStackTrace();
												}
											}
											return true;
										}
									});
									
									builder.setPositiveButton(getResources().getText(R.string.error_accesscode_reregister), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(final DialogInterface dialog, final int which) {
												if(dialog!=null){
													try{
														dialog.dismiss();
													}catch(Exception err){
														err.printStackTrace();
													}
			
													// Clears the stored phone number, password, credits
													// and country settings. The Branch session is then
													// logged out, this activity finishes, and
													// VerificationActivity starts in a new task.
													SettingsManager.putString("prefPhoneNumber", "");
													SettingsManager.putString("prefPassword", "");
													SettingsManager.putString("prefCredits", "");
													SettingsManager.putString("prefCountryCode", "");
													SettingsManager.putString("prefCountryISO", "");
													SettingsManager.putString("prefCountry", "");
			
													try{
														// Each error type from the logout is printed, so the
														// re-registration steps still run.
														Branch.getInstance(getActivity()).logout();
													}catch(StackOverflowError err){
														err.printStackTrace();
													}catch(NullPointerException err){
														err.printStackTrace();
													}catch(Exception err){
														err.printStackTrace();
													}
			
													getActivity().finish();
			
													Intent intent = new Intent(getActivity(), VerificationActivity.class);
													intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													startActivity(intent);
												}
											}
									});
									AlertDialog alert = builder.create();
			
									// Errors from showing the dialog, including InflateException,
									// are printed and the dialog is not shown.
									try{
										alert.show();
									}catch(InflateException err){
										err.printStackTrace();
									}catch(Exception err){
										err.printStackTrace();
									}
							}break;
							default:{
								Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>> start getNanuContactsRunnable error: " + httpResponseCode);
							}
						}
					}
				}, finalStrContacts);
			}
		}
	};
}
