/*
 * Binds inbox threads to RecyclerView rows, turning each InboxItem into an avatar, a name, a
 * localized preview and a date. Items with category 41 are handled as groups: they get a fixed
 * image, their name is fetched over NanuMqtt when it is missing, and they open
 * GroupMessageActivity. Items with category 40 open MessageActivity and have their name looked up
 * in the phone contacts. Taps and long presses read mList by the row's position at click time. The
 * delete dialogs change the database and also remove items from mList, which is the same list
 * object the caller passed in. One deleteDialog field is shared by both dialogs, so building a new
 * dialog hides the previous one first.
 */
package com.rallanix.nanu.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.GroupMessageActivity;
import com.rallanix.nanu.activities.MessageActivity;
import com.rallanix.nanu.database.GroupMessageSQLiteHelper;
import com.rallanix.nanu.database.MessagingSQLiteHelper;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.interfaces.OnGroupRequestNameListener;
import com.rallanix.nanu.models.Contacts;
import com.rallanix.nanu.models.InboxItem;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.Utils;
import com.rallanix.nanu.utils.mqtt.NanuMqtt;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.InboxViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's list, so removals made here also
     * change the caller's list.
     */
    List<InboxItem> mList = new ArrayList<>();

    Context ctx;
    /**
     * Thread deletion, group-name saving and the name refresh in queryAdapter all go through this
     * messaging helper.
     */
    MessagingSQLiteHelper db;
    GroupMessageSQLiteHelper db_groups;
    RecentsSQLiteHelper db_recents;


    /**
     * All three database helpers are opened here. The same ctx is used later for Picasso, string
     * lookups, building dialogs and starting activities.
     */
    public InboxAdapter(Context ctx, List<InboxItem> mList){
        this.ctx = ctx;
        this.mList = mList;

        db = new MessagingSQLiteHelper(ctx);
        db_groups = new GroupMessageSQLiteHelper(ctx);
        db_recents = new RecentsSQLiteHelper(ctx);
    }


    @Override
    public InboxViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // only so the layout params resolve.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.inbox_list_item, viewGroup, false);
        InboxViewHolder viewHolder = new InboxViewHolder(v);

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final InboxViewHolder holder, int i) {
        final InboxItem inboxItem = mList.get(i);
        // The URI is built from the contact id. Picasso loads the contact's photo from it, and
        // shows empty_contact both while loading and when loading fails.
        final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, inboxItem.getmContactId());

        // Set the icon
        if(inboxItem.getMessage_category() == 41){

            // Category 41 rows always get the fixed group image. The same test of 41 later decides
            // how the name is found and which screen a tap opens.
            holder.contactAvatar.setImageResource(R.drawable.group_image);
        }else{

            Picasso.with(ctx).
                    load(contactUri).
                    placeholder(R.drawable.empty_contact).
                    error(R.drawable.empty_contact).
                    into(holder.contactAvatar);
        }

        // Set the Name
        holder.contactName.setText(inboxItem.getmContactName());

        //Check if display name is equal to group_id
        //Send a request to server for group name
        if(inboxItem.getMessage_category() == 41){
            // A group whose stored name is just its id written as text has no real name yet. For
            // example, id 123 with group_name "123" sends a name request.
            if(String.valueOf(inboxItem.getmMessageId()).equals(inboxItem.getGroup_name())){

                // The model is updated inside the callback, so any later rebind shows the new name
                // even if this holder now belongs to another row.
                NanuMqtt.requestGroupName(ctx, inboxItem.getmMessageId(), new OnGroupRequestNameListener() {

                    @Override
                    public void onGroupNameRequestCompleted(final String groupID, final String gName) {

                        inboxItem.setmContactName(gName);
                        inboxItem.setGroup_name(gName);

                        // The name arrives through a callback, so the view update, database write
                        // and notify are posted to the main thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                holder.contactName.setText(gName);
                                // The name is saved under the groupID that comes back with the
                                // reply, so a later load already has the real name.
                                db.updateMessageGroupName(groupID, gName);
                                // The captured holder may have been rebound to another item by the
                                // time the reply arrives. A full refresh rebinds every row from
                                // mList, so each row shows its own name again.
                                notifyDataSetChanged();
                            }
                        });

                    }
                });

            }

            // This covers the second missing-name case, an empty name; a null name also lands here
            // because setText(null) shows "". The id's text is never empty, so this check and the
            // one above cannot both hold, and at most one request goes out per bind.
            if(holder.contactName.getText().toString().equals("")){

                NanuMqtt.requestGroupName(ctx, inboxItem.getmMessageId(), new OnGroupRequestNameListener() {

                    @Override
                    public void onGroupNameRequestCompleted(final String groupID, final String gName) {

                        inboxItem.setmContactName(gName);
                        inboxItem.setGroup_name(gName);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                holder.contactName.setText(gName);
                                db.updateMessageGroupName(groupID, gName);
                                notifyDataSetChanged();
                            }
                        });

                    }
                });

            }

        }else{
            // This individual has no name. We will thus search for them by their number
            if(inboxItem.getMessage_category() == 40){

                // A name equal to the number (case ignored), or an empty name, means no saved
                // name. The phone contacts are searched by number, and a match replaces both the
                // model's name and the row text. With no match, the row keeps showing what was
                // stored.
                if(inboxItem.getmContactName().equalsIgnoreCase(inboxItem.getmContactNumber()) ||
                        inboxItem.getmContactName().equals("")){

                    Contacts temp = Utils.SearchContact(ctx, inboxItem.getmContactNumber());

                    if(temp != null){

                        inboxItem.setmContactName(temp.getDisplayName());
                        holder.contactName.setText(temp.getDisplayName());
                    }
                }

            }


        }


        // Set the date
        String messageDate = "";

        // If formatting fails, the stack trace is printed and the date is left empty, so the row
        // still binds.
        try{
            messageDate = InboxItem.getDateTime(ctx,inboxItem.getmDate());
        }catch(IllegalArgumentException err){
            err.printStackTrace();
        }catch (Exception err){
            err.printStackTrace();
        }
        holder.messageDate.setText(messageDate);

        // Each block below tests the body as changed by the blocks before it. A body that matches
        // none of them is shown as stored.
        String messageBody = inboxItem.getmMessage();

        //AUTO REPLIES
        if(messageBody != null && messageBody.contains("The person you have sent a message to does not have nanu v2 yet")) {
            // contains() matches the English auto-reply anywhere in the body, and the whole body
            // is then swapped for the localized message_autoreply.
            if(ctx != null) {
                try {
                    messageBody = ctx.getString(R.string.message_autoreply);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }

        // GROUP MESSAGE CREATION
        if(messageBody!=null) {
            // For example, "group Friends created" becomes "Friends", which replaces "xx" in the
            // group_created string. Only a body of that form takes this path.
            if (messageBody.startsWith("group ")
                    && messageBody.endsWith(" created"))
            {
                String groupName = messageBody;
                groupName = groupName.replace("group ", "");
                groupName = groupName.replace(" created", "");
                if(ctx != null) {
                    messageBody = ctx.getString(R.string.group_created).replace("xx", groupName);
                }
            }
        }

        //GROUP MESSAGE LEAVING
        if(messageBody!=null) {
            // The exact text gets the user's own "left" string. Any other body containing the
            // phrase is read as "<member> left the group": for example, "Ann left the group" gives
            // member "Ann", which replaces "xx" in left_group.
            if (messageBody.equals("you left the group")) {
                if(ctx != null) {
                    messageBody = ctx.getString(R.string.you_left_group);
                }
            }else if(messageBody.contains("left the group")){
                String groupMember = messageBody;
                groupMember = groupMember.replace(" left the group", "");
                if(ctx != null) {
                    messageBody = ctx.getString(R.string.left_group).replace("xx", groupMember);
                }
            }
        }

        //GROUP MESSAGE REMOVING MEMBER
        if(messageBody!=null) {
            // This works like the leaving block: the exact sentence maps to
            // you_are_removed_from_group. "Bob removed from the group" gives "Bob", which goes
            // into removed_from_group.
            if (messageBody.equals("you are removed from the group")) {
                if(ctx != null) {
                    messageBody = ctx.getString(R.string.you_are_removed_from_group);
                }
            }else if(messageBody.contains("removed from the group")){
                String groupMember = messageBody;
                groupMember = groupMember.replace(" removed from the group", "");
                if(ctx != null) {
                    messageBody = ctx.getString(R.string.removed_from_group).replace("xx", groupMember);
                }
            }
        }


        //GROUP MESSAGE ADDING NEW MEMBER
        if(messageBody!=null) {
            // The exact sentence maps to you_are_added_to_group. Otherwise the text before " added
            // to the group" replaces "xx" in added_to_group.
            if (messageBody.equals("you are added to the group")) {
                if(ctx != null) {
                    messageBody = ctx.getString(R.string.you_are_added_to_group);
                }
            }else if(messageBody.contains("added to the group")){
                String groupMember = messageBody;
                groupMember = groupMember.replace(" added to the group", "");
                if(ctx != null) {
                    messageBody = ctx.getString(R.string.added_to_group).replace("xx", groupMember);
                }
            }
        }

        if(messageBody!=null) {
            // There is no "you" form here. Any body containing the phrase is split, so "Cy joined
            // the group" puts "Cy" into joined_the_group.
            if (messageBody.contains("joined the group")) {
                String groupMember = messageBody;
                groupMember = groupMember.replace(" joined the group", "");
                if(ctx != null) {
                    messageBody = ctx.getString(R.string.joined_the_group).replace("xx", groupMember);
                }
            }
        }

        holder.messagePreview.setText(messageBody);

        db.getLastInboxDate(inboxItem.getmId());



        // A new listener is set on every bind. It looks up mList by the position at click time,
        // not the item captured at bind time.
        holder.setClickListener(new InboxViewHolder.ClickListener() {

            @Override
            public void onClick(View v, int position, boolean isLongClick) {

                if (isLongClick) {

                    // A long press on category 40 opens the one-to-one delete dialog, and on 41
                    // the group dialog. Any other category does nothing.
                    if(mList.get(position).getMessage_category() == 40) {
                        showOptionsDialog(mList.get(position), position);

                    }else if(mList.get(position).getMessage_category() == 41) {
                        showOptionsGroupDialog(mList.get(position), position);

                    }

                } else {

                    if (mList.get(position).getMessage_category() == 40) {
                        Intent intent = new Intent(ctx, MessageActivity.class);
                        // The message id and the contact id are sent as text. The number goes
                        // under both recipient_number and contact_number.
                        String tempMessages = String.valueOf(mList.get(position).getmMessageId());
                        String tempRecipientId = String.valueOf(mList.get(position).getmContactId());
                        intent.putExtra("message_type", 102);
                        intent.putExtra("messages", tempMessages);
                        intent.putExtra("recipient_id", tempRecipientId);
                        intent.putExtra("recipient_name", mList.get(position).getmContactName());
                        intent.putExtra("recipient_number", mList.get(position).getmContactNumber());
                        intent.putExtra("contact_number", mList.get(position).getmContactNumber());
                        ctx.startActivity(intent);



                    } else if (mList.get(position).getMessage_category() == 41) {
                        Intent intent = new Intent(ctx, GroupMessageActivity.class);
                        // Unlike the one-to-one branch, group_id is passed as getmMessageId
                        // returns it, not converted to text.
                        intent.putExtra("group_id", mList.get(position).getmMessageId());
                        intent.putExtra("group_name", mList.get(position).getmContactName());
                        ctx.startActivity(intent);



                    }
                }

            }

        });

    }


    /**
     * Both dialog methods share this one field. Any error from hiding the previous dialog is
     * ignored, so a new dialog is always built.
     */
    MaterialDialog deleteDialog;

    /**
     * On the positive button, the thread is deleted through deleteMessage, which shows a toast and
     * refreshes. The item at position is then removed from mList. The negative button only runs
     * the default behaviour.
     */
    public void showOptionsDialog(final InboxItem inboxItem, final int position){


        if(deleteDialog != null){
            try{
                deleteDialog.hide();
            }catch(Exception err){}
        }

        deleteDialog = new MaterialDialog.Builder(ctx)
                .content(R.string.message_delete_dialog)
                .positiveText(R.string.call_terminateyes)
                .title(inboxItem.getmContactName())
                .titleColorRes(R.color.nanu_orange)
                .positiveColorRes(R.color.nanu_orange)
                .negativeText(R.string.verification_no)
                .negativeColorRes(R.color.nanu_orange)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        deleteMessage(inboxItem.getmMessageId());
                        mList.remove(position);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }
                })
                .build();

        deleteDialog.show();
    }


    /**
     * The group dialog is titled with group_name. On the positive button it runs the same thread
     * deletion and list removal as the one-to-one dialog, then leaves the group on the server.
     */
    public void showOptionsGroupDialog(final InboxItem inboxItem, final int position) {

        if (deleteDialog != null) {
            try {
                deleteDialog.hide();
            } catch (Exception err) {
            }
        }

        deleteDialog = new MaterialDialog.Builder(ctx)
                .title(inboxItem.getGroup_name())
                .titleColorRes(R.color.nanu_orange)
                .content(R.string.group_delete_dialog)
                .positiveText(R.string.call_terminateyes)
                .positiveColorRes(R.color.nanu_orange)
                .negativeText(R.string.verification_no)
                .negativeColorRes(R.color.nanu_orange)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        deleteMessage(inboxItem.getmMessageId());
                        mList.remove(position);

                        GroupMessageSQLiteHelper db_group = new GroupMessageSQLiteHelper(ctx);
                        // This holds exactly one member, the user's own number, for the leave
                        // request.
                        long members[] = new long[1];


                        //delete from group
                        SettingsManager settingsManager = new SettingsManager(ctx);
                        // The user's own number is read from settings, defaulting to "". Text that
                        // cannot be parsed, such as "", throws NumberFormatException, which leaves
                        // sender at 0.
                        String userPhoneNumber = settingsManager.getString("prefPhoneNumber", "");
                        long sender = 0;
                        try {
                            sender = Long.parseLong(userPhoneNumber.trim());
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }

                        if (sender == 0) {
                            try {
                                sender = Long.valueOf(userPhoneNumber.trim());
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        }


                        // Everything below runs only with a nonzero own number: saving the group
                        // id, sending the leave request, and removing the group's messaging thread
                        // and recents row. With sender 0 only the deletion done above has
                        // happened.
                        if (sender != 0) {
                            members[0] = sender;

                            // The group id is committed to prefGroupDeleteId before the leave
                            // request is sent, so it is already stored when the request goes out.
                            settingsManager.putString("prefGroupDeleteId",""+ inboxItem.getmMessageId());
                            settingsManager.commit();

                            NanuMqtt.leaveGroup(ctx, inboxItem.getmMessageId(), members);

                            if (db_groups == null) {
                                // Initialize the database if it was not.
                                db_groups = new GroupMessageSQLiteHelper(ctx);
                            }

                            if (db == null) {
                                db = new MessagingSQLiteHelper(ctx);
                            }


                            if (db != null) {
                                db.deleteMessageThread(inboxItem.getmMessageId());
                            }

                            if (db_recents == null) {
                                // Initialize the database if it was not.
                                db_recents = new RecentsSQLiteHelper(ctx);
                            }

                            if (db_recents != null) {
                                db_recents.deleteRow(inboxItem.getmMessageId());
                            }
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }
                })
                .build();

        deleteDialog.show();
    }


    /**
     * Deletes the thread for this id, shows a toast and refreshes every row. mList is not changed
     * here; the callers remove the item themselves.
     */
    public void deleteMessage(long messageID){

        db.deleteMessageThread(messageID);
        Toast.makeText(ctx, ctx.getString(R.string.message_deleted), Toast.LENGTH_SHORT).show();
        notifyDataSetChanged();
    }

    /**
     * Overwrites each one-to-one item's name with what db.updateContacts returns for its message id. This
     * does not notify the adapter, so the caller must refresh.
     */
    public void queryAdapter(){

        for(int i =0;i<mList.size();i++){
            // Group threads (category 41) carry a group id, not a contact id.
            if (mList.get(i).getMessage_category() == 41) continue;
            // Both arguments receive the thread's message id. The returned name overwrites the
            // item's current name, even when it is the same.
            String name = db.updateContacts(ctx, mList.get(i).getmMessageId(), mList.get(i).getmMessageId());
            mList.get(i).setmContactName(name);
        }

        db.showAllMessages();
    }

    @Override
    public int getItemCount() {
        // The count follows the shared mList, so removals made by the dialogs show up on the next
        // refresh.
        return mList.size();
    }

    /**
     * A static holder that sends both click kinds to one ClickListener, passing the position and
     * an isLongClick flag.
     */
    public static class InboxViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        private ClickListener clickListener;

        private ImageView contactAvatar;
        private TextView contactName;
        private TextView messagePreview;
        private TextView messageDate;



        public InboxViewHolder(View v) {
            super(v);
            contactAvatar = (ImageView)v.findViewById(R.id.imvInboxAvatar);
            contactName = (TextView)v.findViewById(R.id.txtContactName);
            messagePreview = (TextView)v.findViewById(R.id.txtContactMessage);
            messageDate = (TextView) v.findViewById(R.id.txtDate);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // onBindViewHolder sets clickListener on every bind, so any row on screen has one.
            clickListener.onClick(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getPosition(), true);
            // Returning true consumes the long press, so a plain click does not also fire for the
            // same touch.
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
