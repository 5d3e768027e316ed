/*
 * Renders the messages of one conversation in a RecyclerView. Each message's own type chooses
 * between two row layouts, through getItemViewType and onCreateViewHolder. Binding sets the body,
 * localizing the English auto-reply, then the date text and a status icon chosen by the status
 * code. Holders can forward clicks to an optional MessageClickListener, and nothing happens while
 * none is set.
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
import com.rallanix.nanu.interfaces.MessageClickListener;
import com.rallanix.nanu.models.Messages;

import java.util.List;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessagesViewHolder> {


    private List<Messages> messageItemList;
    private Context ctx;
    private ViewGroup viewGroup;

    public MessagesAdapter(Context ctx, List<Messages> messageItemList){
        this.ctx = ctx;
        this.messageItemList = messageItemList;

    }


    @Override
    public MessagesViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        MessagesViewHolder viewHolder = null;

        View v;
        // viewType comes from getItemViewType, which is the message's own type. 2 picks the
        // "other" layout, while 1 and any other value use the "self" layout with holder type 1.
        if(viewType == 2) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_item_other, viewGroup, false);
            viewHolder = new MessagesViewHolder(v, 2);
        }else if(viewType == 1) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_item_self, viewGroup, false);
            viewHolder = new MessagesViewHolder(v, 1);
        }else {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_item_self, viewGroup, false);
            viewHolder = new MessagesViewHolder(v, 1);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MessagesViewHolder holder, int position) {

        if(messageItemList != null){

            Messages messageItem = messageItemList.get(position);

            if(messageItem.getMessage_body() != null){

                String messageBody = messageItem.getMessage_body();

                // This check includes the trailing period, unlike the inbox preview check. When it
                // matches, the whole body is replaced by message_autoreply.
                if(messageBody.contains("The person you have sent a message to does not have nanu v2 yet.")) {
                    if(ctx != null) {
                        try {
                            messageBody = ctx.getString(R.string.message_autoreply);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }

                holder.txtMessageBody.setText(messageBody);
            }

            if(messageItem.getMessage_date() != null){

                //Set Date string
                try{

                    // The date view may be missing from a layout, so it is null-checked before
                    // use.
                    if(holder.txtMessageDate != null) {
                        holder.txtMessageDate.setText(messageItem.getMessage_date());
                    }


                }catch(Exception err){

                    err.printStackTrace();
                }
            }

            //Set the message status icon
            if(holder.imvMessageStatus != null) {
                // The icon is made visible first because codes 102 and 103 hide it. A recycled
                // holder must get it back for other codes.
                holder.imvMessageStatus.setVisibility(View.VISIBLE);
            }
            // Status 100 shows the pending drawable. 101 and any unlisted value show the sent
            // drawable.
            switch(messageItem.getMessage_status()) {
                case 100: {
                    try{
                        if(holder.imvMessageStatus != null) {
                            holder.imvMessageStatus.setImageResource(R.drawable.message_status_pending);
                        }
                    }catch(Exception err){

                        err.printStackTrace();
                    }
                    break;
                }
                case 101:{
                    try{

                        if(holder.imvMessageStatus != null) {
                            holder.imvMessageStatus.setImageResource(R.drawable.message_status_sent);
                        }

                    }catch(Exception err){
                        err.printStackTrace();
                    }
                    break;
                }
                // 102 and 103 share this branch and leave the icon invisible, so it still takes up
                // its space.
                case 102:
                case 103:{
                    holder.imvMessageStatus.setVisibility(View.INVISIBLE);
                    break;
                }
                default: {
                    try{

                        if(holder.imvMessageStatus != null) {
                            holder.imvMessageStatus.setImageResource(R.drawable.message_status_sent);
                        }

                    }catch(Exception err){
                        err.printStackTrace();
                    }
                    break;
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        return messageItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // This falls back to 1 when there is no list, which gives the self layout.
        int messageType =  1;

        if(messageItemList != null){

            Messages messageItem = messageItemList.get(position);
            messageType = messageItem.getMessage_type();

        }

        return messageType;
    }


    public class MessagesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        private MessageClickListener clickListener;

        private TextView txtMessageBody;
        private TextView txtMessageDate;
        private ImageView imvMessageStatus;

        /**
         * viewType does not change anything here. Both layouts are read through the same three
         * ids, because the switch has only a default branch.
         */
        public MessagesViewHolder(View itemView, int viewType) {
            super(itemView);


            switch(viewType){

                default: {
                    txtMessageBody = (TextView) itemView.findViewById(R.id.txtMessageBody);
                    txtMessageDate = (TextView) itemView.findViewById(R.id.txtMessageDate);
                    imvMessageStatus = (ImageView) itemView.findViewById(R.id.imvMessageStatus);
                    break;
                }
            }


        }

        @Override
        public void onClick(View v) {

            // The click does nothing while no listener is set. Exceptions thrown by the listener
            // are printed and swallowed.
            if(clickListener != null){
                try{
                    clickListener.onClick(v, getPosition(), false);
                }catch(Exception err){
                    err.printStackTrace();
                }
            }

        }

        @Override
        public boolean onLongClick(View v) {

            if(clickListener != null){
                try{
                    clickListener.onClick(v, getPosition(), true);
                }catch(Exception err){
                    err.printStackTrace();
                }
            }

            // The long press is consumed even when no listener is set.
            return true;
        }

        public void setClickListener(MessageClickListener clickListener) {
            this.clickListener = clickListener;
        }


    }
}
