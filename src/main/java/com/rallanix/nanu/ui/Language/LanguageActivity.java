/*
 * Lists the languages, from a fixed set of fourteen codes, that the runtime reports among its
 * available locales, and applies the one the user taps. onCreate checks each code against
 * Locale.getAvailableLocales and sizes a two-column records table to the number found. It fills
 * that table in a fixed order with each language's own-language name and its code, then copies the
 * rows into LanguageList items for the adapter. A tap saves the chosen code under the "locale"
 * setting, rewrites the locale of MainActivity's resources through setLocale, and restarts
 * MainActivity.
 */
package com.rallanix.nanu.ui.Language;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rallanix.nanu.MainActivity;
import com.rallanix.nanu.MessageService;
import com.rallanix.nanu.R;
import com.rallanix.nanu.SettingsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageActivity extends ActionBarActivity {
	
	/**
	 * Rebuilt from records in onCreate, so list index i matches records[i] and a clicked position
	 * can be looked up directly in records.
	 */
	private List<LanguageList> list = new ArrayList<LanguageList>();
	
	private ListView listView;
	
	/**
	 * One row per available language: [0] is the name in that language and [1] is the language
	 * code; the click listener reads it again later.
	 */
	String records[][];
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings_list);
		
		try {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if(toolbar!=null){
				setSupportActionBar(toolbar);
			}  
		}
		catch (Exception err) {
			err.printStackTrace();
		}
		
		// These calls need an action bar, either the toolbar installed above or one supplied by
		// the theme.
		setTitle(getResources().getText(R.string.more_language));
		getSupportActionBar().setIcon(R.drawable.settings_settings);
		
		ActionBar actionBar = getSupportActionBar();
		// Shows the up arrow; its press arrives as android.R.id.home in onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		SettingsManager settingsManager = SettingsManager.getInstance();
		settingsManager.setMainContext(this);
		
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
		// A language counts as available if any available locale has that language code, whatever
		// its country; e.g. en_US alone sets the en flag.
		Locale[] availableLocaleList = Locale.getAvailableLocales();
		for (int i = 0; i < availableLocaleList.length; i++) {
			if (availableLocaleList[i].getLanguage().equals("en")) {
				isLocaleSupported_en = true;
			}
			
			if (availableLocaleList[i].getLanguage().equals("de")) {
				isLocaleSupported_de = true;
			}
			
			if (availableLocaleList[i].getLanguage().equals("es")) {
				isLocaleSupported_es = true;
			}
			
			if (availableLocaleList[i].getLanguage().equals("fr")) {
				isLocaleSupported_fr = true;
			}
			
			if (availableLocaleList[i].getLanguage().equals("hi")) {
				isLocaleSupported_hi = true;
			}
			
			if (availableLocaleList[i].getLanguage().equals("in")) {
				isLocaleSupported_in = true;
			}
			
			if (availableLocaleList[i].getLanguage().equals("it")) {
				isLocaleSupported_it = true;
			}
			
			if (availableLocaleList[i].getLanguage().equals("ja")) {
				isLocaleSupported_ja = true;
			}
			
			if (availableLocaleList[i].getLanguage().equals("ko")) {
				isLocaleSupported_ko = true;
			}
			
			if (availableLocaleList[i].getLanguage().equals("pt")) {
				isLocaleSupported_pt = true;
			}
			
			if (availableLocaleList[i].getLanguage().equals("ru")) {
				isLocaleSupported_ru = true;
			}
			
			if (availableLocaleList[i].getLanguage().equals("th")) {
				isLocaleSupported_th = true;
			}
			
			if (availableLocaleList[i].getLanguage().equals("vi")) {
				isLocaleSupported_vi = true;
			}
			
			if (availableLocaleList[i].getLanguage().equals("zh")) {
				isLocaleSupported_zh = true;
			}
		}
		
		// Counted first so the records array can be sized exactly before it is filled.
		int totalSupportedLocale = 0;
		if (isLocaleSupported_en) {
			totalSupportedLocale++;
		}
		
		if (isLocaleSupported_de) {
			totalSupportedLocale++;
		}
		
		if (isLocaleSupported_es) {
			totalSupportedLocale++;
		}
		if (isLocaleSupported_fr) {
			totalSupportedLocale++;
		}
		if (isLocaleSupported_hi) {
			totalSupportedLocale++;
		}
		if (isLocaleSupported_in) {
			totalSupportedLocale++;
		}
		if (isLocaleSupported_it) {
			totalSupportedLocale++;
		}
		if (isLocaleSupported_ja) {
			totalSupportedLocale++;
		}
		if (isLocaleSupported_ko) {
			totalSupportedLocale++;
		}
		if (isLocaleSupported_pt) {
			totalSupportedLocale++;
		}
		if (isLocaleSupported_ru) {
			totalSupportedLocale++;
		}
		if (isLocaleSupported_th) {
			totalSupportedLocale++;
		}
		if (isLocaleSupported_vi) {
			totalSupportedLocale++;
		}
		if (isLocaleSupported_zh) {
			totalSupportedLocale++;
		}
		
		// localeIndex advances only for available languages, so rows are packed with no gaps in
		// the fixed order en, de, es … zh; e.g. with only en and fr available, records becomes
		// [["English","en"],["français","fr"]].
		int localeIndex = 0;
		records = new String[totalSupportedLocale][2];
		Locale locale_supported;
		if (isLocaleSupported_en) {
			locale_supported = new Locale("en");
			// Passing the locale to its own getDisplayLanguage gives the name in that language, so
			// each entry reads the same whatever the current UI language is.
			records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported);
			records[localeIndex][1] = locale_supported.getLanguage();
			localeIndex++;
		}
		if (isLocaleSupported_de) {
			locale_supported = new Locale("de");
			records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported);
			records[localeIndex][1] = locale_supported.getLanguage();
			localeIndex++;
		}
		if (isLocaleSupported_es) {
			locale_supported = new Locale("es");
			records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported);
			records[localeIndex][1] = locale_supported.getLanguage();
			localeIndex++;
		}
		if (isLocaleSupported_fr) {
			locale_supported = new Locale("fr");
			records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported);
			records[localeIndex][1] = locale_supported.getLanguage();
			localeIndex++;
		}
		if (isLocaleSupported_hi) {
			locale_supported = new Locale("hi");
			records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported);
			records[localeIndex][1] = locale_supported.getLanguage();
			localeIndex++;
		}
		if (isLocaleSupported_in) {
			locale_supported = new Locale("in");
			records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported);
			records[localeIndex][1] = locale_supported.getLanguage();
			localeIndex++;
		}
		if (isLocaleSupported_it) {
			locale_supported = new Locale("it");
			records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported);
			records[localeIndex][1] = locale_supported.getLanguage();
			localeIndex++;
		}
		if (isLocaleSupported_ja) {
			locale_supported = new Locale("ja");
			records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported);
			records[localeIndex][1] = locale_supported.getLanguage();
			localeIndex++;
		}
		if (isLocaleSupported_ko) {
			locale_supported = new Locale("ko");
			records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported);
			records[localeIndex][1] = locale_supported.getLanguage();
			localeIndex++;
		}
		if (isLocaleSupported_pt) {
			locale_supported = new Locale("pt");
			records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported);
			records[localeIndex][1] = locale_supported.getLanguage();
			localeIndex++;
		}
		if (isLocaleSupported_ru) {
			locale_supported = new Locale("ru");
			records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported);
			records[localeIndex][1] = locale_supported.getLanguage();
			localeIndex++;
		}
		if (isLocaleSupported_th) {
			locale_supported = new Locale("th");
			records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported);
			records[localeIndex][1] = locale_supported.getLanguage();
			localeIndex++;
		}
		if (isLocaleSupported_vi) {
			locale_supported = new Locale("vi");
			records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported);
			records[localeIndex][1] = locale_supported.getLanguage();
			localeIndex++;
		}
		if (isLocaleSupported_zh) {
			locale_supported = new Locale("zh");
			records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported);
			records[localeIndex][1] = locale_supported.getLanguage();
			localeIndex++;
		}

		// Cleared first so the list holds exactly the rows of records and nothing left from
		// earlier.
		list.clear();
		for (int i = 0; i < records.length; i++) {

			String settingName = records[i][0];
			// The language code, not an image, is what ends up in the item's settingsIcon field.
			String settingsIcon = records[i][1];

			LanguageList objContact = new LanguageList();
			objContact.setSettingsName(settingName);
			objContact.setSettingsIcon(settingsIcon);

			list.add(objContact);

		}

		listView = (ListView) findViewById(android.R.id.list);
		LanguageListAdapter objAdapter = new LanguageListAdapter(this, R.layout.settings_item, list);
		listView.setAdapter(objAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.v("com.rallanix.nanu", ">>>>>>>> value click: "+records[position][1]);
				
				// Falls back to English when the lookup into records throws.
				String localeCode = "en";
				try {
					if (records != null) {
						localeCode = records[position][1];
					}
				}
				catch (Exception err) {
					err.printStackTrace();
				}
				
				try {
					// The code is saved before the resources are changed; a failure in either step
					// is only logged and the restart below still goes ahead.
					SettingsManager.putString("locale", localeCode);
					
					setLocale(localeCode);
				}
				catch (Exception err) {
					err.printStackTrace();
				}
				
				// setLocale has already changed MainActivity.instance's resources, so this step
				// and the one above need that static instance to be set. MainActivity is finished
				// here and started again below so that its screens are built anew under the new
				// configuration.
				MainActivity.instance.finish();
				
				try {
					// A failure here is only logged, so the language change does not depend on
					// this update succeeding.
					MessageService.getInstance().updateDeviceInfo(MessageService.getInstance());
				}
				catch (Exception err) {
					err.printStackTrace();
				}
				
				Intent i = new Intent(LanguageActivity.this, MainActivity.class);
				startActivity(i);
				// This screen closes too, leaving the new MainActivity on top.
				LanguageActivity.this.finish();
			}
		});

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		// Handle item selection
		switch (item.getItemId()) {
			// The up arrow closes this screen and reports the event as handled.
			case android.R.id.home: {
				this.finish();
				returnValue = true;
				break;
			
			}
			default:
				returnValue = super.onOptionsItemSelected(item);
		}
		
		return returnValue;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so the options menu stays empty.
		return true;
	}
	
	// USED for selecting languages
	public void setLocale(String lang) {
		Log.v("com.rallanix.nanu", ">>>>>>>> setLocale: "+lang);
		
		// Applies the change to MainActivity.instance's Resources rather than this activity's, by
		// setting the locale on its Configuration and passing that to updateConfiguration. Saving
		// the choice is left to the caller.
		Locale myLocale = new Locale(lang);
		Resources res = MainActivity.instance.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);
		
	}
}
