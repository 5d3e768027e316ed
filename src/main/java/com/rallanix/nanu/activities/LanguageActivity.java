/*
 * Offers a fixed set of fourteen language codes, keeping only those whose language appears among
 * the device's available locales. Each kept code fills one row of records with a display name and
 * the code. The rows are turned into LanguageList items in the same order, so a list position
 * indexes the matching row of records. Tapping a row stores its code under "locale" in
 * SettingsManager and applies it through setLocale. It then finishes the running MainActivity,
 * starts a new one and closes this screen. setLocale changes MainActivity.instance's resources
 * when that reference is set, and this activity's otherwise.
 */
package com.rallanix.nanu.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.adapters.LanguageListAdapter;
import com.rallanix.nanu.models.LanguageList;
import com.rallanix.nanu.preferences.SettingsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageActivity extends AppCompatActivity {
    private ListView listView;
    private List<LanguageList> list = new ArrayList<>();
    SettingsManager settingsManager;
    /**
     * Row i holds the display name at [i][0] and the language code at [i][1], matching list
     * position i. It is nulled in onDestroy.
     */
    String[][] records;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_list);
        toolbar = (Toolbar) findViewById(R.id.tlbContactBar);
        toolbar.setTitle(getString(R.string.select_language));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        settingsManager = new SettingsManager(this);

        // One flag per candidate code. Each starts false and can only be turned true by the scan
        // below.
        boolean isLocaleSupported_en = false;
        boolean isLocaleSupported_de = false;
        boolean isLocaleSupported_es = false;
        boolean isLocaleSupported_fr = false;
        boolean isLocaleSupported_hi = false;
        boolean isLocaleSupported_in = false;
        boolean isLocaleSupported_it = false;
        boolean isLocaleSupported_ja = false;
        boolean isLocaleSupported_ko = false;
        boolean isLocaleSupported_pt = false;
        boolean isLocaleSupported_ru = false;
        boolean isLocaleSupported_th = false;
        boolean isLocaleSupported_vi = false;
        boolean isLocaleSupported_zh = false;


        // A code counts as present when any available locale has that language, whatever its
        // country. "en_US" alone is enough for "en". Many locales with one language just set the
        // same flag again.
        Locale[] availableLocaleList = Locale.getAvailableLocales();
        for (int i = 0; i < availableLocaleList.length; i++) {
            if (availableLocaleList[i].getLanguage().equals("en"))
                isLocaleSupported_en = true;

            if (availableLocaleList[i].getLanguage().equals("de"))
                isLocaleSupported_de = true;

            if (availableLocaleList[i].getLanguage().equals("es"))
                isLocaleSupported_es = true;

            if (availableLocaleList[i].getLanguage().equals("fr"))
                isLocaleSupported_fr = true;

            if (availableLocaleList[i].getLanguage().equals("hi"))
                isLocaleSupported_hi = true;

            // Java's Locale reports Indonesian with the legacy code "in", which is the value
            // matched here.
            if (availableLocaleList[i].getLanguage().equals("in"))
                isLocaleSupported_in = true;

            if (availableLocaleList[i].getLanguage().equals("it"))
                isLocaleSupported_it = true;

            if (availableLocaleList[i].getLanguage().equals("ja"))
                isLocaleSupported_ja = true;

            if (availableLocaleList[i].getLanguage().equals("ko"))
                isLocaleSupported_ko = true;

            if (availableLocaleList[i].getLanguage().equals("pt"))
                isLocaleSupported_pt = true;

            if (availableLocaleList[i].getLanguage().equals("ru"))
                isLocaleSupported_ru = true;

            if (availableLocaleList[i].getLanguage().equals("th"))
                isLocaleSupported_th = true;

            if (availableLocaleList[i].getLanguage().equals("vi"))
                isLocaleSupported_vi = true;

            if (availableLocaleList[i].getLanguage().equals("zh"))
                isLocaleSupported_zh = true;
        }


        // The count of true flags sizes records exactly. For example, if only en, fr and ja are
        // found, the count is 3, and the blocks below fill rows 0, 1 and 2 in that order.
        int totalSupportedLocale = 0;

        if (isLocaleSupported_en)
            totalSupportedLocale = totalSupportedLocale + 1;

        if (isLocaleSupported_de)
            totalSupportedLocale = totalSupportedLocale + 1;

        if (isLocaleSupported_es)
            totalSupportedLocale = totalSupportedLocale + 1;

        if (isLocaleSupported_fr)
            totalSupportedLocale = totalSupportedLocale + 1;

        if (isLocaleSupported_hi)
            totalSupportedLocale = totalSupportedLocale + 1;

        if (isLocaleSupported_in)
            totalSupportedLocale = totalSupportedLocale + 1;

        if (isLocaleSupported_it)
            totalSupportedLocale = totalSupportedLocale + 1;

        if (isLocaleSupported_ja)
            totalSupportedLocale = totalSupportedLocale + 1;

        if (isLocaleSupported_ko)
            totalSupportedLocale = totalSupportedLocale + 1;

        if (isLocaleSupported_pt)
            totalSupportedLocale = totalSupportedLocale + 1;

        if (isLocaleSupported_ru)
            totalSupportedLocale = totalSupportedLocale + 1;

        if (isLocaleSupported_th)
            totalSupportedLocale = totalSupportedLocale + 1;

        if (isLocaleSupported_vi)
            totalSupportedLocale = totalSupportedLocale + 1;

        if (isLocaleSupported_zh)
            totalSupportedLocale = totalSupportedLocale + 1;

        // Advances only inside a block whose flag is set, so after the last block it equals
        // records.length.
        int localeIndex = 0;
        // With no supported code, the array has zero rows and the list shown is empty.
        records = new String[totalSupportedLocale][2];

        if (isLocaleSupported_en) {
            Locale locale_supported = new Locale("en");
            // The name is written in its own language and lowercased. German, for example, appears
            // as "deutsch".
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            // The code comes from Locale.getLanguage and is the value later saved to settings.
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex = localeIndex + 1;
        }

        if (isLocaleSupported_de) {
            Locale locale_supported = new Locale("de");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex = localeIndex + 1;
        }

        if (isLocaleSupported_es) {
            Locale locale_supported = new Locale("es");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex = localeIndex + 1;
        }

        if (isLocaleSupported_fr) {
            Locale locale_supported = new Locale("fr");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex = localeIndex + 1;
        }

        if (isLocaleSupported_hi) {
            Locale locale_supported = new Locale("hi");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex = localeIndex + 1;
        }

        if (isLocaleSupported_in) {
            Locale locale_supported = new Locale("in");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex = localeIndex + 1;
        }

        if (isLocaleSupported_it) {
            Locale locale_supported = new Locale("it");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex = localeIndex + 1;
        }

        if (isLocaleSupported_ja) {
            Locale locale_supported = new Locale("ja");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex = localeIndex + 1;
        }

        if (isLocaleSupported_ko) {
            Locale locale_supported = new Locale("ko");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex = localeIndex + 1;
        }

        if (isLocaleSupported_pt) {
            Locale locale_supported = new Locale("pt");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex = localeIndex + 1;
        }

        if (isLocaleSupported_ru) {
            Locale locale_supported = new Locale("ru");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex = localeIndex + 1;
        }

        if (isLocaleSupported_th) {
            Locale locale_supported = new Locale("th");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex = localeIndex + 1;
        }

        if (isLocaleSupported_vi) {
            Locale locale_supported = new Locale("vi");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex = localeIndex + 1;
        }

        if (isLocaleSupported_zh) {
            Locale locale_supported = new Locale("zh");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex = localeIndex + 1;
        }

        // Clears the list before refilling so it holds only the rows built in this call.
        list.clear();

        for (int i = 0; i < records.length; i++) {
            String settingName = records[i][0];
            // The language code is handed to each item through setSettingsIcon.
            String settingsIcon = records[i][1];
            LanguageList languageItem = new LanguageList();
            languageItem.setSettingsName(settingName);
            languageItem.setSettingsIcon(settingsIcon);
            list.add(languageItem);
        }

        listView = (ListView) findViewById(android.R.id.list);

        // Rows use the settings_item layout.
        LanguageListAdapter objAdapter = new LanguageListAdapter(LanguageActivity.this, R.layout.settings_item, list);
        listView.setAdapter(objAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // Falls back to "en" when records is null. An out-of-range position throws inside
                // the try, so it also keeps "en".
                String localeCode = "en";
                try {
                    if (records != null) {
                        localeCode = records[position][1];
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
                // A failure while saving or applying is only printed, and MainActivity is
                // restarted anyway.
                try {
                    settingsManager.putString("locale", localeCode);
                    settingsManager.commit();
                    setLocale(localeCode);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                // MainActivity.instance is a static reference in MainActivity. Finishing that
                // instance and starting a new one rebuilds the main screen after the locale
                // change.
                if (MainActivity.instance != null) {
                    MainActivity.instance.finish();
                }
                Intent i = new Intent(LanguageActivity.this, MainActivity.class);
                startActivity(i);
                LanguageActivity.this.finish();
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }


    /**
     * Swaps the locale into the Configuration of the chosen Resources and pushes it back with
     * updateConfiguration, using the current display metrics. Errors are printed and otherwise
     * ignored.
     */
    public void setLocale(String lang) {

        if (MainActivity.instance != null) {
            try {
                Resources res = MainActivity.instance.getResources();
                Locale myLocale = new Locale(lang);
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = myLocale;
                res.updateConfiguration(conf, dm);
            } catch (Exception err) {
                err.printStackTrace();
            }
        } else {
            try {
                Resources res = getResources();

                Locale myLocale = new Locale(lang);
                DisplayMetrics dm = res.getDisplayMetrics();

                Configuration conf = res.getConfiguration();
                conf.locale = myLocale;
                res.updateConfiguration(conf, dm);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }


    }

    @Override
    public void onDestroy() {
        // The click handler checks records for null before reading it.
        if (records != null)
            records = null;
        deinit();
        super.onDestroy();
        // Only a request; the runtime decides whether to collect.
        Runtime.getRuntime().gc();
    }

    public void deinit() {


    }

}
