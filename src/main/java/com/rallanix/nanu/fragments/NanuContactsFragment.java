/*
 * Shows which of the device's contacts also have an account on the service, and gathers them into
 * a contacts group titled "Nanu". onCreate makes sure that group exists and caches its id in
 * settings. It then starts a background task that reads every phone number from the device
 * contacts, normalises each one and joins them into allContactsString. When that task finishes,
 * checkNanuContact sends the string with the stored account number and an MD5 of the stored
 * password. Numbers in the reply fill nanuContactUsers, and each is matched back to a local
 * contact, added to finalList, shown in the list and added to the group.
 */
package com.rallanix.nanu.fragments;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rallanix.nanu.R;
import com.rallanix.nanu.adapters.NanuContactsAdapter;
import com.rallanix.nanu.interfaces.RetroApi;
import com.rallanix.nanu.models.Contacts;
import com.rallanix.nanu.models.RetroContactsLookup;
import com.rallanix.nanu.models.RetroResponse;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.Utils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NanuContactsFragment extends Fragment {

    /**
     * Built in onCreate, before any method that calls formatNumber or reads group settings runs.
     */
    SettingsManager mSettingsManager;
    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mLayoutManager;
    NanuContactsAdapter mAdapter;
    public static final String NANU_GROUP = "Nanu";
    String mSearchString;
    ProgressBar progressBar;

    /**
     * Contacts matched from the lookup reply, in reply order; this is the list the adapter shows.
     */
    List<Contacts> finalList = new ArrayList<Contacts>();
    /**
     * Every normalised phone number read from the device, duplicates kept; filled on the
     * background thread.
     */
    List<String> allContactsList = new ArrayList<String>();
    List<String> nanuContactUsers = new ArrayList<String>();

    /**
     * Columns read by getContactDetails for each matched contact.
     */
    static final String[] PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.SORT_KEY_PRIMARY
    };

    /**
     * Skips contacts with an empty display name and contacts that are not in a visible group.
     */
    private static final String SELECTION =
            ContactsContract.Contacts.DISPLAY_NAME +
                    "<>''" + " AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1";

    /**
     * The numbers in allContactsList joined by commas; left empty when the device has no contacts.
     */
    String allContactsString = "";

    public static final NanuContactsFragment newInstance(String tag) {

        NanuContactsFragment nanuContactsFragment = new NanuContactsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);

        return nanuContactsFragment;
    }

    /**
     * doInBackground reads the contacts off the main thread; onPostExecute runs on the main thread
     * and only then starts the lookup, so the request always carries the finished number string;
     * the "Executed" result is ignored.
     */
    private class AllContactsRetriever extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            getAllContacts();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            checkNanuContact();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * The group check runs first because isGroupExist and createContactGroup both store the group
     * id under "contactGroup" before any contact is processed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsManager = new SettingsManager(getActivity());
        if (!isGroupExist(NANU_GROUP)) createContactGroup();
        new AllContactsRetriever().execute("");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_contacts, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);


        return v;
    }

    /**
     * For each contact whose HAS_PHONE_NUMBER is above zero, queries that contact's phone rows by
     * CONTACT_ID and appends every number after formatNumber; a contact with two numbers adds two
     * entries.
     */
    public void getAllContacts() {
        String phoneNo = "";
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                int id = cur.getInt(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{String.valueOf(id)}, null);
                    while (pCur.moveToNext()) {
                        phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phoneNo = formatNumber(phoneNo);
                        allContactsList.add(phoneNo);
                    }
                    pCur.close();
                }
            }
            // Runs only when the contacts cursor has rows, so with no contacts allContactsString
            // stays empty.
            createContactsString();
        }
        cur.close();
    }

    /**
     * Each entry goes through formatNumber again and gets a comma appended; entries A and B build
     * "A,B," and the trim below turns it into "A,B".
     */
    public void createContactsString() {
        for (String s : allContactsList) {
            allContactsString = allContactsString + formatNumber(s) + ",";
        }

        // Drop the trailing comma
        if (allContactsString.length() > 0) {
            allContactsString = allContactsString.substring(0, allContactsString.length() - 1);
        }

    }

    /**
     * Normalises with the stored country settings, falling back to code "63" and ISO "PH" when
     * they are not set.
     */
    public String formatNumber(String number) {
        String currentCountryCode = mSettingsManager.getString("prefCountryCode", "63");
        String currentCountryISO = mSettingsManager.getString("prefCountryISO", "PH");

        return Utils.makeValidNanuNumber(number, currentCountryISO, currentCountryCode);
    }


    /**
     * A contact with several numbers can be matched more than once, so idList keeps the contact
     * ids already handled; each contact is then listed and added to the group only once.
     */
    public void compareContactsToNanu2() {
        Contacts contacts;

        List<Integer> idList = new ArrayList<Integer>();
        for (String nanuUserPhone : nanuContactUsers) {
            contacts = getContactDetails(nanuUserPhone);
            if (contacts != null && !idList.contains(contacts.getContactID())) {
                idList.add(contacts.getContactID());
                finalList.add(contacts);
                addToGroup(contacts);
            }
        }

        // The adapter is built only after all matches are in finalList; after that the progress
        // bar is hidden.
        mAdapter = new NanuContactsAdapter(getActivity(), finalList);
        mRecyclerView.setAdapter(mAdapter);
        progressBar.setVisibility(View.GONE);
    }

    public void compareContactsToNanu() {
        Contacts contacts;
        for (String nanuUserPhone : nanuContactUsers) {
            contacts = getContactDetails(nanuUserPhone);
            //Contacts ADDED TO LIST FOR ADAPTER
            if (contacts != null) finalList.add(contacts);
        }

        for (Contacts con : finalList) {
            addToGroup(con);
        }

    }

    /**
     * Returns the id of the first raw contact linked to the aggregate contact, or 0 when none is
     * found.
     */
    public int getRawContactID(int contactID) {

        int rawContactId = 0;

        String[] projection = new String[]{ContactsContract.RawContacts._ID};
        String selection = ContactsContract.RawContacts.CONTACT_ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(contactID)};
        Cursor c = ((getActivity()).getContentResolver()).query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
        if (c.moveToFirst()) {
            rawContactId = c.getInt(c.getColumnIndex(ContactsContract.RawContacts._ID));
        }
        c.close();
        return rawContactId;
    }

    /**
     * Looks the number up through the contacts filter URI, limited by SELECTION and sorted by the
     * primary sort key. The loop overwrites its values on each row, so when several contacts
     * match, the last row in sort order wins. Returns null when no row matches.
     */
    public Contacts getContactDetails(String nanuUserPhone) {

        int contactId = 0;
        String displayName = "";
        String photoThumbNailUri = "";
        Contacts contact = null;

        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                Uri.encode(nanuUserPhone));

        Cursor cursor = ((getActivity()).getContentResolver())
                .query(uri, PROJECTION, SELECTION, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);

        if (cursor != null && cursor.getCount() > 0) {

            while (cursor.moveToNext()) {
                contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String thumbUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                // A contact without a photo gets an empty string instead of null.
                photoThumbNailUri = thumbUri != null ? thumbUri : "";
            }

            contact = new Contacts(contactId, displayName, photoThumbNailUri);
            cursor.close();
        } else {
            cursor.close();
        }

        return contact;
    }

    /**
     * Inserts a group titled NANU_GROUP and stores the id parsed from the returned URI under
     * "contactGroup"; any failure during the insert or parse is printed and the setting is left
     * unchanged.
     */
    public void createContactGroup() {

        ContentResolver cr = getActivity().getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Groups.TITLE, NANU_GROUP);
        try {
            Uri groupUri = cr.insert(ContactsContract.Groups.CONTENT_URI, cv);
            mSettingsManager.putInt("contactGroup", (int) ContentUris.parseId(groupUri));
            mSettingsManager.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Adds the contact to the group by inserting a GroupMembership data row for its raw contact.
     * Nothing is written when no undeleted group with that title is found.
     */
    public void addToGroup(Contacts contact) {
        int rawContactId = getRawContactID(contact.getContactID());
        int groupRowID = getGroupID();
        if (groupRowID == 0) return;

        ContentValues values = new ContentValues();

        values.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupRowID);
        values.put(
                // The MIME type of the item represented by this row.
                ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);

        getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * Besides answering whether an undeleted group with this title exists, it stores that group's
     * id under "contactGroup"; with several matches, the last row's id is the one kept.
     */
    private boolean isGroupExist(String s) {
        String mSelectionClause = ContactsContract.Groups.TITLE + " = ? AND " + ContactsContract.Groups.DELETED + "=0";
        String[] mSelectionArgs = new String[]{""};
        mSelectionArgs[0] = s;
        String[] mProjection = new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE};
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, mProjection, mSelectionClause, mSelectionArgs, null);

        boolean isExist;
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int mID = cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups._ID));
                mSettingsManager.putInt("contactGroup", mID);
            }
            mSettingsManager.commit();
            cursor.close();
            isExist = true;
        } else {
            cursor.close();
            isExist = false;
        }

        return isExist;
    }

    /**
     * Queries the provider each time instead of reading the cached setting; returns the last
     * matching row's id, or 0 when no group matches.
     */
    public int getGroupID() {
        String mSelectionClause = ContactsContract.Groups.TITLE + " = ? AND " + ContactsContract.Groups.DELETED + "=0";
        String[] mSelectionArgs = new String[]{""};
        mSelectionArgs[0] = NANU_GROUP;
        String[] mProjection = new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE};
        Cursor cursor = ((getActivity().getContentResolver()).query(ContactsContract.Groups.CONTENT_URI, mProjection, mSelectionClause, mSelectionArgs, null));
        int id = 0;
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups._ID));
            }
            cursor.close();
        } else {
            cursor.close();
        }
        return id;
    }

    /**
     * Builds the lookup request from the stored phone number, the MD5 of the stored password and
     * allContactsString, and sends it asynchronously to the base URL from Config.
     */
    public void checkNanuContact() {

        String BASE_URL = "https://api.calls.example";
        SettingsManager sSettingsManager;
        sSettingsManager = new SettingsManager(getActivity());
        String userName = sSettingsManager.getString("prefPhoneNumber", "");
        String userPassword = sSettingsManager.getString("prefPassword", "");
        String appVersion = "2.1.6";

        String accessCode = "";

        try {
            accessCode = Utils.md5(userPassword);
        } catch (NoSuchAlgorithmException e) {

        }


        // Gson turns the request object into the body and the reply into RetroResponse.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(com.rallanix.nanu.restservice.Config.getBaseUrl(getActivity()))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RetroApi retroApi = retrofit.create(RetroApi.class);

        RetroContactsLookup u = new RetroContactsLookup(userName, accessCode, allContactsString, appVersion);
        Call<RetroResponse> call = retroApi.contactsLookup(u);
        call.enqueue(new Callback<RetroResponse>() {
            @Override
            public void onResponse(Call<RetroResponse> call, Response<RetroResponse> response) {

                RetroResponse resource;
                String responseCode;

                // A reply with no body is treated as code "600" and so goes to the default branch.
                if (response != null) {
                    try {
                        resource = response.body();
                        if (resource == null) {
                            responseCode = "600";
                        } else {
                            responseCode = resource.getResponseCode();
                        }

                        // A null response code would make this switch throw a
                        // NullPointerException, which the catch below handles by hiding the
                        // progress bar.
                        switch (responseCode) {
                            case "200":
                                if (resource.getUsers() != null && resource.getUsers().length() > 0) {
                                    String userContacts = resource.getUsers();
                                    // Splits on commas and trims the spaces around them, so "A ,
                                    // B" gives ["A", "B"]; Arrays.asList returns a fixed-size
                                    // list.
                                    nanuContactUsers = Arrays.asList(userContacts.split("\\s*,\\s*"));

                                    //Compare nanuUsers to contact list
                                    compareContactsToNanu2();
                                }
                                break;
                            default:
                                progressBar.setVisibility(View.GONE);
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                    }
                }


            }

            @Override
            public void onFailure(Call<RetroResponse> call, Throwable t) {
                RetroResponse resource;
                String responseCode;
                resource = new RetroResponse("600", t.getMessage());
                if (resource == null) {
                    responseCode = "600";
                } else {
                    responseCode = resource.getResponseCode();
                }
                progressBar.setVisibility(View.GONE);
                // The toast is skipped when the fragment is no longer attached to an activity.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.connection_offline), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }


}
