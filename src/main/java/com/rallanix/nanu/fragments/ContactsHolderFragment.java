/*
 * Hosts three ContactsFragment pages in one container and switches among them with a TabLayout,
 * showing one page and hiding the others. Page, adapter, tab and loader all share the index 0 to
 * 2, so onLoadFinished and onLoaderReset find the adapter to feed from the loader's id. Loaders 0
 * and 1 query ContactsContract.Contacts, all and then starred only; loader 2 queries
 * group-membership data rows for the group id kept in settings. onCreate makes sure the adapters
 * exist before onActivityCreated starts the loaders.
 */
package com.rallanix.nanu.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallanix.nanu.R;
import com.rallanix.nanu.adapters.ContactsCursorAdapter;
import com.rallanix.nanu.preferences.SettingsManager;

/**
 * The contacts tab. It pages three lists: all contacts, favourites, and the contacts in the
 * "Nanu" group of app users, which NanuContactsFragment fills from the server lookup.
 */
public class ContactsHolderFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Order matters: index i is the tab position, the adapter in mAdapters[i] and the loader id.
     */
    private static final String[] PAGE_TAGS = {"contacts_all", "contacts_favorites", "contacts_nanu"};
    private static final String LOOKUP_TAG = "contacts_lookup";
    /**
     * Keeps only contacts with a non-empty display name and at least one phone number.
     */
    private static final String SELECTION = ContactsContract.Contacts.DISPLAY_NAME + "<>'' AND "
            + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
    /**
     * COLLATE LOCALIZED sorts names by the device locale rather than by raw character codes.
     */
    private static final String SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

    private ContactsCursorAdapter[] mAdapters;
    /**
     * Filled in onCreateView, either with new pages or with those found by tag.
     */
    private ContactsFragment[] mPages = new ContactsFragment[3];
    private SettingsManager mSettingsManager;

    /**
     * The adapters are stored on the instance rather than in the arguments, so they are lost when
     * the framework recreates the fragment; onCreate builds new ones then.
     */
    public static ContactsHolderFragment newInstance(ContactsCursorAdapter allAdapter, ContactsCursorAdapter favoritesAdapter,
                                                     ContactsCursorAdapter nanuAdapter, String tag) {
        ContactsHolderFragment fragment = new ContactsHolderFragment();
        fragment.mAdapters = new ContactsCursorAdapter[]{allAdapter, favoritesAdapter, nanuAdapter};
        Bundle args = new Bundle();
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsManager = new SettingsManager(getActivity());
        // Recreated by the framework: the adapters were not saved with the fragment
        if (mAdapters == null) {
            // The third adapter differs from the other two only in its last argument.
            mAdapters = new ContactsCursorAdapter[]{new ContactsCursorAdapter(getActivity(), null, false),
                    new ContactsCursorAdapter(getActivity(), null, false),
                    new ContactsCursorAdapter(getActivity(), null, true)};
        }
        // The app-user lookup has no page of its own: its results show on the nanu page.
        if (getChildFragmentManager().findFragmentByTag(LOOKUP_TAG) == null) {
            // The tag check keeps a restored lookup fragment from being added a second time.
            getChildFragmentManager().beginTransaction().add(NanuContactsFragment.newInstance(LOOKUP_TAG), LOOKUP_TAG).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contacts_holder, container, false);

        FragmentManager fm = getChildFragmentManager();
        // Page 0's tag decides the path: if it is missing, all three pages are added in one
        // transaction with pages 1 and 2 hidden, so the first tab's page shows; if it is present,
        // all three were restored and are looked up.
        if (fm.findFragmentByTag(PAGE_TAGS[0]) == null) {
            FragmentTransaction ft = fm.beginTransaction();
            for (int i = 0; i < PAGE_TAGS.length; i++) {
                mPages[i] = new ContactsFragment();
                ft.add(R.id.frmContactsPages, mPages[i], PAGE_TAGS[i]);
                if (i > 0) {
                    ft.hide(mPages[i]);
                }
            }
            ft.commit();
        } else {
            for (int i = 0; i < PAGE_TAGS.length; i++) {
                mPages[i] = (ContactsFragment) fm.findFragmentByTag(PAGE_TAGS[i]);
            }
        }
        // commit() runs later, so the pages have no views yet; ContactsFragment keeps the adapter
        // and attaches it in its own onCreateView.
        for (int i = 0; i < PAGE_TAGS.length; i++) {
            mPages[i].setAdapter(mAdapters[i]);
        }

        TabLayout tabs = (TabLayout) v.findViewById(R.id.tabContacts);
        tabs.addTab(tabs.newTab().setText(R.string.contacts_all));
        tabs.addTab(tabs.newTab().setText(R.string.contacts_favorites));
        tabs.addTab(tabs.newTab().setText(R.string.contacts_nanu));
        // The tab position is used as the page index, which holds because the tabs are added in
        // PAGE_TAGS order; selecting position 1 shows mPages[1] and hides pages 0 and 2.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                for (int i = 0; i < mPages.length; i++) {
                    if (i == tab.getPosition()) {
                        ft.show(mPages[i]);
                    } else {
                        ft.hide(mPages[i]);
                    }
                }
                ft.commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        for (int i = 0; i < mAdapters.length; i++) {
            // initLoader reuses an existing loader with the same id and hands back its last
            // result, so recreating the view doesn't query again.
            getLoaderManager().initLoader(i, null, this);
        }
    }

    /**
     * Reloads the three lists, e.g. after a contact was edited.
     */
    public void refresh() {
        for (int i = 0; i < mAdapters.length; i++) {
            // restartLoader drops the old loader's result and runs each query again.
            getLoaderManager().restartLoader(i, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                return new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI, null, SELECTION, null, SORT_ORDER);
            case 1:
                return new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI, null,
                        SELECTION + " AND " + ContactsContract.Contacts.STARRED + "=1", null, SORT_ORDER);
            default:
                // Serves id 2; the selection args are left null here and filled in on each load.
                return new CursorLoader(getActivity(), ContactsContract.Data.CONTENT_URI, null,
                        ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?",
                        null, ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC") {
                    @Override
                    public Cursor loadInBackground() {
                        // The group id is read at each load, so it follows the lookup that stores it
                        setSelectionArgs(new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                                String.valueOf(mSettingsManager.getInt("contactGroup", 0))});
                        return super.loadInBackground();
                    }
                };
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The old cursor that swapCursor returns is not closed here, because the loader owns the
        // cursors it delivers.
        mAdapters[loader.getId()].swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to close its cursor, so the adapter drops it and its item count
        // becomes 0.
        mAdapters[loader.getId()].swapCursor(null);
    }
}
