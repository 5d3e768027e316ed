/*
 * Shows one screen in a sequence that stores one of eight codes under "prefUserEmployment" in
 * SettingsManager, then moves on to UserInfoBirthday2 or back to UserInfoEducation. onCreate reads
 * the stored locale and the screen density, then runs selectLayout, init,
 * createLocationPermission, fixTextForLocales and setupPolicySpan in that order. selectLayout and
 * fixTextForLocales share the locale and density fields and branch the same way, so the chosen
 * layout and the label sizes match. The disclaimer carries a tappable, colored span that opens a
 * web page, and returning from that page recreates the activity. The answer to the location
 * permission request is saved as a boolean preference.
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
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.preferences.SettingsManager;

public class UserInfoEmployment extends AppCompatActivity {

    /**
     * Created in onCreate before the try block, so it exists even when a later step runs out of
     * memory; deinit sets it to null.
     */
    private SettingsManager mSettingsManager;

    TextView txtPolicy;
    /**
     * Read in onCreate with an empty default; with an empty code selectLayout picks the plain
     * layout and fixTextForLocales changes no sizes.
     */
    String locale = "";
    TextView txtPrev;
    TextView txtEmployed;
    TextView txtSelf;
    TextView txtHomeMaker;
    TextView txtStudent;
    TextView txtMilitary;
    TextView txtRetired;
    TextView txtUnable;
    TextView txtOut;

    /**
     * Start and end character offsets of the clickable span inside the disclaimer string, set per
     * locale by setupPolicySpan.
     */
    int startPolicy;
    int endPolicy;
    /**
     * Density in dpi; only DENSITY_HIGH is tested, and when it matches, the Build.MODEL checks are
     * not reached.
     */
    int density;

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
     * the answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 3;

    private View rootView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettingsManager = new SettingsManager(this);
        locale = mSettingsManager.getString("locale", "");

        density = getResources().getDisplayMetrics().densityDpi;
        try {
            // selectLayout catches its own OutOfMemoryError around setContentView, so inflation
            // errors do not reach the handler below; errors from the later steps close the screen.
            selectLayout();

            rootView = findViewById(android.R.id.content);

            // Must run before fixTextForLocales, which calls setTextSize on the views that init
            // binds.
            init();

            createLocationPermission();
            fixTextForLocales();

            setupPolicySpan();
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            finish();
        }

    }

    /**
     * Chooses the translated-variant layout or the default one, first by density and otherwise by
     * exact Build.MODEL match. High density uses the variant for twelve locale codes, three
     * specific models each use it for a shorter list, and every other device gets the default. For
     * example, a high-density device with "ru" gets activity_userinfo_job_trans, while "hi" or
     * "vi" fall back to activity_userinfo_job.
     */
    public void selectLayout() {

        if(density == DisplayMetrics.DENSITY_HIGH) {
            if (locale.equals("de") || locale.equals("es") || locale.equals("fr") || locale.equals("it") || locale.equals("ja") || locale.equals("ko") || locale.equals("pt") || locale.equals("ru") || locale.equals("th") || locale.equals("zh") || locale.equals("in") || locale.equals("en")) {
                try {
                    setContentView(R.layout.activity_userinfo_job_trans);
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                }
            } else {
                try {
                    setContentView(R.layout.activity_userinfo_job);
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                }
            }
        } else if(android.os.Build.MODEL.equals("Lenovo K910L")) {
            if (locale.equals("de") || locale.equals("fr") || locale.equals("in") || locale.equals("en") || locale.equals("es") || locale.equals("it") || locale.equals("pt")) {
                try {
                    setContentView(R.layout.activity_userinfo_job_trans);
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                }
            } else {
                try {
                    setContentView(R.layout.activity_userinfo_job);
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                }
            }
        } else if(android.os.Build.MODEL.equals("LG-D802")) {
            if (locale.equals("en") || locale.equals("fr") || locale.equals("it") || locale.equals("pt") || locale.equals("de")) {
                try {
                    setContentView(R.layout.activity_userinfo_job_trans);
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                }
            } else {
                try {
                    setContentView(R.layout.activity_userinfo_job);
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                }
            }
        } else if(android.os.Build.MODEL.equals("H600")) {
            if (locale.equals("es")) {
                try {
                    setContentView(R.layout.activity_userinfo_job_trans);
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                }
            } else {
                try {
                    setContentView(R.layout.activity_userinfo_job);
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                }
            }
        } else {
            try {
                setContentView(R.layout.activity_userinfo_job);
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Records 6 as prefCurrentActivity and commits it, then binds the back link and the option
     * labels. It runs again from the disclaimer click handler right after selectLayout sets a new
     * layout, so the fields are rebound to the new views.
     */
    public void init() {
        mSettingsManager.putInt("prefCurrentActivity", 6);
        mSettingsManager.commit();

        txtPrev = (TextView)findViewById(R.id.txtPrev);
        txtPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPrev();
            }
        });

        // These labels are kept only so fixTextForLocales can resize them; getJob works on the ids
        // of the lyt containers, not on these views.
        txtEmployed = (TextView)findViewById(R.id.txtEmployed);
        txtSelf = (TextView)findViewById(R.id.txtSelf);
        txtHomeMaker = (TextView)findViewById(R.id.txtHomeMaker);
        txtStudent = (TextView)findViewById(R.id.txtStudent);
        txtMilitary = (TextView)findViewById(R.id.txtMilitary);
        txtRetired = (TextView)findViewById(R.id.txtRetired);
        txtUnable = (TextView)findViewById(R.id.txtUnable);
        txtOut = (TextView)findViewById(R.id.txtOut);
    }

    /**
     * Shrinks single option labels, in sp, for locale and device combinations that follow
     * selectLayout's branches; any combination without an entry keeps the sizes set in the layout.
     * For example, high density with "th" sets txtEmployed to 10 and txtSelf and txtUnable to 7,
     * while "zh" at high density changes nothing.
     */
    public void fixTextForLocales() {
        if(density == DisplayMetrics.DENSITY_HIGH) {
            if (locale.equals("de")) {
                txtSelf.setTextSize(12);
                txtUnable.setTextSize(9);
            } else if (locale.equals("es")) {
                txtStudent.setTextSize(11);
                txtUnable.setTextSize(10);
            } else if (locale.equals("fr")) {
                txtSelf.setTextSize(11);
            } else if (locale.equals("in")) {
                txtStudent.setTextSize(11);
            } else if (locale.equals("en")) {
                txtHomeMaker.setTextSize(12);
            } else if (locale.equals("it")) {
                txtRetired.setTextSize(12);
                txtUnable.setTextSize(9);
                txtOut.setTextSize(11);
            } else if (locale.equals("ja")) {
                txtRetired.setTextSize(11);
            } else if (locale.equals("ko")) {
                txtUnable.setTextSize(10);
            } else if (locale.equals("pt")) {
                txtEmployed.setTextSize(12);
                txtRetired.setTextSize(11);
                txtOut.setTextSize(9);
            } else if (locale.equals("ru")) {
                txtHomeMaker.setTextSize(10);
                txtRetired.setTextSize(11);
                txtUnable.setTextSize(11);
                txtOut.setTextSize(10);
            } else if (locale.equals("th")) {
                txtEmployed.setTextSize(10);
                txtSelf.setTextSize(7);
                txtUnable.setTextSize(7);
            }
        } else if (android.os.Build.MODEL.equals("Lenovo K910L")) {
            if (locale.equals("de")) {
                txtUnable.setTextSize(10);
            } else if (locale.equals("fr")) {
                txtSelf.setTextSize(11);
            } else if (locale.equals("en")) {
                txtHomeMaker.setTextSize(12);
            } else if (locale.equals("es")) {
                txtUnable.setTextSize(11);
            } else if (locale.equals("it")) {
                txtOut.setTextSize(12);
            } else if (locale.equals("pt")) {
                txtOut.setTextSize(10);
            }
        } else if(android.os.Build.MODEL.equals("LG-D802")) {
            if(locale.equals("en")) {
                txtHomeMaker.setTextSize(12);
            } else if(locale.equals("fr")) {
                txtSelf.setTextSize(11);
            } else if(locale.equals("it")) {
                txtUnable.setTextSize(11);
                txtOut.setTextSize(12);
            } else if(locale.equals("pt")) {
                txtOut.setTextSize(10);
            } else if(locale.equals("de")) {
                txtUnable.setTextSize(10);
            } else if(locale.equals("es")) {
                txtUnable.setTextSize(11);
            }
        } else if(android.os.Build.MODEL.equals("H600")) {
            if(locale.equals("es")) {
                txtUnable.setTextSize(11);
            }
        }
    }

    /**
     * Maps the id of the tapped view to a code from "0" to "7" and passes it to setJob; a tap on
     * lytRetired, for example, stores "5". It is public and takes a single View, the form that a
     * layout's onClick attribute needs; an id not listed does nothing.
     */
    public void getJob(View view) {

        switch(view.getId()) {
            case R.id.lytEmployed:
                setJob("0");
                break;
            case R.id.lytSelfEmployed:
                setJob("1");
                break;
            case R.id.lytHomeMaker:
                setJob("2");
                break;
            case R.id.lytStudent:
                setJob("3");
                break;
            case R.id.lytMilitary:
                setJob("4");
                break;
            case R.id.lytRetired:
                setJob("5");
                break;
            case R.id.lytUnable:
                setJob("6");
                break;
            case R.id.lytOutWork:
                setJob("7");
                break;
        }
    }

    /**
     * Commits the code before starting UserInfoBirthday2, then finishes so this screen does not
     * stay on the back stack.
     */
    private void setJob(String job) {
        mSettingsManager.putString("prefUserEmployment", job);
        mSettingsManager.commit();

        Intent i = new Intent(this, UserInfoBirthday2.class);
        startActivity(i);
        finish();
    }

    /**
     * Starts UserInfoEducation anew and finishes this screen instead of returning through the back
     * stack.
     */
    private void goToPrev() {
        Intent i = new Intent(this, UserInfoEducation.class);
        startActivity(i);
        finish();
    }

    /**
     * Reads the locale with an "en" default, unlike onCreate's empty default, so an unset locale
     * gets the English offsets. Each listed code sets both offsets; an unlisted code leaves the
     * fields as they were, which is 0 on the first pass. Each pair must lie within the length of
     * that locale's disclaimer string, or setSpan throws IndexOutOfBoundsException. For "en" the
     * span covers offset 94 up to but not including 108, which is 14 characters.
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
        // The text comes from resources for the current locale, so its length and the offsets
        // chosen in setupPolicySpan must agree.
        SpannableString ss = new SpannableString(getString(R.string.disclaimer));

        // Tapping the span opens the page with request code 20, which onActivityResult uses to
        // rebuild this screen.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.messenger-app.example/privacy/"));
                startActivityForResult(browserIntent, 20);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the default link drawing except for the underline; the color is supplied
                // by the separate ForegroundColorSpan.
                ds.setUnderlineText(false);
            }
        };
        ss.setSpan(clickableSpan, startPolicy, endPolicy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#EE761C"));
        // The text of a SpannableString cannot change, so the inclusive flags color exactly the
        // same range as the clickable span.
        ss.setSpan(fcs, startPolicy, endPolicy, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        txtPolicy = (TextView) findViewById(R.id.txtDisclaimer);
        txtPolicy.setText(ss);
        // Without LinkMovementMethod the TextView would not pass touches on to the ClickableSpan;
        // the transparent highlight hides the background drawn while the span is pressed.
        txtPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        txtPolicy.setHighlightColor(Color.TRANSPARENT);
        // A tap on the disclaimer rebuilds the screen in place: a new layout, rebound fields,
        // resized labels and a new span, with prefCurrentActivity written again by init.
        txtPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLayout();
                init();
                fixTextForLocales();
                setupPolicySpan();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code is checked, so any return from the page started by the span
        // recreates the activity and runs onCreate again.
        if(requestCode == 20) {
            recreate();
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void createLocationPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_LOCATION: {
                // An empty grantResults, as when the request is interrupted, is stored as false,
                // the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mSettingsManager.putBoolean("permissionRequestAccessLocation", true);
                    mSettingsManager.commit();
                } else {
                    mSettingsManager.putBoolean("permissionRequestAccessLocation", false);
                    mSettingsManager.commit();
                }
                return;
            }
        }
    }




    @Override
    protected void onDestroy() {
        // deinit runs before super.onDestroy and drops the view and settings references; the gc
        // call only asks the runtime to collect.
        deinit();
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback and then
     * removing every child of each group. rootView is set to null on every call, the nested ones
     * included.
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

    /**
     * Unlike the gender screen's deinit, this also clears mSettingsManager, so nothing may use it
     * after onDestroy.
     */
    public void deinit() {
        mSettingsManager = null;
        txtPolicy = null;
        txtPrev = null;
        txtEmployed = null;
        txtSelf = null;
        txtHomeMaker = null;
        txtStudent = null;
        txtMilitary = null;
        txtRetired = null;
        txtUnable = null;
        txtOut = null;
    }
}
