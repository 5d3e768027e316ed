/*
 * Shows the phone's starred contacts that have a mobile number as a searchable list and lets the
 * user open, edit, delete or add contacts from it. Each onResume calls readContacts, which
 * rebuilds the list field from the contacts provider and creates a new FavoritesListAdapter over
 * it. The same pass normalises each mobile number with a country code taken from the CountryCodes
 * resource, marks it against the prefNanuContactList cache, and appends new numbers to the
 * prefContactList cache. Item clicks and context-menu actions index list by the row position they
 * are given.
 */
package com.rallanix.nanu.ui.Favorites;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.rallanix.nanu.MainActivity;
import com.rallanix.nanu.R;
import com.rallanix.nanu.SettingsManager;
import com.rallanix.nanu.Utils;
import com.rallanix.nanu.ViewContactActivity;
import com.rallanix.nanu.ui.Settings.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pjsip.pjsua2.BuddyConfig;

public class FavoritesListFragment extends ListFragment {

	/**
	 * Row index of the contact whose context menu is open, set from the menu info both when the
	 * menu is built and when an item is chosen.
	 */
	private int listPosition = 0;

	/**
	 * Comma-separated preference caches split into lists; an empty preference gives a one-element
	 * list holding the empty string.
	 */
	List<String> nanuAppUsers, contactUsers;

	public FavoritesListAdapter objAdapter;
	private ArrayList<Map<String, String>> buddyList;
	/**
	 * Entries shown by objAdapter, cleared and refilled by readContacts; click and context
	 * handlers read it by row position.
	 */
	private ArrayList<Favorites> list = new ArrayList<Favorites>(); // Creating
	// Array.
	final BuddyConfig cfg = new BuddyConfig(); // create a new one
	private SearchView mSearchView;

	private List<String> arrName = new ArrayList<String>();
	private List<String> arrPhoneNumber = new ArrayList<String>();

	// Filters the adapter as the user types
	private TextWatcher filterTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Passes the typed text to the adapter's filter; objAdapter must already exist, so
			// this depends on readContacts having run.
			objAdapter.getFilter().filter(s);
		}
	};

	/**
	 * Builds a two-key map of the given uri and status strings.
	 */
	private HashMap<String, String> putData(String uri, String status) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("uri", uri);
		item.put("status", status);
		return item;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Local cache of android user list
		nanuAppUsers = Arrays.asList(SettingsManager.getString(
				"prefNanuContactList", "").split("\\s*,\\s*"));
		// These caches are read again by readContacts, so the values set here last only until the
		// first onResume.
		contactUsers = Arrays.asList(SettingsManager.getString(
				"prefContactList", "").split("\\s*,\\s*"));

		super.onCreate(savedInstanceState);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with no parent, so the root view's layout parameters from the XML are not
		// applied against the container.
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.contacts_list, null);
		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registering the list view routes long presses to onCreateContextMenu below.
		registerForContextMenu(getListView());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		Intent intent = new Intent(getActivity(), ViewContactActivity.class);
		// The position indexes list directly, so rows are expected to match list order one to one.
		intent.putExtra("name", list.get(position).getName());
		intent.putExtra("contact", list.get(position).getPhoneNo());
		intent.putExtra("appStatus", list.get(position).getAppStatus());
		intent.putExtra("photoURI", list.get(position).getPhotoURI());
		startActivity(intent);

	}

	// //////////////////////////////////////////////////////////////////////////
	// Context menu code
	// //////////////////////////////////////////////////////////////////////////
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Saved so the header title and the later item handler refer to the same contact.
		listPosition = info.position;
		menu.setHeaderTitle(list.get(listPosition).getName());
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.contacts_contextmenu, menu);
	}

	public boolean onContextItemSelected(MenuItem item) {
		boolean retval = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		// Taken again from the menu info so the action targets the row that was long-pressed.
		listPosition = info.position;
		View targetView = info.targetView;
switch (item.getItemId()) {
			
			case R.id.viewcontact:					
			
				// Only name and number are passed here, unlike onListItemClick, which also sends
				// appStatus and photoURI.
				Intent intent = new Intent(getActivity(), ViewContactActivity.class);
				intent.putExtra("name", list.get(listPosition).getName());
				intent.putExtra("contact", list.get(listPosition).getPhoneNo());

				startActivity(intent);			
				break;
			
			case R.id.editnumber:
			    // Whitespace is removed, so "071 234 5678" becomes "0712345678" before it is
			    // handed over.
			    String phoneNumber = list.get(listPosition).getPhoneNo().replaceAll("\\s+", "");
			
		         MainActivity.editContactNumber = phoneNumber;
			     // Stores the number in a static field on MainActivity and switches its tab host
			     // to the first tab.
			     MainActivity.mTabHost.setCurrentTab(0);
			
	        break;	
			
	        case R.id.addtofavorites:
				// No action is taken, but retval stays true, so the selection is reported as
				// handled.
				break;
	           			
		//Delete contact 				
		case R.id.delete:	
		    // Looks up phone-book contacts by the stored number, then deletes only the first one
		    // whose display name matches the row's name, ignoring case.
		    Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
		    Uri.encode(list.get(listPosition).getPhoneNo()));			    	    
		    Cursor cur = getActivity().getContentResolver()
				.query(lookupUri,null,null,null,null);
		    try {
				if (cur.moveToFirst()) {
					do {
						
						if( cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)).equalsIgnoreCase (list.get(listPosition).getName()))
						{
							
							String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
						    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
						    
						    
						    getActivity().getContentResolver().delete(uri,null ,null );
						    // After a successful delete the row is dropped and the method returns
						    // at once, so the removal at the end of this case is not reached.
						    list.remove(listPosition);
					  		
			        		objAdapter.notifyDataSetChanged();	
			        		 retval = true;
			        		return retval;
						}
						
					} while (cur.moveToNext());
				}
	           
			} catch (Exception e) {
				System.out.println(e.getStackTrace());
			} finally {
				if (cur != null)
					cur.close();
			}
			
			// Reached when no name matched or an exception was caught: the row is still removed
			// from the list, but the phone-book contact stays and reappears on the next
			// readContacts.
			list.remove(listPosition);
    		objAdapter.notifyDataSetChanged();
			break; 
			
			default:
				// Unhandled ids go to the superclass, whose result becomes the return value.
				retval = super.onContextItemSelected(item);
				break;
		
		}
 
		
	
		return retval;
	}

	  
	    @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    	inflater.inflate(R.menu.contacts_menu, menu);
	    	MenuItem searchItem = menu.findItem(R.id.menu_search);
	    	SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	    	
	    	// For the magnifying glass icon before expanding the search widget
	    	  Drawable searchIcon = getResources().getDrawable(R.drawable.menu_search);
	    	  // Looks up the appcompat search button and close button inside the SearchView to
	    	  // replace their icons with this app's drawables.
	    	  ImageView collapsedSearchIcon = (ImageView)searchView.findViewById(android.support.v7.appcompat.R.id.search_button);
	    	  collapsedSearchIcon.setImageDrawable(searchIcon);

	    	  // For the 'X' icon after clicking magnifying glass to do a search
	    	  ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
	    	  closeButton.setImageResource(R.drawable.menu_search_close);	    			
	    			    			
	    	final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
	    	final SearchableInfo sinfo = searchManager.getSearchableInfo(getActivity().getComponentName());
	    	
	    	// Uses the host activity's searchable configuration from the SearchManager.
	    	searchView.setSearchableInfo(sinfo);
	    	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	    		@Override
	    		public boolean onQueryTextSubmit(String query) {
	    			// Returning false lets SearchView handle submission itself; filtering is done
	    			// only on text change.
	    			return false;
	    		}

	    		@Override
	    		public boolean onQueryTextChange(String query) {
	    			// Every keystroke refilters the adapter, and returning true marks the change
	    			// as handled.
	    			loadData(query);
	    			return true;
	    		}				
	    	});
	    			
	    	super.onCreateOptionsMenu(menu, inflater);
	    }
		
		private void loadData(String query) {
			
			try{
				// Exceptions are swallowed, so a query typed before objAdapter exists does
				// nothing.
				objAdapter.getFilter().filter(query);
				objAdapter.notifyDataSetChanged();
			}catch(Exception ex){
				
			}

		}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		
		switch (item.getItemId()) 
	    {
		    case R.id.menu_new:
		        
		    	Intent i = new Intent(Intent.ACTION_INSERT);
		        i.setType(ContactsContract.Contacts.CONTENT_TYPE);
		        // The extra is added only when the platform version number, parsed from
		        // Build.VERSION.SDK, is above 14.
		        if (Integer.valueOf(Build.VERSION.SDK) > 14)
		            i.putExtra("finishActivityOnSaveCompleted", true);
		        // Request code 5 reaches onActivityResult, which only calls the superclass; the
		        // list refreshes through onResume when this fragment comes back.
		        startActivityForResult(i, 5);
		        break;
		    
            case R.id.menu_settings:
			
		        Intent intent = new Intent(getActivity(), Settings.class);
		        startActivity(intent);
		        
			    break;
	            
	        case R.id.menu_share:
	        	
	        	SettingsManager.getString("prefPhoneNumber", "");
	        	Utils.shareNanu(getActivity(), "");
	        	break;
				
			default:
				return false;
			}
			
			return true;
			}
	
	public void onResume() {

		// Clears the history-fragment flag each time this fragment becomes visible.
		SettingsManager.putBoolean("prefIsHistoryFragmentLaunched", false);

		setHasOptionsMenu(true);

		// Reloads on each resume, so contacts added, starred or deleted elsewhere appear on
		// return.
		readContacts("");

		super.onResume();

	}

	/**
	 * Always returns an empty string; the useful results are the rebuilt list, a new adapter and
	 * the updated prefContactList preference.
	 */
	public String readContacts(String filter) {

		String strContactsCache = SettingsManager.getString(
				"prefContactList", "");
		// strContactsCache keeps the raw preference text so new numbers can be appended and saved
		// back at the end.
		contactUsers = Arrays.asList(strContactsCache.split("\\s*,\\s*"));

		nanuAppUsers = Arrays.asList(SettingsManager.getString(
				"prefNanuContactList", "").split("\\s*,\\s*"));

		setHasOptionsMenu(true);

		/* Cursor will be used to retrieve the contact details from phone book */
		Cursor cur = null;
		final ContentResolver cr = getActivity().getContentResolver();
		// Selects only starred contacts. A failed query is printed and leaves cur null, which then
		// yields an empty list.
		try {

			/*
			 * ContactsContract.Contacts class has the collection of all contact
			 * details in android phone, so we are creating a new cursor to
			 * retrieve the starred phone book contacts
			 */
			cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, "starred<>0", null,
					ContactsContract.Contacts.STARRED + " ASC");

		} catch (Exception err) {
			err.printStackTrace();
		}

		// Cleared before rebuilding, so entries never accumulate across resumes.
		list.clear();
		
		if (cur != null) {
			if (cur.getCount() > 0) {

				/*
				 * For each loop for retrieving only those contacts which have
				 * phone numbers in the phone book.
				 */
				while (cur.moveToNext()) {
				     // A new Favorites per contact; it is added to list only if a mobile number is
				     // found.
				     Favorites objContact = new Favorites();
					String name = "";
					/*
					 * Retrieving contact name, here cur.getColumnIndex will pass
					 * ContactsContract.Contacts.DISPLAY_NAME as parameter to
					 * retreive contact name and once we have the name, we will
					 * assign it to String name and then display it on screen
					 * using ListView.
					 */

					String id = cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts._ID));
					name = cur
							.getString(cur
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String image_uri = null;
					// A failure reading the photo column leaves image_uri null, and then no photo
					// is set.
					try {
						image_uri = cur
								.getString(cur
										.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
					} catch (Exception ex) {
					}

					/*
					 * Here in if condition, we first check whether a particular
					 * contact has a phone number, and if so we call the phone
					 * number query and get the phone number.
					 */
					if (Integer
							.parseInt(cur
									.getString(cur
											.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
						/*
						 * Taking the contact name
						 */
						objContact.setName(name);

						/*
						 * Using the phone cursor to execute phone number query
						 * by passing the parameter of contact id
						 */
						Cursor pCur = cr
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID
												+ " = ?",
										new String[] { id }, null);

						/*
						 * Iterate over the contact's phone numbers.
						 */
						while (pCur.moveToNext()) {

							/*
							 * If contact contains phone number then we proceed
							 * and retrieve the phone number from phone cursor
							 */
							String phone = pCur
									.getString(pCur
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							// Phone TYPE arrives as a string and is compared with "2", the
							// contacts provider's mobile type.
							String numtType = pCur
									.getString(pCur
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

							/*
							 * If contact do not have saved name for the phone
							 * number then we will display the phone number as
							 * contact name
							 */
							if (name == null) {
								// Any phone row, mobile or not, sets the name to the number when
								// the contact has no display name.
								objContact.setName(phone);
							}

							String typeMobileString = null;

							// Keep only numbers designated as mobile numbers
							typeMobileString = "2";
							if (!(numtType == null || typeMobileString == null)) {
								if (numtType.equals(typeMobileString)) {

									objContact.setPhoneNo(phone);
									// Whitespace and plus signs are stripped, e.g. "+44 7123
									// 456789" becomes "447123456789".
									String phoneNumber = phone.replaceAll("\\s+", "").replace("+", "");									
									
									// A leading zero is swapped for the country code: "0712345678"
									// with code "44" becomes "44712345678".
									if (phoneNumber.substring(0,1).equals("0")){
									    	String countryCode = getCountrycode(MainActivity.COUNTRY_CODE_ABBREV);									    	
									    	phoneNumber = phoneNumber.replaceFirst("0", "");
									    	phoneNumber = countryCode + phoneNumber;									    																		    	
									    }
									
									 // Numbers still shorter than 9 characters get the code
									 // prefixed: "1234567" becomes "441234567". With an empty code
									 // neither step changes the digits.
									 if( phoneNumber.length()< 9)
								    {									
								    	String countryCode = getCountrycode(MainActivity.COUNTRY_CODE_ABBREV);
								    	phoneNumber = countryCode + phoneNumber;								    	
								    }
									
									// Add this to the contact cache
									if (!contactUsers.contains(phoneNumber)) {
										// The number is appended twice per entry. contactUsers is
										// split once at the start, so a number shared by two
										// favorites is appended twice in the same pass.
										strContactsCache = strContactsCache
												+ phoneNumber + ","
												+ phoneNumber + ",";
									}

									// Marks the app status as the string "true" or "false" by
									// exact match against the normalised number.
									if (nanuAppUsers.contains(phoneNumber))
										objContact.setAppStatus("true");
									else
										objContact.setAppStatus("false");									
									
									if (image_uri != null) {
										objContact.setPhotoURI(image_uri);
									}
									
									list.add(objContact);
									
					    			// Stops at the first mobile number, so each contact is added
					    			// at most once.
					    			break;
								}
							}
						}

						// Closed only after the loop; this is skipped if reading a column throws
						// inside it.
						pCur.close();
					}
				}
			}
			cur.close();

		}

		// A new adapter is created on every call, replacing the one used by search filtering.
		objAdapter = new FavoritesListAdapter(getActivity(),
				R.layout.alluser_row, list, true); // Passing the list object
												// into iAdapter
												// class.
		setListAdapter(objAdapter); // Finally adding all the list in the
									// setlistadapter.
		
		SettingsManager.putString("prefContactList", strContactsCache);
								
		return "";
		
	}
	
	 /**
	  * Each CountryCodes entry is read as "code,abbreviation,name". The first entry whose trimmed
	  * abbreviation equals the trimmed argument supplies the code.
	  */
	 private String getCountrycode(String countryAbbrev)
	    {
	    	String[] CountryCodes = this.getResources().getStringArray(R.array.CountryCodes);
		
		    String CountryName = "";
		    String CountryCode = "";
    	
	    	for (int i = 0; i < CountryCodes.length; i++) {
	    		
				// An entry with fewer than two comma-separated fields makes fields[1] throw, and
				// nothing here catches it.
				String[] fields = CountryCodes[i].split(",");
				if(fields[1].trim().equals(countryAbbrev.trim())) {
					CountryName = fields[2];
					CountryCode = fields[0];
					break;
				}
	    	}
	    	
	    	String finalCountryCode;
	    	// Only a missing match or the name "Unknown" gives an empty code; every other branch
	    	// returns the matched code unchanged.
	    	if (CountryName.equals("Unknown") || CountryName.equals(""))
	    	{
	    		finalCountryCode = "";
	    	}
	    	else
	    		if (CountryName.equals("USA") || CountryName.equals("Canada") )
	    		{
	    			finalCountryCode = CountryCode;
	    		}
	    		else
	    			if (CountryName.equals("Russian Federation") || CountryName.equals("Kazakhstan") )
	    		{
	    			finalCountryCode = CountryCode;
	    		}	    			
	    		    			    	
	    	else  
	    	   finalCountryCode = CountryCode;
		
		
				
		return finalCountryCode;
	    }

	
	/**
	 * Results, including request code 5 from the new-contact screen, are passed to the superclass
	 * without further handling.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }


}
