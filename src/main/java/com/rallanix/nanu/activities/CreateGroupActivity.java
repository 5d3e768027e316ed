/*
 * Collects a name for a new group and hands it to GroupMemberListActivity. The edit box is capped
 * at 25 characters. Next sends the text under GROUP_NAME, then closes this screen. A name that is
 * empty or only whitespace shows a message instead. The message uses a single static Toast, reused
 * through setText. onPause and onDestroy cancel it and set it to null, and addMembers rebuilds it
 * when it finds null, so a tap after resuming still has a toast to show.
 */
package com.rallanix.nanu.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rallanix.nanu.R;

public class CreateGroupActivity extends AppCompatActivity {
    /**
     * Key for the extra that carries the entered name to GroupMemberListActivity.
     */
    public static final String GROUP_NAME = "group_name";
    Button btnNext;
    EditText edtGroupName;
    Toolbar toolbar;
    TextInputLayout textInputLayout;
    private View rootView;
    /**
     * Shared by every instance of this activity because it is static. It is null between onPause
     * and the next tap on Next.
     */
    private static Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        rootView = findViewById(android.R.id.content);
        initViews();

    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.tlbDef);
        toolbar.setTitle(getString(R.string.new_group));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Shows the keyboard when the screen opens and resizes the window around the keyboard
        // rather than leaving it over the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        edtGroupName = (EditText) findViewById(R.id.edtGroupName);
        textInputLayout = (TextInputLayout) findViewById(R.id.tilNewGroup);
        // Typed or pasted text beyond 25 characters is cut off, so the name that is sent never
        // exceeds 25.
        edtGroupName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMembers();
            }
        });


    }

    private void addMembers() {


        // onPause nulls the toast, so a tap after returning to this screen recreates it here.
        if (mToast == null)
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);


        // Two separate cases. "" gets the group_name_empty message. Text whose trimmed length is
        // 0, such as "   ", gets group_name_empty_spaces.
        if (!edtGroupName.getText().toString().equals("")) {


            if (edtGroupName.getText().toString().trim().length() > 0) {
                // Hides the keyboard before the next screen opens.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                Intent intent = new Intent(this, GroupMemberListActivity.class);
                // The untrimmed text is sent, so " Team " travels with its spaces.
                intent.putExtra(GROUP_NAME, edtGroupName.getText().toString());
                startActivity(intent);
                // Finishing here means Back from the member list does not come back to this form.
                finish();
            } else {
                if (mToast != null) {
                    try {
                        mToast.setText(getString(R.string.group_name_empty_spaces));
                        mToast.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            if (mToast != null) {
                try {
                    mToast.setText(getString(R.string.group_name_empty));
                    mToast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling removes a toast that is still on screen. Nulling it lets addMembers build a
        // fresh one.
        if (mToast != null) {
            try {
                mToast.cancel();
                mToast = null;
            } catch (Exception err) {

                err.printStackTrace();
            }

        }

        // deinit has an empty body.
        deinit();
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onPause() {

        if (mToast != null) {
            try {
                mToast.cancel();
                mToast = null;
            } catch (Exception err) {

                err.printStackTrace();
            }

        }
        super.onPause();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // The toolbar's up arrow closes this screen. Any other item is left to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;

    }

    public void deinit() {
    }

    /**
     * Walks the view tree depth first. It clears each background drawable's callback, then empties
     * every ViewGroup after its children have been visited.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
