/*
 * Runs one step of a user-profile sequence. On this step the person picks an education level,
 * which is stored as a numeric code string in SettingsManager before moving on to
 * UserInfoEmployment; the previous button returns to UserInfoGender instead. onCreate reads the
 * saved locale and screen density, then in order picks a layout, binds the views, shrinks option
 * labels for certain locale and device combinations, and styles part of a disclaimer as a
 * clickable privacy-policy link. Returning from the browser opened by that link recreates the
 * activity, and onDestroy drops the held references.
 */
package com.rallanix.nanu.authenticator;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.preferences.SettingsManager;

public class UserInfoEducation extends AppCompatActivity{

	/**
	 * Created in onCreate and used for every preference read and write here; deinit sets it back
	 * to null.
	 */
	private SettingsManager mSettingsManager;
	private View rootView;
	/**
	 * density holds the screen's densityDpi; startPolicy and endPolicy are character offsets into
	 * the disclaimer string, set by setupPolicySpan before setUpPolicy applies spans over that
	 * range.
	 */
	int density, startPolicy, endPolicy;
	TextView txtPolicy, txtPrev, txtNone, txtPrimary, txtHigh, txtCollege, txtVoc, txtBach, txtMaster, txtDoct;
	RelativeLayout lytNone;
	/**
	 * Static, so the flag is shared by every instance of this activity; the link's click handler
	 * sets it to true before opening the browser.
	 */
	static boolean isPolicy = false;
	/**
	 * Filled from the "locale" preference with an empty default, so when nothing is stored no
	 * locale branch in findLayout or fixTextForLocales matches and the default layout and sizes
	 * are kept.
	 */
	String locale = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSettingsManager = new SettingsManager(this);
        locale = mSettingsManager.getString("locale", "");

        // Read before findLayout because that method's first choice depends on whether the screen
        // is exactly DENSITY_HIGH.
        density = getResources().getDisplayMetrics().densityDpi;
        // Order matters: findLayout must set the content view before init looks views up,
        // fixTextForLocales needs the TextViews that init assigns, and setupPolicySpan looks up
        // the disclaimer view in the inflated layout.
        findLayout();
        rootView = findViewById(android.R.id.content);
        init();
        fixTextForLocales();
        setupPolicySpan();
	}

    /**
     * Chooses between the standard education layout and the "_trans" variant. On high-density
     * screens the variant is used for eleven listed locale codes. On other screens only three
     * specific device models get it, each for its own locale list, and every other model gets the
     * standard layout. Example: a high-density screen with locale "ru" loads
     * activity_userinfo_education_trans.
     */
    private void findLayout(){
        if (density == DisplayMetrics.DENSITY_HIGH) {
            if (locale.equals("de") || locale.equals("es") || locale.equals("fr") || locale.equals("it") || locale.equals("ja") || locale.equals("ko") || locale.equals("pt") || locale.equals("ru") || locale.equals("th") || locale.equals("zh") || locale.equals("in")) {
                setContentView(R.layout.activity_userinfo_education_trans);
            } else {
                setContentView(R.layout.activity_userinfo_education);
            }
        } else {
            // Build.MODEL is compared with exact, case-sensitive strings, so a model reporting any
            // other spelling falls through to the standard layout.
            if (Build.MODEL.equals("Lenovo K910L")) {
                if (locale.equals("de") || locale.equals("fr") || locale.equals("in") || locale.equals("es") || locale.equals("it") || locale.equals("pt")) {
                    setContentView(R.layout.activity_userinfo_education_trans);
                } else {
                    setContentView(R.layout.activity_userinfo_education);
                }
            } else if(Build.MODEL.equals("LG-D802")) {
                if (locale.equals("es") || locale.equals("fr") || locale.equals("de")) {
                    setContentView(R.layout.activity_userinfo_education_trans);
                } else {
                    setContentView(R.layout.activity_userinfo_education);
                }
            } else if (Build.MODEL.equals("H600")) {
                if (locale.equals("es")) {
                    setContentView(R.layout.activity_userinfo_education_trans);
                } else {
                    setContentView(R.layout.activity_userinfo_education);
                }
            } else {
                setContentView(R.layout.activity_userinfo_education);
            }
        }
    }

    public void init() {
        // Records the value 5 under "prefCurrentActivity" and commits it before any view lookup.
        mSettingsManager.putInt("prefCurrentActivity", 5);
        mSettingsManager.commit();

        lytNone = (RelativeLayout) findViewById(R.id.lytNone);
        lytNone.setVisibility(View.GONE); // hide the "None" option

        txtPrev = (TextView) findViewById(R.id.txtPrev);
        // The previous button sends the user back to the gender step through goToPrev.
        txtPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPrev();
            }
        });

        txtNone = (TextView) findViewById(R.id.txtNone);
        txtPrimary = (TextView) findViewById(R.id.txtPrimary);
        txtHigh = (TextView) findViewById(R.id.txtHigh);
        txtCollege = (TextView) findViewById(R.id.txtCollege);
        txtVoc = (TextView) findViewById(R.id.txtVoc);
        txtBach = (TextView) findViewById(R.id.txtBach);
        txtMaster = (TextView) findViewById(R.id.txtMaster);
        txtDoct = (TextView) findViewById(R.id.txtDoct);
    }

    /**
     * Overrides label text sizes, in sp, using the same density and device split as findLayout;
     * only labels named in a branch change, and the rest keep their layout sizes. Example: on a
     * high-density screen with locale "th", all seven level labels drop to 8, while "ja" only sets
     * the hidden "None" label to 11.
     */
    public void fixTextForLocales(){
        if(density == DisplayMetrics.DENSITY_HIGH){
            if (locale.equals("de")) {
                txtPrimary.setTextSize(9);
                txtHigh.setTextSize(9);
                txtCollege.setTextSize(11);
                txtVoc.setTextSize(7);
                txtBach.setTextSize(7);
                txtMaster.setTextSize(7.5f);
                txtDoct.setTextSize(11);
            } else if (locale.equals("es")) {
                txtHigh.setTextSize(12);
                txtVoc.setTextSize(11);
                txtBach.setTextSize(10);
                txtDoct.setTextSize(13);
            } else if (locale.equals("fr")) {
                txtHigh.setTextSize(12);
                txtCollege.setTextSize(11);
                txtVoc.setTextSize(9);
            } else if (locale.equals("in")) {
                txtPrimary.setTextSize(10);
                txtHigh.setTextSize(11);
                txtCollege.setTextSize(11);
            } else if (locale.equals("it")) {
                txtHigh.setTextSize(11);
                txtVoc.setTextSize(10);
                txtMaster.setTextSize(10);
            }else if (locale.equals("ja")) {
                txtNone.setTextSize(11);
            } else if (locale.equals("ko")) {
                txtVoc.setTextSize(10);
            } else if (locale.equals("pt")) {
                txtVoc.setTextSize(11);
                txtBach.setTextSize(10);
                txtDoct.setTextSize(10);
            } else if (locale.equals("ru")) {
                txtPrimary.setTextSize(11);
                txtCollege.setTextSize(10);
                txtVoc.setTextSize(6);
                txtBach.setTextSize(11);
            } else if (locale.equals("th")) {
                txtPrimary.setTextSize(8);
                txtHigh.setTextSize(8);
                txtCollege.setTextSize(8);
                txtVoc.setTextSize(8);
                txtBach.setTextSize(8);
                txtMaster.setTextSize(8);
                txtDoct.setTextSize(8);
            } else if (locale.equals("zh")) {
                txtMaster.setTextSize(10);
            }
        } else {
            // Only the three device models that findLayout checks are adjusted here, and any other
            // model below high density keeps the layout's sizes. Sizes can change even where
            // findLayout kept the standard layout: on the second model, "it" still shrinks Voc and
            // Master to 11.
            if (Build.MODEL.equals("Lenovo K910L")) {
                if (locale.equals("de")) {
                    txtPrimary.setTextSize(11);
                    txtHigh.setTextSize(10);
                    txtVoc.setTextSize(9);
                    txtBach.setTextSize(8);
                    txtMaster.setTextSize(9);
                } else if (locale.equals("fr")) {
                    txtCollege.setTextSize(12);
                    txtVoc.setTextSize(10);
                } else if (locale.equals("es")) {
                    txtBach.setTextSize(12);
                } else if (locale.equals("it")) {
                    txtVoc.setTextSize(12);
                    txtMaster.setTextSize(12);
                } else if (locale.equals("pt")) {
                    txtVoc.setTextSize(12);
                    txtMaster.setTextSize(12);
                    txtBach.setTextSize(12);
                }
            } else if(Build.MODEL.equals("LG-D802")){
                if (locale.equals("es")) {
                    txtBach.setTextSize(11);
                } else if (locale.equals("fr")) {
                    txtCollege.setTextSize(12);
                    txtVoc.setTextSize(10);
                } else if (locale.equals("it")) {
                    txtVoc.setTextSize(11);
                    txtMaster.setTextSize(11);
                } else if (locale.equals("pt")) {
                    txtBach.setTextSize(11);
                } else if (locale.equals("de")) {
                    txtPrimary.setTextSize(9);
                    txtHigh.setTextSize(9);
                    txtVoc.setTextSize(7);
                    txtBach.setTextSize(7);
                    txtMaster.setTextSize(7.5f);
                }
            } else if (Build.MODEL.equals("H600")) {
                if (locale.equals("es")) {
                    txtBach.setTextSize(11);
                }
            }
        }
    }

    // check which layout was clicked
    public void testView(View view) {
        // Maps the clicked view's id to a code, from "0" for none up to "7" for doctorate, in the
        // order the levels are listed. An id outside the switch does nothing, so nothing is saved
        // and the screen stays.
        switch (view.getId()) {
            case R.id.lytNone:
                setEducation("0");
                break;
            case R.id.lytPrimary:
                setEducation("1");
                break;
            case R.id.lytHighSchool:
                setEducation("2");
                break;
            case R.id.lytCol:
                setEducation("3");
                break;
            case R.id.lytVoc:
                setEducation("4");
                break;
            case R.id.lytBachelor:
                setEducation("5");
                break;
            case R.id.lytMasters:
                setEducation("6");
                break;
            case R.id.lytDoctorate:
                setEducation("7");
                break;
        }
    }

    // set the user info to chosen education level
    // switch to next activity
    private void setEducation(String edu) {
        // The level is committed before navigating, and finish removes this step from the back
        // stack, so pressing back from the employment step will not return here.
        mSettingsManager.putString("prefUserEducation", edu);
        mSettingsManager.commit();
        Intent i = new Intent(this, UserInfoEmployment.class);
        startActivity(i);
        finish();
    }

    // go to the previous activity if the user presses the previous TextView
    private void goToPrev() {
        // Finishing after starting the gender step means this screen is not kept underneath it;
        // coming forward again creates a fresh instance.
        Intent i = new Intent(this, UserInfoGender.class);
        startActivity(i);
        finish();
    }

    /**
     * Picks the start and end offsets of the privacy-policy phrase inside the translated
     * disclaimer for the stored locale. It defaults to "en" when none is saved, unlike onCreate's
     * empty default. Example: with no stored locale the range 94 to 108 is used, so the link
     * covers the 14 characters from index 94 up to, but not including, 108. A locale with no
     * branch leaves both fields as they were, which is 0 on first run.
     */
    private void setupPolicySpan() {
        String language = mSettingsManager.getString("locale", "en");

        // The checks are separate ifs rather than else-if, but the locale codes are all distinct,
        // so at most one block matches.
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
        // setUpPolicy relies on the offsets set above, and both must lie within the disclaimer
        // string's length or setSpan throws.
        setUpPolicy();
    }

    private void setUpPolicy() {
        // Show the disclaimer with a clickable privacy policy link
        final SpannableString ss = new SpannableString(getString(R.string.disclaimer));

        // Clicking the span sets the static flag and opens the privacy page with request code 20,
        // which onActivityResult checks for.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                isPolicy = true;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.messenger-app.example/privacy/"));
                startActivityForResult(browserIntent, 20);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the superclass's link drawing but turns the underline off.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // The clickable range and the orange colour cover the same characters, so the coloured
        // text is exactly the part that responds to taps.
        ss.setSpan(clickableSpan, startPolicy, endPolicy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#EE761C")); // set color
        ss.setSpan(fcs, startPolicy, endPolicy, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        txtPolicy = (TextView) findViewById(R.id.txtDisclaimer);
        txtPolicy.setText(ss);
        // LinkMovementMethod routes taps on the text to the ClickableSpan; without it the span
        // would not react.
        txtPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops the tapped link from showing a selection background.
        txtPolicy.setHighlightColor(Color.TRANSPARENT);
        // A tap on the disclaimer view reruns the same setup chain as onCreate, replacing the
        // whole content view and rebinding every view field.
        txtPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                density = getResources().getDisplayMetrics().densityDpi;
                findLayout();
                init();
                fixTextForLocales();
                setupPolicySpan();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // In this activity only the browser request started from the policy link uses code 20;
        // returning from it recreates the activity, which reruns onCreate with fresh views.
        if (requestCode == 20) {
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        // deinit runs before super.onDestroy to clear the settings and view references, and
        // Runtime gc then asks the VM for a collection.
        deinit();
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    /**
     * Recursively detaches background drawable callbacks, removes the children of every ViewGroup
     * in the tree, and then clears rootView.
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
     * Drops the references to the settings manager and bound views so this activity object no
     * longer holds them after destruction.
     */
    public void deinit() {
        mSettingsManager = null;
        txtPolicy = null;
        txtPrev = null;
        txtNone = null;
        txtPrimary = null;
        txtHigh = null;
        txtCollege = null;
        txtVoc = null;
        txtBach = null;
        txtMaster = null;
        txtDoct = null;
        lytNone = null;
    }

}
