/*
 * Lists the 20 newest device call log entries and, on a tap, works out whether the number belongs
 * to a nanu user before offering call or invite choices. readHistory runs on every resume. It
 * marks each entry as app or regular by looking for its stripped number in the comma-separated
 * prefNanuContactList preference, then installs a new HistoryListAdapter over the shared list. A
 * tap runs through three steps in order. onListItemClick checks connectivity and normalises the
 * number. checkNanuContact consults the local SQLite table first, and otherwise a network lookup
 * behind a spinner. processNanuContact fills in and shows the dialog that checkNanuContact
 * created. userNumber, dialogSelect and isDialogSelectEnabled are static, so every instance shares
 * them.
 */
package com.rallanix.nanu.ui.History;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rallanix.nanu.NanuContactSQLiteHelper;
import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.CallActivityNew;
import com.rallanix.nanu.fragments.DialPadDialogFragment;
import com.rallanix.nanu.restservice.NetworkService;
import com.rallanix.nanu.restservice.NetworkTask;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.preferences.OldSettingsManager;
import com.rallanix.nanu.utils.Utils;
import com.rallanix.nanu.ui.Settings.Settings;
import com.rallanix.nanu.utils.NanuService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class HistoryListFragment extends ListFragment {

    /**
     * Position of the row whose context menu was last opened or acted on. Both context menu
     * callbacks set it.
     */
    private int listPosition = 0;
    /**
     * The number the dialog buttons act on. It is written by processNanuContact and read only when
     * a button is clicked, so a later processNanuContact call changes what an already shown
     * dialog's buttons use.
     */
    private static String userNumber = "";
    /**
     * Rows behind the adapter, rebuilt in place by readHistory. Taps and the context menu read
     * from it by list position.
     */
    private ArrayList<History> list = new ArrayList<History>();
    public HistoryListAdapter objAdapter;

    private SearchView mSearchView;
    private static Dialog dialogSelect = null;
    /**
     * A tap sets this to true just before checkNanuContact. processNanuContact shows the dialog
     * only while it is true and then clears it, so each tap shows the dialog at most once.
     */
    private static boolean isDialogSelectEnabled = false;

    /**
     * The pending contact lookup. processNanuContact cancels it once a result has been applied to
     * a visible or newly shown dialog.
     */
    private NetworkTask networkTask = null;
    private List<String> arrName = new ArrayList<String>();
    private List<String> arrPhoneNumber = new ArrayList<String>();

    /**
     * Spinner for the current lookup, or null when there is none. The lookup callback compares
     * against it to ignore results from superseded lookups.
     */
    private ProgressDialog progressDialog = null;
    List<String> contactUsers;
    List<String> nanuAppUsers;

    private NanuContactSQLiteHelper nanuContactSQLiteHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The settings manager is given the activity as its context before the static preference
        // getters below are used.
        OldSettingsManager settingsManager = OldSettingsManager.getInstance();
        settingsManager.setMainContext(getActivity());

        nanuContactSQLiteHelper = new NanuContactSQLiteHelper(getActivity());
        nanuAppUsers = Arrays.asList(OldSettingsManager.getString("prefNanuContactList", "").split("\\s*,\\s*"));
        isDialogSelectEnabled = false;

        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.history_list, null);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering the list view routes long presses to onCreateContextMenu and
        // onContextItemSelected.
        registerForContextMenu(getListView());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Reads the row from list by the clicked position. This works because readHistory builds
        // the adapter over this same list.
        String name = list.get(position).getName();
        String contact = list.get(position).getPhoneNumber();
        String callType = list.get(position).getCallType();

        if (callType == "app_incoming")  callType = "nanu";
        if (callType == "app_outgoing")  callType = "nanu";

        // A row with no number falls back to its name as the value to check.
        if (contact.length() <= 0) contact = name;

        ConnectivityManager cm = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network. That case and a
        // network that is not connecting both show the same offline alert.
        if (netInfo != null)
        {
            if (netInfo.isConnectedOrConnecting()) {
                String phoneNumber = contact;

                Log.v("com.rallanix.nanu", ">>>>>>>>>> phoneNumber 01: " + phoneNumber);

                // The country code and ISO come from settings, defaulting to 65 and SG. They go to
                // Utils.makeValidNanuNumber along with the raw number, and its result is the key
                // for both the local check and the lookup.
                String currentCountryCode = OldSettingsManager.getString("prefCountryCode", "65");
                String currentCountryISO  = OldSettingsManager.getString("prefCountryISO", "SG");
                OldSettingsManager.getString("prefCountry", "Singapore");

                String nanuNumber = Utils.makeValidNanuNumber(phoneNumber, currentCountryISO, currentCountryCode);
                Log.v("com.rallanix.nanu", ">>>>>>>>>> phoneNumber 01: " + phoneNumber);

                // Must be set before checkNanuContact, because processNanuContact shows the dialog
                // only while this flag is true.
                isDialogSelectEnabled=true;
                checkNanuContact(nanuNumber);
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("You appear to be offline. Please check your internet connection.")
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("You appear to be offline. Please check your internet connection.")
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void showCallActivity() {
        Intent intent = new Intent(getActivity(), CallActivityNew.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing CallActivityNew forward and finishes the
        // activities above it, instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void startCall(String userPhoneNumber) {
        // Callers decide whether the number carries a leading "+" before it reaches NanuService.
        NanuService.connectCall(userPhoneNumber, getActivity());
    }



    private void checkNanuContact(String userPhoneNumber) {

        // A fresh dialog is built on every tap and stored in the static field. processNanuContact
        // looks up its views, so the dialog must exist before either path gets there. Because it
        // is new each time, state set on it by an earlier tap does not carry over.
        dialogSelect = new Dialog(getActivity());
        dialogSelect.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSelect.setContentView(R.layout.callcheck_dialog);

        Arrays.asList(OldSettingsManager.getString("prefNanuContactList", "").split("\\s*,\\s*"));
        boolean isNanuContactRegistered = false;

        if (nanuContactSQLiteHelper != null) {
            try {
                // Local path: a number already in the SQLite table counts as registered, with no
                // network call. Any spinner left from an earlier lookup is closed and set to null
                // first. Clearing progressDialog also makes that earlier lookup's callback ignore
                // its result.
                if (nanuContactSQLiteHelper.isNanuContactExist(userPhoneNumber)) {

                    if (progressDialog != null) {
                        try {
                            progressDialog.hide();
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        catch (Exception err) {
                            err.printStackTrace();
                        }
                    }

                    isNanuContactRegistered = true;
                    processNanuContact(userPhoneNumber, true);

                    Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> nanuAppUsers FOUND: " + userPhoneNumber);
                }
                else {
                    isNanuContactRegistered = false;
                    Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> nanuAppUsers not found: " + userPhoneNumber);
                }
            }
            catch (Exception err) {
                // If isNanuContactExist throws, isNanuContactRegistered stays false, so the
                // network lookup below runs instead.
                err.printStackTrace();
            }
        }

        if (!isNanuContactRegistered) {
            try {
                // Any earlier spinner is closed before a new one replaces it, so only one spinner
                // is on screen.
                if (progressDialog != null) {
                    progressDialog.hide();
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getResources().getText(R.string.verification_verifying));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                progressDialog.setCancelable(false);
                // The user cannot cancel the spinner. After 30000 ms (30 s) timerDelayRemoveDialog
                // only hides it. progressDialog stays set, so a response that arrives later is
                // still handled.
                timerDelayRemoveDialog(30000L, progressDialog);

                final String contactNumber = userPhoneNumber;
                // The spinner of this lookup marks it. A later lookup replaces or clears it.
                final ProgressDialog spinner = progressDialog;

                // The returned task is kept in networkTask so processNanuContact can cancel it.
                // The listener below receives the response map for userPhoneNumber.
                networkTask = NetworkService.getInstance().callContactLookup(getActivity(), new OnRequestCompletedListener() {
                    @Override
                    public void onRequestCompleted(NetworkService callingService, HashMap<String, Object> response, Exception exception) {

                        // Example: tap A starts spinner S1, then tap B replaces it with S2. When
                        // A's response arrives, progressDialog is S2 rather than S1, so the
                        // callback returns without touching B's dialog.
                        if (progressDialog != spinner) return;

                        if (progressDialog != null) {
                            try {
                                progressDialog.dismiss();
                                progressDialog.hide();
                                progressDialog = null;
                            }
                            catch (Exception err) {
                                err.printStackTrace();
                            }
                        }

                        // A dialog is prepared only for a ResponseCode of "200" with a Users key.
                        // A null response, any other code, or a missing key ends here with the
                        // spinner closed and nothing shown. A non-empty Users string counts as
                        // registered.
                        if (response != null) {

                            String responseCode = (String) response.get("ResponseCode");
                            String userContacts = "";

                            if (responseCode.equals("200") && response.containsKey("Users")) {

                                userContacts = response.get("Users").toString();
                                if (userContacts.length() > 0) processNanuContact(contactNumber, true);
                                else processNanuContact(contactNumber, false);

                            }
                        }
                    }
                }, userPhoneNumber);

                // show() runs after the lookup has been started. If the response was already
                // handled and progressDialog cleared, the null check skips showing it.
                if (progressDialog != null) {
                    try { progressDialog.show(); }
                    catch (Exception err) {
                        err.printStackTrace();
                    }
                }

            }
            catch (Exception err) {
                err.printStackTrace();
            }

        }

    }

    /**
     * Fills dialogSelect with the title and two options for a registered or unregistered number,
     * then shows it when a tap asked for it. A registered number is also stored in the SQLite
     * table, so the next tap on it skips the network lookup. checkNanuContact must have created
     * dialogSelect before this runs.
     */
    private void processNanuContact(String userPhoneNumber, boolean isRegistered) {

        // Kept in the static field because the button listeners read it when clicked, not when
        // they are created.
        userNumber = userPhoneNumber;
        String txtTitleString="";
        String txtSubTitleString="";
        String btnFirstOptionString="";
        String btnSecondOptionString="";

        TextView  txtTitle = (TextView) dialogSelect.findViewById(R.id.txtTitle) ;
        TextView  txtSubTitle = (TextView) dialogSelect.findViewById(R.id.txtSubTitle) ;
        Button btnFirstOption  = (Button) dialogSelect.findViewById(R.id.btnFirstOption) ;
        Button btnSecondOption = (Button) dialogSelect.findViewById(R.id.btnSecondOption) ;
        Button btnOk = (Button) dialogSelect.findViewById(R.id.btnOk) ;

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogSelect != null) dialogSelect.dismiss();
            }
        });

        Activity act = null;
        try {
            act = getActivity();
        }
        catch (Exception err) { err.printStackTrace(); }

        // getActivity returns null once the fragment is detached, for example when a lookup
        // finishes after the user has left the screen. In that case the dialog is neither filled
        // in nor shown.
        if (act != null) {
            if (isRegistered) {

                if (nanuContactSQLiteHelper != null) {
                    try {
                        nanuContactSQLiteHelper.addNanuContact(userPhoneNumber);
                    }
                    catch (Exception err) {
                        err.printStackTrace();
                    }
                }

                txtTitleString         = act.getResources().getText(R.string.call_alreadywithnanu).toString();
                txtSubTitleString      = "";
                txtSubTitle.setVisibility(View.GONE);

                btnFirstOptionString   = act.getResources().getText(R.string.call_nanutononnanu).toString();
                btnFirstOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (dialogSelect != null) dialogSelect.dismiss();

                        // In this branch the first button passes "+" plus the number to startCall,
                        // while the second button below passes userNumber without a prefix.
                        String finalUserNumber = "+" + userNumber;
                        startCall(finalUserNumber);

                    }
                });

                btnSecondOptionString  = act.getResources().getText(R.string.call_nanutonanu).toString();
                btnSecondOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (dialogSelect != null) dialogSelect.dismiss();

                        String finalUserNumber = userNumber;
                        startCall(finalUserNumber);

                    }
                });
            }
            else {

                txtTitleString         = act.getResources().getText(R.string.call_withoutnanu).toString();
                // The XXXXXXXXX placeholder in the title is replaced by the number with a leading
                // "+", so 6512345678 appears as +6512345678.
                txtTitleString         = txtTitleString.replace("XXXXXXXXX", "+" + userNumber);
                txtSubTitleString      = getResources().getText(R.string.call_invitesub).toString();

                btnFirstOptionString   = act.getResources().getText(R.string.call_invite).toString();
                btnFirstOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (dialogSelect != null) dialogSelect.dismiss();

                        String finalUserNumber = "+" + userNumber;
                        // Invite shares through Utils.shareNanu with the "+" number. The second
                        // button still offers a call to the same number.
                        Utils.shareNanu(getActivity(), finalUserNumber);

                    }
                });

                btnSecondOptionString  = act.getResources().getText(R.string.call_nanutononnanu).toString();
                btnSecondOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (dialogSelect != null) dialogSelect.dismiss();

                        String finalUserNumber = "+" + userNumber;
                        startCall(finalUserNumber);
                    }
                });
            }

            // Texts are set once after both branches, so each branch only picks its strings. The
            // subtitle is hidden only on the registered path.
            txtTitle.setText(txtTitleString);
            txtSubTitle.setText(txtSubTitleString);
            btnFirstOption.setText(btnFirstOptionString);
            btnSecondOption.setText(btnSecondOptionString);

            dialogSelect.setCancelable(true);

            // If the dialog is already up, a result only cancels the pending task and clears the
            // flag. Otherwise the dialog is shown only when a tap set isDialogSelectEnabled. The
            // flag is then cleared, so a later result for the same tap updates the texts without
            // showing the dialog again.
            if (dialogSelect.isShowing()) {
                if (networkTask != null) {
                    try { networkTask.cancel(true); }
                    catch (Exception err) { err.printStackTrace(); }
                }

                isDialogSelectEnabled=false;
            }
            else {
                if (isDialogSelectEnabled) {
                    if (dialogSelect != null) {
                        try { dialogSelect.show(); }
                        catch (Exception err) { err.printStackTrace(); }
                    }
                    isDialogSelectEnabled=false;

                    if (networkTask != null) {
                        try { networkTask.cancel(true); }
                        catch (Exception err) { err.printStackTrace(); }
                    }
                }
            }
        }

    }

    public void timerDelayRemoveDialog(long time, final ProgressDialog d) {
        // The Handler is bound to the calling thread's looper and runs the hide after time
        // milliseconds. It hides but does not dismiss or drop the reference, so the lookup
        // callback can still dismiss the dialog later.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (d != null) {
                    try { d.hide(); }
                    catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        }, time);
    }


    @Override
     public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
         super.onCreateContextMenu(menu, v, menuInfo);

             AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
             // The long-pressed position is kept in listPosition, and that row's name heads the
             // menu.
             listPosition = info.position;

             menu.setHeaderTitle(list.get(listPosition).getName());

             MenuInflater inflater = getActivity().getMenuInflater();
             inflater.inflate(R.menu.history_contextmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

         listPosition = info.position;
         View viewSelected = info.targetView;

         boolean done = true;
         switch (item.getItemId()) {
                 case R.id.delete:
                         break;
                 case R.id.editnumber:
                     // Spaces are stripped from the number, which the dial pad opens with.
                     String select_number = list.get(listPosition).getPhoneNumber().replaceAll("\\s+", "");
                     // The dial pad is shown through the activity's platform fragment manager, not
                     // the support manager this ListFragment belongs to.
                     DialPadDialogFragment.newInstance("dial_pad", select_number).show(getActivity().getFragmentManager(), "fragment_dialpad");
                         break;
                 default:
                         // Any other id goes to the superclass, whose result is returned.
                         done = super.onContextItemSelected(item);
         }
         return done;
    }

    private void loadData(String filter) {
    try {
        // Runs the adapter's filter with the given text, then notifies the list. Any exception is
        // swallowed, including a null objAdapter before readHistory has run, and the list is left
        // as it was.
        objAdapter.getFilter().filter(filter);
        objAdapter.notifyDataSetChanged();
    }
    catch (Exception ex) { }
}

    public boolean onOptionsItemSelected(MenuItem item) {

        boolean done = true;
        switch (item.getItemId())
        {
            case R.id.menu_share:
                    String phoneNumber = "";
                    // Sharing from the menu passes an empty number, while the invite button passes
                    // the contact's "+" number.
                    Utils.shareNanu(getActivity(), phoneNumber);
                    break;

            case R.id.menu_settings:
                    Intent intent = new Intent(getActivity(), Settings.class);
                    startActivity(intent);
                    break;
            default:
                // Returning false leaves other menu items for the activity or other fragments to
                // handle.
                done = false;
        }

        return done;
    }

    @Override
    public void onResume() {
        // The flag is a stored preference, so only the first resume after it is set resets
        // prefMissedCalls to 0 and cancels all of the app's notifications.
        Boolean isHistoryFragmentLaunched = OldSettingsManager.getBoolean("prefIsHistoryFragmentLaunched", false);
        if (!isHistoryFragmentLaunched)  {

            OldSettingsManager.putBoolean("prefIsHistoryFragmentLaunched", true);

            OldSettingsManager.putInt("prefMissedCalls", 0);

            NotificationManager mNotificationManager =
                    (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();

        }

        setHasOptionsMenu(true);
        // The call log is re-read on every resume, so new calls appear when the user returns to
        // this screen.
        readHistory("");
        super.onResume();
    }

    public String readHistory(String filter) {

        setHasOptionsMenu(true);

        // Re-reads the nanu number list so preference changes made since onCreate take effect.
        nanuAppUsers = Arrays.asList(OldSettingsManager.getString("prefNanuContactList", "").split("\\s*,\\s*"));

        ContentResolver cr = getActivity().getContentResolver();

        // The sort order string also carries a LIMIT clause, so the query returns at most 20 rows,
        // newest first.
        String strOrder = "date DESC Limit 20";
        Uri callUri = Uri.parse("content://call_log/calls");

        Cursor cur = null;

        try {
            cur = cr.query(callUri, null, null, null, strOrder);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        if (cur!=null) {

            // Cleared only once a cursor exists, so a failed query keeps the earlier rows.
            list.clear();

            if (cur.getCount() > 0) {

                while (cur.moveToNext()) {

                    History objContact = new History();

                    String callID = cur.getString(cur.getColumnIndex(CallLog.Calls._ID));
                    objContact.setID(callID);

                    String callNumber = cur.getString(cur.getColumnIndex(CallLog.Calls.NUMBER));
                    objContact.setPhoneNumber(callNumber);

                    String callName = cur.getString(cur.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    // A missing cached name, or one equal to the raw number, is shown as the
                    // unknown-contact string.
                    if (callName == null) objContact.setName(getResources().getText(R.string.contacts_unknown).toString());
                    else {
                      if (callName.equals(callNumber)) {
                        callName = getResources().getText(R.string.contacts_unknown).toString();
                        objContact.setName(callName);
                      }
                      else objContact.setName(callName);
                    }

                    String callDate = cur.getString(cur.getColumnIndex(CallLog.Calls.DATE));
                    // DATE is read as a string of milliseconds since the epoch. It is parsed to a
                    // long and formatted as day, month abbreviation, year, hours and minutes, in
                    // the default locale and time zone.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
                    String dateString = formatter.format(new Date(Long.parseLong(callDate)));
                    objContact.setDateTime(dateString);

                    // Entries with a null number are skipped entirely. Spaces and "+" are removed
                    // only for the match, so "+65 1234 5678" is matched as "6512345678" and must
                    // appear in that form in prefNanuContactList. The row itself keeps the number
                    // as it was set above.
                    if (callNumber != null) {
                        callNumber = callNumber.replaceAll("\\s+", "");
                        callNumber = callNumber.replace("+", "");

                        // TYPE values 1, 2 and 3 are the call log's incoming, outgoing and missed
                        // constants. Any other value falls back to incoming.
                        String callType = cur.getString(cur.getColumnIndex(CallLog.Calls.TYPE));

                        if (nanuAppUsers.contains(callNumber)) {
                            // Nanu incoming, out going or missed call
                            if (callType.equals("1")) objContact.setCallType("app_incoming");
                            else if (callType.equals("2")) objContact.setCallType("app_outgoing");
                            else if (callType.equals("3")) objContact.setCallType("app_missed");
                            else objContact.setCallType("app_incoming");
                        }
                        else {
                            // Regular incoming, outgoing or missed call
                            if (callType.equals("1")) objContact.setCallType("regular_incoming");
                            else if (callType.equals("2")) objContact.setCallType("regular_outgoing");
                            else if (callType.equals("3")) objContact.setCallType("regular_missed");
                            else objContact.setCallType("regular_incoming");
                        }

                        list.add(objContact);

                    }
               }//while
            }//if count

            // The cursor is closed before the adapter is built. Every read sets a new adapter over
            // list, and its constructor clones list into its items field.
            cur.close();

            objAdapter = new HistoryListAdapter(getActivity(), R.layout.history_list, list);
            setListAdapter(objAdapter);

        }
        return "";
    }


}
