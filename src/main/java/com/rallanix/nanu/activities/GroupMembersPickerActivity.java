/*
 * Shows the contact list passed in under "nanuList" and lets the user tick entries through
 * GroupPickerAdapter. Next returns the choice to the calling activity. The adapter is given mList
 * itself, so checkList reads isChecked from the very objects the list displays. When at least one
 * entry is ticked, the result is RESULT_OK. "returnList" then holds new holders built from the
 * ticked ids and names, and "returnList2" holds whatever stays in mList after the matching entries
 * are removed. With nothing ticked the result is RESULT_CANCELED with no extras.
 */
package com.rallanix.nanu.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.rallanix.nanu.R;
import com.rallanix.nanu.adapters.GroupPickerAdapter;
import com.rallanix.nanu.models.PickerHolder;
import com.rallanix.nanu.preferences.SettingsManager;

import java.util.ArrayList;

public class GroupMembersPickerActivity extends AppCompatActivity {
    /**
     * Replaced in getNanuList by the list from the intent. The adapter and checkList both work on
     * that same list.
     */
    ArrayList<PickerHolder> mList = new ArrayList<>();
    Toolbar toolbar;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager mLayoutManager;
    RecyclerView.Adapter mAdapter;
    String mSearchTerm;
    SettingsManager mSettingsManager;
    Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members);
        initViews();
        getNanuList();


    }

    private void initViews() {
        mSettingsManager = new SettingsManager(this);
        toolbar = (Toolbar) findViewById(R.id.tlbDef);
        toolbar.setTitle(getString(R.string.select_participants));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkList();

            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.rcvGroupPicker);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

    }

    /**
     * Collects the ticked entries, takes them out of mList, sends both lists back and finishes.
     */
    private void checkList() {
        ArrayList<PickerHolder> resList = new ArrayList<>();
        for (PickerHolder pickerHolder : mList) {
            if (pickerHolder.isChecked()) {
                // The copy is built from the contact id and name only.
                PickerHolder obj = new PickerHolder(pickerHolder.getContactId(), pickerHolder.getContactName());
                resList.add(obj);

            }
        }
        // For each selected id, removes from mList the entries whose contact id matches. What
        // remains is returned as returnList2.
        for (int i = 0; i < resList.size(); i++) {
            for (int j = 0; j < mList.size(); j++) {
                if (resList.get(i).getContactId() == mList.get(j).getContactId()) {
                    mList.remove(j);
                    j = 0;

                }
            }
        }


        Intent intent = new Intent();
        // An empty selection cancels rather than returning an empty list.
        if (resList.size() > 0) {
            intent.putParcelableArrayListExtra("returnList", resList);
            intent.putParcelableArrayListExtra("returnList2", mList);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }

        finish();
    }

    private void getNanuList() {
        // The caller must supply this extra. The list is bound to the adapter as received, without
        // sorting.
        mList = getIntent().getParcelableArrayListExtra("nanuList");
        mAdapter = new GroupPickerAdapter(mList, this);
        recyclerView.setAdapter(mAdapter);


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
}
