package com.rallanix.nanu.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallanix.nanu.R;

/**
 * Spinner Adapter
 */
public class CountryDialpadAdapter extends ArrayAdapter<String> {
    /**
     * Each entry is comma-separated: field 0 is the dial code, field 2 the country name and field
     * 3 a drawable name. For example, "1,x,Canada,ca" shows "+1" and "Canada" with drawable "ca".
     */
    String[] countryInnerArray;
    Context context;

    public CountryDialpadAdapter(Context context, int textViewResourceId, String[] countryInputArray) {
        super(context, textViewResourceId, countryInputArray);

        this.context = context;
        countryInnerArray = countryInputArray;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getDropdownCustomView(position, cnvtView, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getLabelCustomView(pos, cnvtView, prnt);
    }

    /**
     * Inflates a fresh row on every call and ignores convertView. Only the dial code is shown.
     * Entries with fewer than three fields throw here.
     */
    public View getLabelCustomView(int position, View convertView, ViewGroup parent) {
        // Inflating the layout for the spinner
        View row = LayoutInflater.from(context).inflate(R.layout.spinner_country_dialpad, parent, false);
        // Get Countries name by index id
        String[] info = countryInnerArray[position].split(",");
        String countryName = info[2];
        String countryCode = "+" + info[0];

        TextView labelCountryCode = (TextView) row.findViewById(R.id.countryCode);

        labelCountryCode.setText(countryCode);

        return row;
    }

    public View getDropdownCustomView(int position, View convertView, ViewGroup parent) {
        CountryVH viewHolder = null;

        // Check for an existing view that previously displayed this
        // view-type so that we may reuse it
        if (convertView == null) {
            // Inflating the layout for the spinner
            convertView = LayoutInflater.from(context).inflate(R.layout.spinner_country, parent, false);
            // Construct a viewHolder object that we'll use shortly
            viewHolder = new CountryVH();
            viewHolder.labelCountry = (TextView) convertView.findViewById(R.id.country);
            viewHolder.labelCountryCode = (TextView) convertView.findViewById(R.id.countryCode);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(viewHolder);
        } else {
            // Reuse the old viewHolder
            viewHolder = (CountryVH) convertView.getTag();
        }

        // Get Countries name by index id
        String[] info = countryInnerArray[position].split(",");
        String countryName = info[2];
        String countryCode = "+" + info[0];

        viewHolder.labelCountry.setText(countryName);
        viewHolder.labelCountryCode.setText(countryCode);

        Drawable d = null;

        try {
            // Look up the flag drawable named in field 3.
            String country_flag = info[3].toString();
            // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws. The
            // catch leaves d null, so the row shows no flag.
            int id = context.getResources().getIdentifier(country_flag, "drawable", context.getPackageName());
            d = context.getResources().getDrawable(id);
        } catch (Exception err) {
            err.printStackTrace();
        }

        if (d != null)
            viewHolder.icon.setImageDrawable(d);
        else
            viewHolder.icon.setImageDrawable(null);
        return convertView;
    }

    public static class CountryVH {
        public TextView labelCountry;
        public TextView labelCountryCode;

        ImageView icon;
    }
}
