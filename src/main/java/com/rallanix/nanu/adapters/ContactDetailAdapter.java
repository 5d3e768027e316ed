/*
 * Binds a contact's detail rows to RecyclerView items and turns taps on phone rows into outgoing
 * calls or message screens. Each row's DataType picks its icon; only type 1, a phone number, also
 * gets call and message click handlers. A call normalises the number, checks the network and
 * guards against overlapping calls through the shared preference prefIsCallActivityProcessing
 * before starting CallActivityNew. Messaging runs inside an AsyncTask, looks the formatted number
 * up among stored contacts and starts MessageActivity.
 */
package com.rallanix.nanu.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.CallActivityNew;
import com.rallanix.nanu.activities.MessageActivity;
import com.rallanix.nanu.authenticator.OnBoardActivity1;
import com.rallanix.nanu.database.MessagingSQLiteHelper;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.models.Contacts;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.Utils;
import com.rallanix.nanu.utils.mqtt.NanuMqtt;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailAdapter extends RecyclerView.Adapter<ContactDetailAdapter.ContactDetailViewHolder> {
    List<Contacts.Details> mList = new ArrayList<Contacts.Details>();
    Context ctx;
    SettingsManager mSettingsManager;
    Contacts contacts;
    private boolean isCallButtonPressed = false;
    private boolean isCallActivityProcessing = false;
    /**
     * Static, so all adapter instances share it. When call() gets null or "", it is cleared and no
     * call starts.
     */
    private static String formattedPhoneNumber = "";
    private static String callRate;
    private RecentsSQLiteHelper recentsSQLiteHelper;
    private Activity act ;
    private MessagingSQLiteHelper messagingSQLiteHelper;


    /**
     * Keeps the given list itself as the row data and opens SettingsManager and both database
     * helpers on ctx.
     */
    public ContactDetailAdapter(Context context, List<Contacts.Details> list, Contacts contacts) {
        mList = list;
        ctx = context;
        this.contacts = contacts;
        mSettingsManager = new SettingsManager(ctx);
        isCallButtonPressed = false;
        recentsSQLiteHelper = new RecentsSQLiteHelper(ctx);
        messagingSQLiteHelper = new MessagingSQLiteHelper(ctx);
    }

    @Override
    public ContactDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView adds the view itself while the parent still
        // supplies its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item_detail, parent, false);
        ContactDetailViewHolder vh = new ContactDetailViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ContactDetailViewHolder holder, final int position) {
        holder.mPrimaryDetail.setText(mList.get(position).PrimaryData);

        // Held in an instance field, so a click sees the value from the latest bind of any row,
        // unless call() has read it since.
        isCallActivityProcessing = mSettingsManager.getBoolean("prefIsCallActivityProcessing", false);

        // Recycled holders keep the listeners and right icon of their previous row, so these are
        // cleared first; otherwise a non-phone row could call or message the old row's number.
        holder.mLeftIcon.setOnClickListener(null);
        holder.mRightIcon.setOnClickListener(null);
        holder.mRightIcon.setImageDrawable(null);
        holder.mPrimaryDetail.setOnClickListener(null);

        // 1 gets phone and message icons with handlers; 2, 3 and 4 only choose a left icon; any
        // other value sets no left icon, so the holder keeps the one it had.
        switch(mList.get(position).DataType) {
            case 1 :
                holder.mLeftIcon.setImageResource(R.drawable.phone);

                holder.mLeftIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isCallActivityProcessing) {
                            // position is the final value captured at bind; the click reads mList
                            // at that index when it happens.
                            call(mList.get(position).PrimaryData);
                        }
                    }
                });

                holder.mRightIcon.setImageResource(R.drawable.message_processing);
                holder.mRightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // message() runs in doInBackground, so the contact search and
                        // startActivity happen off the main thread.
                        new MessageTask().execute(mList.get(position).PrimaryData);
                    }
                });

                holder.mPrimaryDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isCallActivityProcessing) {
                            call(mList.get(position).PrimaryData);
                        }
                    }
                });

                break;
            case 2 :
                holder.mLeftIcon.setImageResource(R.drawable.email);
                break;
            case 3 :
                holder.mLeftIcon.setImageResource(R.drawable.settings);
                break;
            case 4 :
                holder.mLeftIcon.setImageResource(R.drawable.folder_multiple_image);
                break;
            default :
                break;
        }

        holder.setClickListener(new ContactDetailViewHolder.ClickListener() {
            @Override
            public void onClick(View v, int pos, boolean isLongClick) {
                if (!isLongClick) {
                    switch(mList.get(position).DataType){
                        default :
                            break;
                    }

                }
            }
        });
    }



    @Override
    public int getItemCount() {
        return mList.size();
    }


    /**
     * Sends both click and long click on the whole item to one ClickListener, with a flag telling
     * which. setClickListener must have been called before the first click; onBindViewHolder sets
     * it on every bind.
     */
    public static class ContactDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        private TextView mPrimaryDetail;
        private ImageView mLeftIcon;
        private ImageView mRightIcon;
        public ContactDetailViewHolder(View itemView) {
            super(itemView);
            mLeftIcon = (ImageView)itemView.findViewById(R.id.imgLeftIcon);
            mRightIcon = (ImageView)itemView.findViewById(R.id.imgRightIcon);
            mPrimaryDetail = (TextView)itemView.findViewById(R.id.txtPrimaryConText);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onClick(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getPosition(), true);
            // Returning true consumes the long press, so no plain click follows it.
            return true;
        }

        private ClickListener clickListener;

        public void setClickListener(ClickListener clickListener){
            this.clickListener = clickListener;
        }

        public static interface ClickListener{
           public void onClick(View v, int pos, boolean isLongClick);
        }
    }

    protected class MessageTask extends AsyncTask<String, Void, String>{


        @Override
        protected String doInBackground(String... params) {
            message(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
        }
    }

    /**
     * Normalises the number into the shared formattedPhoneNumber; then, when online, claims the
     * prefIsCallActivityProcessing flag and starts CallActivityNew, and when offline shows a
     * dialog instead. The country code 65 and ISO SG are the defaults when none is stored.
     */
    public void call(String pPhoneNumber) {
        // get current country code + current country ISO
        String currentCountryCode = mSettingsManager.getString("prefCountryCode", "65");
        String currentCountryISO = mSettingsManager.getString("prefCountryISO", "SG");

        // Reset first so a null or empty input leaves no number from an earlier call, which sends
        // the flow into the reset branch below.
        formattedPhoneNumber = null;
        if(pPhoneNumber != null) {
            // A one-character input such as "5" fails this test and is formatted in the last else.
            if (pPhoneNumber.length() > 1) {
                // With a leading +, only digits are kept and no country code is added. Example:
                // "+65 9123 4567" becomes "6591234567": whitespace goes first, then each
                // non-digit, the plus included. Other inputs get the same stripping and then pass
                // through makeValidNanuNumber with the stored country.
                if (pPhoneNumber.substring(0, 1).equals("+")) {
                    // remove spaces and other non-numeric chars
                    formattedPhoneNumber = pPhoneNumber.replaceAll("\\s+", "").replaceAll("[^0-9\\s]",
                            "");
                }
                else {
                    // prepend country code
                    formattedPhoneNumber = Utils.makeValidNanuNumber(pPhoneNumber.replaceAll("\\s+", "").replaceAll("[^0-9\\s]",
                            ""), currentCountryISO, currentCountryCode);
                }
            }
            else if (pPhoneNumber.equals("")) {
            }
            else {
                // prepend country code
                formattedPhoneNumber = Utils.makeValidNanuNumber(pPhoneNumber.replaceAll("\\s+", "").replaceAll("[^0-9\\s]",
                        ""), currentCountryISO, currentCountryCode);
            }
        }

        String userContactNumber = mSettingsManager.getString("prefPhoneNumber", "");

        if (isNetworkAvailable()) {
            // Read again from preferences here, so a change made after bind is seen.
            isCallActivityProcessing = mSettingsManager.getBoolean("prefIsCallActivityProcessing", false);
            isCallButtonPressed = true;
            // With the flag already set, nothing happens: no call starts and no dialog shows.
            if (!isCallActivityProcessing) {
                // mark the call activity as processing
                mSettingsManager.putBoolean("prefIsCallActivityProcessing", true);
                // Committed before the activity starts, so the next read of the flag, such as
                // another tap, already sees it.
                mSettingsManager.commit();

                // Calling one's own number, or no number, clears the flag again and starts nothing.
                // On the other path this code leaves the flag set.
                if (formattedPhoneNumber == null || userContactNumber.equals(formattedPhoneNumber)) {
                    // calling own number: reset the processing flag
                    mSettingsManager.putBoolean("prefIsCallActivityProcessing", false);
                    mSettingsManager.commit();
                }
                else {
                    Intent callActivityIntent = new Intent(ctx, CallActivityNew.class);
                    callActivityIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    /* params */
                    callActivityIntent.putExtra("TYPE", "OUTGOING");
                    callActivityIntent.putExtra("NANUTYPE", "NANU");
                    callActivityIntent.putExtra("PHONENUMBER", formattedPhoneNumber);
                    // No contact id is known here, so 0 is sent and the formatted number also
                    // serves as the display name.
                    callActivityIntent.putExtra("CALLCONTACT_ID", 0L);
                    callActivityIntent.putExtra("CALLCONTACT_NAME", formattedPhoneNumber);
                    ctx.startActivity(callActivityIntent);
                }
            }
        }
        else {
            // Offline: no flag is touched; the user gets a message with an OK button that only
            // dismisses it.
            isCallButtonPressed = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(ctx.getString(R.string.connection_offline));

            builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {

                        /**
                         * The dialog OK button clicked
                         */
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Unlike call(), the raw number goes to makeValidNanuNumber without stripping. The result is
     * kept in a local variable.
     */
    public void message(String pPhoneNumber){
        // get current country code + current country ISO
        String currentCountryCode = mSettingsManager.getString("prefCountryCode", "65");
        String currentCountryISO = mSettingsManager.getString("prefCountryISO", "SG");

        String formattedPhoneNumber = Utils.makeValidNanuNumber(pPhoneNumber, currentCountryISO, currentCountryCode);
        String userContactNumber = mSettingsManager.getString("prefPhoneNumber", "");
        // Looks the formatted number up among stored contacts; when none is found, the id and name
        // come from the Contacts passed to the constructor.
        Contacts checkNum = Utils.SearchContact(ctx, formattedPhoneNumber);
        // Messaging one's own number starts nothing.
        if (!userContactNumber.equals(formattedPhoneNumber)) {
            Intent intent = new Intent(ctx, MessageActivity.class);
            String tempContactId ;
            String tempName ;
            if (checkNum != null) {
                tempContactId = String.valueOf(checkNum.getContactID());
                tempName = checkNum.getDisplayName();
            } else {
                tempContactId = String.valueOf(contacts.getContactID());
                tempName = contacts.getDisplayName();
            }

            intent.putExtra("messages", tempContactId);
            intent.putExtra("recipient_id", tempContactId);
            intent.putExtra("recipient_name", tempName);
            // recipient_number carries the number as tapped and contact_number the formatted one;
            // messages and recipient_id both get the same contact id.
            intent.putExtra("recipient_number", pPhoneNumber);
            intent.putExtra("contact_number", formattedPhoneNumber);
            intent.putExtra("message_type", 102);

            ctx.startActivity(intent);

        }
    }

    private void processErrorAccessCode() {
        act = (Activity)ctx;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(ctx.getResources().getString(R.string.error_accesscode));

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    try {
                        act.finish();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
                return true;
            }
        });
        builder.setPositiveButton(ctx.getResources().getText(R.string.error_accesscode_reregister),
                new DialogInterface.OnClickListener() {

                    /**
                     * The re-register button clicked: clears the stored account
                     * data and returns to onboarding.
                     */
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (dialog != null) {
                            try {
                                dialog.dismiss();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }

                            // clear app data before going to OnBoardActivity
                            SettingsManager clearAllPrefs = new SettingsManager(ctx);
                            clearAllPrefs.putString("prefPhoneNumber", "");
                            clearAllPrefs.putString("prefPassword", "");
                            clearAllPrefs.putString("prefCredits", "0");
                            clearAllPrefs.putString("prefCountryCode", "");
                            clearAllPrefs.putString("prefCountryISO", "");
                            clearAllPrefs.putString("prefCountry", "");
                            clearAllPrefs.putString("prefRegPhoneNumber", "");
                            clearAllPrefs.putString("prefSmsPin", "");
                            clearAllPrefs.putString("prefDeviceToken", "");
                            clearAllPrefs.putString("prefUniqueID", "");
                            clearAllPrefs.putBoolean("prefIsFromDeactivateAccount", true);
                            clearAllPrefs.putBoolean("appWelcome", false);
                            clearAllPrefs.putBoolean("prefSetupIsComplete", false);
                            clearAllPrefs.putInt("prefMessageCount", 0);
                            clearAllPrefs.putBoolean("prefIsSameSender", true);
                            clearAllPrefs.commit();
                            // clear all notifications
                            NotificationManager mNotificationManager = (NotificationManager)act.getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.cancel(0);
                            mNotificationManager.cancel(1);
                            mNotificationManager.cancel(2);
                            mNotificationManager.cancel(-559038737);

                            // Delete all recents on the db
                            recentsSQLiteHelper.deleteTable();
                            // messaging deletetable
                            messagingSQLiteHelper.deleteTable();

                            // disconnect from MQTT
                            try {
                                NanuMqtt.disconnect(ctx);
                            } catch (Exception err) {
                                err.fillInStackTrace();
                            }

                            try {
                                System.gc();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }

                            // Kill current activity
                            act.finish();
                            // Go to the onboarding screen
                            Intent intent = new Intent(act, OnBoardActivity1.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // kill current activity
                            act.finish();
                            // Start onboarding
                            act.startActivity(intent);
                        }
                    }
                });

        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (InflateException ie) {
            ie.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Method to check network state
     *
     * @return boolean flag
     */
    private boolean isNetworkAvailable() {
        // value to return
        boolean bNetworkAvailable = false;
        boolean bIsWiFiConnected = false;
        boolean bIsMobileDataConnected = false;
        // get ConnectionManager
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only type names WIFI and MOBILE count, case ignored, and only when connected; any other
        // type name is passed over. Example: Wi-Fi connected and mobile off gives true.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();

        for (NetworkInfo ni: netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    bIsWiFiConnected = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    bIsMobileDataConnected = true;
        }
        bNetworkAvailable = (bIsWiFiConnected || bIsMobileDataConnected);
         return bNetworkAvailable;
    }
}
