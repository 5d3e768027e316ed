/*
 * Renders a list of LanguageList items as rows, each showing the item's name (parsed as HTML) in a
 * light typeface next to a fixed placeholder icon. getView inflates the row layout only when no
 * recycled view is offered. It keeps a ViewHolder in the view's tag so a recycled row gets its
 * holder back.
 */
package com.rallanix.nanu.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.models.LanguageList;

import java.util.List;

public class LanguageListAdapter extends ArrayAdapter<LanguageList> {

	private Activity activity;
	private List<LanguageList> items;
	private int row;
	private LanguageList objBean;
	private String fontPathLight = "fonts/HelveticaNeueLTStd-Lt.otf";
	private Typeface tfLight;


	public LanguageListAdapter(Activity act, int row, List<LanguageList> items) {
		super(act, row, items);

		this.activity = act;
		this.row = row;
		this.items = items;

		// The typeface is loaded from assets once, in the constructor, and every row shares it
		// instead of loading it on each getView call.
		tfLight = Typeface.createFromAsset(activity.getAssets(), fontPathLight);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(row, null);

			holder = new ViewHolder();
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}

		// A null list or a position past the end returns the row unfilled; e.g. position 3 with 3
		// items fails because 3 + 1 > 3.
		if ((items == null) || ((position + 1) > items.size()))
			return view;

		objBean = items.get(position);

		holder.settingsName = (TextView) view.findViewById(R.id.settingsName);
		holder.settingsIcon = (ImageView) view.findViewById(R.id.settingsIcon);


		holder.settingsName.setTypeface(tfLight);


		// A null, empty or whitespace-only name leaves the TextView's current text unchanged.
		if (holder.settingsName != null && null != objBean.getSettingsName()
				&& objBean.getSettingsName().trim().length() > 0) {
			
			holder.settingsName.setText(Html.fromHtml(objBean.getSettingsName()));
			
		}
		
		// Every row gets the same blank_logo drawable, whatever the item holds.
		holder.settingsIcon.setImageResource(R.drawable.blank_logo);

		return view;
	}



	public class ViewHolder {

		public TextView settingsName;
		public ImageView settingsIcon;

	}

}
