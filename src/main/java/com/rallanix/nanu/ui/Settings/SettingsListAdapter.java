/*
 * Renders SettingsList beans into rows of the given layout, with each label drawn in a light
 * typeface loaded from assets. Rows are recycled through a ViewHolder kept in the view's tag. For
 * "subheader" beans, the icon is picked by comparing the label against a fixed chain of resource
 * strings and literals, with a blank logo as the fallback. "mainheader" beans get the blank logo,
 * and any other tag leaves the image untouched.
 */
package com.rallanix.nanu.ui.Settings;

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

import java.util.List;

public class SettingsListAdapter extends ArrayAdapter<SettingsList> {

    /**
     * Loaded once in the constructor into tfLight and shared by every row; the path is relative to
     * the app's assets folder.
     */
    private String fontPathLight = "fonts/HelveticaNeueLTStd-Lt.otf";
    private Typeface tfLight;
    /**
     * The same list is given to the superclass, and getView reads it directly for bounds and
     * items.
     */
    private List<SettingsList> items;
    private int row;
    private Activity activity;

    public SettingsListAdapter(Activity act, int row, List<SettingsList> items) {
        super(act, row, items);
        activity = act;
        this.row = row;
        this.items = items;
        tfLight = Typeface.createFromAsset(activity.getAssets(), fontPathLight);
    }

    /**
     * Kept in the row's tag so recycled rows reuse it, although its fields are looked up again on
     * every getView call.
     */
    public class ViewHolder {
        public TextView settingsName;
        public ImageView settingsIcon;
    }

    /**
     * Holds the bean of the latest getView call; it is a field rather than a local, and it is
     * overwritten for each row.
     */
    private SettingsList objBean;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder;

        // Inflates only when no recycled view is offered. The null parent means the row root's
        // layout params are not resolved against the list.
        if (view == null) {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(row, null);

            holder = new ViewHolder();
            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();

        // Out-of-range positions return the view unfilled: in a two-item list, position 2 gives 3
        // > 2.
        if ((items == null) || ((position + 1) > items.size()))
            return view;

        objBean = items.get(position);

        holder.settingsName = (TextView) view.findViewById(R.id.settingsName);
        holder.settingsIcon = (ImageView) view.findViewById(R.id.settingsIcon);

        holder.settingsName.setTypeface(tfLight);

        // A blank or whitespace-only label keeps whatever text the view already had. Other labels
        // are parsed as HTML, so markup in a label renders.
        if (holder.settingsName != null && objBean.getSettingsName() != null
                && objBean.getSettingsName().trim().length() > 0)
        {
            holder.settingsName.setText(Html.fromHtml(objBean.getSettingsName()));
        }

        // The icon tag must be non-null, since equals is called on it.
        if (objBean.getSettingsIcon().equals("subheader")){

            // The first match wins. Resource labels match only when getText returns a plain
            // String, because String.equals with any other CharSequence is false.
            if (objBean.getSettingsName().equals(view.getResources().getText(R.string.more_myfreeminutes)) ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_freemin);
            }else if (objBean.getSettingsName().equals("my profile") ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_profile);
            }else if (objBean.getSettingsName().equals("my favourites") ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_favorites);
            }else if (objBean.getSettingsName().equals("survey") ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_profile);
            }else if (objBean.getSettingsName().equals(view.getResources().getText(R.string.more_settings)) ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_settings);
            }else if (objBean.getSettingsName().equals(view.getResources().getText(R.string.more_about)) ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_about);
            }else if (objBean.getSettingsName().equals("twitter") ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_twitter);
            }else if (objBean.getSettingsName().equals("facebook") ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_facebook);
            }else if (objBean.getSettingsName().equals("message") ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_message);
            }else if (objBean.getSettingsName().equals("email") ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_email);
            }else if (objBean.getSettingsName().equals(view.getResources().getText(R.string.more_share)) ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_share);
            }else if (objBean.getSettingsName().equals("reset password") ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_inboundredirect);
            }
            else if (objBean.getSettingsName().equals(view.getResources().getText(R.string.more_deactivateaccount))  ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_deactivate);
            }else if (objBean.getSettingsName().equals(view.getResources().getText(R.string.more_myaccount)) ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_account);
            }else if (objBean.getSettingsName().equals("free inbound redirect") ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_inboundredirect);
            }else if (objBean.getSettingsName().equals(view.getResources().getText(R.string.more_notifications)) ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_notifications);
            }else if (objBean.getSettingsName().equals("privacy policy") ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_privacy);
            }else if (objBean.getSettingsName().equals(view.getResources().getText(R.string.more_legalstuff)) ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_privacy);
            }else if (objBean.getSettingsName().equals(view.getResources().getText(R.string.more_language)) ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_language);
            }else if (objBean.getSettingsName().equals("terms of use") ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_about);
            }else if (objBean.getSettingsName().equals(view.getResources().getText(R.string.more_diagnostic)) ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_diagnostic);
            }else if (objBean.getSettingsName().equals(view.getResources().getText(R.string.more_rate)) ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_rate);
            }else if (objBean.getSettingsName().equals(view.getResources().getText(R.string.more_feedback)) ) {
                holder.settingsIcon.setImageResource(R.drawable.settings_feedback);
            }
            else {
                // A subheader whose label matches none of the names gets the blank logo.
                holder.settingsIcon.setImageResource(R.drawable.blank_logo);
            }

        }else if (objBean.getSettingsIcon().equals("mainheader")){

            //  if header, display logo icon
            holder.settingsIcon.setImageResource(R.drawable.blank_logo);
        }
        // Any tag other than the two handled ones leaves the image view as it was, including an
        // image left over from a recycled row.
        return view;
    }
}
