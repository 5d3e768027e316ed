/*
 * Shows a group's participants as a RecyclerView list, one row per PickerHolder with the contact's
 * photo, name and an admin label. onCreateViewHolder inflates a row, and the view holder looks up
 * its views once; onBindViewHolder then fills those views from the list entry at the given
 * position. The context, list, admin name and group id are set by the constructor and shared by
 * every bind. Taps and long presses on a row go through its holder to the ClickListener that the
 * last bind set on it.
 */
package com.rallanix.nanu.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.models.PickerHolder;
import com.rallanix.nanu.utils.mqtt.NanuMqtt;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.ParticipantsViewHolder> {
    /**
     * The constructor replaces this with the caller's list, so the row count follows that list's
     * size.
     */
    ArrayList<PickerHolder> mList = new ArrayList<PickerHolder>();
    Context ctx;
    String admin;
    long groupId;

    public ParticipantsAdapter(Context ctx, ArrayList<PickerHolder> list, String admin, long groupId) {
        this.ctx = ctx;
        this.mList = list;
        this.admin = admin;
        this.groupId = groupId;
    }

    @Override
    public ParticipantsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_participants, parent, false);
        ParticipantsViewHolder listUserHolder = new ParticipantsViewHolder(v);
        return listUserHolder;
    }

    @Override
    public void onBindViewHolder(ParticipantsViewHolder holder, int position) {
        final PickerHolder obj = mList.get(position);

        // Builds a URI from the contact id; for example, id 42 gives the contacts content URI
        // ending in /42, which Picasso loads as the avatar and replaces with empty_contact while
        // loading or on failure.
        Uri mUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, obj.getContactId());

        Picasso.with(ctx).load(mUri)
                .placeholder(R.drawable.empty_contact)
                .error(R.drawable.empty_contact)
                .into(holder.contactAvatar);

        holder.txtName.setText(obj.getContactName());

        // The admin is matched by an exact, case-sensitive name rather than an id. Both branches
        // set visibility because a recycled row may still show the label from an earlier
        // participant.
        if (obj.getContactName().equals(admin))
            holder.txtAdmin.setVisibility(View.VISIBLE);
        else
            holder.txtAdmin.setVisibility(View.GONE);

        holder.setClickListener(new ParticipantsViewHolder.ClickListener() {
            @Override
            public void onClick(View holder, int position, boolean isLongClick) {

            }
        });
    }

    private void deleteGroupMembers(long[] ids){
        try {
            // Any exception from the MQTT call is caught and only printed, so the caller gets no
            // failure signal.
            NanuMqtt.deleteMembers(ctx, groupId, ids);
        } catch (Exception err){
            err.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public static class ParticipantsViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private TextView txtName, txtAdmin;
        private ImageView contactAvatar;
        private ClickListener clickListener;

        public ParticipantsViewHolder(View itemView) {
            super(itemView);
            contactAvatar = (ImageView) itemView.findViewById(R.id.iv_contactImage);
            txtName = (TextView) itemView.findViewById(R.id.tv_name);
            txtAdmin = (TextView) itemView.findViewById(R.id.txtAdmin);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Relies on onBindViewHolder having set the listener before the row is tapped.
            clickListener.onClick(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getPosition(), true);
            // Returning true consumes the long press, so Android does not also deliver a plain
            // click.
            return true;
        }

        public void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public interface ClickListener {
            void onClick(View v, int position, boolean isLongClick);
        }
    }
}
