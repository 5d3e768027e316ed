package com.rallanix.nanu.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.rallanix.nanu.R;
import com.rallanix.nanu.adapters.ContactPickerAdapter;

/**
 * Picks a contact with a phone number for a new chat. Returns contact_id, contact_name and
 * contact_number.
 */
public class ContactPickerActivity extends AppCompatActivity {
    private Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_picker);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tlbDef);
        toolbar.setTitle(getString(R.string.new_message));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rcvContactPicker);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ContactPickerAdapter(this, mCursor) {
            @Override
            public void sendStuff(int id, String name, String number) {
                Intent intent = new Intent();
                intent.putExtra("contact_id", id);
                intent.putExtra("contact_name", name);
                intent.putExtra("contact_number", number);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mCursor != null) mCursor.close();
        super.onDestroy();
    }
}
