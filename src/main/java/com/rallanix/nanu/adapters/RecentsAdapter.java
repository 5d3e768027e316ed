/*
 * Shows recent messages and calls in a RecyclerView. getItemViewType hands each row's recent type
 * to onCreateViewHolder, which inflates the message layout (holder kind 0) or the shared call
 * layout (holder kind 1). onBindViewHolder then fills the name and detail text, and for calls
 * loads a status icon through Picasso. Holders pass taps and long taps, with the row position, to
 * an optional ClickListener.
 */
package com.rallanix.nanu.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.models.Recents;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class RecentsAdapter extends RecyclerView.Adapter<RecentsAdapter.RecentViewHolder> {


    /**
     * Holds the caller's list itself, not a copy, so the constructor replaces this initial
     * ArrayList; rows read it at bind time, so changes show only after the adapter is notified.
     */
    List<Recents> mList = new ArrayList<Recents>();

    /**
     * Context that Picasso uses to load the call status icons.
     */
    Context ctx;

    public RecentsAdapter(List<Recents> mList, Context ctx) {
        this.mList = mList;
        this.ctx = ctx;
    }


    @Override
    public RecentsAdapter.RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecentsAdapter.RecentViewHolder vh;

        View v;


        // getItemViewType returns the recent type, so viewType is that type
        // Both call kinds build holder type 1, so the status icon gets looked up. Type 0 and
        // unknown types leave it null.
        switch (viewType) {

            case Recents.TYPE_MESSAGE:

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recents_list_item_message, parent, false);
                // Holder kind 0 skips the status icon lookup, so mRecentStatusIcon stays null for
                // message rows.
                vh = new RecentsAdapter.RecentViewHolder(v,0);

                break;

            case Recents.TYPE_INCOMING_CALL:

            case Recents.TYPE_OUTGOING_CALL:

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recents_list_item_call, parent, false);
                vh = new RecentsAdapter.RecentViewHolder(v,1);
                break;

            default:

                // Unknown types also get the message layout, and onBindViewHolder matches no case
                // for them, so nothing is bound.
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recents_list_item_message, parent, false);
                vh = new RecentsAdapter.RecentViewHolder(v,0);

        }


        return vh;
    }

    @Override
    public void onBindViewHolder(RecentsAdapter.RecentViewHolder holder, int position) {

        Recents recents = mList.get(position);

        int mType = recents.getRecentType();
        switch (mType) {

            case Recents.TYPE_MESSAGE:

                holder.mRecentName.setText(recents.getRecentName());
                // Message rows show this fixed sentence as the detail rather than data from the
                // Recents item.
                holder.mRecentDetail.setText("Lorem ipsum dolor sit amet, consectetur adipiscing elit.");

                break;

            case Recents.TYPE_INCOMING_CALL:

                // Only call rows touch mRecentStatusIcon, which is set only in holders built with
                // kind 1.
                Picasso.with(ctx).load(R.drawable.icon_incoming_call).into(holder.mRecentStatusIcon);

                holder.mRecentName.setText(recents.getRecentName());

                holder.mRecentDetail.setText("Incoming Call");

                break;

            case Recents.TYPE_OUTGOING_CALL:

                Picasso.with(ctx).load(R.drawable.icon_outgoing_call).into(holder.mRecentStatusIcon);

                holder.mRecentName.setText(recents.getRecentName());

                holder.mRecentDetail.setText("Outgoing Call");


                break;


        }


    }

    @Override
    public int getItemCount() {
        return mList.size();
    }


    /**
     * Returning the recent type lets holders be shared only among rows of the same type, and
     * onCreateViewHolder can treat the view type as the recent type.
     */
    @Override
    public int getItemViewType(int position) {
        return mList.get(position).getRecentType();
    }

    /**
     * viewType here is the holder kind (0 message, 1 call), not the adapter's view type.
     */
    public static class RecentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private RecentViewHolder.ClickListener clickListener;

        private ImageView mRecentStatusIcon;
        private ImageView mAvatar;
        private TextView mRecentName;
        private TextView mRecentDetail;

        /**
         * Every kind looks up avatar, name and detail, so a layout lacking imvRecentAvatar,
         * txtName or txtDetails leaves that field null.
         */
        public RecentViewHolder(View v, int viewType) {

            super(v);

            if (viewType == 2 || viewType == 1)
                this.mRecentStatusIcon = (ImageView) itemView.findViewById(R.id.imgCallStatusIcon);

            this.mAvatar = (ImageView) itemView.findViewById(R.id.imvRecentAvatar);

            this.mRecentName = (TextView) itemView.findViewById(R.id.txtName);

            this.mRecentDetail = (TextView) itemView.findViewById(R.id.txtDetails);

            // The whole row is the click target, and both handlers route through clickListener.
            itemView.setOnClickListener(this);

            itemView.setOnLongClickListener(this);


        }

        @Override
        public void onClick(View v) {
            // With no listener set, a tap does nothing.
            if (clickListener != null)
                clickListener.onClick(v, this.getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {

            if (clickListener != null)
                clickListener.onClick(v, this.getPosition(), true);

            // Returning true consumes the long press, so a plain click is not also delivered after
            // it.
            return true;

        }

        public void setClickListener(RecentViewHolder.ClickListener clickListener) {
            this.clickListener = clickListener;
        }


        /**
         * Receives the row view, its position and whether the tap was a long press.
         */
        public interface ClickListener {
            void onClick(View v, int position, boolean isLongClick);
        }
    }

}
