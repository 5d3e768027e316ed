/*
 * Shows the Tapjoy offer wall on resume unless a persisted flag says it is already up, with a
 * non-cancellable spinner while the Tapjoy connection is still pending. onCreate clears the
 * prefIsAdWallDisplayed flag and starts the connect request. onResume sets the flag and then
 * either calls loadAdWall at once or marks isRequestedToShowOnConnect so that connectSuccess loads
 * the wall later. viewDidClose and onDestroy clear the flag again, so the next resume can show the
 * wall anew. The fragment also adds a search, share, new-contact and settings menu.
 */
package com.rallanix.nanu.ui.TapjoyAdwall;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.preferences.OldSettingsManager;
import com.rallanix.nanu.utils.Utils;
import com.rallanix.nanu.ui.Settings.Settings;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyOffersNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.Hashtable;

public class TapjoyAdwallFragment extends Fragment implements TapjoyViewNotifier, TapjoyOffersNotifier {

    private MainActivity mainAct = null;
    /**
     * Shared by all instances of this fragment; each pending onResume replaces it with a new
     * dialog.
     */
    private static ProgressDialog progressDialog = null;
    private boolean isOfferDisplayed;
    /**
     * The fragment itself is the offers listener and the view listener; loadAdWall hands these
     * references to Tapjoy.
     */
    private TapjoyOffersNotifier offersNotifier = this;
    private TapjoyViewNotifier viewNotifier = this;
    /**
     * Set only by the connect callbacks. isRequestedToShowOnConnect marks a resume that is waiting
     * for the connection.
     */
    private boolean isConnected = false;
    private boolean isRequestedToShowOnConnect = false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so onCreate, and with it the connect
        // request, does not run again on rotation.
        setRetainInstance(true);

        // reset ad wall status
        OldSettingsManager.putBoolean("prefIsAdWallDisplayed", false);

        try
        {
            Hashtable<String,Object> connectFlags = new Hashtable<String,Object>();
            connectFlags.put("enable_logging", "false");

            TapjoyConnect.requestTapjoyConnect(getActivity(),
                    "YOUR_TAPJOY_APP_ID",
                    "YOUR_TAPJOY_SECRET_KEY",
                    connectFlags,
                    new TapjoyConnectNotifier()
                    {
                        @Override public void connectSuccess()
                        {
                            Log.i("com.rallanix.nanu", "Tapjoy connected");

                            isConnected = true;
                            // Loads only when a resume asked for the wall before the connection
                            // finished; otherwise a later onResume loads it directly through
                            // isConnected.
                            if (isRequestedToShowOnConnect==true){
                                loadAdWall();
                                isRequestedToShowOnConnect = false;
                                hideConnectionLoadingDialog();

                            }
                        }
                        @Override public void connectFail()
                        {
                            Log.i("com.rallanix.nanu", "Failed to connect to Tapjoy");

                            // The persisted flag set by onResume stays true, so later resumes skip
                            // the wall until viewDidClose or onDestroy clears it.
                            hideConnectionLoadingDialog();
                            isConnected = false;
                            isRequestedToShowOnConnect = false;

                        }
                    });
        }
        catch (Exception e)
        {
            Log.e("com.rallanix.nanu", "Tapjoy connect request failed", e);
            // No connect callback will arrive. Treat this like a failed connection so onResume
            // does not wait for one behind the spinner.
            OldSettingsManager.putBoolean("prefIsAdWallDisplayed", true);
        }

    }

    /**
     * The spinner is a static field. It is cleared after dismissal so later checks
     * see no dialog.
     */
    private void hideConnectionLoadingDialog(){

        // Dismisses only a showing dialog; a dialog that is not showing keeps its reference.
        if (progressDialog != null && progressDialog.isShowing()==true){
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.adwall, null);

        // The host must be a MainActivity, or this cast throws ClassCastException.
        mainAct = (MainActivity)getActivity();

        return v;
    }

    @Override
    public void onPause() {
        // isRequestedToShowOnConnect stays set, so the next onResume passes its check through that
        // flag and builds a fresh spinner.
        hideConnectionLoadingDialog();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // reset ad wall status
        OldSettingsManager.putBoolean("prefIsAdWallDisplayed", false);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        setHasOptionsMenu(true);
        super.onResume();

        //get ad wall status
        isOfferDisplayed = OldSettingsManager.getBoolean("prefIsAdWallDisplayed", false);

        // only show adwall if not shown before, or show the spinner again while still waiting
        if (!isOfferDisplayed || isRequestedToShowOnConnect) {

            // The flag is stored before the wall appears. A fresh resume with the flag false shows
            // the wall, while a later resume finds the flag true and no pending request, and skips
            // it.
            isOfferDisplayed = true;

            OldSettingsManager.putBoolean(
                    "prefIsAdWallDisplayed", true);

            // Once connected, the wall is requested at once with no spinner.
            if (isConnected == true) {
                loadAdWall();
            } else { // delay loading until connection ready
                // The spinner cannot be cancelled. The connect success or failure callback
                // dismisses it; it is also dismissed on pause and shown again on resume.
                isRequestedToShowOnConnect = true;

                // show spinner
                progressDialog = new ProgressDialog(getActivity());
                progressDialog
                        .setMessage(getResources().getText(R.string.contacts_loading));

                if (progressDialog != null) {
                    try {
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        }
    }

    /*
     * TAPJOY
     * 		TapjoyViewNotifier
     */
    @Override
    public void viewWillOpen(int viewType)
    {
        Log.v("com.rallanix.nanu", "Video is about to be shown");
    }

    @Override
    public void viewDidOpen(int viewType)
    {
        Log.v("com.rallanix.nanu", "Offerwall has been shown");
    }

    @Override
    public void viewWillClose(int viewType)
    {
        Log.v("com.rallanix.nanu", "Offerwall is about to go away");
    }

    @Override
    public void viewDidClose(int viewType)
    {
        Log.v("com.rallanix.nanu", "Offerwall has closed");
        // Clearing the flag here lets the next onResume show the wall again.
        isOfferDisplayed = false;
        OldSettingsManager.putBoolean("prefIsAdWallDisplayed", false);
    }

    /*
     * TAPJOY
     * 		TapjoyOffersNotifier
     */
    @Override
    public void getOffersResponse() {
        Log.v("com.rallanix.nanu", "showOffers Succeeded");
    }

    @Override
    public void getOffersResponseFailed(String error) {
        Log.v("com.rallanix.nanu", "showOffers error: " + error);
    }

    public void loadAdWall() {
        // load ad wall
        String userID = OldSettingsManager.getString("prefUniqueID", "");
        // An empty prefUniqueID falls back to deviceId; if both are empty, the user id is the
        // empty string.
        if (userID.length() == 0) {
            userID = OldSettingsManager.getString("deviceId", "");
        }
        // Within this fragment, loadAdWall runs only after a successful connect.
        TapjoyConnect.getTapjoyConnectInstance().setUserID(userID);
        // The view notifier is set before showOffers, so the close callback that clears the flag
        // reaches this fragment.
        TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(viewNotifier);
        TapjoyConnect.getTapjoyConnectInstance().showOffers(offersNotifier);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // The action view is the support SearchView; its search_button and search_close_btn
        // children get custom icons.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Change search icon
        Drawable searchIcon = getResources().getDrawable(R.drawable.menu_search);
        ImageView collapsedSearchIcon = (ImageView) searchView.findViewById(R.id.search_button);
        collapsedSearchIcon.setImageDrawable(searchIcon);

        // Change close icon
        ImageView closeSearchIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeSearchIcon.setImageResource(R.drawable.menu_search_close);

        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        // Assumes current activity is the searchable activity
        SearchableInfo sinfo = searchManager.getSearchableInfo(getActivity().getComponentName());
        searchView.setSearchableInfo(sinfo);
        // Returning true from text changes consumes them. Returning false on submit lets
        // SearchView run its default action with the searchable info set above.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_share:
                Utils.shareNanu(getActivity(), "");
                break;
            case R.id.menu_new:
                Intent i = new Intent(Intent.ACTION_INSERT);
                i.setType(ContactsContract.Contacts.CONTENT_TYPE);
                // Build.VERSION.SDK is a string and is parsed here. Above 14, the contacts editor
                // is asked to finish after saving instead of staying open.
                if(Integer.valueOf(Build.VERSION.SDK) > 14)
                    i.putExtra("finishActivityOnSaveCompleted", true);
                startActivityForResult(i, 5);
                break;
            case R.id.menu_settings:
                Intent intent = new Intent(getActivity(), Settings.class);
                startActivity(intent);
                break;
            default:
                // Unhandled ids return false without calling the superclass.
                ret = false;
        }
        return ret;
    }

}
