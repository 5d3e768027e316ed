/*
 * Shows a two-row settings list under a toolbar-backed action bar, and opens an account or privacy
 * screen when a row is tapped. onCreate turns label and icon-tag pairs into SettingsList beans and
 * hands them to SettingsListAdapter, which picks each row's icon from those values. The click
 * handler goes by row position, not by label, so the order of records must match it.
 */
package com.rallanix.nanu.ui.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rallanix.nanu.R;

import java.util.ArrayList;
import java.util.List;

public class Settings extends ActionBarActivity {

    private List<SettingsList> list = new ArrayList<SettingsList>();
    private ListView listView;

    /**
     * Each row is {label, icon tag}. The tag "subheader" makes the adapter choose the icon by
     * comparing the label with the names it knows.
     */
    String[][] records;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_list);

        try
        {
            // get a ref to the toolbar
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves the theme's own action bar in place.
            if (toolbar != null)
            {
                // set it as the ActionBar
                setSupportActionBar(toolbar);
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }

        setTitle(getResources().getText(R.string.more_settings));

        getSupportActionBar().setIcon(R.drawable.settings_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // records to list
        records = new String[][]
                {
                        {getResources().getText(R.string.more_myaccount).toString(), "subheader"},
                        {getResources().getText(R.string.more_legalstuff).toString(), "subheader"},
                };


        //add records to list
        list.clear();

        // The list was cleared just before this loop, so rebuilding it does not double the rows.
        for(int i = 0; i < records.length; i++) {

            String settingName = records[i][0];
            String settingsIcon = records[i][1];

            SettingsList objContact = new SettingsList();

            objContact.setSettingsName(settingName);
            objContact.setSettingsIcon(settingsIcon);

            list.add(objContact);
        }

        // settings_list must hold a ListView with the platform id android.R.id.list.
        listView = (ListView) findViewById(android.R.id.list);
        SettingsListAdapter objAdapter = new SettingsListAdapter(this, R.layout.settings_item, list);
        listView.setAdapter(objAdapter);

        // When Settings Item Clicked
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the my-account record and position 1 is the legal-stuff record;
                // any other position does nothing. The targets are named by string, so renaming
                // those activities is not caught at compile time.
                if (position == 0){
                    Intent intent = new Intent().setClassName(Settings.this, "com.rallanix.nanu.ViewMyAccountActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                if (position == 1) {
                    Intent intent = new Intent().setClassName(Settings.this, "com.rallanix.nanu.ViewPrivacyPolicyActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // The up arrow enabled above closes this screen; every other item goes to the
            // superclass.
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
        // Nothing is inflated, so the options menu stays empty.
        return true;
    }

}
