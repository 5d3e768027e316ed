/*
 * First of two profile screens: it asks for an age group and a gender, stores both through
 * SettingsManager, then closes and opens UserInfoActivity2. onCreate must run setupBG before init,
 * because setupBG creates the SettingsManager that nextQuestion writes to.
 */
package com.rallanix.nanu.authenticator;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.rallanix.nanu.R;
import com.rallanix.nanu.adapters.CustomSpinnerAdapter;
import com.rallanix.nanu.preferences.SettingsManager;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class UserInfoActivity1 extends AppCompatActivity {

    private ImageView imvBg;
    private Button btnNext;
    private Spinner spnAge;
    private RadioGroup rgpGroup;
    private RadioButton rbtRadioButton;
    private SettingsManager mSettingsManager;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_userinfo1_v2);

        setupBG();

        init();





    }

    @SuppressWarnings("deprecation")
    private void setupBG(){

        mSettingsManager = new SettingsManager(this);

        // Records this screen as step 4 under prefCurrentActivity; UserInfoActivity2 stores 5 the
        // same way.
        mSettingsManager.putInt("prefCurrentActivity", 4);

        mSettingsManager.commit();

        String applicationLocale = mSettingsManager.getString("locale", "en");

        // Applies the stored language, "en" by default, to this activity's Resources, which
        // affects strings read afterwards such as the toast messages.
        setLocale(applicationLocale);

        imvBg = (ImageView) findViewById(R.id.imvBg);

        // Falls back to 100 by 100 when no device size was stored; Picasso scales and center-crops
        // the background to those pixels.
        int screenWidth = mSettingsManager.getInt("prefDeviceWidth", 100);

        int screenHeight = mSettingsManager.getInt("prefDeviceHeight", 100);

        Picasso.with(this).load(R.drawable.bg).resize(screenWidth, screenHeight).centerCrop().into(imvBg);





    }


    private void init(){

        spnAge = (Spinner) findViewById(R.id.spnAge);

        spnAge.setAdapter(new CustomSpinnerAdapter(this, R.layout.spinner_item,getResources().getStringArray(R.array.age_arrays)));

        // Selects the index equal to the adapter count, which nextQuestion reads as no age chosen
        // yet.
        spnAge.setSelection(spnAge.getAdapter().getCount());

        rgpGroup = (RadioGroup) findViewById(R.id.radioGroupSex);


        btnNext = (Button) findViewById(R.id.btnNext);

        btnNext.setAllCaps(false);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                nextQuestion();


            }
        });


    }

    private void nextQuestion(){


       if(spnAge.getSelectedItemPosition() == spnAge.getAdapter().getCount()) {


           Toast.makeText(UserInfoActivity1.this, getString(R.string.select_age), Toast.LENGTH_SHORT).show();
       }
        else {
           Log.d("com.rallanix.nanu", "Selected ITEM: " + spnAge.getSelectedItem().toString());

           // The age is saved before the gender check, so it stays stored even when the gender
           // toast stops the step.
           mSettingsManager.putString("prefUserAgeGroup", spnAge.getSelectedItem().toString());

           mSettingsManager.commit();

           if (rgpGroup.getCheckedRadioButtonId() == -1) {

               Toast.makeText(UserInfoActivity1.this, getString(R.string.select_gender), Toast.LENGTH_SHORT).show();
           } else {

               int tempID = rgpGroup.getCheckedRadioButtonId();

               rbtRadioButton = (RadioButton) findViewById(tempID);

                // Gender is stored as the checked button's shown label, not its id.
                String gender = rbtRadioButton.getText().toString();

               mSettingsManager.putString("prefUserGender", gender);

               mSettingsManager.commit();

                // Finishing before startActivity takes this screen off the back stack, so Back
                // from the next screen does not return here.
                finish();

                Intent i = new Intent(UserInfoActivity1.this, UserInfoActivity2.class);

                startActivity(i);

           }
       }


    }



    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }
}
