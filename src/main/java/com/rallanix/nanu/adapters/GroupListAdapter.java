/*
 * Shows the contacts picked for a group in a RecyclerView, each row with a name, a contact photo
 * loaded by Picasso and a close icon that removes the row. The adapter holds the caller's own
 * list, not a copy, so a removal also shrinks that list. A DeleteItemCallBack given through
 * setCallback receives the removed contact's id and name before the item leaves the list.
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.DefaultViewHolder> {

    /**
     * Overwritten by the constructor, so the caller's list is shared and must not be null.
     */
    List<PickerHolder> mList=new ArrayList<>();
    Context ctx;
    DeleteItemCallBack deleteItemCallBack;
    public GroupListAdapter(List<PickerHolder> mList,Context ctx){

        this.mList = mList;
        this.ctx=ctx;

    }

    /**
     * Finds the row's views once per inflated layout, so binding does no lookups. Both click
     * methods forward to clickListener, with the boolean telling a long press from a tap.
     */
    public static class DefaultViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener,
            View.OnLongClickListener {

        private ImageView mContactImage,
                          mSecondaryImage;
                public TextView mContactName;
        private ClickListener clickListener;

        public DefaultViewHolder(View itemView) {
            super(itemView);
            mContactImage=(ImageView)itemView.findViewById(R.id.iv_contactImage);
            mContactName=(TextView)itemView.findViewById(R.id.tv_name);
            mSecondaryImage=(ImageView)itemView.findViewById(R.id.imvNanuIndicator);
        }

        @Override
        public void onClick(View v) {

            clickListener.onClick(v, getPosition(), false);

        }

        @Override
        public boolean onLongClick(View v) {

            clickListener.onClick(v, getPosition(), true);
            // Returning true consumes the long press, so no tap follows it.
            return true;
        }


        public void setClickListener(ClickListener clickListener){

            this.clickListener=clickListener;
        }

        public interface ClickListener{

            void onClick(View v,int position,boolean isLongClick);
        }
    }



    @Override
    public DefaultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, null);

        DefaultViewHolder viewHolder = new DefaultViewHolder(itemLayoutView);

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final DefaultViewHolder holder, final int position) {

        holder.mContactName.setText(mList.get(position).getContactName());
        holder.mSecondaryImage.setImageResource(R.drawable.ic_nanu_close);
        // A new listener is set on each bind, so a recycled holder never keeps the previous row's
        // handler.
        holder.mSecondaryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                            //listener to inform the activity that an item has been removed.
                        int pos = holder.getAdapterPosition();
                        // The position is read at click time because earlier removals shift later
                        // rows. NO_POSITION means the holder no longer shows an item, so the click
                        // is ignored.
                        if (pos == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // The callback runs before the removal because it reads the item from the
                        // list. For example, with three rows and a tap on the second, pos is 1,
                        // the callback gets item 1, and then the third row moves up to index 1.
                        if (deleteItemCallBack != null) {
                            deleteItemCallBack.returnToList(mList.get(pos).getContactId(), mList.get(pos).getContactName());
                        }
                        //removing the deleted contact from the list
                        mList.remove(pos);

                        //update the view
                        GroupListAdapter.this.notifyDataSetChanged();
                    }


        });

        //Get contact image via contact id
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mList.get(position).getContactId());
        // Picasso shows empty_contact while loading and if the load fails.
        Picasso.with(ctx)
                .load(contactUri)
                .placeholder(R.drawable.empty_contact)
                .error(R.drawable.empty_contact)
                .into(holder.mContactImage);





    }
    @Override
    public int getItemCount() {
        return mList.size();
    }


    //interface to inform the activity that a contact was removed from the list.
    public interface DeleteItemCallBack{
        /**
         * Called here with the contact id as the first argument.
         */
        void returnToList(int pos,String personName);
    }




    public void setCallback(final DeleteItemCallBack callback){
        // A null callback is ignored, so once a callback is set it cannot be cleared here.
        if(callback!=null){
            deleteItemCallBack=callback;

        }
    }

}
