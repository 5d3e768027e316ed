package com.rallanix.nanu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of stored push notifications: title, message and the date it arrived.
 */
public class NotificationHistoryAdapter extends ArrayAdapter<NotificationDBModel> {

	private final int row;

	public NotificationHistoryAdapter(Context context, int row, List<NotificationDBModel> items) {
		super(context, row, items);
		this.row = row;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(row, parent, false);
		}
		NotificationDBModel item = getItem(position);
		((TextView) view.findViewById(R.id.txtTitle)).setText(item.getMessageTitle());
		((TextView) view.findViewById(R.id.txtMessage)).setText(item.getMessage());
		((TextView) view.findViewById(R.id.datetime)).setText(item.getDate());
		return view;
	}
}
