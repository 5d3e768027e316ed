/*
 * Collects the user's birth date during sign-up. A date picker dialog, opened from any of three
 * views, saves the chosen date to settings as yyyyMMdd and shows it as day/month/year in
 * txtDatePicker. The continue button compares that text with the placeholder resource before
 * moving on to MainActivity, so the displayed text also serves as the "date was chosen" flag. A
 * back link returns to UserInfoEmployment. A disclaimer string gets a tappable, colored
 * privacy-policy range whose character offsets are chosen by the stored locale code. init must run
 * before setupPolicySpan, because the latter reads mSettingsManager.
 */
package com.rallanix.nanu.authenticator;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.preferences.SettingsManager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Locale;

public class UserInfoBirthday extends AppCompatActivity {

    /**
     * Created in init and then used by storeBday and setupPolicySpan, so neither can run before
     * init.
     */
    private SettingsManager mSettingsManager;
    /*
    * User Interfaces
    * */
    TextView txtDatePicker, txtPolicy, txtPrev, txtWhenBday;
    ImageView imgBirthday;

    /*
    * Select Date
    * */
    DatePickerDialog dpd;
    int currentYear, currentMonth, currentDay;
    CalendarDatePickerDialogFragment calendarDatePickerDialog;
    Calendar now;

    /*
    * Button for start calling
    * */
    Button btnStartCall;

    /*
    * Policy
    * */
    int startPolicy = 0, endPolicy = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An OutOfMemoryError while inflating or wiring the layout closes the screen instead of
        // crashing the app; the stack trace is only printed.
        try {
            setContentView(R.layout.activity_userinfo_birthday);
            init();
            setupPolicySpan();
        }catch (OutOfMemoryError err){
            err.printStackTrace();
            finish();
        }

    }

    private void init(){
        mSettingsManager = new SettingsManager(this);
        mSettingsManager.putInt("prefCurrentActivity", 7);
        mSettingsManager.commit();
        // The stored locale code defaults to en and is the same value setupPolicySpan reads to
        // pick span offsets; here it is used only to replace the JVM default Locale.
        String lc = mSettingsManager.getString("locale", "en");
        Locale myLocale = new Locale(lc);
        Locale.setDefault(myLocale);
        btnStartCall = (Button)findViewById(R.id.btnStartCalling);
        btnStartCall.setAllCaps(false);
        btnStartCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCalling();
            }
        });
        txtPrev = (TextView)findViewById(R.id.txtPrev);
        txtPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPrev();
            }
        });

        imgBirthday = (ImageView)findViewById(R.id.imgBirthday);
        txtWhenBday = (TextView)findViewById(R.id.textView9);
        txtDatePicker = (TextView)findViewById(R.id.txtDatePicker);

        // Set up the date picker dialog for Birthday
        now = Calendar.getInstance();
        // Get Current Date
        currentYear = now.get(Calendar.YEAR);
        currentMonth = now.get(Calendar.MONTH);
        currentDay = now.get(Calendar.DATE);

        // The dialog is built once and reused for every open. It starts on today's month and day
        // three years back, and its callback passes the raw picker values, with the month counted
        // from 0, to storeBday.
        calendarDatePickerDialog = new CalendarDatePickerDialogFragment().setOnDateSetListener(
                new CalendarDatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                        storeBday(year, monthOfYear, dayOfMonth);
                    }
                }).setPreselectedDate(
                now.get(Calendar.YEAR)-3, // Initial year selection
                now.get(Calendar.MONTH), // Initial month selection
                now.get(Calendar.DAY_OF_MONTH) // Inital day selection
        );

        txtDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking isVisible stops a repeated tap from showing the same fragment instance
                // again while it is already open; the image and label handlers below use the same
                // guard.
                if (!calendarDatePickerDialog.isVisible()) {
                    calendarDatePickerDialog.show(getSupportFragmentManager(), "FRAG_TAG_DATE_PICKER");
                }
            }
        });

        imgBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!calendarDatePickerDialog.isVisible()) {
                    calendarDatePickerDialog.show(getSupportFragmentManager(), "FRAG_TAG_DATE_PICKER");
                }
            }
        });

        txtWhenBday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!calendarDatePickerDialog.isVisible()) {
                    calendarDatePickerDialog.show(getSupportFragmentManager(), "FRAG_TAG_DATE_PICKER");
                }
            }
        });
    }

    /**
     * The month arrives 0-based, so both forms add one. For example, monthOfYear 2 and dayOfMonth
     * 7 in year Y display as 7/3/Y and are stored as Y0307. The padding keeps month and day at two
     * digits each in the stored string.
     */
    private void storeBday(int year, int monthOfYear, int dayOfMonth){
        // Show the selected birthday on the txtDatePicker
        String date = dayOfMonth+"/"+(monthOfYear+1)+"/"+year;
        txtDatePicker.setText(date);
        String sMonth = ""+(monthOfYear+1);
        String sDay = ""+dayOfMonth;
        if(sMonth.length()<2){
            sMonth = "0"+sMonth;
        }
        if(sDay.length()<2){
            sDay = "0"+sDay;
        }
        String storeDate = year+sMonth+sDay;

        mSettingsManager.putString("prefUserBday", storeDate);
        mSettingsManager.commit();
    }

    private void startCalling(){
        // Text still equal to the def_date resource means storeBday never ran, because storeBday
        // is the only code here that changes this label.
        if(txtDatePicker.getText().toString().equals(getString(R.string.def_date))){
            // The user does not set the birthday
            Toast.makeText(this, getString(R.string.bday_error), Toast.LENGTH_SHORT).show();
        }else {
            // finish runs before startActivity, so this screen leaves the back stack. CLEAR_TOP
            // brings a MainActivity already in the task to the top and clears the activities above
            // it, instead of stacking a new copy.
            finish();
            // move to MainActivity
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    private void goToPrev(){
        // As in startCalling, this screen finishes itself first, so going back starts
        // UserInfoEmployment with no extras rather than returning to a kept instance.
        finish();
        // move to UserInfoEmployment
        Intent i = new Intent(this, UserInfoEmployment.class);
        startActivity(i);
    }

    /*
    * Below codes are for dealing with Privacy Policy
    * */
    private void setupPolicySpan(){
        // Each supported locale code maps to the start and end character offsets of the policy
        // phrase inside that locale's disclaimer string. The checks are independent ifs, so a code
        // not listed leaves both fields at their current values, which is 0 on first run. The
        // offsets must lie within the translated text's length, because setSpan rejects ranges
        // past the end, so they have to change whenever that translation changes.
        String language = mSettingsManager.getString("locale", "en");
        if(language.equals("en")){
            startPolicy = 94;
            endPolicy = 108;
        }
        if(language.equals("de")){
            startPolicy = 121;
            endPolicy = 141;
        }
        if(language.equals("es")){
            startPolicy = 118;
            endPolicy = 140;
        }
        if(language.equals("fr")){
            startPolicy = 110;
            endPolicy = 138;
        }
        if(language.equals("hi")){
            startPolicy = 108;
            endPolicy = 123;
        }
        if(language.equals("in")){
            startPolicy = 93;
            endPolicy = 110;
        }
        if(language.equals("it")){
            startPolicy = 96;
            endPolicy = 119;
        }
        if(language.equals("ja")){
            startPolicy = 36;
            endPolicy = 46;
        }
        if(language.equals("ko")){
            startPolicy = 49;
            endPolicy = 60;
        }
        if(language.equals("pt")){
            startPolicy = 95;
            endPolicy = 118;
        }
        if(language.equals("ru")){
            startPolicy = 178;
            endPolicy = 206;
        }
        if(language.equals("th")){
            startPolicy = 98;
            endPolicy = 119;
        }
        if(language.equals("vi")){
            startPolicy = 98;
            endPolicy = 116;
        }
        if(language.equals("zh")){
            startPolicy = 28;
            endPolicy = 32;
        }
        setUpPolicy();
    }

    private void setUpPolicy(){
        SpannableString ss = new SpannableString(getString(R.string.disclaimer));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Link to the Privacy Policy
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.voiceapp.example/privacy/"));
                startActivity(browserIntent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link styling applied by super but removes its underline.
                ds.setUnderlineText(false);
            }
        };
        // The two span flags differ only in how the range would grow if text were inserted at its
        // edges, which never happens in an immutable SpannableString; both spans cover the same
        // characters.
        ss.setSpan(clickableSpan, startPolicy, endPolicy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#EE761C"));
        ss.setSpan(fcs, startPolicy, endPolicy, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        txtPolicy = (TextView)findViewById(R.id.txtDisclaimer);
        txtPolicy.setText(ss);
        // LinkMovementMethod routes taps on the TextView to the ClickableSpan; without it the
        // policy range would be colored but would not respond. The transparent highlight hides the
        // tint a tap would otherwise paint over the range.
        txtPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        txtPolicy.setHighlightColor(Color.TRANSPARENT);
    }
}
