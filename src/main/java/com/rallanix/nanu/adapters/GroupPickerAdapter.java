/*
 * Lists contacts for choosing group members, each row with a photo, a name and a checkbox. The
 * checkbox state is kept in the PickerHolder items of the caller's own list, so the caller reads
 * the choices from that list. Ticking the box or tapping anywhere on the row toggles the selection
 * and writes it back to the item; long presses change nothing.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.models.PickerHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GroupPickerAdapter extends RecyclerView.Adapter<GroupPickerAdapter.DefaultViewHolder> {

    List<PickerHolder> mList=new ArrayList<>();

    Context ctx;

    public GroupPickerAdapter(List<PickerHolder> mList,Context ctx){

        this.mList = mList;
        this.ctx=ctx;

    }

    /**
     * Registers itself for the row's clicks and long clicks and forwards both to the ClickListener
     * set during binding, with the holder's position.
     */
    public static class DefaultViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener,
            View.OnLongClickListener {

        private ImageView mContactImage;
                public TextView mContactName;
        public CheckBox mCheckBox;

        private ClickListener clickListener;

        public DefaultViewHolder(View itemView) {
            super(itemView);
            mContactImage=(ImageView)itemView.findViewById(R.id.iv_contactImage);
            mContactName=(TextView)itemView.findViewById(R.id.tv_name);
            mCheckBox=(CheckBox)itemView.findViewById(R.id.checkBox);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {

            clickListener.onClick(v, getPosition(), false);

        }

        @Override
        public boolean onLongClick(View v) {

            clickListener.onClick(v, getPosition(), true);
            // The long press is consumed, so the tap handler does not also toggle the box.
            return true;
        }




        public void setClickListener(ClickListener clickListener){

            this.clickListener=clickListener;
        }

        public interface ClickListener{

            void onClick(View v, int position, boolean isLongClick);

        }
    }

    @Override
    public DefaultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.picker_group_members, null);


        DefaultViewHolder viewHolder = new DefaultViewHolder(itemLayoutView);

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final DefaultViewHolder holder, final int pos) {

        //Get contact image via contact id
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mList.get(pos).getContactId());
        Picasso.with(ctx)
                .load(contactUri)
                .placeholder(R.drawable.empty_contact)
                .error(R.drawable.empty_contact)
                .into(holder.mContactImage);
        holder.mContactName.setText(mList.get(pos).getContactName());
        holder.mCheckBox.setChecked(mList.get(pos).isChecked());
        // Tagging the box with its item lets the click handler update the object the box was last
        // bound to.
        holder.mCheckBox.setTag(mList.get(pos));

        // A user tap has already flipped the box when this runs, so the new state is copied into
        // the model.
        holder.mCheckBox.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                PickerHolder listItem = (PickerHolder) cb.getTag();
                listItem.setIsChecked(cb.isChecked());
                mList.get(pos).setIsChecked(cb.isChecked());
            }
        });


        // Replaced on every bind so the handler always acts on this holder's current box. The
        // handler's pos is the position passed in at click time, which shadows the bound one.
        holder.setClickListener(new DefaultViewHolder.ClickListener() {
            @Override
            public void onClick(View v, int pos, boolean isLongClick) {
                if (!isLongClick){


                    if (holder.mCheckBox.isChecked()) {
                        //unselect the box
                        holder.mCheckBox.setChecked(false);
                    } else {
                        //select the box
                        holder.mCheckBox.setChecked(true);
                    }

                    // Calling setChecked from code does not fire the checkbox's click listener, so
                    // the model is updated here as well. For example, a tap on an unticked row
                    // ticks the box and marks the item at that position as checked.
                    mList.get(pos).setIsChecked(holder.mCheckBox.isChecked());

                }
            }

        });




        }





    @Override
    public int getItemCount() {
        return mList.size();
    }




}
