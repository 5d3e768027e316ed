/*
 * Binds a cursor of contacts to list rows that show the name, the photo and a logo. The logo
 * appears for contacts flagged isNanu or found in the contact group stored under the
 * "contactGroup" setting. The forNanuContacts flag given at construction decides how each cursor
 * row becomes a Contacts model. A tap opens the contact's detail screen, and a long press opens a
 * dialog whose items lead to the system contact editor or to a delete confirmation. When a new
 * cursor is swapped in, the attached ContactsFragment is told whether it has rows, and each bound
 * model is collected for getItems.
 */
package com.rallanix.nanu.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.ContactDetailActivity;
import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.fragments.ContactsFragment;
import com.rallanix.nanu.models.Contacts;
import com.rallanix.nanu.preferences.SettingsManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ContactsCursorAdapter extends CursorRecyclerViewAdapter<ContactsCursorAdapter.ViewHolder> {
    /**
     * Optional; while this is null, swapCursor skips the empty-state call.
     */
    public ContactsFragment contactsFragment;
    /**
     * Request code for the contact edit started in editContact; the result comes back to the
     * hosting MainActivity.
     */
    public static final int EDIT_CODE = 50;

    private Context ctx;
    private SettingsManager mSettingsManager;
    /**
     * These are indexes into R.array.contact_list_options, matched against the chosen item's
     * position in both option dialogs.
     */
    private static final int OPTION_EDIT = 0;
    private static final int OPTION_DELETE = 1;
    /**
     * Holds the options dialog most recently built by createDialog2.
     */
    private MaterialDialog mMaterialDialog;

    /**
     * Appended on every bind and never cleared in this class, so it lists models in bind order,
     * with repeats when a row is bound again.
     */
    private List<Contacts> mList = new ArrayList<>();
    /**
     * True when the cursor comes from the Data table of group members, false for a cursor that
     * Contacts.fromCursor reads.
     */
    private boolean forNanuContacts = false;

    public ContactsCursorAdapter(Context context, Cursor cursor, boolean isNanu) {
        super(context, cursor);
        this.ctx = context;
        forNanuContacts = isNanu;
        mSettingsManager = new SettingsManager(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_list_item, parent, false);
        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        // Reads this row using the cursor layout chosen by forNanuContacts.
        final Contacts myListItem = isNanuCheck(cursor);

        mList.add(myListItem);

        viewHolder.mContactName.setText(myListItem.getDisplayName());

        // check if contact is a NANU user
        if (myListItem.isNanu) {
            Picasso.with(ctx).load(R.drawable.nanu_logo_text).into(viewHolder.mIndicatorImage);
        } else {
            // check if contact is in nanu group
            if (isNanu(myListItem.getContactID())) {
                Picasso.with(ctx).load(R.drawable.nanu_logo_text).into(viewHolder.mIndicatorImage);
                // Set on the model that the click listener captures and mList holds, so both carry
                // the group result.
                myListItem.isNanu = true;
            } else {
                // Clearing with a transparent image removes a logo left by an earlier row in a
                // recycled holder.
                Picasso.with(ctx).load(android.R.color.transparent).into(viewHolder.mIndicatorImage);
            }
        }

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, myListItem.getContactID());
        Picasso.with(ctx).load(contactUri).placeholder(R.drawable.empty_contact).error(R.drawable.empty_contact).into(viewHolder.mContactImage);

        // Replaced on each bind so it acts on this row's model. A long press opens the options
        // dialog; a tap opens ContactDetailActivity with the model under "contactBundle".
        viewHolder.setClickListener(new ViewHolder.ClickListener() {
            @Override
            public void onClick(View v, int pos, boolean isLongClick) {
                if (isLongClick) {
                    createDialog2(myListItem.getDisplayName(), myListItem);
                } else {
                    Intent i = new Intent(v.getContext(), ContactDetailActivity.class);
                    i.putExtra("contactBundle", myListItem);
                    v.getContext().startActivity(i);
                }
            }
        });
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // A null cursor skips the fragment call and goes straight to the base swap. moveToFirst
        // tests for at least one row: none sends 0 to toggleEmpty, and one or more sends 4.
        if (newCursor != null) {
            if (!newCursor.moveToFirst()) {
                if (contactsFragment != null) {
                    contactsFragment.toggleEmpty(0);
                }
            } else if (contactsFragment != null) {
                contactsFragment.toggleEmpty(4);
            }
        }


        return super.swapCursor(newCursor);
    }

    public ContactsFragment getContactsFragment() {
        return contactsFragment;
    }

    public void setContactsFragment(ContactsFragment contactsFragment) {
        this.contactsFragment = contactsFragment;
    }

    /**
     * For the group-member cursor, the id, name and photo URI come straight from Data columns;
     * otherwise Contacts.fromCursor reads the row.
     */
    public Contacts isNanuCheck(Cursor cursor) {
        Contacts contacts;
        if (forNanuContacts) {
            int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_URI));
            contacts = new Contacts(id, name, photoUri);
        } else {
            contacts = Contacts.fromCursor(ctx, cursor);
        }

        return contacts;
    }

    /**
     * Offers the same options as createDialog2 in a support-library AlertDialog, with the title
     * made bold and colored through testColor and Html.fromHtml. Positions other than edit and
     * delete do nothing.
     */
    public void createDialog(String name, final Contacts contacts) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(Html.fromHtml(testColor(name)));
        builder.setCancelable(true);
        builder.setItems(R.array.contact_list_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case OPTION_EDIT:
                        editContact(contacts);
                        break;
                    case OPTION_DELETE:
                        deleteContact(contacts);
                        break;
                    default:
                        break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Options dialog shown on long press. The selected position picks edit or delete, and the
     * built dialog is kept in mMaterialDialog before it is shown.
     */
    public void createDialog2(String name, final Contacts contacts) {
        mMaterialDialog = new MaterialDialog.Builder(ctx)
                .title(name)
                .titleColorRes(R.color.nanu_orange)
                .items(R.array.contact_list_options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        switch (i) {
                            case OPTION_EDIT:
                                editContact(contacts);
                                break;
                            case OPTION_DELETE:
                                deleteContact(contacts);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .build();

        mMaterialDialog.show();
    }

    public void editContact(Contacts contacts) {
        // The contact URI is built from the aggregate contact id, the same id used for the row
        // photo.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contacts.getContactID()));

        Intent editIntent = new Intent(Intent.ACTION_EDIT);
        // The single-contact item type routes the intent to the system contacts editor.
        editIntent.setDataAndType(uri, "vnd.android.cursor.item/contact");
        // Asks the editor to finish after a save rather than stay on the contact. ctx must be a
        // MainActivity, since the editor is started for a result through that cast; any other
        // context fails with ClassCastException.
        editIntent.putExtra("finishActivityOnSaveCompleted", true);
        ((MainActivity) ctx).startActivityForResult(editIntent, EDIT_CODE);
    }

    public void deleteContact(final Contacts contacts) {
        final Contacts c = contacts;
        // Asks for confirmation first; the message is the delete label, the contact's name and a
        // question mark.
        new MaterialDialog.Builder(ctx)
                .content(ctx.getString(R.string.contacts_contextmenu_delete) + " " + contacts.getDisplayName() + "?")
                .positiveText(ctx.getString(R.string.contacts_contextmenu_delete))
                .positiveColorRes(R.color.nanu_orange)
                .negativeText(ctx.getString(R.string.cancel))
                .negativeColorRes(R.color.nanu_orange)
                .callback(new MaterialDialog.ButtonCallback() {
                              @Override
                              public void onPositive(MaterialDialog dialog) {
                                  super.onPositive(dialog);
                                  // The toast is shown before the delete call, so it appears
                                  // whatever delete returns.
                                  Toast.makeText(ctx, ctx.getString(R.string.contacts_deleted), Toast.LENGTH_SHORT).show();
                                  // Deletes every raw contact linked to this contact id, which
                                  // also removes the aggregate contact; the id is passed as a
                                  // bound argument.
                                  ctx.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(c.getContactID())});
                              }

                              @Override
                              public void onNegative(MaterialDialog dialog) {
                                  // Cancel only runs the base callback, and nothing is deleted.
                                  super.onNegative(dialog);
                              }
                          }

                )
                .show();
    }

    /**
     * Wraps the name, with a leading space, in a bold, colored font tag for Html.fromHtml in
     * createDialog.
     */
    public String testColor(String name) {
        String custName = "<font color='#EE761C'><b> " + name + "</b></font>";

        return custName;
    }

    /**
     * Returns the live list rather than a copy, so callers see later binds too.
     */
    public List<Contacts> getItems() {
        return mList;
    }

    /**
     * Loads every CONTACT_ID in the configured group and checks whether contactID is among them.
     * It runs one query per call, and the sort order does not change the result.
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
     * Selection for group membership rows whose DATA1, the group row id, equals the stored
     * "contactGroup" value, or 0 if unset. Group 3 gives data1=3 AND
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
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Set in onBindViewHolder; both click handlers forward to it with the holder position.
         */
        private ClickListener clickListener;
        private ImageView mContactImage;
        private TextView mContactName;
        private ImageView mIndicatorImage;

        public ViewHolder(View view) {
            super(view);
            mContactImage = (ImageView) view.findViewById(R.id.iv_contactImage);
            mContactName = (TextView) view.findViewById(R.id.tv_name);
            mIndicatorImage = (ImageView) view.findViewById(R.id.imvNanuIndicator);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Let the listener handle the click and pass in the attributes it needs.
                clickListener.onClick(view, getPosition(), false);

        }

        @Override
        public boolean onLongClick(View view) {
            // Let the listener handle the long click and pass in the attributes it needs.
            clickListener.onClick(view, getPosition(), true);
            // Returning true consumes the long press, so no plain click follows.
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
