/*
 * Fills each call history row from a History item and styles it. The constructor loads a light
 * typeface from the app's assets once. getView then reuses or inflates a history_item view and
 * writes the name, number and date into it. It also picks the icon and the name colour from the
 * item's call type string. When either the name or the number is empty, the other one is shown in
 * its place, so a row with only one of them shows that value on both lines.
 */
package com.rallanix.nanu.ui.History;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallanix.nanu.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryListAdapter extends ArrayAdapter<History> {

   private Context context;
   private int row;
   public ArrayList<History> items;
   public ArrayList<History> filtered;
   private History objBean;
   private Activity activity;

   private String fontPathLight = "fonts/HelveticaNeueLTStd-Lt.otf";
   private Typeface tfLight;


   private boolean enableSections;
   private HashMap<String, Integer> alphaIndexer;
   private String[] sections = {};
   private static String previousSectionHeader = "";

   private Filter filter;
   private boolean isSearchingContact = false;


   /**
    * filtered is the list passed in, while items is a shallow clone taken now. getView reads the
    * adapter's current rows, as getCount counts them, so changes to the caller's list and the
    * filter reach it.
    */
   public HistoryListAdapter(Context context, int row, ArrayList<History> items) {
         super(context, row, items);
         this.filtered = items;
         this.items = (ArrayList<History>) items.clone();
         this.context = context;
         // Loaded once here and shared by every row, so getView does not read the font asset again
         // each time a row is drawn.
         tfLight = Typeface.createFromAsset(context.getAssets(), fontPathLight);

   }

    public View getView(int position, View convertView, ViewGroup parent) {

       View v = convertView;

       // Only a null convertView inflates history_item. A recycled view is reused as is, so any
       // view the list passes back must come from this layout for the findViewById lookups below
       // to find their views.
       if (v == null) {
          LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(R.layout.history_item, null);
       }

       History o = getItem(position);
       if (o != null) {

           TextView txtName = (TextView) v.findViewById(R.id.name);
           TextView txtPhonenumber = (TextView) v.findViewById(R.id.phonenumber);
           TextView txtDatetime = (TextView) v.findViewById(R.id.datetime);
           ImageView txtIcon = (ImageView) v.findViewById(R.id.icon);

           txtName.setTypeface(tfLight);
           txtPhonenumber.setTypeface(tfLight);
           txtDatetime.setTypeface(tfLight);

           String userName = o.getName();
           String userPhonenumber =  o.getPhoneNumber();
           // Example: name "" with number "6512345678" shows the number on both lines. Name
           // "Office" with number "" shows "Office" on both lines. If both are empty, both lines
           // stay empty.
           if (userPhonenumber.length() > 0) {
               if (userName.length() <= 0) userName = userPhonenumber;
           }
           else userPhonenumber = userName;

           txtName.setText(userName);
           txtPhonenumber.setText(userPhonenumber);
           txtDatetime.setText(o.getDateTime());

           // The icon depends on the call type string set when the history is read. A missed call
           // of either kind also turns the name red; other rows take the number's colour.
           txtName.setTextColor(txtPhonenumber.getTextColors());
           if (o.getCallType()=="app_incoming") txtIcon.setImageResource(R.drawable.app_incoming_icon);
           if (o.getCallType()=="app_outgoing") txtIcon.setImageResource(R.drawable.app_outgoing_icon);
           if (o.getCallType()=="app_missed")   {
               txtIcon.setImageResource(R.drawable.app_missed_icon);
               txtName.setTextColor(Color.RED);
           }
           if (o.getCallType()=="regular_incoming") txtIcon.setImageResource(R.drawable.regular_incoming_icon);
           if (o.getCallType()=="regular_outgoing") txtIcon.setImageResource(R.drawable.regular_outgoing_icon);
           if (o.getCallType()=="regular_missed")   {
               txtIcon.setImageResource(R.drawable.regular_missed_icon);
               txtName.setTextColor(Color.RED);
           }

        }

      return v;

     }



}
