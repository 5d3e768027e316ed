/*
 * Lets the user pick contacts from one configured device contacts group, either to create a new
 * chat group or to add participants to an existing one, depending on the request_code extra.
 * onCreate runs init, then getNanuList, which fills nanuList with candidate contacts. The user
 * moves candidates into selectedList through the autocomplete box or the picker activity, and the
 * adapter's delete callback moves them back. The next button runs retrieveNumbers, then
 * checkMultiple, which collects phone numbers per contact and asks through a dialog when a contact
 * has several. compileNumbers then joins them and checkNanuContact asks the server which numbers
 * are registered. The server's reply feeds requestGroup, which stores a group row and sends a
 * group ID request over MQTT, or addToGroup, which hands the list back to the caller.
 */
package com.rallanix.nanu.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallanix.nanu.R;
import com.rallanix.nanu.adapters.GroupListAdapter;
import com.rallanix.nanu.database.GroupMessageSQLiteHelper;
import com.rallanix.nanu.interfaces.RetroApi;
import com.rallanix.nanu.models.Contacts;
import com.rallanix.nanu.models.Groups;
import com.rallanix.nanu.models.PickerHolder;
import com.rallanix.nanu.models.RetroContactsLookup;
import com.rallanix.nanu.models.RetroResponse;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.NanuService;
import com.rallanix.nanu.utils.Utils;
import com.rallanix.nanu.utils.mqtt.MqttEventReceiver;
import com.rallanix.nanu.utils.mqtt.MqttService;
import com.rallanix.nanu.utils.mqtt.NanuMqtt;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Also serves as the adapter's delete callback: returnToList receives each contact the user
 * removes from the selected list.
 */
public class GroupMemberListActivity extends AppCompatActivity implements GroupListAdapter.DeleteItemCallBack {

    /**
     * Intent extra keys and request codes shared with the calling screens and the picker activity.
     */
    public static final String GROUP_NAME = "group_name";
    public static final String NANU_LIST = "nanuList";
    /**
     * Request code for GroupMembersPickerActivity; onActivityResult only handles results carrying
     * this code.
     */
    public static final int GROUP_PICKER = 11;
    /**
     * The picker returns the chosen contacts under RETURN_LIST and the still-unchosen candidates
     * under RETURN_LIST2.
     */
    public static final String RETURN_LIST = "returnList";
    public static final String RETURN_LIST2 = "returnList2";

    /**
     * Modes of this screen, read from the "request_code" extra; they change the title, the button
     * text, the back behaviour and what happens with the server's answer.
     */
    public static final int REQUEST_CREATE = 0;
    public static final int REQUEST_ADD = 1;

    /**
     * Static, so one toast is shared; it is recreated in init and retrieveNumbers because onPause
     * and onDestroy cancel it and set it to null.
     */
    private static Toast mToast;

    /**
     * Candidates not yet selected; this list feeds the autocomplete box and is sent to the picker.
     */
    ArrayList<PickerHolder> nanuList = new ArrayList<>();
    /**
     * Contacts the user has chosen; the adapter wraps this same list object.
     */
    List<PickerHolder> selectedList = new ArrayList<>();
    /**
     * Participants already in the group, from the "group_participants" extra; set to null when
     * that extra is absent.
     */
    ArrayList<PickerHolder> fromGM=new ArrayList<>();

    MaterialDialog mNumberSelectorDialog;
    MaterialDialog mCreateGroupDialog;

    SettingsManager mSettingsManager;
    private String groupName;

    Toolbar toolbar;

    AutoCompleteTextView edtSearch;
    ArrayAdapter<String> mAutoAdapter;

    ImageButton btnAddMember;
    /**
     * Defaults to create mode if the extra is missing.
     */
    int request_code = REQUEST_CREATE;
    /**
     * Only used in add mode, where addToGroup returns it to the caller.
     */
    long groupId;

    // Get the current user's PhoneSyncContacts Id
    int userContactID = -1;
    /**
     * The user's own number from settings, used in init to find and exclude the user's contact.
     */
    String userPhoneNumber = "";

    /**
     * Registered in onCreate and onResume and unregistered in onPause, so group replies are only
     * handled while this screen is in the foreground.
     */
    private MqttEventReceiver mMqttEventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_members);

        // init must run first, because getNanuList and updateAutoList read mSettingsManager,
        // userContactID, fromGM, fromGMNumber and edtSearch, which init sets.
        init();
        registerReceiver();

        getNanuList();
        updateAutoList();
    }

    /**
     * Replaced by a new adapter over the same selectedList each time the picker returns.
     */
    GroupListAdapter mAdapter;
    RecyclerView recyclerView;

    private void init() {
        mSettingsManager = new SettingsManager(this);

        // One toast reused through setText, so a new message replaces the shown one instead of
        // queueing behind it.
        mToast = Toast.makeText(GroupMemberListActivity.this, "", Toast.LENGTH_SHORT);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A failure here is printed and ignored. For example, without
            // "group_participants_number" getString returns null, split throws, and fromGMNumber
            // keeps its empty default.
            try {
                groupName = extras.getString(GROUP_NAME);
                request_code=extras.getInt("request_code",REQUEST_CREATE);
                groupId=extras.getLong("group_id",0);
                // Participants already in the group
                fromGM=extras.getParcelableArrayList("group_participants");
                // Splits on commas with any surrounding whitespace, so "111, 222" gives ["111",
                // "222"]. The list is only read with contains.
                fromGMNumber=Arrays.asList(extras.getString("group_participants_number").split("\\s*,\\s*"));

            } catch (Exception err) {
                err.printStackTrace();
            }

            toolbar = (Toolbar) findViewById(R.id.tlbDef);

            // Title depends on whether a new group is created or participants are added
            switch (request_code){
                case REQUEST_CREATE:
                    toolbar.setTitle(getString(R.string.new_group));
                    break;
                case REQUEST_ADD:
                    toolbar.setTitle(getString(R.string.select_participants));
                    break;
            }
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            edtSearch = (AutoCompleteTextView) findViewById(R.id.edtGroupSearch);

            edtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is a display name, and locateItem matches it by exact name, so of
                    // two contacts with the same name the first in nanuList is taken.
                    String selection = (String) parent.getItemAtPosition(position);

                    if (selection != null) {
                        locateItem(selection);
                    }
                }
            });

            btnAddMember = (ImageButton) findViewById(R.id.btnAddMembers);
            btnAddMember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     getMembers();
                }
            });

            btnCreate=(Button) findViewById(R.id.btnNext);
            if(request_code==REQUEST_ADD){
                btnCreate.setText(getString(R.string.add_participants));
            }


            // Built once and shown by compileNumbers. It cannot be cancelled, so only the
            // 60-second timer, the failure callback or the MQTT receiver close it.
            mCreateGroupDialog = new MaterialDialog.Builder(this)
                    .content(getString(R.string.init_pleasewait))
                    .progress(true, 0)
                    .cancelable(false)
                    .build();

            // If the network is available, retrieve the numbers. Otherwise, display a dialog with a message
            btnCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connectivity is checked only at click time; if it drops later, the request
                    // reaches onFailure.
                    if(Utils.isNetworkAvailable(GroupMemberListActivity.this)){
                        retrieveNumbers();
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupMemberListActivity.this);
                        builder.setMessage(GroupMemberListActivity.this.getString(R.string.connection_offline));
                        builder.setPositiveButton(GroupMemberListActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

            // Determine the user's ID to prevent it from being added on the Nanu list
            userPhoneNumber = mSettingsManager.getString("prefPhoneNumber", "");
            // Finds the user's own entry in the device contacts; when there is no match, -1 is
            // kept and compared against contact IDs in getNanuList.
            Contacts contacts  = Utils.SearchContact(GroupMemberListActivity.this, userPhoneNumber);
            if(contacts != null){
                userContactID = contacts.getContactID();
            }
            else{
                userContactID = -1;
            }

            recyclerView = (RecyclerView) findViewById(R.id.rcvMemberList);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            // The adapter holds selectedList itself, so adding to or removing from that list shows
            // after notifyDataSetChanged.
            mAdapter = new GroupListAdapter(selectedList, this);
            mAdapter.setCallback(this);
            recyclerView.setAdapter(mAdapter);
        }
    }
    private void registerReceiver() {
        mMqttEventReceiver = new MqttEventReceiver() {
            @Override
            public void onGroupRequest(String groupID) {
                if (mCreateGroupDialog != null) {
                    try {
                        mCreateGroupDialog.dismiss();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
                finish();
            }
        };

        // Listens only on the in-process LocalBroadcastManager for the "Mqtt Event" action.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver((mMqttEventReceiver),
                        new IntentFilter("Mqtt Event")
                );
    }

    private void getMembers() {
        // Create an intent to be used to transfer the current list
        Intent getMemberIntent = new Intent(GroupMemberListActivity.this, GroupMembersPickerActivity.class);

        // The picker receives the current candidates; onActivityResult later replaces nanuList
        // with whatever it leaves unchosen.
        getMemberIntent.putParcelableArrayListExtra(GroupMemberListActivity.NANU_LIST, nanuList);
        startActivityForResult(getMemberIntent, GROUP_PICKER);
    }

    public void retrieveNumbers() {

        if (mToast == null) {
            mToast = Toast.makeText(GroupMemberListActivity.this, "", Toast.LENGTH_SHORT);
        }

        // With nothing selected, shows a hint worded for the current mode and stops before any
        // number lookup or network call.
        if (selectedList.size() <= 0) {
            // Display a text that indicates to the user
            // to complete the participants list first
            // before pressing the next button
            switch (request_code){
                case REQUEST_CREATE:
                    if (mToast != null) {
                        try {
                            mToast.setText(getString(R.string.single_participants));
                            mToast.show();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                    break;
                case REQUEST_ADD:
                    if (mToast != null) {
                        try {
                            mToast.setText(getString(R.string.single_participants_add));
                            mToast.show();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                    break;
            }
           return;
        } else {
            // Clears numbers from an earlier attempt so a second press does not send them again,
            // and restarts the contact index at the first contact.
            finalNumbers.clear();
            for_number_selection=0;
            checkMultiple(0);
        }

    }
    /**
     * Index of the contact being processed, shared between checkMultiple's loop and the number
     * dialog's callback, which resumes from it.
     */
    int for_number_selection;

    /**
     * Walks selectedList from pos, adding each contact's numbers that are not already in the group
     * to finalNumbers. The loop update sets x to for_number_selection, which the body advances, so
     * x moves one contact per pass. A contact with one new number is added directly, and one with
     * none is skipped. A contact with several new numbers opens a dialog and breaks out; its
     * callback calls checkMultiple again from the next index. Example with [A (1 number), B (2), C
     * (1)]: A is added, B opens the dialog, the user picks, checkMultiple(2) adds C, and because
     * pos 2 is the last index compileNumbers runs.
     */
    public void checkMultiple(final int pos){
        // Numbers gather here across passes; it is cleared after a single-number contact, and a
        // multi-number contact always breaks out of the loop.
        List<String> tempList = new ArrayList<>();
        tempList.clear();
        if(pos<selectedList.size()) {
            for_number_selection=pos;
            for (int x = pos; x < selectedList.size(); x=for_number_selection) {

                tempList.addAll(getNumbers(selectedList.get(x).getContactId()));
                if(fromGMNumber!=null){
                    // Drop numbers that are already in the group
                    for (int ss = 0; ss < tempList.size(); ss++) {
                        if(fromGMNumber.contains(tempList.get(ss))){
                            tempList.remove(ss);
                            ss=-1;
                        }
                    }
                }
                if (tempList.size() > 1) {

                    // Kept as a final array so the callback can map the chosen indices back to
                    // number strings.
                    final String[] forList = new String[tempList.size()];
                    for (int y = 0; y < tempList.size(); y++) {
                        forList[y] = tempList.get(y);
                    }
                    mNumberSelectorDialog = new MaterialDialog.Builder(GroupMemberListActivity.this)
                            .title("Select number to include in group " + selectedList.get(for_number_selection).getContactName())
                            .items(forList)
                            .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                    // With no number ticked, only a toast is shown and no further
                                    // step is called, so the flow stops for this press.
                                    if (which.length == 0) {
                                        Toast.makeText(GroupMemberListActivity.this.getApplicationContext(), "No numbers selected", Toast.LENGTH_SHORT).show();
                                    } else {
                                        for (Integer index : which) {
                                            finalNumbers.add(forList[index]);
                                        }
                                        // pos is the start index of this checkMultiple call, not
                                        // the dialog's contact. If B was the last contact, as in
                                        // [A, B], pos 0 leads to checkMultiple(2), which falls
                                        // into the else branch and still reaches compileNumbers.
                                        if (pos == selectedList.size() - 1) {//End of list
                                            compileNumbers();
                                        } else {
                                            checkMultiple(for_number_selection + 1);
                                        }
                                    }
                                    return false;
                                }
                            })
                            .positiveText("ok")
                            .show();
                    break;
                } else if (tempList.size() == 1) {

                    finalNumbers.add(tempList.get(0));
                    tempList.clear();
                    // The first check covers a call that starts at the last contact; the second
                    // covers reaching the last contact later in the same loop.
                    if (pos == selectedList.size() - 1) {//End of list
                        compileNumbers();
                        break;
                    }else if(for_number_selection==selectedList.size()-1){
                        compileNumbers();
                        break;
                    }
                }
                for_number_selection++;
            }
            // Covers trailing contacts with no new numbers. For example, with [A (1), B (0)], A is
            // added, B is skipped, the index reaches 2, and compileNumbers runs here because
            // finalNumbers is not empty.
            if (for_number_selection >= selectedList.size() && !finalNumbers.isEmpty()) {
                compileNumbers();
            }
        }else{//end of adding all the selected numbers
            // Reached when a dialog callback resumes past the last contact.
            compileNumbers();
        }
    }
    /**
     * Joins finalNumbers with commas, for example ["111", "222"] becomes "111,222". It reads index
     * 0 first, so at least one number must be present.
     */
    public void compileNumbers(){
        String completeList = "";

        completeList += finalNumbers.get(0);
        for (int i0 = 1; i0 < finalNumbers.size(); i0++) {
            completeList += "," + finalNumbers.get(i0);
        }

        mCreateGroupDialog.show();
        // 60000 ms timeout that only dismisses the dialog. onFailure cancels it, and otherwise it
        // is removed in onDestroy.
        groupHandler.postDelayed(groupRequestRunnable, 60000);

        checkNanuContact(completeList);

    }
    // Gets all the numbers of the contact using its ID
    public List<String> getNumbers(int contact_id) {
        List<String> tempList = new ArrayList<>();
        Cursor numberCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contact_id)}, null);

        while (numberCursor.moveToNext()) {

            String number = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            // Make the number valid for Nanu
            number = Utils.makeValidNanuNumber(number,
                    mSettingsManager.getString("prefCountryISO", ""),
                    mSettingsManager.getString("prefCountryCode", ""));

            tempList.add(number);
        }
        // Closed after the whole cursor is read.
        numberCursor.close();

        return tempList;
    }

    // Check if the numbers from Contacts are also Nanu users
    public void checkNanuContact(String s) {

        final String BASE_URL = "https://api.chat-service.example";
        final String userName, userPassword, appVersion;
        String accessCode = "";

        SettingsManager sSettingsManager = new SettingsManager(this);

        // Initialize the remaining parameters
        userName = sSettingsManager.getString("prefPhoneNumber", "");
        userPassword = sSettingsManager.getString("prefPassword", "");
        appVersion = "2.1.6";

        // Convert the user's password to an access code
        try {
            // If MD5 is unavailable, the exception is ignored and accessCode stays as initialised.
            accessCode = Utils.md5(userPassword);
        } catch (NoSuchAlgorithmException e) {
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(com.rallanix.nanu.restservice.Config.getBaseUrl(this))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RetroApi retroApi = retrofit.create(RetroApi.class);
        RetroContactsLookup user = new RetroContactsLookup(userName, accessCode, s, appVersion);

        Call<RetroResponse> call = retroApi.contactsLookup(user);
        call.enqueue(new Callback<RetroResponse>() {
            @Override
            public void onResponse(Call<RetroResponse> call, Response<RetroResponse> response) {
                if (response != null) {
                    try {
                        RetroResponse retroResponse = response.body();
                        // A missing body is treated as "600", which does nothing. In that case,
                        // for other codes, or for an empty user list, the dialog stays until the
                        // 60-second timer closes it.
                        String httpResponseCode = retroResponse == null ? "600" : retroResponse.getResponseCode();
                        switch (httpResponseCode) {
                            case "200":
                                // [Code 200] Lookup succeeded
                                if (retroResponse.getUsers() != null && retroResponse.getUsers().length() > 0) {
                                    // A comma-separated list of the submitted numbers that the
                                    // server reports as registered; both modes pass it on
                                    // unchanged.
                                    String userContacts = retroResponse.getUsers();

                                    if (!userContacts.equals("")) {
                                        switch (request_code){
                                            case REQUEST_CREATE:
                                                requestGroup(userContacts);
                                                break;
                                            case REQUEST_ADD:
                                                addToGroup(userContacts);
                                                break;
                                        }
                                    }
                                }
                                break;

                            case "600":
                                // [Code 600] Unable to connect to the server
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<RetroResponse> call, Throwable t) {
                // Construct an HttpResponse object for the http error codes
                RetroResponse retroResponse = new RetroResponse("600", t.getMessage());
                String httpResponseCode = retroResponse == null ? "600" : retroResponse.getResponseCode();
                groupHandler.removeCallbacks(groupRequestRunnable);
                if (mCreateGroupDialog != null) {
                    try {
                        mCreateGroupDialog.dismiss();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
                Toast.makeText(GroupMemberListActivity.this, getString(R.string.connection_offline), Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Turns the server's comma-separated numbers into a long array with one extra slot for the
     * creator, stores the group locally and asks over MQTT for a group ID. For example, "111, 222"
     * with the user's number 999 gives [111, 222, 999]. Entries that fail to parse stay 0 in their
     * slots.
     */
    private void requestGroup(String userContacts){

        List<String> finalNumbers = new ArrayList<>();

        // Split the user contacts string and place them on a list
        List<String> nanuContactUsers = Arrays.asList(userContacts.split("\\s*,\\s*"));

        long[] convertedContactsArray = new long[nanuContactUsers.size() + 1];
        // Convert the nanu contact users String list to a long array
        for (int i = 0; i < nanuContactUsers.size(); i++) {
            // Convert the nanu contacts from String to Long

            long convertedNum = 0;
            try {
                convertedNum = Long.parseLong(nanuContactUsers.get(i).toString().trim());
            } catch (NumberFormatException e) {

            }

            if (convertedNum == 0) {
                try {
                    convertedNum = Long.valueOf(nanuContactUsers.get(i).trim()).longValue();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

            if (convertedNum != 0) {
                convertedContactsArray[i] = convertedNum;
            }

        }

        // Parsed from the same setting as the user's contact lookup; if it cannot be parsed, 0
        // goes in the last slot.
        long userPhoneNumber = 0;
        String userPhoneNumberString = mSettingsManager.getString("prefPhoneNumber", "");
        try {
            userPhoneNumber = Long.parseLong(userPhoneNumberString.toString().trim());
        } catch (NumberFormatException e) {

        }

        if (userPhoneNumber == 0) {
            try {
                userPhoneNumber = Long.valueOf(userPhoneNumberString.trim()).longValue();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        // Add the user's phone number to the Long Participants Array
        convertedContactsArray[convertedContactsArray.length - 1] = userPhoneNumber;

        // The same timeStamp is stored in the Groups row as a string and sent in requestGroupID,
        // linking the local row to the request.
        long timeStamp = System.currentTimeMillis();

        String timeStampString = "";
        try {
            timeStampString = String.valueOf(timeStamp);
        } catch (Exception err) {
            err.printStackTrace();
        }

        if (timeStampString.length() > 0) {
            GroupMessageSQLiteHelper groupDB = new GroupMessageSQLiteHelper(GroupMemberListActivity.this);
            Groups grp = new Groups(groupName, timeStampString);
            // Stored as the creator's number followed by the server's list, for example
            // "999,111,222"; the creator is recorded as admin.
            grp.setGroup_participants(userPhoneNumber+","+userContacts);
            String groupAdmin = userPhoneNumberString;
            grp.setGroup_admin(groupAdmin);
            // The row is stored before the request, so the server's answer finds it.
            groupDB.addNewGroup(grp);
            // Sends through the first available context: the running NanuService, then the
            // MqttService instance, then this activity.
            if (NanuService.getContext() != null) {
                NanuMqtt.requestGroupID(NanuService.getContext(), groupName, timeStamp, convertedContactsArray);
            } else if (MqttService.getInstance() != null) {
                NanuMqtt.requestGroupID(MqttService.getInstance(), groupName, timeStamp, convertedContactsArray);
            } else {
                NanuMqtt.requestGroupID(GroupMemberListActivity.this, groupName, timeStamp, convertedContactsArray);
            }
        }

    }
    /**
     * Add mode: returns the registered numbers and the target groupId to the caller through
     * onActivityResult and closes this screen; onDestroy removes the pending timer.
     */
    private void addToGroup(String userContacts){
        Intent searchIntent = new Intent();
        searchIntent.putExtra("userContacts",userContacts);
        searchIntent.putExtra("group_id",groupId);
        setResult(RESULT_OK, searchIntent);
        finish();
    }

    /**
     * Loads members of the configured contacts group, sorted by name, as id/name holders, leaving
     * out the user's own contact. constructList then expands them to one holder per unique number.
     * When fromGM is not null, nanuList is rebuilt from that expansion minus numbers already in
     * the group. Finally entries are reduced to one per contact ID.
     */
    private void getNanuList() {

        Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                //null for all columns
                null,
                getNanuSelection(),
                null,

                ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        if (cursor != null || cursor.getCount() > 0) {
            while (cursor.moveToNext()) {

                int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                PickerHolder pickerHolder = new PickerHolder(id, name);

                if (id != userContactID) {
                    nanuList.add(pickerHolder);
                }
            }
        }
        // The holders in tempnanuList are the same objects as in nanuList, so constructList's
        // setNumber on single-number contacts also sets the number on nanuList's entries.
        cursor.close();

        ArrayList<PickerHolder> tempnanuList = new ArrayList<>();
        tempnanuList.addAll(nanuList);
        ArrayList<PickerHolder> listWithNumbers = new ArrayList<>();
        listWithNumbers.addAll(constructList(tempnanuList));

        // Keep only the entries whose number is not already in the group
        if(fromGM!=null) {
            nanuList.clear();
            for (int i00 = 0; i00 < listWithNumbers.size(); i00++) {
                if (!fromGMNumber.contains(listWithNumbers.get(i00).getNumber())) {
                    nanuList.add(listWithNumbers.get(i00));
                }
            }
        }
        //remove all numbers of the same contact
        Map<Integer, PickerHolder> map = new LinkedHashMap<>();
        // put on an existing key keeps the key's first position but replaces its value, so each
        // contact keeps its place and ends up with its last remaining number. For example, numbers
        // a and b with a already in the group leave only b.
        for (PickerHolder holder : nanuList) {
            // use the contact id as the key
            map.put(holder.getContactId(), holder);
        }

        // clear list
        nanuList.clear();

        // now add all elements back into your list
        nanuList.addAll(map.values());
    }

    /**
     * Builds one holder per unique number of each contact. A contact with exactly one number keeps
     * its existing holder, with that number set on it. One with several gets a new holder per
     * distinct number, in first-seen order. One with no numbers is dropped. Example: ["123",
     * "456", "123"] gives two holders, "123" and "456".
     */
    public ArrayList<PickerHolder> constructList(ArrayList<PickerHolder> param) {

        ArrayList<PickerHolder> constructList = new ArrayList<>();
        constructList.addAll(param);

        // Record the length before the list is rebuilt
        int tempNanuSize = constructList.size();
        ArrayList<PickerHolder> nanuListWNumbers = new ArrayList<>();

        for (int i = 0; i < tempNanuSize; i++) {

            List<String> tempList = new ArrayList<>();
            tempList.clear();

            // Temporarily store the numbers of the contact as a list
            tempList.addAll(getNumbers(constructList.get(i).getContactId()));

            if (tempList.size() == 1) {
                constructList.get(i).setNumber(tempList.get(0));
                // There's only one number, keep the entry as it is
                nanuListWNumbers.add(constructList.get(i));
            } else if (tempList.size() > 1) {
                // There are multiple items, get the unique items only
                Set<String> set = new LinkedHashSet<>(tempList);
                List<String> tempList2 = new ArrayList<>();
                tempList2.addAll(set);

                // Add one entry per unique number
                for (int c = 0; c < tempList2.size(); c++) {
                    PickerHolder ph = new PickerHolder(constructList.get(i).getContactId(), constructList.get(i).getContactName());
                    ph.setNumber(tempList2.get(c));
                    nanuListWNumbers.add(ph);
                }
            }
        }
        constructList.clear();

        constructList.addAll(nanuListWNumbers);
        return constructList;
    }

    /**
     * Rebuilds the autocomplete entries from nanuList's names and clears the box; call it after
     * every change to nanuList.
     */
    public void updateAutoList() {
        String[] myStringArray = new String[nanuList.size()];
        for (int i = 0; i < myStringArray.length; i++) {
            myStringArray[i] = nanuList.get(i).getContactName();
        }
        mAutoAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, myStringArray);
        edtSearch.setAdapter(mAutoAdapter);
        edtSearch.setText("");
    }

    /**
     * Moves the first exact name match from nanuList to selectedList. The break right after remove
     * keeps the index from running past the shifted list, and only one contact moves per pick.
     */
    public void locateItem(String query) {
        for (int i = 0; i < nanuList.size(); i++) {
            if (nanuList.get(i).getContactName().equals(query)) {
                selectedList.add(nanuList.get(i));
                nanuList.remove(i);
                mAdapter.notifyDataSetChanged();
                updateAutoList();
                break;
            }
        }
    }

    /**
     * Selects group_membership data rows whose DATA1 equals the contacts group ID saved in
     * settings (default 0), filtered by a LIKE on the display name. With mSearchTerm null the
     * pattern is '%%', which matches every name.
     */
    public String getNanuSelection() {
        String tempSearch = "";

        if (mSearchTerm != null) {
            tempSearch = mSearchTerm;
        }

        int groupID = mSettingsManager.getInt("contactGroup", 0);
        String where = ContactsContract.Data.DATA1 + "=" + groupID + " AND "
                + ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/group_membership' "
                + " AND "
                + ContactsContract.Data.DISPLAY_NAME + " like '%" + tempSearch + "%'";

        return where;
    }

    String mSearchTerm;

    @Override
    protected void onDestroy() {
        if (mToast != null) {
            try {
                mToast.cancel();
                mToast = null;
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        // Removes the pending timeout so the runnable does not touch the dialog after the screen
        // is gone.
        if (groupHandler != null) {
            try {
                groupHandler.removeCallbacks(groupRequestRunnable);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        deinit();

        super.onDestroy();
        System.gc();
    }

    public void deinit() {

    }

    @Override
    protected void onPause() {
        if (mToast != null) {
            try {
                mToast.cancel();
                mToast = null;
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        // Paired with the registration in onResume; while the picker or another screen covers this
        // one, group replies are not handled here.
        try {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(mMqttEventReceiver);
        } catch (Exception err) {
            err.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            LocalBroadcastManager.getInstance(GroupMemberListActivity.this)
                    .registerReceiver(mMqttEventReceiver,
                            new IntentFilter("Mqtt Event")
                    );
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK carries data; a cancelled picker leaves both lists as they were.
        if (requestCode == GROUP_PICKER) {

            if (resultCode == RESULT_OK) {

                ArrayList<PickerHolder> temp = new ArrayList<>();
                temp = data.getParcelableArrayListExtra(RETURN_LIST);
                // Appends to the existing selection, so repeated picker trips add up.
                selectedList.addAll(temp);

                mAdapter = new GroupListAdapter(selectedList, GroupMemberListActivity.this);
                mAdapter.setCallback(GroupMemberListActivity.this);
                recyclerView.setAdapter(mAdapter);

                // nanuList is replaced by the picker's remaining candidates, then the autocomplete
                // box is rebuilt from it.
                nanuList = data.getParcelableArrayListExtra(RETURN_LIST2);
                updateAutoList();

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnFlag = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // In create mode, going up reopens CreateGroupActivity and closes this screen; in
                // add mode it behaves as Back.
                switch (request_code){
                    case REQUEST_CREATE:
                        Intent intent = new Intent(GroupMemberListActivity.this, CreateGroupActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case REQUEST_ADD:
                        super.onBackPressed();
                        break;
                }

                returnFlag = true;
                break;
            default:
                returnFlag = super.onOptionsItemSelected(item);
        }

        return returnFlag;
    }

    @Override
    public void onBackPressed() {
        // Same mode split as the Up button, so both exits lead to the same place.
        switch (request_code){
            case REQUEST_CREATE:
                Intent intent = new Intent(GroupMemberListActivity.this,CreateGroupActivity.class);
                startActivity(intent);

                finish();
                break;
            case REQUEST_ADD:
                super.onBackPressed();
                break;
        }
    }

    /**
     * Called by the adapter when a selected contact is removed. It returns as a holder with only
     * id and name, with no number, and nanuList is re-sorted with String.compareTo, which is
     * case-sensitive, unlike the localized collation of the initial query.
     */
    @Override
    public void returnToList(int contactId, String contactName) {
        nanuList.add(new PickerHolder(contactId, contactName));

        Collections.sort(nanuList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                String name1, name2;
                name1 = ((PickerHolder) lhs).getContactName();
                name2 = ((PickerHolder) rhs).getContactName();
                return name1.compareTo(name2);
            }
        });
        updateAutoList();
    }

    Button btnCreate;
    /**
     * Created when the activity is constructed, so it posts the timeout to the activity's main
     * thread.
     */
    final Handler groupHandler = new Handler();
    /**
     * Numbers collected across checkMultiple calls, including those made from dialog callbacks,
     * until compileNumbers joins them.
     */
    List<String> finalNumbers = new ArrayList<>();
    /**
     * Numbers already in the group; the empty default makes the contains checks pass through
     * everything in create mode.
     */
    List<String> fromGMNumber = new ArrayList<>();
    // Dismisses the progress dialog if no group reply arrives in time
    final Runnable groupRequestRunnable = new Runnable() {
        @Override
        public void run() {
            // Only the dialog is closed; the screen and its selection stay, so the user can press
            // the button again.
            if (mCreateGroupDialog != null) {
                try {
                    mCreateGroupDialog.dismiss();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
    };
}
