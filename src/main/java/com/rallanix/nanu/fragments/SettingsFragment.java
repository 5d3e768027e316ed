/*
 * Shows the user's stored name, phone number, language code and avatar, and lets the user rename
 * themselves, open the language screen or deactivate the account. onCreate builds a preferences
 * wrapper and two database helpers from the host activity. onCreateView reads them to fill the
 * views and wires clicks to addAName, showLanguage and showDeactivateDialog. Deactivation clears
 * stored credentials and setup flags, local tables and the contacts group, disconnects messaging
 * and push, then restarts at the onboarding screen. showImage lets a caller refresh the avatar
 * once the view exists.
 */
package com.rallanix.nanu.fragments;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.LanguageActivity;
import com.rallanix.nanu.authenticator.OnBoardActivity1;
import com.rallanix.nanu.database.MessagingSQLiteHelper;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.mqtt.NanuMqtt;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import io.branch.referral.Branch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    private TextView txtSettingsUserName;
    private TextView txtPhoneNumber;
    private TextView txtSettingsLanguage;
    private ImageView mUserImage;
    private RelativeLayout mRltDeactivateAccount;
    private RelativeLayout mRltLanguage;
    private SwitchCompat swtSwitchCompat;
    /**
     * Created in onCreate and used by onCreateView and every dialog callback, so none of them can
     * run before onCreate.
     */
    private SettingsManager mSettingsManager;
    private RecentsSQLiteHelper recentsSQLiteHelper;
    private MessagingSQLiteHelper messagingSQLiteHelper;

    /**
     * The tag is kept in the arguments bundle under "tag", so it is restored when the system
     * re-creates the fragment.
     */
    public static SettingsFragment newInstance(String tag) {

        SettingsFragment fragment = new SettingsFragment();

        Bundle args = new Bundle();
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Built from the host activity before the views exist, because onCreateView reads the
        // preferences right away.
        mSettingsManager = new SettingsManager(getActivity());
        recentsSQLiteHelper = new RecentsSQLiteHelper(getActivity());
        messagingSQLiteHelper = new MessagingSQLiteHelper(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_settings, container, false);


        txtSettingsUserName = (TextView) v.findViewById(R.id.txtContactName);
        txtPhoneNumber = (TextView) v.findViewById(R.id.tv_settingsPhone);
        txtSettingsLanguage = (TextView) v.findViewById(R.id.tvSettingsLanguage);

        mUserImage = (ImageView) v.findViewById(R.id.imvContactDetailAvatar);
        // When no picture path is stored, the default "noValue" yields "noValue/profile.jpg". If
        // that file fails to load, error() shows rsz_user instead.
        String pic = mSettingsManager.getString("userProfPic", "noValue") + "/profile.jpg";
        // NO_CACHE on memory and network makes Picasso read the file again each time, so a new
        // picture saved at the same path is not hidden by an older cached copy.
        Picasso
                .with(getActivity())
                .load(new File(pic))
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .error(R.drawable.rsz_user)
                .into(mUserImage);

        // An empty stored name keeps the layout's default text rather than blanking the view.
        String tempName = mSettingsManager.getString("userProfName", "");
        if (!tempName.equals("")) {
            txtSettingsUserName.setText(tempName);
        }

        txtSettingsUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAName();
            }
        });

        // With no stored number, a localized "unknown" string is shown.
        String phoneNumber = mSettingsManager.getString("prefPhoneNumber", "");
        if (!phoneNumber.equals("")) {
            txtPhoneNumber.setText(phoneNumber);
        } else {
            txtPhoneNumber.setText(getString(R.string.contacts_unknown));
        }

        // The raw locale code is shown as stored, and "en" when none was ever saved.
        String language = mSettingsManager.getString("locale", "en");
        txtSettingsLanguage.setText(language);

        mRltLanguage = (RelativeLayout) v.findViewById(R.id.rltLanguage);
        mRltLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguage();
            }
        });

        mRltLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguage();
            }
        });

        mRltDeactivateAccount = (RelativeLayout) v.findViewById(R.id.rltDeactivateAccount);
        mRltDeactivateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row stays disabled for 1000 ms, so a quick double tap cannot open two
                // deactivate dialogs.
                mRltDeactivateAccount.setEnabled(false);

                // A Handler created here posts back to the main thread, which is required to touch
                // the view again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRltDeactivateAccount.setEnabled(true);
                    }
                }, 1000);

                showDeactivateDialog();
            }
        });

        return v;
    }

    /**
     * Safe to call before onCreateView: with mUserImage still null, nothing is loaded. A null Uri
     * resets the avatar to the rsz_user drawable.
     */
    public void showImage(final Uri imagePath) {
        if (imagePath != null) {
            if (mUserImage != null) {
                Picasso
                        .with(getActivity())
                        .load(imagePath)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .error(R.drawable.rsz_user)
                        .into(mUserImage, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                // Shown only when Picasso cannot load the given Uri. The error
                                // drawable is still set.
                                Toast.makeText(getActivity(), "Image loaded error. Please try again!", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        } else {
            if (mUserImage != null) {
                Picasso
                        .with(getActivity())
                        .load(R.drawable.rsz_user)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .error(R.drawable.rsz_user)
                        .into(mUserImage);
            }
        }
    }

    public void showLanguage() {
        Intent i = new Intent(getActivity(), LanguageActivity.class);
        // Opens LanguageActivity with request code 1, so its result comes back to this fragment.
        startActivityForResult(i, 1);
    }

    public void showDeactivateDialog() {

        new MaterialDialog.Builder(getActivity())
                .content(R.string.deactivate)
                .positiveText(R.string.settings_deactivate)
                .positiveColorRes(R.color.nanu_orange)
                .negativeText(getString(R.string.cancel))
                .negativeColorRes(R.color.nanu_orange)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Each credential and registration value is overwritten with an empty
                        // string, rather than removed.
                        mSettingsManager.putString("prefPhoneNumber", "");
                        mSettingsManager.putString("prefPassword", "");
                        // Credits are reset to "0" rather than emptied.
                        mSettingsManager.putString("prefCredits", "0");
                        mSettingsManager.putString("prefCountryCode", "");
                        mSettingsManager.putString("prefCountryISO", "");
                        mSettingsManager.putString("prefCountry", "");
                        mSettingsManager.putString("prefRegPhoneNumber", "");
                        mSettingsManager.putString("prefSmsPin", "");
                        mSettingsManager.putString("prefDeviceToken", "");
                        mSettingsManager.putString("prefUniqueID", "");
                        // These flags mark setup as not complete, so the app treats the next start
                        // as a fresh onboarding.
                        mSettingsManager.putBoolean("prefIsFromDeactivateAccount", true);
                        mSettingsManager.putBoolean("appWelcome", false);
                        mSettingsManager.putBoolean("prefSetupIsComplete", false);
                        // "noValue" is the same default that onCreateView reads, so the avatar
                        // falls back to rsz_user afterwards.
                        mSettingsManager.putString("userProfPic", "noValue");

                        mSettingsManager.putInt("prefMessageCount", 0);// reset the pref message count to 0
                        mSettingsManager.putBoolean("prefIsSameSender", true);

                        mSettingsManager.putBoolean("prefSetupIsNewUserProfileSubmitted", false);
                        mSettingsManager.putBoolean("prefSetupIsBranchSubmitted", false);
                        // Nothing written above is saved until commit runs.
                        mSettingsManager.commit();

                        NotificationManager mNotificationManager;
                        mNotificationManager = (NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE);
                        // Clears notifications posted under these fixed ids, so none stay visible
                        // after sign-out.
                        mNotificationManager.cancel(0);
                        mNotificationManager.cancel(1);
                        mNotificationManager.cancel(2);
                        mNotificationManager.cancel(0xdeadbeef);


                        // delete the local database tables
                        recentsSQLiteHelper.deleteTable();
                        messagingSQLiteHelper.deleteTable();
                        // Runs before the activity finishes, because deleteNanuGroup needs
                        // getActivity() for its content resolver.
                        deleteNanuGroup();

                        // Disconnect and unregister so that we dont get incoming calls.
                        try {
                            // Any failure while disconnecting is swallowed, so deactivation always
                            // continues.
                            NanuMqtt.disconnect(getActivity());
                        } catch (Exception err) {
                            err.fillInStackTrace();
                        }

                        // Unregistering does blocking network work, so it runs on an AsyncTask
                        // background thread instead of the UI thread.
                        new AsyncTask<String, Void, Void>() {
                            @Override
                            protected Void doInBackground(String... params) {
                                try {
                                    if (gcm != null) {
                                        gcm.unregister();// delete the GCM token
                                    }
                                } catch (IOException err) {
                                    err.printStackTrace();
                                }
                                catch (Exception err1) {
                                    err1.printStackTrace();
                                }
                                return null;
                            }
                            // This field initializer runs when the task object is built, on the UI
                            // thread, while getActivity() still returns the host. The background
                            // thread then uses the captured instance and never calls
                            // getActivity().
                            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getActivity());
                        }.execute("");



                        try{
                            // Branch logout failures are caught, so they cannot stop the restart
                            // below.
                            Branch.getInstance(getActivity()).logout();
                        }catch (Exception err){
                            err.printStackTrace();
                        }


                        Intent intent = new Intent(getActivity(), OnBoardActivity1.class);
                        // NEW_TASK lets the onboarding screen start even though its launching
                        // activity is finishing.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // finish() only schedules teardown, so the fragment is still attached when
                        // startActivity runs on the next line.
                        getActivity().finish();
                        startActivity(intent);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }
                }).show();
    }


    public void addAName() {
        // Input is limited to 50 characters, and the counter turns red past the limit. Passing
        // false for allowEmptyInput keeps OK disabled while the field is empty.
        new MaterialDialog.Builder(getActivity())
                .inputType(InputType.TYPE_CLASS_TEXT)
                .inputMaxLengthRes(50, R.color.red)
                .positiveText(getActivity().getString(R.string.ok))
                .positiveColorRes(R.color.nanu_orange)
                .input(getActivity().getString(R.string.settings_name_title), "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Only an exact empty string is rejected. A name of spaces is saved and
                        // shown as typed.
                        if (!input.toString().equals("")) {
                            // Saved and committed before the view is updated, so the name survives
                            // even if the view goes away.
                            mSettingsManager.putString("userProfName", input.toString());
                            mSettingsManager.commit();
                            txtSettingsUserName.setText(input.toString());
                        } else {
                            Toast.makeText(getActivity(), "name is not changed.", Toast.LENGTH_SHORT).show();
                        }

                    }
                }).show();
    }

    public void deleteNanuGroup(){

        // 0 means no group was ever stored. Any other value is the row id of the group in the
        // Groups table.
        int rowId = mSettingsManager.getInt("contactGroup", 0);
        if (rowId != 0)
        {
            // the group exist.
            // remove the group.
            ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

            // Create a URI to delete the group by appending the ID from the ContentURI,
            // with a CALLER_IS_SYNCADAPTER parameter whose value is "true".
            Uri mContactURI = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, rowId).buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

            // Set up a Builder for the ContentProviderOperation, pointing to the Groups table. Set the ContentProviderOperation type to delete.
            ContentProviderOperation.Builder DeleteOp = ContentProviderOperation.newDelete(mContactURI);

            mOperations.add(DeleteOp.build());


            try
            {
                // The batch targets the contacts authority. Any failure is ignored.
                getActivity().getContentResolver().applyBatch("com.android.contacts", mOperations);

            }
            catch (Exception e)
            {

            }
        }

    }

}
