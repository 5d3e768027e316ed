/*
 * Shows a screen with two buttons that store "0" or "1" under "prefUserGender" in SettingsManager
 * and then move on to UserInfoEducation. onCreate sets the layout, then init creates the settings
 * manager, records 4 as prefCurrentActivity and wires the buttons; the contacts permission request
 * and the disclaimer span follow. init has to run first because setupPolicySpan and the permission
 * result handler both read mSettingsManager. The disclaimer carries a colored, tappable span whose
 * offsets are chosen per locale.
 */
package com.rallanix.nanu.authenticator;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.preferences.SettingsManager;

public class UserInfoGender extends AppCompatActivity {

    /**
     * Created in init rather than in onCreate, and left in place by deinit.
     */
    private SettingsManager mSettingsManager;

    Button btnLady;
    Button btnGentleMan;
    TextView txtPolicy;

    /**
     * Character offsets of the clickable span in the disclaimer string, set per locale by
     * setupPolicySpan.
     */
    int startPolicy;
    int endPolicy;

    /**
     * Request code for the WRITE_CONTACTS request, matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_CONTACTS = 2;

    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If memory runs out, the later steps are skipped and the screen closes. mSettingsManager
        // stays null in that case, because it is created in init.
        try {
            setContentView(R.layout.activity_userinfo1_v2);

            rootView = findViewById(android.R.id.content);

            init();
            createContactsPermission();

            setupPolicySpan();
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            finish();
        }
    }

    /**
     * Writes 4 as prefCurrentActivity and commits it before wiring the buttons; setAllCaps(false)
     * keeps each button label in the case of its text.
     */
    private void init() {
        mSettingsManager = new SettingsManager(this);
        mSettingsManager.putInt("prefCurrentActivity", 4);
        mSettingsManager.commit();

        btnLady = (Button)findViewById(R.id.btn_lady);
        btnLady.setAllCaps(false);
        btnLady.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGender("0");
            }
        });

        btnGentleMan = (Button)findViewById(R.id.btn_man);
        btnGentleMan.setAllCaps(false);
        btnGentleMan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGender("1");
            }
        });
    }

    /**
     * Uses the same offset table as the employment screen. The locale is read with an "en"
     * default, each listed code sets both offsets, and an unlisted code leaves them at their
     * earlier values. Each pair must fit inside the disclaimer string for that locale; for "ja"
     * the span runs from 36 up to 46, which is ten characters.
     */
    private void setupPolicySpan() {
        String language = mSettingsManager.getString("locale", "en");
        if(language.equals("en")) {
            startPolicy = 94;
            endPolicy = 108;
        }
        if(language.equals("de")) {
            startPolicy = 121;
            endPolicy = 141;
        }
        if(language.equals("es")) {
            startPolicy = 118;
            endPolicy = 140;
        }
        if(language.equals("fr")) {
            startPolicy = 110;
            endPolicy = 138;
        }
        if(language.equals("hi")) {
            startPolicy = 108;
            endPolicy = 123;
        }
        if(language.equals("in")) {
            startPolicy = 93;
            endPolicy = 110;
        }
        if(language.equals("it")) {
            startPolicy = 96;
            endPolicy = 119;
        }
        if(language.equals("ja")) {
            startPolicy = 36;
            endPolicy = 46;
        }
        if(language.equals("ko")) {
            startPolicy = 49;
            endPolicy = 60;
        }
        if(language.equals("pt")) {
            startPolicy = 95;
            endPolicy = 118;
        }
        if(language.equals("ru")) {
            startPolicy = 178;
            endPolicy = 206;
        }
        if(language.equals("th")) {
            startPolicy = 98;
            endPolicy = 119;
        }
        if(language.equals("vi")) {
            startPolicy = 98;
            endPolicy = 116;
        }
        if(language.equals("zh")) {
            startPolicy = 28;
            endPolicy = 32;
        }

        setUpPolicy();
    }

    private void setUpPolicy() {
        // Loaded from resources for the current locale, so its text has to match the offsets
        // chosen in setupPolicySpan.
        SpannableString ss = new SpannableString(getString(R.string.disclaimer));

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.messenger-app.example/privacy/"));
                // Started without a request code, so returning from the page leaves this screen as
                // it is, unlike the employment screen, which recreates itself.
                startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Only the underline is removed; the color comes from the ForegroundColorSpan
                // below.
                ds.setUnderlineText(false);
            }
        };
        ss.setSpan(clickableSpan, startPolicy, endPolicy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#EE761C"));
        ss.setSpan(fcs, startPolicy, endPolicy, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        txtPolicy = (TextView) findViewById(R.id.txtDisclaimer);
        txtPolicy.setText(ss);
        // Needed for the TextView to pass touches on to the ClickableSpan; the transparent
        // highlight hides the background drawn while the span is pressed.
        txtPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        txtPolicy.setHighlightColor(Color.TRANSPARENT);
    }




    /**
     * Commits the choice before starting UserInfoEducation and finishing, so the value is written
     * before this screen goes away.
     */
    private void setGender(String gender) {
        mSettingsManager.putString("prefUserGender", gender);
        mSettingsManager.commit();

        Intent i = new Intent(this, UserInfoEducation.class);
        startActivity(i);
        finish();
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void createContactsPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_CONTACTS},
                        MY_PERMISSIONS_REQUEST_WRITE_CONTACTS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_CONTACTS: {
                // The answer is stored under "permissionRequestReadContacts"; an empty
                // grantResults counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mSettingsManager.putBoolean("permissionRequestReadContacts", true);
                    mSettingsManager.commit();
                } else {
                    mSettingsManager.putBoolean("permissionRequestReadContacts", false);
                    mSettingsManager.commit();
                }
                return;
            }
        }
    }




    @Override
    protected void onDestroy() {
        // deinit clears only the view fields before super.onDestroy; the gc call is only a request
        // to the runtime.
        deinit();
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    /**
     * Recursively detaches background drawable callbacks and removes each group's children, depth
     * first; rootView is cleared on each call.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
        rootView = null;
    }

    public void deinit() {
        txtPolicy = null;
        btnLady = null;
        btnGentleMan = null;
    }
}
