/*
 * Second profile screen: it asks for education and profession, stores each through
 * SettingsManager, then closes and opens MainActivity. onCreate runs setupBG first because it
 * creates the SettingsManager used by thankYou, records step 5, applies the saved locale and draws
 * the background.
 */
package com.rallanix.nanu.authenticator;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.adapters.CustomSpinnerAdapter;
import com.rallanix.nanu.preferences.SettingsManager;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class UserInfoActivity2 extends AppCompatActivity {

    private ImageView imvBg;
    private Button btnThankYou;
    private Spinner spnEducation;
    private Spinner spnProfession;
    private SettingsManager mSettingsManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_userinfo2);

        setupBG();

        init();

    }

    @SuppressWarnings("deprecation")
    private void setupBG(){

        mSettingsManager = new SettingsManager(this);

        // Records this screen as step 5 under prefCurrentActivity.
        mSettingsManager.putInt("prefCurrentActivity", 5);

        mSettingsManager.commit();

        String applicationLocale = mSettingsManager.getString("locale", "en");

        setLocale(applicationLocale);

        imvBg = (ImageView) findViewById(R.id.imvBg);

        // Falls back to 100 by 100 pixels when no device size was stored.
        int screenWidth = mSettingsManager.getInt("prefDeviceWidth",100);

        int screenHeight  = mSettingsManager.getInt("prefDeviceHeight",100);

        Picasso.with(this).load(R.drawable.bg).resize(screenWidth, screenHeight).centerCrop().into(imvBg);



    }
    private void init(){

        spnEducation = (Spinner) findViewById(R.id.spnEdu);

        spnEducation.setAdapter(new CustomSpinnerAdapter(this, R.layout.spinner_item,getResources().getStringArray(R.array.education_array)));

        // Starting at the index equal to the adapter count marks that no education is chosen;
        // thankYou checks that same position.
        spnEducation.setSelection(spnEducation.getAdapter().getCount());

        spnProfession = (Spinner) findViewById(R.id.spnProf);

        spnProfession.setAdapter(new CustomSpinnerAdapter(this, R.layout.spinner_item,getResources().getStringArray(R.array.profession_array)));

        spnProfession.setSelection(spnProfession.getAdapter().getCount());

        btnThankYou = (Button) findViewById(R.id.btnThankYou);

        btnThankYou.setAllCaps(false);

        btnThankYou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                thankYou();
            }
        });
    }


    private void thankYou(){

        // Education is checked and saved first, so its value stays stored even if the profession
        // check then fails.
        if(spnEducation.getSelectedItemPosition() == spnEducation.getAdapter().getCount()) {

            Toast.makeText(UserInfoActivity2.this, getString(R.string.select_education), Toast.LENGTH_SHORT).show();
        }
        else{

            mSettingsManager.putString("prefUserEducation", spnEducation.getSelectedItem().toString());

            mSettingsManager.commit();


            if(spnProfession.getSelectedItemPosition() == spnProfession.getAdapter().getCount()) {

                Toast.makeText(UserInfoActivity2.this, getString(R.string.select_profession), Toast.LENGTH_SHORT).show();
            }
            else {

                // The chosen profession is saved under the key prefUserEmployment.
                mSettingsManager.putString("prefUserEmployment", spnProfession.getSelectedItem().toString());

                mSettingsManager.commit();

                // Finishing before starting MainActivity keeps this screen off the back stack, so
                // Back does not return to the profile steps.
                finish();

                Intent i = new Intent(UserInfoActivity2.this, MainActivity.class);

                startActivity(i);

            }
        }



    }
    /**
     * Sets the language on the shared Resources configuration through the deprecated
     * updateConfiguration, which is why setupBG suppresses deprecation warnings.
     */
    public void setLocale(String lang) {

        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }


}
