/*
 * Feeds a RecyclerView from a Cursor: item count, stable ids and binding all read the current
 * cursor after moving it to the requested position. swapCursor installs a cursor, moves a
 * DataSetObserver from the old cursor to the new one and refreshes the list. The observer then
 * marks the data valid or invalid as the cursor reports changes. With no cursor, or with
 * invalidated data, the list shows zero items.
 */
package com.rallanix.nanu.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor with an "_id" column. Subclasses bind the row the cursor
 * has been moved to.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;
    private boolean mDataValid;
    private int mRowIdColumn;
    /**
     * Each callback flips mDataValid before notifying, so the count and binds RecyclerView asks
     * for next already see the new state.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetChanged();
        }
    };

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        // Set before swapCursor notifies anything; RecyclerView refuses to change stable ids once
        // the adapter has observers, and in the constructor it has none yet.
        setHasStableIds(true);
        swapCursor(cursor);
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        // Binding fails loudly instead of showing stale data: with an invalidated cursor
        // getItemCount is 0, so a bind request for position 0 throws here.
        if (!mDataValid || !mCursor.moveToPosition(position)) {
            throw new IllegalStateException("no cursor row at position " + position);
        }
        onBindViewHolder(viewHolder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mDataValid ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Reads the "_id" column index cached by swapCursor; with a 5-row cursor, position 3 moves
        // to row 3 and returns that row's _id, while an invalid cursor gives NO_ID.
        return mDataValid && mCursor.moveToPosition(position) ? mCursor.getLong(mRowIdColumn) : RecyclerView.NO_ID;
    }

    /**
     * Puts in a new cursor and returns the old one, which is not closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor again changes nothing and returns null, so a caller that
        // closes the returned cursor can't close the one still in use.
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null) {
            // Unregistered first so later changes on the old cursor no longer refresh this list.
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        mDataValid = newCursor != null;
        if (newCursor != null) {
            newCursor.registerDataSetObserver(mDataSetObserver);
            // Throws IllegalArgumentException when the cursor has no "_id" column.
            mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
        }
        notifyDataSetChanged();
        return oldCursor;
    }
}
