/*
 * Runs the SMS verification step of onboarding: it collects a six-digit code and sends it to the
 * backend through Retrofit, then acts on the response code the server returns. A code can arrive
 * in three ways: typed into six single-character fields, received by SmsListener, or restored from
 * the "prefSmsPin" setting. Each way stores the code under "prefSmsPin" before verifyCode reads it
 * back and passes it to processPin. processPin sends a RetroVerifyReg request, and
 * processSmsValidationResponseV2 maps the reply to navigation, a toast or a dialog. A separate
 * resend path asks the server for a new code, handles the reply in processRetroResponse and locks
 * the resend button for ten minutes. The isDialogActive and isResendCodeProcessing flags stop
 * overlapping submissions, and init must run before anything else because it creates the
 * SettingsManager, the views and the API client.
 */
package com.rallanix.nanu.authenticator;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallanix.nanu.R;
import com.rallanix.nanu.interfaces.RetroApi;
import com.rallanix.nanu.models.RetroResponse;
import com.rallanix.nanu.models.RetroUserReg;
import com.rallanix.nanu.models.RetroVerifyReg;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.restservice.Config;
import com.rallanix.nanu.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the verification screen's views, dialogs and network client in fields that deinit nulls
 * when the activity is destroyed.
 */
public class OnBoardActivity3 extends AppCompatActivity {

    /**
     * Receives SMS_RECEIVED broadcasts while the screen is alive. Its callback feeds the code into
     * pinSetter, and onDestroy unregisters it.
     */
    private SmsListener smsListener;
    /**
     * Kept only so that registerSmsReceiver and deinit share one filter reference.
     */
    private IntentFilter mFilter;

    private EditText edtPin;
    private Button btnVerify;
    private Button btnResend;
    private TextView txtWrong;
    private String pinCode;

    private SettingsManager mSettingsManager;

    private ImageView imvBg;
    private EditText pin1;
    private EditText pin2;
    private EditText pin3;
    private EditText pin4;
    private EditText pin5;
    private EditText pin6;

    /**
     * Refreshed from "prefRegPhoneNumber" before each request, so a number changed elsewhere is
     * picked up on the next verify or resend.
     */
    private String regPhoneNumber = "";
    /**
     * True while a progress dialog or the abuse dialog is showing. While it is true, verifyCode
     * drops new submissions, so a late SMS or a second tap cannot start a second request.
     */
    private boolean isDialogActive = false;

    /**
     * Static, so it outlives this instance. Both response handlers dismiss it if it is non-null,
     * and deinit sets it back to null.
     */
    private static MaterialDialog mProcessPinDialog;
    MaterialDialog mResendConfirmationDialog;
    MaterialDialog mResendPinDialog;
    MaterialDialog mWrongNumberConfirmationDialog;
    MaterialDialog mAbuseDialog;

    /**
     * Static and public, so its value survives across activity instances. It is true from a
     * confirmed resend until the resend reply arrives, and verification replies that arrive during
     * that time are discarded.
     */
    public static boolean isResendCodeProcessing = false;
    private static boolean isResendButtonDisabled = false;
    /**
     * Created on the UI thread in init. It is used only to post resendButtonRunnable so the resend
     * button is disabled on the main thread.
     */
    private Handler resendButtonHandler;

    /**
     * Read from settings with a default of 100 each. They set the target size for the Picasso
     * resize of the background image.
     */
    private int screenWidth;
    private int screenHeight;

    private View rootView;

    /**
     * Built in init with a Gson converter, so JSON replies are turned into RetroResponse objects.
     */
    Retrofit retrofit;
    RetroApi retroApi;

    private final String BASE_URL = "https://api.voipservice.example";
    private int errorCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before init runs, because init looks up views with findViewById.
        super.onCreate(savedInstanceState);
        // If the layout or background runs out of memory, the error is logged, init never runs,
        // and the screen closes.
        try
        {
            setContentView(R.layout.activity_onboard3);
            rootView = findViewById(android.R.id.content);
            init();
        }
        catch (OutOfMemoryError err)
        {
            err.printStackTrace();
            finish();
        }
    }

    /**
     * Wires the screen. The order matters: settings first, because everything reads them; pinSetup
     * before pinSetter, because pinSetter writes into the pin fields; retroApi before the final
     * pinSetter(""), because a stored pin is submitted immediately.
     */
    public void init() {
        mSettingsManager = new SettingsManager(this);
        // Records 3 as the current onboarding step. commit writes it before the rest of setup
        // continues.
        mSettingsManager.putInt("prefCurrentActivity", 3);
        mSettingsManager.commit();

        String applicationLocale = mSettingsManager.getString("locale", "en");
        // Defaults to "en" when no locale is stored. Strings fetched with getString after this
        // point, such as dialog and toast texts, use the stored locale.
        setLocale(applicationLocale);

        // Reset here because the static flag may still be true from an earlier instance that was
        // destroyed mid-resend. Left true, it would make this screen ignore every verification
        // reply.
        isResendCodeProcessing = false;

        pinSetup();

        imvBg = (ImageView)findViewById(R.id.imvBg);
        screenWidth = mSettingsManager.getInt("prefDeviceWidth", 100);
        screenHeight = mSettingsManager.getInt("prefDeviceHeight", 100);

        btnVerify = (Button) findViewById(R.id.btnVerifyPin);
        btnVerify.setAllCaps(false);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the six fields and submits only if they add up to six or more characters.
                getPinFromEditext();
            }
        });

        resendButtonHandler = new Handler();

        btnResend = (Button) findViewById(R.id.btnResend);
        btnResend.setAllCaps(false);
        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a confirmation dialog first; nothing is sent until the user agrees.
                resendPin();
            }
        });

        txtWrong = (TextView) findViewById(R.id.txtWrongNumber);
        txtWrong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers a way back to number entry when the displayed number is wrong.
                wrongNumber();
            }
        });

        // centerCrop fills the stored screen size without distorting the image, trimming whichever
        // dimension overflows.
        Picasso.with(this)
                .load(R.drawable.bg)
                .resize(screenWidth, screenHeight)
                .centerCrop()
                .into(imvBg);
        // An SMS code goes through the same pinSetter path as a stored pin, so it is shown in the
        // fields, saved and verified.
        smsListener = new SmsListener() {
            @Override
            public void onSmsReceived(String smsCode) {
                pinSetter(smsCode);
            }
        };
        // Registered dynamically, so the listener lives only as long as this activity;
        // toggleReceiver separately changes the manifest component state of the same class.
        registerSmsReceiver();

        // Setup RETROFIT 2
        retrofit = new Retrofit.Builder()
                .baseUrl(Config.getBaseUrl(this))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // The API proxy must exist before pinSetter("") below, which can reach processPin and
        // enqueue a call at once.
        retroApi = retrofit.create(RetroApi.class);

        // Verify a pin that is already stored, if any
        pinSetter("");
    }

    /**
     * Chains the six one-character fields. Entering a character moves focus forward, and clearing
     * one moves focus back. For example, typing into pin3 focuses pin4, and deleting pin3's
     * character focuses pin2.
     */
    private void pinSetup() {
        pin1 = (EditText)findViewById(R.id.edtPin1);
        pin2 = (EditText)findViewById(R.id.edtPin2);
        pin3 = (EditText)findViewById(R.id.edtPin3);
        pin4 = (EditText)findViewById(R.id.edtPin4);
        pin5 = (EditText)findViewById(R.id.edtPin5);
        pin6 = (EditText)findViewById(R.id.edtPin6);

        pin1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // pin1 has nothing before it, so it only moves forward.
                if(!s.toString().equals("")){
                    pin2.requestFocus();
                }
            }
        });

        pin2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field sends focus back one box, so repeated backspaces walk from right
                // to left.
                if(!s.toString().equals("")){
                    pin3.requestFocus();
                } else {
                    pin1.requestFocus();
                }
            }
        });

        pin3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(!s.toString().equals("")){
                    pin4.requestFocus();
                } else {
                    pin2.requestFocus();
                }
            }
        });

        pin4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(!s.toString().equals("")){
                    pin5.requestFocus();
                } else {
                    pin3.requestFocus();
                }
            }
        });

        pin5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(!s.toString().equals("")){
                    pin6.requestFocus();
                } else {
                    pin4.requestFocus();
                }
            }
        });

        pin6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // pin6 has no next field, so it only steps back when cleared.
                if(s.toString().equals("")){
                    pin5.requestFocus();
                }
            }
        });
    }

    /**
     * Restores and submits a six-digit pin. A non-empty code passed in wins over the value stored
     * under "prefSmsPin", which is used only when the code is empty. Passing "" therefore verifies only a
     * pin that was already saved. Any non-empty pin must have at least six characters, because
     * indexes 0 to 5 are read.
     */
    public void pinSetter(String code){
        // For example, pinSetter("") with "123456" stored refills the fields and verifies again;
        // with nothing stored it does nothing.
        String tempPin = code.equals("") ? mSettingsManager.getString("prefSmsPin", "") : code;
        if(!tempPin.equals("")) {
            // The lookahead "(?!^)" splits between every pair of characters, so "123456" becomes
            // ["1","2","3","4","5","6"]. Characters after the sixth are not shown in any field,
            // but the whole string is saved and sent.
            String[] pinArray = tempPin.split("(?!^)");
            // Each setText fires the TextWatchers from pinSetup, so focus ends on pin6 after all
            // six fields are filled.
            pin1.setText(pinArray[0]);
            pin2.setText(pinArray[1]);
            pin3.setText(pinArray[2]);
            pin4.setText(pinArray[3]);
            pin5.setText(pinArray[4]);
            pin6.setText(pinArray[5]);
            // verifyCode reads the pin back from settings rather than taking it as an argument, so
            // it has to be stored first.
            mSettingsManager.putString("prefSmsPin", tempPin);
            mSettingsManager.apply();
            verifyCode();
        }
    }

    /**
     * Concatenates the fields in order. For example, "1","2","","4","5","6" gives "12456", which
     * has length 5 and only produces the toast.
     */
    public void getPinFromEditext() {
        String pinCode = pin1.getText().toString() +
                pin2.getText().toString() +
                pin3.getText().toString() +
                pin4.getText().toString() +
                pin5.getText().toString() +
                pin6.getText().toString();

        if(pinCode.length() < 6) {
            Toast.makeText(this, getString(R.string.verification_providecode), Toast.LENGTH_SHORT).show();
        } else {
            // Committed before verifyCode, which takes the code from "prefSmsPin" and not from
            // this local variable.
            mSettingsManager.putString("prefSmsPin", pinCode);
            mSettingsManager.commit();
            verifyCode();
        }
    }

    /**
     * Single gate in front of processPin for typed, SMS and restored codes. An empty stored pin
     * produces a toast, and a call made while isDialogActive is true is dropped without feedback.
     */
    public void verifyCode() {
        String tempCode = mSettingsManager.getString("prefSmsPin", "");
        if(tempCode.equals("")) {
            Toast.makeText(this, getString(R.string.verification_providecode), Toast.LENGTH_SHORT).show();
        } else {
            if(!isDialogActive) {
                processPin(tempCode);
            }
        }
    }

    /**
     * Shows the stored number in place of the "xx" placeholder. The positive button only closes
     * the dialog, and the negative button wipes the registration data through clearData.
     */
    public void wrongNumber() {
        final String number = mSettingsManager.getString("prefRegPhoneNumber", "");
        final String formattedIsCorrectNumberText = getString(R.string.verification_isnumbercorrect).replace("xx", number);
        mWrongNumberConfirmationDialog = new MaterialDialog.Builder(this)
                .content(formattedIsCorrectNumberText)
                .positiveText(getString(R.string.call_terminateyes))
                .negativeText(getString(R.string.call_terminateno))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        isDialogActive = false;
                    }
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        isDialogActive = false;
                        clearData();
                    }
                })
                .build();
        mWrongNumberConfirmationDialog.show();
    }

    /**
     * Blanks the country, number and pin settings, then returns to OnBoardActivity2. finish
     * removes this screen so Back does not return to it.
     */
    public void clearData() {
        mSettingsManager.putString("prefCountry", "");
        mSettingsManager.putString("prefCountryISO", "");
        mSettingsManager.putString("prefCountryCode", "");
        mSettingsManager.putString("prefRegPhoneNumber", "");
        mSettingsManager.putString("prefSmsPin", "");
        mSettingsManager.commit();

        Intent i = new Intent(this, OnBoardActivity2.class);
        startActivity(i);
        finish();
    }

    /**
     * Shows a non-cancelable progress dialog and marks isDialogActive, then sends the pin, an MD5
     * of it, device details and the stored registration fields. The reply is handled
     * asynchronously in the callbacks below.
     */
    public void processPin(String code) {
        mProcessPinDialog = new MaterialDialog.Builder(this)
                .content(getString(R.string.verification_requestingpin))
                .progress(true, 0)
                .cancelable(false)
                .build();
        mProcessPinDialog.show();
        isDialogActive = true;

        String regPassword = code;
        // "Singapore" and "65" are used only when no country was saved earlier in onboarding.
        String regCountry = mSettingsManager.getString("prefCountry", "Singapore");
        String regCountryCode = mSettingsManager.getString("prefCountryCode", "65");
        // The session id is always sent as an empty string.
        String regSessionId = "";
        String clickId = mSettingsManager.getString("clickId", "");
        String source = mSettingsManager.getString("installSource", "");

        regPhoneNumber = mSettingsManager.getString("prefRegPhoneNumber", "");
        // The number and pin are saved as the account credentials before the server answers,
        // whatever the outcome.
        mSettingsManager.putString("prefPhoneNumber", regPhoneNumber);
        mSettingsManager.putString("prefPassword", regPassword);
        mSettingsManager.commit();

        String accessCode = "";
        try {
            // If the MD5 algorithm is unavailable, the exception is swallowed and accessCode is
            // sent as "".
            accessCode = Utils.md5(regPassword);
        } catch (NoSuchAlgorithmException e) {
        }

        String imei = "";
        String mManufacturer = "";
        String mModel = "";
        String mOSVersion = "";
        String version = "2.1.6";

        /* Get IMEI */
        try {
            // getDeviceId can throw a SecurityException without the phone-state permission; the
            // error is only logged and imei stays "".
            TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception err) {
            err.printStackTrace();
        }

        // getDeviceId can return null, for example on devices without telephony, so it is
        // normalized to "".
        if(imei == null) {
            imei = "";
        }

        /* Device Specs */
        try {
            mManufacturer = Build.MANUFACTURER;
            mModel = Build.MODEL;
            mOSVersion = android.os.Build.VERSION.RELEASE;
        } catch (Exception err) {
            err.printStackTrace();
        }

        // The arguments are positional, so their order must match the RetroVerifyReg constructor.
        RetroVerifyReg user = new RetroVerifyReg(regPhoneNumber, accessCode, regPassword, regSessionId, regCountry, regCountryCode, clickId, source, mManufacturer, imei, mModel, mOSVersion, version);

        //calling the api
        Call<RetroResponse> call = retroApi.verifyUser(user);

        // On Android, Retrofit runs these callbacks on the main thread, which is what lets them
        // dismiss dialogs and show toasts.
        call.enqueue(new Callback<RetroResponse>() {
            @Override
            public void onResponse(Call<RetroResponse> call, Response<RetroResponse> response) {
                try {
                    // Retrofit's body() is null for non-2xx replies; that null reaches
                    // processSmsValidationResponseV2 and becomes "600".
                    if(response != null) {
                        RetroResponse retroResponse = response.body();
                        if(retroResponse != null) {
                            String successResponse = retroResponse.getResponseCode();
                        }
                        // Skip the validation result while a resend is in progress
                        if(!isResendCodeProcessing) {
                            processSmsValidationResponseV2(retroResponse, false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<RetroResponse> call, Throwable t) {
                // Transport errors become the synthetic code "600", which no case matches, so the
                // default branch shows a toast or the offline dialog. Unlike onResponse, this path
                // runs even while a resend is in progress.
                RetroResponse retroResponse = new RetroResponse("600", t.getMessage());
                processSmsValidationResponseV2(retroResponse, false);
            }
        });
    }

    /**
     * Records the tap time, builds a progress dialog and a confirmation dialog, and shows only the
     * confirmation. The request, the flags and the button lock happen only when the user agrees.
     */
    private void resendPin() {
        // Stored at the tap, before the user has confirmed.
        mSettingsManager.putLong("prefResendTime", System.currentTimeMillis());
        mSettingsManager.commit();

        regPhoneNumber = mSettingsManager.getString("prefRegPhoneNumber", "");

        mResendPinDialog = new MaterialDialog.Builder(this)
                .content(getString(R.string.verification_requestingpin))
                .progress(true, 0)
                .build();

        mResendConfirmationDialog = new MaterialDialog.Builder(this)
                .content(R.string.verification_coderesend)
                .positiveText(getString(R.string.verification_yes))
                .negativeText(getString(R.string.verification_no))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        // From here until the reply arrives, verifyCode refuses new submissions.
                        mResendPinDialog.show();
                        isDialogActive = true;

                        // Set before the request is queued, so a verification reply that lands
                        // meanwhile is discarded.
                        isResendCodeProcessing = true;

                        regPhoneNumber = mSettingsManager.getString("prefRegPhoneNumber", "");

                        //calling the api
                        String mccmnc = "";
                        String version = "2.1.6";
                        try {
                            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                            // getNetworkOperator returns the registered network's MCC followed by
                            // its MNC, or an empty string when there is none.
                            mccmnc = tm.getNetworkOperator();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        RetroUserReg user = new RetroUserReg(regPhoneNumber, mccmnc, version);
                        Call<RetroResponse> call = retroApi.registerUser(user);
                        call.enqueue(new Callback<RetroResponse>() {
                            @Override
                            public void onResponse(Call<RetroResponse> call, Response<RetroResponse> response) {
                                //Dismiss Dialog
                                if(response != null) {
                                    RetroResponse retroResponse = response.body();
                                    if(retroResponse != null) {
                                        String successResponse = retroResponse.getResponseCode();
                                    }
                                    try {
                                        // The dialog is dismissed and both flags are cleared
                                        // before the reply is handled, so the abuse dialog in
                                        // processRetroResponse can set isDialogActive back to
                                        // true.
                                        mResendPinDialog.dismiss();
                                        isDialogActive = false;
                                        isResendCodeProcessing = false;
                                        processRetroResponse(retroResponse, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<RetroResponse> call, Throwable t) {
                                // Same synthetic "600" as the verification path, so a transport
                                // error ends in the default branch.
                                RetroResponse retroResponse = new RetroResponse("600", t.getMessage());
                                try {
                                    mResendPinDialog.dismiss();
                                    isDialogActive = false;
                                    isResendCodeProcessing = false;
                                    processRetroResponse(retroResponse, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Persisted as true when the request is queued, not when the reply
                        // arrives.
                        mSettingsManager.putBoolean("prefIsResendButtonDisabled", true);
                        mSettingsManager.commit();
                        // Posted rather than run directly; onDestroy removes it if it has not run
                        // yet.
                        resendButtonHandler.post(resendButtonRunnable);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        isDialogActive = false;
                    }
                })
                .build();
        try {
            // show can throw if the activity window is already gone; the error is only logged.
            mResendConfirmationDialog.show();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Kept in a field so onDestroy can remove exactly this Runnable from the handler.
     */
    final Runnable resendButtonRunnable = new Runnable() {
        public void run() {
            disableResendButton();
        }
    };

    /**
     * Locks the resend button for 600000 ms, which is 600 seconds or 10 minutes, using a delayed
     * post on the button itself.
     */
    private void disableResendButton() {
        btnResend.setEnabled(false);
        btnResend.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // deinit sets btnResend to null, so a re-enable that fires after the screen is
                    // destroyed does nothing.
                    if(btnResend != null) {
                        btnResend.setEnabled(true);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }, 600000);
    }

    /**
     * Turns a verification reply into an action. When a network is connected, "200" marks the
     * account activated and, unless isResend is true, moves on to UserInfoGender. "455" and "461"
     * clear the stored pin and show a toast, "411" shows the abuse dialog, and any other code
     * shows a generic failure toast.
     */
    private void processSmsValidationResponseV2(RetroResponse retroResponse, boolean isResend) {
        String httpResponseCode = "";
        if(retroResponse == null) {
            // A missing reply is treated as code "600", which falls to the default branch.
            httpResponseCode = "600";
        } else {
            httpResponseCode = retroResponse.getResponseCode();
        }
        try {
            if(mProcessPinDialog != null) {
                mProcessPinDialog.dismiss();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        // Cleared before the switch so the user can submit again; only the "411" case sets it back
        // to true.
        isDialogActive = false;

        // When neither Wi-Fi nor mobile data is connected at this moment, the offline dialog is
        // shown and the code is not examined at all.
        if(isNetworkAvailable()) {
            switch(httpResponseCode) {
                case "200":
                    mSettingsManager.putBoolean("prefActivated", true);
                    // Committed before navigating, so later screens and later launches see the
                    // activation.
                    mSettingsManager.commit();
                    if(!isResend) {
                        try {
                            // Disables the SmsListener manifest component after a successful
                            // verification. A failure is only logged, so navigation still happens.
                            toggleReceiver(false);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        Intent i = new Intent(OnBoardActivity3.this, UserInfoGender.class);
                        startActivity(i);
                        // finish removes the verification screen from the back stack.
                        finish();
                    }
                    break;
                case "455":
                    // Clears the rejected pin so the pinSetter("") call in init does not resubmit
                    // it the next time the screen opens.
                    mSettingsManager.putString("prefSmsPin", "");
                    mSettingsManager.commit();
                    Toast.makeText(OnBoardActivity3.this, getString(R.string.verification_failedincorrectpin), Toast.LENGTH_SHORT).show();
                    break;
                case "461":
                    // Same clearing as for "455": a pin that hit the attempt limit is not restored
                    // on the next start.
                    mSettingsManager.putString("prefSmsPin", "");
                    mSettingsManager.commit();
                    Toast.makeText(OnBoardActivity3.this, getString(R.string.verification_failedmaximumwrongpin), Toast.LENGTH_SHORT).show();
                    break;
                case "411":
                    mAbuseDialog = new MaterialDialog.Builder(OnBoardActivity3.this)
                            .content(R.string.preventabuse)
                            .positiveText(getString(R.string.ok))
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    isDialogActive = false;
                                }
                            })
                            .build();

                    mAbuseDialog.show();
                    // Set after show, so verifyCode ignores submissions until the user presses OK.
                    isDialogActive = true;
                    break;
                default:
                    // Connectivity is checked again here; since the outer check already passed,
                    // this usually shows the generic failure toast.
                    if(isNetworkAvailable()) {
                        Toast.makeText(OnBoardActivity3.this, getString(R.string.verification_failedverification), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(OnBoardActivity3.this);
                        builder.setMessage(getString(R.string.connection_offline));
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    break;
            }
        } else {
            // Shown for every code, including "200", whenever the outer connectivity check fails.
            AlertDialog.Builder builder = new AlertDialog.Builder(OnBoardActivity3.this);
            builder.setMessage(getString(R.string.connection_offline));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Same code-to-action mapping as processSmsValidationResponseV2, used for the reply to a
     * resend request. Its callers always pass isResend true, so "200" here never navigates and
     * does not mark the account activated.
     */
    private void processRetroResponse(RetroResponse retroResponse, boolean isResend) {
        // Resend replies arrive here with isResend set to true, so only the failure cases have
        // visible effects.
        String httpResponseCode = "";
        if(retroResponse == null) {
            httpResponseCode = "600";
        } else {
            httpResponseCode = retroResponse.getResponseCode();
        }

        // The resend progress dialog has already been dismissed in the callback; this dismisses
        // any verification progress dialog that is still on screen.
        try {
            if(mProcessPinDialog != null) {
                mProcessPinDialog.dismiss();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        isDialogActive = false;

        if(isNetworkAvailable()) {
            switch(httpResponseCode) {
                case "200":
                    if(!isResend) {
                        mSettingsManager.putBoolean("prefActivated", true);
                        mSettingsManager.commit();
                        try {
                            toggleReceiver(false);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        Intent i = new Intent(OnBoardActivity3.this, UserInfoGender.class);
                        startActivity(i);
                        finish();
                    }
                    break;
                // Unlike the verification handler, "455" and "461" leave the stored pin untouched.
                case "455":
                    Toast.makeText(OnBoardActivity3.this, getString(R.string.verification_failedincorrectpin), Toast.LENGTH_SHORT).show();
                    break;
                case "461":
                    Toast.makeText(OnBoardActivity3.this, getString(R.string.verification_failedmaximumwrongpin), Toast.LENGTH_SHORT).show();
                    break;
                case "411":
                    mAbuseDialog = new MaterialDialog.Builder(OnBoardActivity3.this)
                            .content(R.string.preventabuse)
                            .positiveText(getString(R.string.ok))
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    isDialogActive = false;
                                }
                            })
                            .build();

                    mAbuseDialog.show();
                    isDialogActive = true;
                    break;
                default:
                    if(isNetworkAvailable()) {
                        Toast.makeText(OnBoardActivity3.this, getString(R.string.verification_failedverification), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(OnBoardActivity3.this);
                        builder.setMessage(getString(R.string.connection_offline));
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    break;
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(OnBoardActivity3.this);
            builder.setMessage(getString(R.string.connection_offline));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Same mapping as processSmsValidationResponseV2, but reads the code from a "ResponseCode" map
     * entry and does not clear the pin on "455" or "461".
     */
    private void processSmsValidationResponse(HashMap<String, Object> response, boolean isResend) {
        try {
            if(mProcessPinDialog != null) {
                mProcessPinDialog.dismiss();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        isDialogActive = false;

        String httpResponseCode = "";
        if(response == null) {
            httpResponseCode = "600";
        } else {
            // The map value is cast, so anything other than a String under "ResponseCode" throws
            // ClassCastException.
            httpResponseCode = (String)response.get("ResponseCode");
        }

        if(isNetworkAvailable()) {
            switch(httpResponseCode) {
                case "200":
                    mSettingsManager.putBoolean("prefActivated", true);
                    mSettingsManager.commit();
                    if(!isResend) {
                        try {
                            toggleReceiver(false);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        Intent i = new Intent(OnBoardActivity3.this, UserInfoGender.class);
                        startActivity(i);
                        finish();
                    }
                    break;
                case "455":
                    Toast.makeText(OnBoardActivity3.this, getString(R.string.verification_failedincorrectpin), Toast.LENGTH_SHORT).show();
                    break;
                case "461":
                    Toast.makeText(OnBoardActivity3.this, getString(R.string.verification_failedmaximumwrongpin), Toast.LENGTH_SHORT).show();
                    break;
                case "411":
                    mAbuseDialog = new MaterialDialog.Builder(OnBoardActivity3.this)
                            .content(R.string.preventabuse)
                            .positiveText(getString(R.string.ok))
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    isDialogActive = false;
                                }
                            })
                            .build();

                    mAbuseDialog.show();
                    isDialogActive = true;
                    break;
                default:
                    if(isNetworkAvailable()) {
                        Toast.makeText(OnBoardActivity3.this, getString(R.string.verification_failedverification), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(OnBoardActivity3.this);
                        builder.setMessage(getString(R.string.connection_offline));
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    break;
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(OnBoardActivity3.this);
            builder.setMessage(getString(R.string.connection_offline));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Returns true when any network whose type name is WIFI or MOBILE reports isConnected. Other
     * types, such as Ethernet, do not count, so a device connected only through them is treated as
     * offline.
     */
    private boolean isNetworkAvailable() {
        boolean isWifi = false;
        boolean isMdata = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            // The type names are compared case-insensitively, so "wifi" and "WIFI" both match.
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    isWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    isMdata = true;
        }

        return isWifi || isMdata;
    }

    /**
     * The receiver is registered for the standard SMS_RECEIVED action; incoming messages reach
     * smsListener only while this activity is alive.
     */
    public void registerSmsReceiver(){
        mFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsListener, mFilter);
    }

    /**
     * Sets the manifest-level enabled state of the SmsListener component. DONT_KILL_APP keeps the
     * app's process running while the setting changes.
     */
    public void toggleReceiver(boolean enabled){
        final int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName componentName = new ComponentName(this, SmsListener.class);
        getPackageManager().setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void onDestroy() {
        if(smsListener != null) {
            // Must run before deinit, which nulls smsListener; otherwise the null check would skip
            // the unregister and the receiver would stay registered.
            unregisterReceiver(smsListener);
        }
        if(resendButtonHandler != null) {
            // Removes a pending disable post before deinit nulls the handler. A re-enable already
            // posted on the button is not affected.
            resendButtonHandler.removeCallbacks(resendButtonRunnable);
        }
        deinit();
        super.onDestroy();

        // Only a request to the runtime; the collector may run later or not at all.
        Runtime.getRuntime().gc();
    }

    /**
     * Builds a Locale from a language code such as "en" and updates this context's resource
     * configuration with it.
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback and then
     * removing each group's children after visiting them. Every call, including each recursive
     * one, sets rootView to null.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            ((ViewGroup) view).removeAllViews();
        }
        rootView = null;
    }

    /**
     * Dismisses the progress dialogs and drops every reference to views, dialogs, settings and the
     * network client, then clears Picasso's memory cache. Network callbacks that arrive after this
     * find these fields null.
     */
    public void deinit() {
        smsListener = null;
        mFilter = null;
        edtPin = null;
        btnVerify = null;
        btnResend = null;
        txtWrong = null;
        imvBg = null;
        mSettingsManager = null;
        pin1 = null;
        pin2 = null;
        pin3 = null;
        pin4 = null;
        pin5 = null;
        pin6 = null;
        // The progress dialogs are dismissed before their references are dropped, so their windows
        // do not outlive the activity.
        if(mProcessPinDialog != null) {
            mProcessPinDialog.dismiss();
        }
        mProcessPinDialog = null;
        mResendConfirmationDialog = null;
        if(mResendPinDialog != null) {
            mResendPinDialog.dismiss();
        }
        mResendPinDialog = null;
        mWrongNumberConfirmationDialog = null;
        mAbuseDialog = null;
        resendButtonHandler = null;

        retrofit = null;
        retroApi = null;

        // Drops Picasso's in-memory images, including the scaled background bitmap loaded in init.
        PicassoTools.clearCache(Picasso.with(this));
    }
}
