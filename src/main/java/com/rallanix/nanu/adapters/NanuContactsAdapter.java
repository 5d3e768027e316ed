/*
 * Lists contacts as rows showing a name and a photo. The photo is loaded with Picasso from the
 * contacts provider URI for each contact id. A tap opens ContactDetailActivity with the bound
 * Contacts object passed as an extra, and long presses are consumed but do nothing.
 */
package com.rallanix.nanu.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.ContactDetailActivity;
import com.rallanix.nanu.models.Contacts;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class NanuContactsAdapter extends RecyclerView.Adapter<NanuContactsAdapter.DefaultViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's list, which is used as is.
     */
    List<Contacts> contactsList = new ArrayList<>();
    Context ctx;

    public NanuContactsAdapter(Context context, List<Contacts> list){
        ctx = context;
        contactsList = list;

    }

    public static class DefaultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        private ImageView mContactImage;
        private TextView mContactName;
        private ClickListener clickListener;

        public DefaultViewHolder(View v) {
            super(v);

            mContactImage = (ImageView)v.findViewById(R.id.iv_contactImage);
            mContactName = (TextView)v.findViewById(R.id.tv_name);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // onBindViewHolder sets a listener on every bind, so a bound row always has one.
            clickListener.onClick(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getPosition(), true);
            // Returning true consumes the long press, so no plain click follows it.
            return true;
        }

        public void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public interface ClickListener {
            void onClick(View v, int position, boolean isLongClick);
        }


    }


    @Override
    public DefaultViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contact_list_item, viewGroup, false);
        DefaultViewHolder vh = new DefaultViewHolder(v);
        return vh;


    }

    @Override
    public void onBindViewHolder(DefaultViewHolder viewHolder, int i) {

        final Contacts contacts = contactsList.get(i);
        viewHolder.mContactName.setText(contacts.getDisplayName());

        // Contact Photo
        final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contacts.getContactID());

        Picasso.with(ctx).
                load(contactUri).
                placeholder(R.drawable.empty_contact).
                error(R.drawable.empty_contact).
                into(viewHolder.mContactImage);


        // The listener captures the bound Contacts item directly instead of looking it up by
        // position at click time.
        viewHolder.setClickListener(new DefaultViewHolder.ClickListener() {
            @Override
            public void onClick(View v, int pos, boolean isLongClick) {

                if (!isLongClick) {

                    Intent i = new Intent(v.getContext(), ContactDetailActivity.class);
                    // putExtra accepts an object only as Serializable or Parcelable, so Contacts
                    // must be one of these for this call to compile.
                    i.putExtra("contactBundle", contacts);
                    v.getContext().startActivity(i);
                }

            }
        });

    }


    @Override
    public int getItemCount() {
        return contactsList.size();
    }


}
