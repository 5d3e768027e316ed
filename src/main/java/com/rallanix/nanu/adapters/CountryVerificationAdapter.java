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
public class CountryVerificationAdapter extends ArrayAdapter<String> {
    /**
     * Entries use the same comma layout as CountryDialpadAdapter: field 0 is the dial code, field
     * 2 the name and field 3 the flag drawable name.
     */
    String[] countryInnerArray;
    Context context;

    public CountryVerificationAdapter(Context context, int textViewResourceId, String[] countryInputArray) {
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
     * A new row is inflated on every call. The collapsed spinner shows the country name, which is
     * set into the countryCode view.
     */
    public View getLabelCustomView(int position, View convertView, ViewGroup parent) {
        // Inflating the layout for the spinner
        View row = LayoutInflater.from(context).inflate(R.layout.spinner_country_verification, parent, false);
        // Get Countries name by index id
        String[] info = countryInnerArray[position].split(",");
        String countryName = info[2];
        String countryCode = "+" + info[1];

        TextView labelCountryCode = (TextView) row.findViewById(R.id.countryCode);

        labelCountryCode.setText(countryName);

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
            // Looked up for each new row; nothing in this adapter sets its text.
            viewHolder.lblHeader = (TextView) convertView.findViewById(R.id.lblHeader);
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
        // The drop-down shows field 0 as "+code", for example "+1" for "1,x,Canada,ca".
        String countryName = info[2];
        String countryCode = "+" + info[0];

        viewHolder.labelCountry.setText(countryName);
        viewHolder.labelCountryCode.setText(countryCode);

        Drawable d = null;

        try {
            // Look up the flag drawable named in field 3.
            String country_flag = info[3].toString();
            // An unknown name gives id 0, and getDrawable then throws. The exception is only
            // logged, and the row is shown without a flag.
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
        public TextView lblHeader;
        public TextView labelCountry;
        public TextView labelCountryCode;

        ImageView icon;
    }
}
