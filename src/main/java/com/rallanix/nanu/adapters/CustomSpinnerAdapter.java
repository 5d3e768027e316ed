package com.rallanix.nanu.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter whose last item is the hint ("select ..."): it is left out of the count, so
 * setSelection(getCount()) shows the hint and means nothing is chosen yet.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    public CustomSpinnerAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);
        setDropDownViewResource(resource);
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return count > 0 ? count - 1 : count;
    }
}
