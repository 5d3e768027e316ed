/*
 * Builds the "More" settings screen and acts on taps in it. Each lifecycle step first reapplies
 * the saved "locale" preference. onActivityCreated then turns moreRecordsTop into SettingsList
 * rows in listTop and binds them to listViewTop, which it finds in the activity's layout. Taps are
 * matched by the row's label text against string resources in the current locale. A match opens
 * another screen, uploads a logcat dump, or clears stored account data on deactivation. Because
 * matching is by label, onResume relabels the rows in the same order so that they keep matching
 * after a language change.
 */
package com.rallanix.nanu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.rallanix.nanu.restservice.NetworkService;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.activities.LanguageActivity;
import com.rallanix.nanu.ui.Settings.Settings;
import com.rallanix.nanu.ui.Settings.SettingsList;
import com.rallanix.nanu.ui.Settings.SettingsListAdapter;
import com.rallanix.nanu.authenticator.OnBoardActivity1;
import com.rallanix.nanu.preferences.OldSettingsManager;
import com.rallanix.nanu.utils.Utils;

import io.branch.referral.Branch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MoreListFragment extends Fragment {
    /**
     * Found through the activity in onActivityCreated, so it stays null until then; onResume skips
     * relabelling while it is null.
     */
    private ListView listViewTop;
    private ListView listViewBottom;
    private SearchView mSearchView;

    private int listPosition = 0;

    /**
     * Row models for the top adapter; row i comes from moreRecordsTop[i] and is relabelled from
     * labelIds[i] in onResume.
     */
    private List<SettingsList> listTop = new ArrayList<SettingsList>();
    private List<SettingsList> listBottom = new ArrayList<SettingsList>();

    /**
     * Each entry is {label, icon key}; every row uses "subheader" as its icon key.
     */
    private String[][] moreRecordsTop;

    /**
     * Empty, so the loop in onActivityCreated adds no rows and listViewBottom gets an adapter with
     * nothing in it.
     */
    String [][] moreRecordsBottom = new String[][]{};

    List<String> appUsers;

    /**
     * Static holder for the most recent logcat dump, which is passed to submitDiagLog.
     */
    private static String logString;

    /**
     * Static and shared by the tap handler, the 60-second timeout and the upload callback;
     * whichever of them dismisses it first sets it to null, so the others skip it.
     */
    private static ProgressDialog processingProgressDialog = null;

    /**
     * Set by setLocale; while it is null, onConfigurationChanged leaves the incoming configuration
     * alone.
     */
    private Locale locale = null;

    /**
     * The settings manager gets this activity as its context before "locale" (default "en") is
     * read; a failure is only logged and creation goes on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.v("com.rallanix.nanu", ">>>>>>>> MoreListFragment onCreate");

        OldSettingsManager settingsManager = OldSettingsManager.getInstance();
        settingsManager.setMainContext(getActivity());

        try
        {
            String applicationLocale = OldSettingsManager.getString("locale", "en");
            setLocale(applicationLocale);
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent; the list views are looked up through the activity in
        // onActivityCreated, so this view must be attached by then.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.more_list, null);

        return v;
    }

    @Override
    public void onResume() {
        Log.v("com.rallanix.nanu", ">>>>>>>> MoreListFragment onResume");

        OldSettingsManager.putBoolean("prefIsHistoryFragmentLaunched", false);

        try
        {
            // Reapplying the locale first makes the getText calls below return strings in the
            // saved language.
            String applicationLocale = OldSettingsManager.getString("locale", "en");
            setLocale(applicationLocale);

            // Refresh the row labels in the same order as moreRecordsTop so they match the locale
            // used by the click comparisons.
            if (listViewTop != null) {
                int[] labelIds = {R.string.more_share, R.string.more_myaccount, R.string.more_myfreeminutes,
                        R.string.more_notifications, R.string.more_language, R.string.more_feedback,
                        R.string.more_diagnostic, R.string.more_rate, R.string.more_legalstuff,
                        R.string.more_about, R.string.more_deactivateaccount};
                // Bounded by both lengths so that a size mismatch cannot throw; with 11 ids and 11
                // rows, every row is relabelled.
                for (int i = 0; i < labelIds.length && i < listTop.size(); i++) {
                    listTop.get(i).setSettingsName(getResources().getText(labelIds[i]).toString());
                }
                // Redraws the visible rows with their new names without replacing the adapter.
                listViewTop.invalidateViews();
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }

        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        try
        {
            // Applied before the getText calls below so that the row labels come out in the saved
            // language.
            String applicationLocale = OldSettingsManager.getString("locale", "en");
            setLocale(applicationLocale);
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }

        Log.v("com.rallanix.nanu", ">>>>>>>> MoreListFragment onActivityCreated");

        // This order fixes the row positions, and labelIds in onResume must follow the same order.
        moreRecordsTop = new String[][]{
                {getResources().getText(R.string.more_share).toString(), "subheader"},
                {getResources().getText(R.string.more_myaccount).toString(), "subheader"},
                {getResources().getText(R.string.more_myfreeminutes).toString(), "subheader"},
                {getResources().getText(R.string.more_notifications).toString(), "subheader"},
                {getResources().getText(R.string.more_language).toString(), "subheader"},
                {getResources().getText(R.string.more_feedback).toString(), "subheader"},
                {getResources().getText(R.string.more_diagnostic).toString(), "subheader"},
                {getResources().getText(R.string.more_rate).toString(), "subheader"},
                {getResources().getText(R.string.more_legalstuff).toString(), "subheader"},
                {getResources().getText(R.string.more_about).toString(), "subheader"},
                {getResources().getText(R.string.more_deactivateaccount).toString(), "subheader"}
        };

        // Cleared so that running this method again does not add a second copy of every row.
        listTop.clear();

        processingProgressDialog = null;

        for (int i = 0; i < moreRecordsTop.length; i++) {
            String settingName = moreRecordsTop[i][0];
            String settingsIcon = moreRecordsTop[i][1];

            SettingsList objContact = new SettingsList();

            objContact.setSettingsName(settingName);
            objContact.setSettingsIcon(settingsIcon);

            listTop.add(objContact);
        }

        SettingsListAdapter objAdapterTop = new SettingsListAdapter(getActivity(), R.layout.more_item, listTop);

        listViewTop = (ListView) getActivity().findViewById(R.id.listViewTop);

        listViewTop.setAdapter(objAdapterTop);

        listViewTop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The handler dispatches on the label text, not on the position; every branch
                // below is a separate if, and each compares the label with a resource string in
                // the current locale.
                String listName = listTop.get(position).getSettingsName();

                // Diagnostic Listener
                if(listName.equals(getResources().getText(R.string.more_diagnostic).toString()))
                {
                    // The dialog is made non-cancelable, so only the timeout or the upload
                    // callback closes it.
                    processingProgressDialog = new ProgressDialog(getActivity());

                    processingProgressDialog.setMessage(getResources().getText(R.string.contacts_loading));
                    processingProgressDialog.show();
                    processingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    processingProgressDialog.setCancelable(false);

                    // Fallback after 60000 ms (60 s): if the upload callback has not yet dismissed
                    // the dialog, it is closed here.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if(processingProgressDialog != null) {
                                processingProgressDialog.dismiss();
                                processingProgressDialog = null;
                            }
                        }
                    }, 60000);

                    Process process = null;

                    StringBuilder log = new StringBuilder();
                    BufferedReader bufferedReader = null;
                    String line;

                    logString = "";

                    try {
                        // With -d, logcat dumps its current buffer and exits, so the readLine loop
                        // reaches end of stream.
                        process = Runtime.getRuntime().exec("logcat -d");
                        bufferedReader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));

                        log = new StringBuilder();
                        // readLine strips line endings, so the platform separator is added back
                        // after each line.
                        while ((line = bufferedReader.readLine()) != null) {
                            log.append(line);
                            log.append(System.getProperty("line.separator"));
                        }
                    } catch (IOException e) {
                    } finally {
                        // Runs whether or not reading succeeded, so the reader is closed and the
                        // child process destroyed on every path.
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException e) {
                            }
                        }
                        if (process != null) {
                            process.destroy();
                        }
                    }

                    logString = log.toString();

                    NetworkService.getInstance().submitDiagLog(getActivity(), new OnRequestCompletedListener() {
                        @Override
                        public void onRequestCompleted(NetworkService service, HashMap<String,
                                Object> response, Exception exception)
                        {
                            String httpResponseCode;

                            // A null response becomes "600", which is not "200", so it is handled
                            // as a failure.
                            if(response == null) {
                                httpResponseCode="600";
                            }
                            else {
                                httpResponseCode=(String) response.get("ResponseCode");
                            }

                            Boolean isRequestSuccessful;

                            // Only the exact string "200" counts as success; any other code takes
                            // the failure branch.
                            if(httpResponseCode.equals("200"))
                            {
                                isRequestSuccessful = true;
                            }
                            else
                            {
                                isRequestSuccessful = false;
                            }

                            if(isRequestSuccessful)
                            {
                                try
                                {
                                    // Both outcomes dismiss the shared dialog and set it to null,
                                    // so the 60-second timeout later finds null and does nothing.
                                    if(processingProgressDialog != null)
                                    {
                                        processingProgressDialog.dismiss();
                                        processingProgressDialog = null;
                                    }
                                }
                                catch(Exception e)
                                {
                                }

                                Activity morelistActivity = null;

                                try
                                {
                                    // The callback can arrive after the fragment has left its
                                    // activity; getActivity is then null and no toast is shown.
                                    morelistActivity = getActivity();
                                }
                                catch(Exception err)
                                {

                                }

                                if(morelistActivity != null) {
                                    Toast toast = Toast.makeText(getActivity(), getResources().getText(R.string.more_success),
                                            Toast.LENGTH_LONG);

                                    toast.show();
                                }

                            }
                            else
                            {
                                try
                                {
                                    if(processingProgressDialog != null)
                                    {
                                        processingProgressDialog.dismiss();
                                        processingProgressDialog = null;
                                    }
                                }
                                catch(Exception e)
                                {

                                }

                                Activity morelistActivity = null;

                                try
                                {
                                    morelistActivity = getActivity();
                                }
                                catch(Exception err)
                                {

                                }

                                if(morelistActivity != null) {
                                    Toast toast = Toast.makeText(getActivity(), getResources().getText(R.string.more_failed),
                                            Toast.LENGTH_LONG);

                                    toast.show();
                                }
                            }
                        }
                    }, logString);
                }

                // Share Listener
                if(listName.equals(getResources().getText(R.string.more_share)))
                {
                    Utils.shareNanu(getActivity(), "");
                }

                // My Free Minutes Listener
                if(listName.equals(getResources().getText(R.string.more_myfreeminutes)))
                {
                    // The target activity is named by a class-name string, so the name must match
                    // a declared activity exactly.
                    Intent intent = new Intent().setClassName(getActivity(), "com.rallanix.nanu.ViewMyFreeMinutesActivity");
                    MoreListFragment.this.startActivity(intent);
                }

                if(listName.equals(getResources().getText(R.string.more_notifications)))
                {
                    Intent intent = new Intent(getActivity(), ViewNotificationsActivity.class);
                    MoreListFragment.this.startActivity(intent);
                }

                if(listName.equals(getResources().getText(R.string.more_language)))
                {
                    Intent i = new Intent(getActivity(),
                            LanguageActivity.class);
                    // Opens the language picker and waits for its result, with request code 1.
                    startActivityForResult(i
                            , 1);
                }

                // About Listener
                if(listName.equals(getResources().getText(R.string.more_about)))
                {
                    Intent intent = new Intent().setClassName(getActivity(), "com.rallanix.nanu.ViewAboutActivity");
                    MoreListFragment.this.startActivity(intent);
                }

                // My Account Listener
                if(listName.equals(getResources().getText(R.string.more_myaccount)))
                {
                    Intent intent = new Intent().setClassName(getActivity(), "com.rallanix.nanu.ViewMyAccountActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MoreListFragment.this.startActivity(intent);
                }

                // Privacy Policy Listener
                if(listName.equals(getResources().getText(R.string.more_legalstuff)))
                {
                    Intent intent = new Intent().setClassName(getActivity(), "com.rallanix.nanu.ViewPrivacyPolicyActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MoreListFragment.this.startActivity(intent);
                }

                // Feedback Listener
                if(listName.equals(getResources().getText(R.string.more_feedback)))
                {
                    Intent intent = new Intent().setClassName(getActivity(), "com.rallanix.nanu.ViewFeedbackActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MoreListFragment.this.startActivity(intent);
                }

                // Rate Listener
                if(listName.equals(getResources().getText(R.string.more_rate)))
                {
                    // Tries the store app's market scheme first; if no installed app can handle
                    // it, ActivityNotFoundException triggers the store web page instead.
                    Uri uri = Uri.parse("market://details?id=com.rallanix.nanu");

                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.rallanix.nanu")));
                    }
                }

                // Deactivate Listener
                if(listName.equals(getResources().getText(R.string.more_deactivateaccount)))
                {
                    // Asks for confirmation first; nothing is cleared unless the positive button
                    // is pressed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage(getResources().getString(R.string.more_verifydeactivateaccount));
                    builder.setPositiveButton(getResources().getText(R.string.more_deactivate).toString().toLowerCase(),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            }

                            // Sets the stored phone number, password, credits and country fields
                            // to ""; NetworkListener reads prefPhoneNumber and prefPassword with a
                            // default of "".
                            OldSettingsManager.putString("prefPhoneNumber", "");
                            OldSettingsManager.putString("prefPassword", "");
                            OldSettingsManager.putString("prefCredits", "");
                            OldSettingsManager.putString("prefCountryCode", "");
                            OldSettingsManager.putString("prefCountryISO", "");
                            OldSettingsManager.putString("prefCountry", "");

                            try
                            {
                                // Any failure of the Branch logout, including StackOverflowError,
                                // is only logged, so the steps after it still run.
                                Branch.getInstance(getActivity()).logout();
                            }
                            catch (StackOverflowError err) {
                                err.printStackTrace();
                            }
                            catch (NullPointerException err)
                            {
                                err.printStackTrace();
                            }
                            catch (Exception err) {
                                err.printStackTrace();
                            }

                            // Return to verification after the account is cleared
                            getActivity().finish();
                            // After the current activity is finished, the onboarding activity is
                            // started in a new task.
                            Intent i = new Intent(getActivity(), OnBoardActivity1.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    });
                    builder.setNegativeButton(getResources().getText(android.R.string.cancel)
                            .toString().toLowerCase(), new DialogInterface.OnClickListener() {
                        // Cancel does nothing beyond the dialog's own dismissal, so all stored
                        // data stays as it was.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.create().show();
                    Intent intent = new Intent().setClassName(getActivity(), "com.rallanix.nanu.ViewPrivacyPolicyActivity");
                }

                // Settings Listener
                if(listName.equals(getResources().getText(R.string.more_settings)))
                {
                    Intent intent = new Intent(getActivity(), Settings.class);
                    MoreListFragment.this.startActivity(intent);
                }
            }
        });

        listBottom.clear();

        for (int i = 0; i < moreRecordsBottom.length; i++) {
            String settingName = moreRecordsBottom[i][0];
            String settingsIcon = moreRecordsBottom[i][1];

            SettingsList objContact = new SettingsList();

            objContact.setSettingsName(settingName);
            objContact.setSettingsIcon(settingsIcon);

            listBottom.add(objContact);
        }

        SettingsListAdapter objAdapterBottom = new SettingsListAdapter(getActivity(), R.layout.more_item, listBottom);

        listViewBottom = (ListView) getActivity().findViewById(R.id.listViewBottom);

        listViewBottom.setAdapter(objAdapterBottom);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        Log.v("com.rallanix.nanu", ">>>>>>>> MoreListFragment onConfigurationChanged");

        // Has an effect only after setLocale has run at least once on this instance.
        if (locale != null)
        {
            // Writes the saved locale into the incoming configuration and the JVM default, so a
            // system configuration change does not switch the app back to the device language.
            newConfig.locale = locale;
            Locale.setDefault(locale);
            getActivity().getBaseContext().getResources().updateConfiguration
                    (newConfig, getActivity().getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Builds a Locale from a language code such as "en", stores it for onConfigurationChanged, and
     * updates the activity's resource configuration in place. It needs an attached activity,
     * because it calls getActivity.
     */
    public void setLocale(String lang) {
        Log.v("com.rallanix.nanu", ">>>>>>>> setLocale: " + lang);

        Locale myLocale = new Locale(lang);
        locale = new Locale(lang);
        Resources res = getActivity().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }
}
