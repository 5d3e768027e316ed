/*
 * Shows one contacts list page. The adapter and the empty-text visibility may arrive before or
 * after the view exists, so each is kept in a field, applied at once if the view is there, and
 * applied again in onCreateView.
 */
package com.rallanix.nanu.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.adapters.ContactsCursorAdapter;

/**
 * One page of the contacts tab: a list over a ContactsCursorAdapter and the text shown when
 * that list is empty.
 */
public class ContactsFragment extends Fragment {

    private ContactsCursorAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView mTxtEmpty;
    /**
     * Starts INVISIBLE, so the empty text stays hidden until toggleEmpty says otherwise.
     */
    private int mEmptyVisibility = View.INVISIBLE;

    public void setAdapter(ContactsCursorAdapter adapter) {
        mAdapter = adapter;
        // Gives the adapter a reference back to this page even when no view exists yet.
        mAdapter.setContactsFragment(this);
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contacts_page, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.rcvContacts);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mTxtEmpty = (TextView) v.findViewById(R.id.txtContactsEmpty);
        // Applies whatever toggleEmpty stored while the view did not exist.
        mTxtEmpty.setVisibility(mEmptyVisibility);
        if (mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
        return v;
    }

    /**
     * Shows (View.VISIBLE) or hides (View.INVISIBLE) the empty-list text.
     */
    public void toggleEmpty(int visibility) {
        mEmptyVisibility = visibility;
        // Null before onCreateView; the stored value is applied there instead.
        if (mTxtEmpty != null) {
            mTxtEmpty.setVisibility(visibility);
        }
    }
}
