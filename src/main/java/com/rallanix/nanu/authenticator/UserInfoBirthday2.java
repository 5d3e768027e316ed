/*
 * A birthday step that asks only for a birth year. A Spinner lists years from a fixed base up to a
 * few years before the current one, and its first entry is labeled as that year or earlier. The
 * chosen index is kept in selectedPosition; when the continue button is pressed, the matching list
 * string is saved to settings under prefUserBday and MainActivity is started. The back link,
 * locale handling and per-locale privacy-policy span work as in the date-picker screen. onDestroy
 * nulls the held references and then requests garbage collection.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.preferences.SettingsManager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class UserInfoBirthday2 extends AppCompatActivity {

    /**
     * Set to the activity's content view in onCreate; unbindDrawables is the only code shown that
     * clears it.
     */
    private View rootView;

    private SettingsManager mSettingsManager;
    /*
    * User Interfaces
    * */
    TextView txtDatePicker, txtPolicy, txtPrev, txtWhenBday;
    ImageView imgBirthday;
    Spinner mBdaySpinner;

    ArrayList<String> mBirthYearList = new ArrayList<>();
    /**
     * Index into mBirthYearList of the current choice. init seeds it with the default position, so
     * startCalling has a valid entry even if the selection listener never fires.
     */
    int selectedPosition = 0;

    /*
    * Select Date
    * */
    int baseYear = 1930;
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
        try {
            setContentView(R.layout.activity_userinfo_birthday2);
            rootView = findViewById(android.R.id.content);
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

        mBdaySpinner = (Spinner)findViewById(R.id.spnBday);

        now = Calendar.getInstance();
        // Get Current Date
        currentYear = now.get(Calendar.YEAR);
        currentMonth = now.get(Calendar.MONTH);
        currentDay = now.get(Calendar.DATE);
        // Fill the birth year list from baseYear up to three years ago
        int loop = currentYear - 2 - baseYear;
        for(int i=0; i<loop; i++){
            if(i==0){
                mBirthYearList.add(baseYear + " or earlier");
                baseYear++;
            }else {
                mBirthYearList.add(String.valueOf(baseYear++));
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_birthyear, mBirthYearList);
        dataAdapter.setDropDownViewResource(R.layout.dropdown_item_language);
        mBdaySpinner.setAdapter(dataAdapter);
        // Set default option to age == 18 years old
        int defPos = mBirthYearList.size()-16;
        selectedPosition = defPos;
        mBdaySpinner.setSelection(defPos);
        mBdaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Kept in a field because startCalling reads this index instead of asking the
                // spinner.
                selectedPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });



        imgBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the icon and the label open the spinner's dropdown, as if the spinner
                // itself had been tapped.
                mBdaySpinner.performClick();
            }
        });

        txtWhenBday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBdaySpinner.performClick();
            }
        });
    }

    /**
     * Stores the entry text as shown. Choosing the first entry saves the label with its "or
     * earlier" suffix, while any other entry saves a plain year.
     */
    private void storeBday(String year){

        mSettingsManager.putString("prefUserBday", year);
        mSettingsManager.commit();
    }

    /**
     * selectedPosition starts at the default entry and is afterwards set only by the spinner, so
     * the year is saved without a check. The screen then finishes and starts MainActivity without
     * the flags the date-picker screen adds.
     */
    private void startCalling(){
        storeBday(mBirthYearList.get(selectedPosition));
        finish();
        // move to MainActivity
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
    }

    private void goToPrev(){
        finish();
        // move to UserInfoEmployment
        Intent i = new Intent(this, UserInfoEmployment.class);
        startActivity(i);
    }

    /*
    * Below codes are for dealing with Privacy Policy
    * */
    private void setupPolicySpan(){
        // Same locale-to-offset table as the date-picker screen; here the offsets index into this
        // screen's disclaimer resource and must stay within its length.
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
                ds.setUnderlineText(false);
            }
        };
        // The clickable span and the colored span share the policy range; LinkMovementMethod below
        // makes the clickable one respond to taps.
        ss.setSpan(clickableSpan, startPolicy, endPolicy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#EE761C"));
        ss.setSpan(fcs, startPolicy, endPolicy, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        txtPolicy = (TextView)findViewById(R.id.txtDisclaimer);
        txtPolicy.setText(ss);
        txtPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        txtPolicy.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDestroy() {
        // References are dropped before super.onDestroy, and gc is then only requested. Handlers
        // that read these fields, such as startCalling, must not run after this point.
        deinit();
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    /**
     * Walks the view tree depth-first. It detaches each background drawable's callback so the
     * drawable no longer refers back to its view, then removes the children of every ViewGroup. A
     * failure in removeAllViews is printed and the walk continues. rootView is set to null on
     * every recursive call.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        rootView = null;
    }

    /**
     * Nulls the view fields other than rootView, together with the dialog objects, the settings
     * wrapper and the year list; rootView, selectedPosition and the int fields keep their values.
     */
    public void deinit() {
        mSettingsManager = null;
        // TextView
        txtDatePicker = null;
        txtPolicy = null;
        txtPrev = null;
        txtWhenBday = null;
        // Image
        imgBirthday = null;
        // Others
        dpd = null;
        calendarDatePickerDialog = null;
        now = null;
        btnStartCall = null;
        mBirthYearList = null;
        mBdaySpinner = null;
    }
}
