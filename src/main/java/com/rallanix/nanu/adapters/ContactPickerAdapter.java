/*
 * Binds a cursor of contacts to list rows for picking a phone number. Each row shows the name and
 * the contact photo. It also shows a logo when the contact is flagged isNanu or belongs to the
 * contact group whose id is stored under the "contactGroup" setting. A tap goes through the
 * holder's ClickListener to showNumbersDialog, which reads the contact's phone numbers and hands
 * one number, with an id and a name, to sendStuff. Group membership is checked by isNanu, which
 * queries the Data table with the selection built by getNanuSelection.
 */
package com.rallanix.nanu.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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
import com.rallanix.nanu.models.Contacts;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ContactPickerAdapter extends CursorRecyclerViewAdapter<ContactPickerAdapter.DefaultViewHolder> {
    private Context ctx;
    /**
     * Supplies the stored contact group id that getNanuSelection reads.
     */
    private SettingsManager mSettingsManager;

    private List<Contacts> mList = new ArrayList<>();


    public ContactPickerAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.ctx = context;
        mSettingsManager = new SettingsManager(context);
    }

    @Override
    public DefaultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_list_item, parent, false);
        DefaultViewHolder vh = new DefaultViewHolder(itemView);
        return vh;
    }


    @Override
    public void onBindViewHolder(DefaultViewHolder viewHolder, Cursor cursor) {
        // The model is built on each bind and captured by the click listener below, so a recycled
        // holder acts on the contact it currently shows.
        final Contacts contacts = Contacts.fromCursor(ctx, cursor);

        mList.clear();
        mList.add(contacts);

        viewHolder.mContactName.setText(contacts.getDisplayName());

        // check if contact is a NANU user
        if (contacts.isNanu) {
            Picasso.with(ctx).load(R.drawable.nanu_logo_text).into(viewHolder.mIndicatorImage);
        } else {
            // check if contact is in nanu group
            if (isNanu(contacts.getContactID())) {
                // Marking the model lets the click path and any later reader of this object see it
                // as a member without running the group query again.
                Picasso.with(ctx).load(R.drawable.nanu_logo_text).into(viewHolder.mIndicatorImage);
                contacts.isNanu = true;
            } else {
                // Loading a transparent image, rather than leaving the view alone, clears a logo
                // that an earlier row left in a recycled holder.
                Picasso.with(ctx).load(android.R.color.transparent).into(viewHolder.mIndicatorImage);
            }
        }

        // The photo is requested through the contact's content URI. Picasso shows empty_contact
        // while it loads and when no photo can be read.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contacts.getContactID());
        Picasso.with(ctx).load(contactUri).placeholder(R.drawable.empty_contact).error(R.drawable.empty_contact).into(viewHolder.mContactImage);

        // The listener is replaced on every bind so it captures this row's contact; long clicks
        // are ignored in the picker.
        viewHolder.setClickListener(new DefaultViewHolder.ClickListener() {
            @Override
            public void onClick(View v, int position, boolean isLongClick) {
                if (!isLongClick) {
                    showNumbersDialog(contacts.getContactID(), contacts.getDisplayName());
                }
            }
        });
    }

    /**
     * Dialogs
     */
    public void showNumbersDialog(final int id, final String name) {
        final int tempID = id;
        List<String> numberList = new ArrayList<>();
        // Selects every Phone data row whose CONTACT_ID equals the given id, with the id passed as
        // a bound argument.
        Cursor numberCursor = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(id)}, null);
        while (numberCursor.moveToNext()) {
            String contactNumber = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            numberList.add(contactNumber);
        }
        numberCursor.close();

        // Branches on the count of numbers. More than one lets the user choose, none shows a
        // toast, and exactly one is sent without asking.
        if (numberList.size() > 1) {
            // MaterialDialog.items takes an array, so the numbers are copied over in query order.
            String[] array = new String[numberList.size()];
            for (int i = 0; i < numberList.size(); i++) {
                array[i] = numberList.get(i);
            }

            new MaterialDialog.Builder(ctx)
                    .title(R.string.dialog_picker_title)
                    .titleColorRes(R.color.nanu_orange)
                    .items(array)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            // The chosen number is looked up again with Utils.SearchContact. When
                            // that returns a contact, its id and name are sent; on null the tapped
                            // contact's id and name are used.
                            Contacts tempContact = Utils.SearchContact(ctx, text.toString());
                            if (tempContact != null) {
                                sendStuff(tempContact.getContactID(), tempContact.getDisplayName(), text.toString());
                            } else {
                                sendStuff(tempID, name, text.toString());
                            }
                        }
                    })
                    .show();
        } else if (numberList.isEmpty()) {
            Toast.makeText(ctx, ctx.getString(R.string.no_number_found), Toast.LENGTH_SHORT).show();
        } else {
            // only one number, no choice needed
            Contacts tempContact = Utils.SearchContact(ctx, numberList.get(0));
            // This is the same fallback as in the dialog callback, applied to the only number.
            if (tempContact != null) {
                sendStuff(tempContact.getContactID(), tempContact.getDisplayName(), numberList.get(0));
            } else {
                sendStuff(tempID, name, numberList.get(0));
            }
        }
    }

    public void sendStuff(int id, String name, String number) {

    }

    /**
     * Loads the CONTACT_ID of every member row of the configured group into a list and tests
     * whether contactID is among them. The sort order does not change the answer. The query runs
     * again on each call, so once per bound row that is not already flagged.
     */
    public boolean isNanu(int contactID) {
        List<Integer> mID = new ArrayList<>();

        Cursor cursor = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, getNanuSelection(), null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            mID.add(id);
        }

        cursor.close();

        return mID.contains(contactID);
    }

    /**
     * Builds a Data-table selection for group membership rows whose DATA1, the group row id,
     * equals the stored group; with no stored value the id is 0. For group 7 it yields data1=7 AND
     * mimetype='vnd.android.cursor.item/group_membership'.
     */
    public String getNanuSelection() {
        int groupID = mSettingsManager.getInt("contactGroup", 0);
        String where = ContactsContract.Data.DATA1 + "=" + groupID + " AND " + ContactsContract.Data.MIMETYPE + "=" + "'" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
        return where;
    }

    /**
     * The ViewHolder class
     */
    public static class DefaultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Set by onBindViewHolder; both click paths forward to it with the holder position.
         */
        private ClickListener clickListener;
        private ImageView mContactImage;
        private TextView mContactName;
        private ImageView mIndicatorImage;

        public DefaultViewHolder(View itemView) {
            super(itemView);
            mContactImage = (ImageView) itemView.findViewById(R.id.iv_contactImage);
            mContactName = (TextView) itemView.findViewById(R.id.tv_name);
            mIndicatorImage = (ImageView) itemView.findViewById(R.id.imvNanuIndicator);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Let the listener handle the click and pass in the attributes it needs.
            clickListener.onClick(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            // Let the listener handle the long click and pass in the attributes it needs.
            clickListener.onClick(v, getPosition(), true);
            // Returning true consumes the long press, so a plain click does not follow it.
            return true;
        }

        public void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * This interface will be who handles the clicking from our holder.
         * We will instantiate and implement this interface elsewhere in our code.
         * When the holder has a click, it'll tell the listener, thorough this interface that its been clicked.
         */
        public interface ClickListener {
            /**
             * Called when the view is clicked.
             *
             * @param v      view that is clicked
             * @param position of the clicked item
             * @param isLongClick true if long click, false otherwise
             */
            public void onClick(View v, int position, boolean isLongClick);
        }
    }
}
