/*
 * Shows the participants of one group in a list. onCreate reads the admin, group name, group id
 * and participant list from the intent. It then sorts the list by name and binds it through
 * ParticipantsAdapter along with the admin and group id. The sort runs before init builds the
 * adapter, so the adapter always receives the list already sorted.
 */
package com.rallanix.nanu.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.rallanix.nanu.R;
import com.rallanix.nanu.adapters.ParticipantsAdapter;
import com.rallanix.nanu.models.PickerHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ParticipantsActivity extends AppCompatActivity {
    ArrayList<PickerHolder> mList = new ArrayList<>();
    /**
     * Intent keys the caller fills. GROUP_PARTICIPANTS must be present, because arrangeStuff sorts
     * that list before anything checks it.
     */
    public static final String GROUP_NAME = "group_name";
    public static final String GROUP_ID = "group_id";
    public static final String GROUP_ADMIN = "group_admin";
    public static final String GROUP_PARTICIPANTS = "group_participants";
    String mAdmin = "";
    String groupName = "";
    Toolbar toolbar;
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    /**
     * Defaults to 0 when the intent lacks GROUP_ID.
     */
    long groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_participants);
        mAdmin = getIntent().getStringExtra(GROUP_ADMIN);
        groupName = getIntent().getStringExtra(GROUP_NAME);
        groupId = getIntent().getLongExtra(GROUP_ID, 0);
        mList = getIntent().getParcelableArrayListExtra(GROUP_PARTICIPANTS);
        arrangeStuff();
        init();

    }

    public void init() {
        toolbar = (Toolbar) findViewById(R.id.tlbDef);
        toolbar.setTitle(getString(R.string.participants));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.rcvParticipants);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ParticipantsAdapter(this, mList, mAdmin, groupId);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Sorts mList in place by contact name, ignoring case by lowercasing both names. For example,
     * "bob", "Alice", "carl" become "Alice", "bob", "carl". A null name makes the comparison throw
     * NullPointerException.
     */
    public void arrangeStuff() {
        Collections.sort(mList, new Comparator() {
            @Override
            public int compare(final Object lhs, Object rhs) {
                String name1 = ((PickerHolder) lhs).getContactName().toLowerCase();
                String name2 = ((PickerHolder) rhs).getContactName().toLowerCase();
                //ascending order
                return name1.compareTo(name2);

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
    protected void onDestroy() {
        deinit();
        super.onDestroy();
        // Only a request; the runtime decides whether to collect.
        Runtime.getRuntime().gc();
    }

    public void deinit() {

    }
}
