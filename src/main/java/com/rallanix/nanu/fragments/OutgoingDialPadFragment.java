/*
 * A dialog keypad for an ongoing call. Each of the twelve key layouts sends its tag as a DTMF tone
 * to NanuService.currentCall when that is set, then shows the key in a number field. The field
 * hides its cursor and soft keyboard, so only the keys can fill it.
 */
package com.rallanix.nanu.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.rallanix.nanu.R;
import com.rallanix.nanu.utils.NanuService;

public class OutgoingDialPadFragment extends DialogFragment implements View.OnClickListener {

    private static final int[] LYT_OUTGOING_KEYPAD_IDS =
            {R.id.lytKeyPadOutGoingNum0
                    , R.id.lytKeyPadOutGoingNum1
                    , R.id.lytKeyPadOutGoingNum2
                    , R.id.lytKeyPadOutGoingNum3
                    , R.id.lytKeyPadOutGoingNum4
                    , R.id.lytKeyPadOutGoingNum5,
                    R.id.lytKeyPadOutGoingNum6,
                    R.id.lytKeyPadOutGoingNum7,
                    R.id.lytKeyPadOutGoingNum8,
                    R.id.lytKeyPadOutGoingNum9,
                    R.id.lytKeyPadOutGoingNumPound,
                    R.id.lytKeyPadOutGoingNumStar,};

    private static final String[] KEYPAD_VALUES =
            {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "#", "*"};

    private EditText mEdtOutgoingDialPadNumber;
    private String mKeypadValue;
    private View mView;

    /**
     * Stores the tag as an argument and uses a style with no title bar.
     */
    public static OutgoingDialPadFragment newInstance(String tag) {

        OutgoingDialPadFragment outgoingDialPadFragment = new OutgoingDialPadFragment();

        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        outgoingDialPadFragment.setArguments(bundle);
        outgoingDialPadFragment.setStyle(STYLE_NO_TITLE, 0);
        return outgoingDialPadFragment;
    }


    /**
     * Registers this fragment as the click listener for every key layout; needs mView, so it runs
     * only after inflation.
     */
    private void initComponents() {

        for (int outgoingKeyPadId : LYT_OUTGOING_KEYPAD_IDS) {
            final LinearLayout lytKeyPadNumber = (LinearLayout) mView.findViewById(outgoingKeyPadId);
            lytKeyPadNumber.setOnClickListener(this);
        }

        mEdtOutgoingDialPadNumber = (EditText) mView.findViewById(R.id.edtOutgoingDialPadNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_outgoing_dialpad, container, false);
        initComponents();

        mEdtOutgoingDialPadNumber.setCursorVisible(false);
        // The event is still passed to the view so it can be selected, but the keyboard is hidden
        // right away; returning true marks the touch as handled.
        mEdtOutgoingDialPadNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.onTouchEvent(motionEvent);
                InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return true;
            }
        });
        return mView;
    }

    @Override
    public void onClick(View v) {

        // Keys are found by their view tag, compared without regard to case, not by their place in
        // the id array. If the tone fails, the method returns before the digit is shown.
        for (String s : KEYPAD_VALUES) {
            if (s.equalsIgnoreCase(v.getTag().toString())) {
                mKeypadValue = v.getTag().toString();

                try {
                    if (NanuService.currentCall != null) NanuService.currentCall.dialDtmf(mKeypadValue);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

            }
        }

        // The digit is inserted at the current cursor position, not always at the end.
        for (int keypadId : LYT_OUTGOING_KEYPAD_IDS) {
            if (keypadId == v.getId())
                mEdtOutgoingDialPadNumber.getText().insert(mEdtOutgoingDialPadNumber.getSelectionStart(), mKeypadValue);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is sized in onStart because the dialog's window exists by then; it fills the
        // screen width and wraps its height.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
