/*
 * Renders a group chat in a RecyclerView where each message's type picks its layout: 1 for own
 * messages, 2 for messages from others and 3 for group notifications. Binding rewrites English
 * notification texts into localized strings. For other messages it shows the date and the delivery
 * status. For messages from others it also colours the sender label from a participant-to-colour
 * list and resolves the sender's display name on a background thread. Each bound row is tagged
 * with its message, so a background result is written only if the row still shows that message
 * after recycling.
 */
package com.rallanix.nanu.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.models.Contacts;
import com.rallanix.nanu.models.Messages;
import com.rallanix.nanu.models.NameColor;
import com.rallanix.nanu.utils.Utils;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

public class GroupMessageAdapter extends RecyclerView.Adapter<GroupMessageAdapter.MessagesViewHolder> {
    /**
     * May be null, in which case notification texts stay in their raw English form.
     */
    Context ctx;
    List<Messages> mList = new ArrayList<Messages>();
    /**
     * Participant and colour pairs, searched by setColor.
     */
    List<NameColor> mColorList = new ArrayList<NameColor>();

    public GroupMessageAdapter(Context ctx, List<Messages> list, List<NameColor> colorList)
    {

        this.ctx = ctx;
        mList = list;
        mColorList = colorList;


    }





    /**
     * findViewById returns null for ids missing from the inflated layout, so a field can stay
     * null. That is why binding checks these fields before use.
     */
    public static class MessagesViewHolder extends RecyclerView.ViewHolder {
        private TextView txtSenderName,
                txtMessageBody,
                txtMessageDate;

        private ImageView imvMessageStatus;


        public MessagesViewHolder(View itemView, int type)
        {

            super(itemView);
            try {
                txtSenderName = (TextView)itemView.findViewById(R.id.txtSender);
            }catch (Exception err){
                err.printStackTrace();
            }


            txtMessageBody = (TextView)itemView.findViewById(R.id.txtMessageBody);
            txtMessageDate = (TextView)itemView.findViewById(R.id.txtMessageDate);
            imvMessageStatus = (ImageView)itemView.findViewById(R.id.imvMessageStatus);

        }

    }




    /**
     * Scans every entry and keeps the colour of the last participant equal to name, so a later
     * duplicate wins. With no match it returns the grey default. The result goes to
     * Color.parseColor, so stored colours must be in a form it accepts, such as "#RRGGBB".
     */
    public String setColor(String name){

        String resColor ="#666666";

        for (NameColor nameColor : mColorList){
            if (nameColor.participant.equals(name)){
                resColor = nameColor.color;
            }
        }
        return resColor;
    }



    /**
     * viewType is the message type returned by getItemViewType, which chooses the layout.
     * Types other than 1 to 3 fall back to the self layout.
     */
    @Override
    public MessagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View v;
        MessagesViewHolder viewHolder = null;



        switch (viewType){
            case 1:     //self

                v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.message_item_self,parent, false);
                viewHolder = new MessagesViewHolder(v, 1);
                break;
            case 2:     //other

                v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.group_message_item_other,parent, false);
                viewHolder = new MessagesViewHolder(v, 2);
                break;
            case 3:     //notification

                v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.message_item_notification,parent, false);
                viewHolder = new MessagesViewHolder(v, 3);
                break;

            //in case none of the above catches it.
            default:
                v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.message_item_self,parent, false);
                viewHolder = new MessagesViewHolder(v, 1);
                break;
        }




        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MessagesViewHolder holder, int position) {


       if (mList!=null){
           Messages messageItem = mList.get(position);
           // Tagging the holder with its message lets the background name lookup check, by
           // identity, that the holder was not rebound before the lookup finished.
           holder.itemView.setTag(messageItem);
           //set message body
           if (messageItem.getMessage_type() == 3){
               // Notification bodies are matched against fixed English phrases and turned into
               // string resources whose "xx" is replaced by the extracted name. Each check runs on
               // the result of the one before, and a body that matches none is shown unchanged.
               String messageBody = messageItem.getMessage_body();
               if (messageBody != null){

                   // For example, "group Friends created" loses "group " and " created", leaving
                   // "Friends" to replace xx in group_created. Any body containing both words
                   // takes this branch.
                   if (messageBody.contains("group") && messageBody.contains("created")){

                       String groupName = messageBody;
                       groupName = groupName.replace("group ", "").replace(" created", "");
                       if (ctx != null){
                           messageBody = ctx.getString(R.string.group_created).replace("xx", groupName);
                       }

                   }

                   //Localization of group notifications
                   if (messageBody.equals("you left the group")){
                       if (ctx != null){
                           messageBody = ctx.getString(R.string.you_left_group);
                       }

                   }else if (messageBody.contains("left the group")){

                       // For example, "Ann left the group" has the suffix cut off, leaving "Ann"
                       // for left_group.
                       String groupMember = messageBody;
                       groupMember = groupMember.replace(" left the group", "");
                       if (ctx != null){
                           messageBody = ctx.getString(R.string.left_group).replace("xx", groupMember);
                       }

                   }


                   // The exact first-person phrase is tested before the contains check. Without
                   // that order, "you are removed from the group" would become a member named "you
                   // are".
                   if (messageBody.equals("you are removed from the group")){

                       if (ctx != null){
                           messageBody = ctx.getString(R.string.you_are_removed_from_group);
                       }

                   }else if (messageBody.contains("removed from the group")){

                       String groupMember = messageBody;
                       groupMember = groupMember.replace(" removed from the group", "");
                       if (ctx != null){
                           messageBody = ctx.getString(R.string.removed_from_group).replace("xx", groupMember);
                       }

                   }


                   if (messageBody.equals("you are added to the group")){

                       if (ctx != null){
                           messageBody = ctx.getString(R.string.you_are_added_to_group);
                       }

                   }else if (messageBody.contains("added to the group")){

                       String groupMember = messageBody;
                       groupMember = groupMember.replace(" added to the group", "");
                       if (ctx != null){
                           messageBody = ctx.getString(R.string.added_to_group).replace("xx", groupMember);
                       }

                   }

                   // This phrase has no first-person case, so "Ann joined the group" becomes
                   // joined_the_group with Ann in place of xx.
                   if (messageBody.contains("joined the group")){

                       String groupMember = messageBody;
                       groupMember = groupMember.replace(" joined the group", "");
                       if (ctx != null){
                           messageBody = ctx.getString(R.string.joined_the_group).replace("xx", groupMember);
                       }

                   }


                   holder.txtMessageBody.setText(messageBody);
               }
           }else {
               // Own messages and others' messages show the body unchanged.
               String messageBody = messageItem.getMessage_body();
               if (messageBody != null){
                   holder.txtMessageBody.setText(messageBody);
               }
           }




           //notifications have no date, sender or status
          if (messageItem.getMessage_type() != 3){

              //set message date
              if (messageItem.getMessage_date() != null){
                  try {
                      // Layouts without a date view leave txtMessageDate null, so the view is
                      // checked first.
                      if (holder.txtMessageDate != null) {
                          holder.txtMessageDate.setText(messageItem.getMessage_date());
                      }
                  }catch (Exception err){
                      err.printStackTrace();
                  }
              }

              //set message sender's name if not null on incoming messages.
              if ((messageItem.getSender_name() != null || messageItem.getSender_number() != null) && messageItem.getMessage_type() == 2 ){
                  //if sender name is not null and message is other, get the senders name
                  if (messageItem.getSender_name() != null){
                      // The stored name, or the number when there is no name, is shown at once.
                      // The background lookup below may replace it with a contact's display name.
                      try {
                          if (holder.txtSenderName != null) {
                              holder.txtSenderName.setText(messageItem.getSender_name());
                          }
                      }catch (Exception err){
                          err.printStackTrace();
                      }
                  }else if (messageItem.getSender_number() != null){
                      //else get the senders number
                      try {
                          if (holder.txtSenderName != null) {
                              holder.txtSenderName.setText(messageItem.getSender_number());
                          }
                      }catch (Exception err){
                          err.printStackTrace();
                      }
                  }

                  // The colour is looked up by sender number, not by name, so the colour list's
                  // participants must be numbers to match. Unmatched senders get the grey default.
                  try {
                      if (holder.txtSenderName != null) {
                          holder.txtSenderName.setTextColor(Color.parseColor(setColor(messageItem.getSender_number())));
                      }
                  }catch (Exception err){
                      err.printStackTrace();
                  }


                  // Uses the shared thread pool, not the default serial executor, so lookups for
                  // many rows can run in parallel. The task keeps references to this message and
                  // holder until it finishes.
                  new AsyncTask<Void, Void, String>() {
                      @Override
                      protected String doInBackground(Void... params) {
                          // Picks the label as follows. When no name is stored, it uses the
                          // number. When the name parses wholly as a number, it uses the display
                          // name of the contact Utils.SearchContact returns, or the name itself if
                          // none is found. Any other name is used unchanged.
                          String senderName;

                          //check if string is numeric
                          if (messageItem.getSender_name() == null) {
                              senderName = messageItem.getSender_number();
                          } else if (isNumeric(messageItem.getSender_name())) {
                              Contacts mContact = Utils.SearchContact(ctx, messageItem.getSender_name());
                              if (mContact != null) {
                                  //set contact name
                                  senderName = mContact.getDisplayName();
                              }else {
                                  //set number instead
                                  senderName = messageItem.getSender_name();
                              }

                          } else {

                              //set the name (not necessarily char string but just not numeric)
                              senderName = messageItem.getSender_name();
                          }

                          return senderName;
                      }

                      @Override
                      protected void onPostExecute(String s) {
                          super.onPostExecute(s);
                          //set the senderName from the DoInBackground
                          try {
                              // onPostExecute runs on the main thread. The tag check drops the
                              // result when scrolling has since reused this holder for a different
                              // message.
                              if (holder.txtSenderName != null && holder.itemView.getTag() == messageItem){
                                  holder.txtSenderName.setText(s);
                              }
                          }catch (Exception err){
                              err.printStackTrace();
                          }
                      }
                  }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


              }



           //set message status
           if (holder.imvMessageStatus != null) {
               // Made visible first because a recycled holder may still be invisible from an
               // earlier 102 or 103 message.
               holder.imvMessageStatus.setVisibility(View.VISIBLE);
           }
           // Status 100 shows the pending icon; 101 and any unlisted status show the sent icon.
           // Statuses 102 and 103 hide the icon but keep its space in the layout.
           switch (messageItem.getMessage_status()) {
               case 100:
                   try {
                       if (holder.imvMessageStatus != null) {
                           holder.imvMessageStatus.setImageResource(R.drawable.message_status_pending);
                       }
                   }catch (Exception err){
                       err.printStackTrace();
                   }

                   break;

               case 101:
                   try {
                       if (holder.imvMessageStatus != null){
                           holder.imvMessageStatus.setImageResource(R.drawable.message_status_sent);
                       }
                   }catch (Exception err){
                       err.printStackTrace();
                   }

                   break;

               case 102:
               case 103:
                   holder.imvMessageStatus.setVisibility(View.INVISIBLE);

                   break;

               default:

                   try {
                       if (holder.imvMessageStatus != null){
                           holder.imvMessageStatus.setImageResource(R.drawable.message_status_sent);
                       }
                   }catch (Exception err){
                       err.printStackTrace();
                   }


                   break;
           }
       }
       }


    }




    /**
     * Parses from index 0 with the default locale's NumberFormat, which stops at the first
     * character it cannot use and records that index in pos. The string is numeric only if all of
     * it was consumed. For example, "0712" ends at index 4, its length, so true; "12a" stops at 2
     * of 3, so false; an empty string gives 0 == 0, so true.
     */
    public static boolean isNumeric(String str)
    {
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        formatter.parse(str, pos);
        return str.length() == pos.getIndex();
    }





    @Override
    public int getItemCount() {
        return mList.size();
    }



    //the message type is the view type so the layout can be chosen per message
    public int getItemViewType(int position)
    {
        // RecyclerView reuses holders only among rows that return the same value here, so a
        // notification never lands in a self or other layout.
        return mList.get(position).getMessage_type();
    }



}
