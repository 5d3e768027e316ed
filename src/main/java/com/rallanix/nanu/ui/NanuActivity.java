/*
 * Base activity that sets up shared services in onCreate: an input-method manager for showing and
 * hiding the soft keyboard, and a full wake lock that can keep the screen on. The protected
 * title-bar views start unset, and the helpers that touch them (the title progress bar and home
 * icon) check for null first, so they do nothing until a subclass assigns those views. The
 * connectivity callbacks only raise a flag on the UI thread, and several lifecycle and
 * notification methods are empty hooks for subclasses to override.
 */
package com.rallanix.nanu.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class NanuActivity extends Activity {

    private static final String TAG = "NanuActivity";

    // Base Views
    TextView mNotProgressMessageText;
    ProgressBar mNotProgressbar;

    protected ProgressBar mTitleProgressBar = null;
    protected ImageView mHomeIcon;
    protected TextView titleString;
    protected ImageView mNanuCornerMenu;
    protected TextView mTitleActionButton;
    protected TextView mTitleBarButton;

    protected boolean mConnectivityNotification = false;

    /**
     * Declared for subclasses; nothing in this class reads or writes it.
     */
    protected boolean continueFlurrySession = false;


    protected Activity mActivity;

    public void onStart()
    {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
    }

    //region ---------Key Pad Manager-----------------------------------------------
    private InputMethodManager inputManager;
    /**
     * Needs onCreate to have run first, because inputManager is only assigned there and is null
     * before then.
     */
    public void showKeypad(EditText editView)
    {
        inputManager.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hiding uses the view's window token, so the view must already be attached to a window for
     * the call to find a target.
     */
    public void hideKeypad(EditText editView)
    {
        inputManager.hideSoftInputFromWindow(editView.getWindowToken(), 0);
    }
    //endregion

    //region ---------Power Manager-------------------------------------------------
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mPowerWakeLock;
    //endregion

    //region ---------OBJECT LIFE -------------------------------------------------
    protected Context mContext;
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The application context outlives this activity, while mActivity keeps a reference to the
        // activity itself for code that needs an Activity.
        mContext = this.getApplicationContext();
        mActivity = this;

        inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // FULL_WAKE_LOCK keeps the screen and keyboard lit, and ON_AFTER_RELEASE restarts the
        // user-activity timer when the lock is released, so the screen stays on a little longer.
        // The lock is only created here and is not acquired until acquireScreenWakeLock is called.
        mPowerWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);

        checkForUpdates();

        initializeNanu();
    }
    protected void setDefaultSettings()
    {
    }

    private void initializeNanu()
    {

    }

    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, not only the first, because onResume is called each time the
        // activity returns to the foreground.
        checkForCrashes();
    }

    protected void onPause()
    {
        super.onPause();
    }
    //endregion


    //region ---------Alert Dialog Callbacks----------------------------------------
    public void requestTimedOut()
    {
        // The callback may come from a background thread, so the flag is set through
        // runOnUiThread. This keeps writes to mConnectivityNotification on the UI thread.
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mConnectivityNotification = true;
            }
        });

    }

    public void noInternetConnection()
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mConnectivityNotification = true;
            }
        });
    }
    //endregion




    public interface NotifyActivity
    {
        public void requestTimedOut();
        public void noInternetConnection();

    }

    public void acquireScreenWakeLock()
    {
        // Acquired with no timeout, so the screen stays on until releaseScreenWakeLock is called.
        mPowerWakeLock.acquire();
    }

    public void releaseScreenWakeLock()
    {
        // The isHeld check stops release from throwing when the lock was never acquired or has
        // already been released.
        if (mPowerWakeLock.isHeld())
        {
            mPowerWakeLock.release();
        }
    }

    //region ---------Notifications Area-------------------------------------------
    private boolean isMockTitleBar = false;
    private boolean showMainNotification = true;

    public void showTitleProgress(boolean show)
    {
        // Cleared on every call, whether the bar is being shown or hidden.
        showMainNotification = false;
        if (mTitleProgressBar != null)
        {
            if (show)
            {
                mTitleProgressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                // INVISIBLE rather than GONE, so the title bar layout keeps the bar's space and
                // does not shift.
                mTitleProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }


    protected void setHomeScreenListener()
    {
        if (mHomeIcon != null)
        {
            mHomeIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Goes through the overridable hook, so a subclass decides where a tap on the
                    // home icon leads.
                    startHomeScreenActivity();
                }
            });
        }
    }

    protected void startHomeScreenActivity()
    {
    }

    public boolean onSearchRequested()
    {
        return super.onSearchRequested();
    }



    public void setMockTitleBar()
    {
        isMockTitleBar = true;
        // Android accepts requestWindowFeature only before content is set, so this must be called
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    public void notifyLayout(String message, boolean progress, boolean showNotification)
    {
    }


    public void onCallBack()
    {
    }
    public void onStateChanged(int state)
    {
    }
    public void onError(int error)
    {
    }
    //endregion

    public void onNewIntent()
    {


    }



    private void checkForCrashes()
    {
    }

    private void checkForUpdates()
    {
    }

}
