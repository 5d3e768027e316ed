/*
 * Keeps the contacts in an in-memory SQLite database that lives as long as the provider, so
 * onCreate must run before add() or any query. query() maps each matched URI to a table or view
 * and, for filters, lookups and typed data, prepends its own selection and arguments to the
 * caller's. Name and number matching for filter and phone_lookup is done in Java over every phone
 * row, and the matching contact ids come back as an IN list. Every insert, add() and delete ends
 * in changed(), which notifies observers of the contacts URI.
 */
package com.rallanix.nanu.start;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The phone's contacts store (authority com.android.contacts), which the host lacks: contacts,
 * their raw contacts, data rows (phone numbers, e-mail addresses, group memberships) and groups,
 * in SQLite, with just the URIs, columns and joins the app reads and writes. Contacts/filter
 * matches names and numbers, phone_lookup compares numbers as the phone does; deleting raw
 * contacts deletes their data and a contact left with none. Tests put contacts in with add().
 */
public class PhoneContacts extends ContentProvider {
    /**
     * Codes returned by MATCHER; CONTACTS_FILTER stands for the filter URI both with and without a
     * filter segment.
     */
    private static final int CONTACTS = 1, CONTACTS_FILTER = 3, CONTACT_PHOTO = 4, PHONE_LOOKUP = 5,
            RAW_CONTACTS = 6, DATA = 7, PHONES = 8, EMAILS = 9, GROUPS = 10, GROUP = 11;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/filter", CONTACTS_FILTER);
        // Without this second pattern, a bare contacts/filter would not match and query() would
        // throw.
        MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "groups/#", GROUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null name makes the helper open an in-memory database, and version 1 on a fresh
        // database means onUpgrade is never called.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data15 BLOB)");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, deleted INTEGER DEFAULT 0)");
                // The contact's lookup key is just its _id, and has_phone_number is 1 when any
                // data row of any of its raw contacts is a phone row.
                db.execSQL("CREATE VIEW view_contacts AS SELECT _id, display_name, starred, _id AS lookup,"
                        + " display_name AS sort_key, 1 AS in_visible_group, NULL AS photo_id, NULL AS photo_uri,"
                        + " NULL AS photo_thumb_uri, EXISTS (SELECT 1 FROM data JOIN raw_contacts r ON r._id = raw_contact_id"
                        + " WHERE r.contact_id = contacts._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
                        + " FROM contacts");
                // These are inner joins, so a data row whose raw contact or contact is gone no
                // longer shows here.
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, r.contact_id, c.display_name, c.starred, c.lookup,"
                        + " c.sort_key, c.in_visible_group, c.photo_id, c.photo_uri, c.photo_thumb_uri"
                        + " FROM data JOIN raw_contacts r ON r._id = raw_contact_id JOIN view_contacts c ON c._id = r.contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** Puts a contact with these phone numbers on the phone; returns its contact id. */
    public long add(String name, String... numbers) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        // The new row id is the contact id; the raw contact's id then ties the data rows to it.
        long contact = db.insert("contacts", null, v);
        v.clear();
        v.put("contact_id", contact);
        long raw = db.insert("raw_contacts", null, v);
        for (String number : numbers) {
            v.clear();
            v.put(Phone.RAW_CONTACT_ID, raw);
            v.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, number);
            v.put(Phone.TYPE, Phone.TYPE_MOBILE);
            // the provider keeps each number in E.164 too, in the SIM's country
            String iso = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            // NORMALIZED_NUMBER is the data4 column that matching() reads; the formatter returns
            // null for a number it cannot parse, and the SIM's ISO is uppercased before it is
            // passed in.
            v.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.formatNumberToE164(number, iso.toUpperCase(Locale.ROOT)));
            db.insert("data", null, v);
        }
        // Observers are told once, after all numbers are in.
        changed();
        return contact;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = "view_contacts", where = null;
        List<String> args = new ArrayList<>();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                break;
            case CONTACTS_FILTER:
                where = matching(uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : "", false, args);
                break;
            case PHONE_LOOKUP:
                where = matching(uri.getLastPathSegment(), true, args);
                break;
            case CONTACT_PHOTO:
                table = "view_data";
                where = "mimetype = ? AND contact_id = ?";
                args.add(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                // The contact id is the second path segment, e.g. 7 for contacts/7/photo.
                args.add(String.valueOf(Long.parseLong(uri.getPathSegments().get(1))));
                break;
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case DATA:
                table = "view_data";
                break;
            case PHONES:
                table = "view_data";
                where = "mimetype = ?";
                args.add(Phone.CONTENT_ITEM_TYPE);
                break;
            case EMAILS:
                table = "view_data";
                where = "mimetype = ?";
                args.add(Email.CONTENT_ITEM_TYPE);
                break;
            case GROUPS:
                table = "groups";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (where != null) {
            // The caller's selection is wrapped in parentheses so an OR in it cannot escape the
            // AND. This provider's arguments go first, matching the order of the placeholders:
            // mimetype = ? with caller contact_id = ? gives mimetype = ? AND (contact_id = ?) and
            // the arguments [phone type, caller's id].
            selection = TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            selectionArgs = args.toArray(new String[0]);
        }
        Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // The authority URI is an ancestor of the contacts URI that changed() notifies, so open
        // cursors hear of every change.
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    /**
     * The selection of the contacts the filter finds, their ids added to args: a number equal to it
     * (phone_lookup), or else a name word or a number (as stored or in E.164) that starts with it.
     */
    private String matching(String filter, boolean lookup, List<String> args) {
        List<String> marks = new ArrayList<>();
        String digits = filter.replaceAll("[^0-9]", "");
        try (Cursor c = db.rawQuery("SELECT contact_id, data1, data4, ' ' || display_name FROM view_data WHERE mimetype = ?",
                new String[]{Phone.CONTENT_ITEM_TYPE})) {
            while (c.moveToNext()) {
                // String.valueOf turns a null E.164 column into the text null, which has no digits
                // and so never matches a non-empty digit filter.
                String number = c.getString(1).replaceAll("[^0-9]", ""), e164 = String.valueOf(c.getString(2)).replaceAll("[^0-9]", "");
                // Name matching looks for the filter at a word start: a display name Ann Lee is
                // read as " ann lee", so le matches and ee does not. Digits are compared as
                // prefixes, e.g. +65 81 gives 6581, which a stored E.164 of +6581234567 starts
                // with.
                boolean found = lookup ? PhoneNumberUtils.compare(c.getString(1), filter)
                        : c.getString(3).toLowerCase(Locale.ROOT).contains(" " + filter.toLowerCase(Locale.ROOT))
                        || (!digits.isEmpty() && (number.startsWith(digits) || e164.startsWith(digits)));
                if (found) {
                    args.add(c.getString(0));
                    marks.add("?");
                }
            }
        }
        // A contact with two matching numbers is listed twice, which IN ignores; with no match,
        // SQLite takes the empty IN () and returns no rows.
        return "_id IN (" + TextUtils.join(",", marks) + ")";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        // Only data rows and groups can be inserted this way; contacts and raw contacts come only
        // from add().
        switch (MATCHER.match(uri)) {
            case DATA:
                table = "data";
                break;
            case GROUPS:
                table = "groups";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insert(table, null, values);
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                String raws = "SELECT _id FROM raw_contacts" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection);
                // Data rows go first, while the subquery can still find the raw contacts the
                // selection picks; the caller's arguments fill the placeholders of that same
                // selection inside the subquery.
                db.delete("data", "raw_contact_id IN (" + raws + ")", selectionArgs);
                n = db.delete("raw_contacts", selection, selectionArgs);
                // A contact left without raw contacts is removed, so the count returned is that of
                // raw contacts only.
                db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
                break;
            case GROUP:
                long group = ContentUris.parseId(uri);
                // A membership row keeps its group's row id in data1, so the group's memberships
                // go with it.
                db.delete("data", "mimetype = ? AND data1 = ?",
                        new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(group)});
                n = db.delete("groups", "_id = ?", new String[]{String.valueOf(group)});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when nothing was deleted.
        changed();
        return n;
    }

    private void changed() {
        // On a phone a change of the whole store also reaches observers of contacts/ (InboxFragment,
        // RecentFragment); the host passes it only to the URI's own and its ancestors' observers.
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app updates no contacts rows");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }
}
