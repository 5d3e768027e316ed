/*
 * Shows the stored recent calls, messages and notifications in a RecyclerView and swaps in an
 * empty-state layout when there are none. onCreate builds the settings and database helpers, loads
 * up to RecentsSQLiteHelper.RESULT_LIMIT entries into dummList2, registers a local broadcast
 * receiver and a contacts ContentObserver, and onCreateView then wraps that same list in a
 * RecentsAdapter2. Each broadcast record is merged into dummList2 so that only the newest entry
 * per contact id is kept, and the new entry goes to the top. Several paths recompute which of the
 * list and the empty layout is visible: onResume, updateRecents, the delete callback and the
 * refresh helpers. onDestroy unregisters the receiver and the observer that onCreate registered.
 */
package com.rallanix.nanu.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rallanix.nanu.R;
import com.rallanix.nanu.adapters.RecentsAdapter2;
import com.rallanix.nanu.database.RecentsReceiverV2;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.interfaces.RecentsDeleteListener;
import com.rallanix.nanu.models.Recents2;
import com.rallanix.nanu.preferences.SettingsManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Passed to each RecentsAdapter2 as its RecentsDeleteListener, so the adapter can call
 * recentEntryDeleted after an entry is removed.
 */
public class RecentFragment extends Fragment implements RecentsDeleteListener {

    private RecyclerView rcvRecyclerView;
    private LinearLayout noMessageLayout;
    /**
     * The list shown on screen. The adapter holds this same instance, so refreshes clear and
     * refill it in place rather than replacing it.
     */
    List<Recents2> dummList2 = new ArrayList<>();
    private RecentsAdapter2 mAdapter;
    private SettingsManager mSettingsManager;
    private RecentsSQLiteHelper db;
    private RecentsReceiverV2 recentsReceiver;
    private LinearLayoutManager mLayoutManager;
    /**
     * Kept so that onDestroy can unregister the same instance that regUpdateObserver registered.
     */
    private MyContentObserver myContentObserver;

    /**
     * Stores param1 in the arguments bundle under "tag". Nothing shown in this class reads it
     * back.
     */
    public static RecentFragment newInstance(String param1) {


        RecentFragment fragment = new RecentFragment();
        Bundle args = new Bundle();
        args.putString("tag", param1);
        fragment.setArguments(args);
        return fragment;
    }

    public RecentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        /**
         * Setup Settings Manager Object.
         */
        mSettingsManager = new SettingsManager(getActivity());

        /**
         * Setup Database helper object.
         */
        db = new RecentsSQLiteHelper(getActivity());


        /**
         * Register Receivers to update the Database view.
         */
        recentsReceiver = new RecentsReceiverV2() {
            // Merges one broadcast record into dummList2 and always makes the list visible, since
            // the list cannot be empty afterwards.
            @Override
            public void updateRecord(Recents2 recents) {

                rcvRecyclerView.setVisibility(View.VISIBLE);
                noMessageLayout.setVisibility(View.GONE);

                // Stays true when no entry shares the contact id, so a record from a new contact
                // is simply inserted at the top.
                boolean allowAddRecent = true;

                /**
                 * First Loop through the Recent entries to see if this recent entry exist before
                 *
                 */
                for (int i = 0; i < dummList2.size(); i++) {

                    // Only the first entry with the same contact id is examined, because the loop
                    // breaks after handling it.
                    if (dummList2.get(i).getContact_id() != recents.getContact_id())
                        continue;


                    /**A recent entry from the same contact was found. Only the newer of the two
                     * entries is kept.
                     */

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // Zero marks a date that failed to parse. A date that parses to exactly the
                    // epoch is treated the same way.
                    long dummList2Timestamp = 0;
                    long recentsTimestamp = 0;

                    Date dummList2Date;
                    Date recentsDate;

                    try {
                        dummList2Date = sdf.parse(dummList2.get(i).getEvent_date());
                        dummList2Timestamp = dummList2Date.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    try {
                        recentsDate = sdf.parse(recents.getEvent_date());
                        recentsTimestamp = recentsDate.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                    // Example: an existing "2015-08-26 23:00:11" against an incoming "2015-08-27
                    // 06:00:11" gives a smaller existing timestamp, so the old entry is removed
                    // and the new one is added. With equal timestamps the existing entry wins and
                    // the incoming one is dropped.
                    if (dummList2Timestamp != 0 && recentsTimestamp != 0) {
                        if (dummList2Timestamp < recentsTimestamp) {
                            allowAddRecent = true;
                            dummList2.remove(i);
                        } else {
                            allowAddRecent = false;
                        }
                    } else {
                        // If either date could not be parsed, the incoming record always replaces
                        // the existing one. For example, dummy() carries "Event Date here", so it
                        // always replaces an earlier contact-id-0 entry.
                        allowAddRecent = true;
                        dummList2.remove(i);
                    }
                    // Stopping here keeps index i valid after the remove and limits the merge to a
                    // single match.
                    break;


                }

                // Inserted at index 0 whatever its date is relative to the other contacts'
                // entries.
                if (allowAddRecent)
                    dummList2.add(0, recents);

                mAdapter.notifyDataSetChanged();
            }
        };

        // Must run after recentsReceiver is assigned, or a null receiver would be registered.
        registerReceiver();


        boolean welcomed = mSettingsManager.getBoolean("appWelcome", false);

        // Loads stored entries before onCreateView builds the adapter over this same list.
        dummList2.addAll(db.getAllRecents(RecentsSQLiteHelper.RESULT_LIMIT));
        // Uses getActivity, so it relies on the fragment being attached, which holds during
        // onCreate.
        regUpdateObserver();
    }


    /**
     * Listens only for local broadcasts with the "com.rallanix.nanu.DBRecentsUpdates" action. The
     * matching unregister is in onDestroy.
     */
    private void registerReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                recentsReceiver,
                new IntentFilter("com.rallanix.nanu.DBRecentsUpdates"));
    }

    /**
     * Queues four sample records through the asynchronous insert, then appends whatever the
     * database returns at that moment to dummList2.
     */
    private void addStuff() {
        /**
         * Dummy Stuff here.
         */
        db.regNewRecentAsyncV2(new Recents2(214, "Alex Sample", "5550100", Recents2.EVENT_CALL, "Event time here", "2015-08-26 23:00:11", Recents2.CALL_OUTGOING, 45646, "Not a message", "Not a notification"));


        // Shares contact id 214 with the previous record, seven hours later. If both reach
        // updateRecord, only this 2015-08-27 entry stays in the list.
        db.regNewRecentAsyncV2(new Recents2(214, "Alex Sample", "5550100", Recents2.EVENT_CALL, "Event time here", "2015-08-27 06:00:11", Recents2.CALL_OUTGOING, 45646, "Not a message", "Not a notification"));

        db.regNewRecentAsyncV2(new Recents2(215, "Sam Example", "5550101", Recents2.EVENT_MESSAGE_SINGLE, "Event time here", "2015-08-24 06:00:11", 0, 0, "This is a text Message", "Not a notification"));
        db.regNewRecentAsyncV2(new Recents2(216, "Jordan Demo", "5550102", Recents2.EVENT_NOTIFICATION, "Event time here", "2015-08-19 06:00:11", 0, 0, "Not a message", "This is a notification"));

        dummList2.addAll(db.getAllRecents(RecentsSQLiteHelper.RESULT_LIMIT));

    }

    int counterStrike = 0;


    /**
     * Reloads dummList2 from the database and resets the adapter. It does nothing before
     * onCreateView has found the RecyclerView.
     */
    private void updateRecycler() {
        if (rcvRecyclerView != null) {
            dummList2.clear();
            dummList2.addAll(db.getAllRecents(RecentsSQLiteHelper.RESULT_LIMIT));
            mAdapter.notifyDataSetChanged();
            rcvRecyclerView.setAdapter(mAdapter);

            /**
             * If there are no recent entries then show the message layout;
             */
            if (db != null) {
                try {
                    // A second database query whose only use is to choose between the list and the
                    // empty-state layout.
                    List<Recents2> recentList = db.getAllRecents(RecentsSQLiteHelper.RESULT_LIMIT);
                    if (recentList.size() > 0) {

                        if (noMessageLayout != null && rcvRecyclerView != null) {
                            noMessageLayout.setVisibility(View.GONE);
                            rcvRecyclerView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (noMessageLayout != null && rcvRecyclerView != null) {
                            noMessageLayout.setVisibility(View.VISIBLE);
                            rcvRecyclerView.setVisibility(View.GONE);
                        }

                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }

            }
        }
    }

    /**
     * Builds a placeholder record with contact id 0 and a non-date event date. See the
     * parse-failure case in updateRecord.
     */
    private Recents2 dummy() {
        return new Recents2(0, "nanu", "", Recents2.EVENT_MESSAGE_SINGLE, "Event time here", "Event Date here", 0, 0, "Not a message", "This is a notification");
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so the posted runnables run
     * on that thread.
     */
    final Handler handler = new Handler();

    /**
     * Inserts a dummy record every 5000 ms, starting 5000 ms after the call.
     */
    private void autoAdd() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                db.regNewRecentAsyncV2(dummy());
                // Re-posting itself makes the runnable repeat for as long as the handler's looper
                // runs.
                handler.postDelayed(this, 5000);
            }
        }, 5000);


    }

    /**
     * Inserts a notification record dated now through the synchronous insert, then sets the
     * appWelcome flag.
     */
    private void addWelcomeMessage() {

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A 12-hour clock with an AM/PM marker, for example "09:05 PM", stored as the event time.
        // sdfDate supplies the sortable event date.
        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");
        String callDate = sdfDate.format(new Date());
        String callTime = sdfTime.format(new Date());
        // Uses contact id -100, so the merge in updateRecord treats this record as its own
        // contact.
        db.regNewRecent(new Recents2(-100, "nanu", "", Recents2.EVENT_NOTIFICATION, callTime, callDate, 0, 0, "not a message", "welcome to nanu!"));
        // The flag is written and then committed. putBoolean alone is followed by commit
        // everywhere in this class.
        mSettingsManager.putBoolean("appWelcome", true);
        mSettingsManager.commit();
    }


    /**
     * Watches ContactsContract.Contacts.CONTENT_URI. Because notifyForDescendants is false, only
     * changes notified on that exact URI are delivered, not those on its sub-URIs.
     */
    public void regUpdateObserver() {
        myContentObserver = new MyContentObserver();
        getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, myContentObserver);
    }

    /**
     * Decides visibility from the in-memory list size rather than by querying the database.
     */
    @Override
    public void recentEntryDeleted() {
        if (dummList2.size() > 0) {

            if (noMessageLayout != null && rcvRecyclerView != null) {
                noMessageLayout.setVisibility(View.GONE);
                rcvRecyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (noMessageLayout != null && rcvRecyclerView != null) {
                noMessageLayout.setVisibility(View.VISIBLE);
                rcvRecyclerView.setVisibility(View.GONE);
            }

        }
    }


    /**
     * Refreshes the adapter when contacts change. It is created in onCreate, so its Handler
     * delivers onChange on that thread.
     */
    public class MyContentObserver extends ContentObserver {
        public MyContentObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Skips the refresh when the change arrives before onCreateView has built the adapter.
            // Exceptions from the refresh are caught and printed.
            if (mAdapter != null) {
                try {
                    mAdapter.queryAdapter();
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * A public refresh that only acts while the fragment is added and visible. It creates the
     * database helper and adapter if they are missing, then re-queries the adapter and updates the
     * empty state.
     */
    public void updateRecents() {

        if (this != null && isAdded() && isVisible()) {
            Activity activity = null;

            try {
                activity = getActivity();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (db == null && activity != null) {
                db = new RecentsSQLiteHelper(activity);
            }

            // In this branch rcvRecyclerView must already be set, because setAdapter is called on
            // it. Any exception is caught and printed.
            if (mAdapter == null && activity != null) {
                try {
                    if (db != null) {
                        if (dummList2 == null) {
                            dummList2 = new ArrayList<>();
                        }

                        // Appends to the existing list without clearing it first.
                        dummList2.addAll(db.getAllRecents(RecentsSQLiteHelper.RESULT_LIMIT));
                        mAdapter = new RecentsAdapter2(activity, dummList2, this);

                        rcvRecyclerView.setAdapter(mAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mAdapter != null) {
                try {
                    mAdapter.queryAdapter();
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * If there are no recent entries then show the message layout;
             */
            if (db != null) {
                try {
                    // The visibility choice here follows the database count, not dummList2.
                    List<Recents2> recentList = db.getAllRecents(RecentsSQLiteHelper.RESULT_LIMIT);
                    if (recentList.size() > 0) {

                        if (noMessageLayout != null && rcvRecyclerView != null) {
                            noMessageLayout.setVisibility(View.GONE);
                            rcvRecyclerView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (noMessageLayout != null && rcvRecyclerView != null) {
                            noMessageLayout.setVisibility(View.VISIBLE);
                            rcvRecyclerView.setVisibility(View.GONE);
                        }

                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }

            }


        }

    }


    /**
     * Wires the RecyclerView to the list that onCreate already filled, so stored entries appear as
     * soon as the view is built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_recent, container, false);

        try {
            rcvRecyclerView = (RecyclerView) v.findViewById(R.id.rvcRecents);
            noMessageLayout = (LinearLayout) v.findViewById(R.id.noMessageLayout);

            mLayoutManager = new LinearLayoutManager(getActivity());
            rcvRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new RecentsAdapter2(getActivity(), dummList2, this);
            rcvRecyclerView.setAdapter(mAdapter);
        } catch (Exception err) {
            err.printStackTrace();
        }
        // Always starts with the list shown. onResume, which runs later, corrects this when
        // dummList2 is empty.
        rcvRecyclerView.setVisibility(View.VISIBLE);
        noMessageLayout.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.recents_menu, menu);


    }

    /**
     * Undoes both registrations from onCreate. The observer check covers the case where
     * regUpdateObserver was never reached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(recentsReceiver);
        if (myContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(myContentObserver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Queues a dummy record and increments counterStrike.
            case R.id.add_db:
                db.regNewRecentAsyncV2(dummy());
                counterStrike++;
                break;
            default:
                break;
        }


        // The base Fragment implementation returns false, so this does not report the item as
        // consumed.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the empty state from dummList2, then resets the call-processing flag and clears the two
     * current user and group keys before committing.
     */
    @Override
    public void onResume() {
        if (dummList2 != null) {

            if (dummList2.size() > 0) {

                if (noMessageLayout != null && rcvRecyclerView != null) {
                    try {
                        noMessageLayout.setVisibility(View.GONE);
                        rcvRecyclerView.setVisibility(View.VISIBLE);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                }
            } else {
                if (noMessageLayout != null && rcvRecyclerView != null) {
                    try {
                        noMessageLayout.setVisibility(View.VISIBLE);
                        rcvRecyclerView.setVisibility(View.GONE);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }

            }
        }

        // Null only if onCreate never ran. The three writes are committed together.
        if (mSettingsManager != null) {
            mSettingsManager.putBoolean("prefIsCallActivityProcessing", false);
            mSettingsManager.putString("prefMsgActCurrentUser", "");
            mSettingsManager.putString("prefGrpMsgActCurrentGroup", "");
            mSettingsManager.commit();
        }

        super.onResume();
    }

    /**
     * Refills a caller-supplied list off the main thread, then refreshes the adapter and empty
     * state on the main thread. Its fields shadow the fragment's fields of the same names, so it
     * touches only what its constructor was given.
     */
    public class UpdateRecyclerTask extends AsyncTask<String, String, String> {
        private Context context;
        private RecyclerView rcvRecyclerView;
        private RecentsAdapter2 mAdapter;
        private List<Recents2> recentList;
        private RecentsSQLiteHelper db;
        /**
         * The initial empty list is always replaced by the constructor argument.
         */
        private List<Recents2> dummList2 = new ArrayList<>();
        private LinearLayout noMessageLayout;

        public UpdateRecyclerTask(Context context, RecentsSQLiteHelper db, RecyclerView rcvRecyclerView, RecentsAdapter2 mAdapter, LinearLayout noMessageLayout, List<Recents2> dummList2) {
            this.context = context;
            this.rcvRecyclerView = rcvRecyclerView;
            this.mAdapter = mAdapter;
            this.db = db;
            this.noMessageLayout = noMessageLayout;
            this.dummList2 = dummList2;
        }

        /**
         * Clears and refills the given list in place. It leaves recentList null when db is null or
         * the helper returns null.
         */
        @Override
        protected String doInBackground(String... uri) {


            if (rcvRecyclerView != null) {
                dummList2.clear();

                if (db != null)
                    recentList = db.getAllRecents(RecentsSQLiteHelper.RESULT_LIMIT);

                if (recentList != null)
                    dummList2.addAll(recentList);
            }
            return null;
        }


        /**
         * Runs on the main thread after doInBackground. A null recentList makes size() throw, and
         * the catch below handles it, so the layouts are left unchanged.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mAdapter.notifyDataSetChanged();
            rcvRecyclerView.setAdapter(mAdapter);

            try {
                if (recentList.size() > 0) {

                    if (noMessageLayout != null && rcvRecyclerView != null) {
                        noMessageLayout.setVisibility(View.GONE);
                        rcvRecyclerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noMessageLayout != null && rcvRecyclerView != null) {
                        noMessageLayout.setVisibility(View.VISIBLE);
                        rcvRecyclerView.setVisibility(View.GONE);
                    }

                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

}
