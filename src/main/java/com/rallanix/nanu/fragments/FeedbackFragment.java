/*
 * Collects a name, e-mail and feedback text and sends them through NetworkService, reporting the
 * outcome in a dialog or toast. The submit handler checks the inputs in a fixed order. Empty
 * e-mail or feedback opens a warning dialog, an e-mail failing isEmailValid shows a toast, and
 * text made only of spaces and line breaks opens the same dialog. Only after all three checks pass
 * does submitFeedback run, and its callback shows a success toast and clears the three fields on a
 * "200" code, or a failure toast otherwise. A single static toast is shared by all instances; it
 * is created lazily wherever it is used and cancelled and nulled in onPause and onDestroy.
 */
package com.rallanix.nanu.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rallanix.nanu.R;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.restservice.NetworkService;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackFragment extends Fragment {

    private TextView txtName;
    private TextView txtEmail;
    private EditText txtFeedback;
    /**
     * Static, so one toast object is shared by every instance, and setText on it replaces the
     * current message rather than creating another toast. It can be null after onPause or
     * onDestroy, so each use first recreates it when missing.
     */
    private static Toast mToast;
    /**
     * Static flag kept up to date by the text watcher below. It is true only when the feedback
     * holds some character other than a space or line
     * break.
     */
    private static boolean allowSendText = false;
    /**
     * Filled from the app_versionname string resource each time submitFeedback runs, and sent
     * along with the feedback.
     */
    private static String appVersion;


    /**
     * Creates the fragment with the given tag stored under the "tag" argument.
     */
    public static FeedbackFragment newInstance(String tag) {
        FeedbackFragment feedbackFragment = new FeedbackFragment();

        Bundle args = new Bundle();
        args.putString("tag", tag);
        feedbackFragment.setArguments(args);

        return feedbackFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_feedback_v2, container, false);

        txtName = (TextView) v.findViewById(R.id.txtName);
        txtEmail = (TextView) v.findViewById(R.id.txtEmail);
        txtFeedback = (EditText) v.findViewById(R.id.txtFeedback);

        // Created here only if no earlier use left one in place; onPause and onDestroy set it back
        // to null.
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
        }

        // Prevent user from sending feedback when only spaces
        // or line breaks are entered
        txtFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                allowSendText = false;

                String textInput = s.toString();
                int textInputLength = textInput.length();

                // Each count is the length lost when that character is stripped, with a line break
                // being whatever the line.separator system property holds. For "  \n" the length
                // is 3, with 2 spaces and 1 line break, so 3 > 3 fails below and sending stays
                // blocked. For "a " the result is 2 > 1, which allows it.
                int numSpaces = textInputLength - textInput.replaceAll(" ", "").length();
                int numEnter = textInputLength - textInput
                        .replaceAll(System.getProperty("line.separator"), "").length();

                if (textInputLength > (numSpaces + numEnter)) {
                    allowSendText = true;   // has characters that are not spaces or line breaks
                } else {
                    allowSendText = false;  // only spaces or line breaks
                }
            }
        });

        Button btnClear = (Button) v.findViewById(R.id.btnClear);
        btnClear.setAllCaps(false);
        btnClear.setTransformationMethod(null); // disabling ALL CAPS

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears all three inputs; the watcher then runs on the empty feedback, where 0 >
                // 0 fails, so allowSendText ends up false.
                txtName.setText("");
                txtEmail.setText("");
                txtFeedback.setText("");
            }
        });

        Button btnSubmit = (Button) v.findViewById(R.id.btnSubmit);
        btnSubmit.setAllCaps(false);
        btnSubmit.setTransformationMethod(null); // disabling ALL CAPS

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Start as empty strings so that if reading a field throws, the values not yet
                // read stay empty and the empty checks below still catch a missing e-mail or
                // feedback.
                String userName = "";
                String userEmail = "";
                String userFeedback = "";

                try {
                    userName = txtName.getText().toString();
                    userEmail = txtEmail.getText().toString();
                    userFeedback = txtFeedback.getText().toString();
                } catch (Exception err) {
                    err.printStackTrace();
                }

                // The name may be empty, but the e-mail and feedback may not. Either one empty
                // opens a warning dialog whose lowercased OK button only dismisses it.
                if (userFeedback == null
                        || userFeedback.length() == 0
                        || userEmail == null
                        || userEmail.length() == 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getResources().getString(R.string.feedback_warning_dialog));
                    builder.setPositiveButton(getResources().getText(R.string.ok).toString()
                            .toLowerCase(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            if (dialog != null) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            }
                        }
                    });

                    AlertDialog alert = builder.create();

                    try {
                        // Show dialog
                        alert.show();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                } else {

                    // The e-mail is validated only once both required fields are non-empty; an
                    // address that fails shows a toast and nothing is sent.
                    if (!isEmailValid(userEmail)) {
                        if (mToast == null) {
                            mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
                        }
                        if (mToast != null) {
                            try {
                                mToast.setText(getString(R.string.feedback_invalidemail));
                                mToast.show();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        }
                    } else {

                        // Check that the feedback is not only spaces or line breaks
                        String textInput = userFeedback;
                        int textInputLength = textInput.length();

                        // Same counting as the text watcher, repeated here on the text actually
                        // being submitted rather than read from allowSendText.
                        int numSpaces = textInputLength - textInput.replaceAll(" ", "").length();
                        int numEnter = textInputLength - textInput
                                .replaceAll(System.getProperty("line.separator"), "").length();

                        boolean allowSendFeedback;

                        if (textInputLength > (numSpaces + numEnter)) {
                            allowSendFeedback = true;   // has characters that are not spaces or line breaks
                        } else {
                            allowSendFeedback = false;  // only spaces or line breaks
                        }

                        if (allowSendFeedback) {

                            // Reached only when the e-mail is non-empty and valid and the feedback
                            // has at least one character other than a space or line break.
                            submitFeedback(userName, userEmail, userFeedback);

                        } else {

                            // Feedback made only of spaces and line breaks gets the same warning
                            // dialog as empty input.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getResources().getString(R.string.feedback_warning_dialog));
                            builder.setPositiveButton(getResources().getText(R.string.ok).toString()
                                    .toLowerCase(), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    if (dialog != null) {
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }
                                    }
                                }
                            });
                            AlertDialog alert = builder.create();

                            try {
                                // Show dialog
                                alert.show();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        return v;
    }



    /**
     * Sends the three values plus the app version and handles the reply asynchronously through the
     * listener passed to NetworkService. The success and failure toasts and the clearing of the
     * fields all happen inside that callback.
     */
    public void submitFeedback(String userName, String userEmail, String userFeedback) {

        appVersion = getString(R.string.app_versionname);

        // Same blank rule as the watcher, taken from the submitted text.
        final boolean sentText = userFeedback != null && userFeedback
                .replaceAll(System.getProperty("line.separator"), "").replaceAll(" ", "").length() > 0;

        NetworkService
                .getInstance()
                .submitFeedback(getActivity(), new OnRequestCompletedListener() {
                    @Override
                    public void onRequestCompleted(NetworkService service,
                                                   HashMap<String, Object> response,
                                                   Exception exception) {

                        String httpResponseCode;

                        // A missing response is mapped to "600", which is not "200", so it takes
                        // the failure branch below.
                        if (response == null) {
                            httpResponseCode = "600";
                        } else {
                            // Otherwise the code is read from the "ResponseCode" entry, which must
                            // hold a String for this cast to succeed.
                            httpResponseCode = (String) response.get("ResponseCode");
                        }

                        // sentText is the blank check made before sending. When it is false, the
                        // reply code is not looked at and the warning dialog is shown instead.
                        if (sentText) {
                            if (httpResponseCode.equals("200")) {

                                Activity morelistActivity = null;

                                // getActivity() can return null once the fragment is detached, so
                                // in that case the toast and the field reset are skipped.
                                try {
                                    morelistActivity = getActivity();
                                } catch (Exception err) {
                                    // Ignored
                                }
                                if (morelistActivity != null) {

                                    if (mToast == null) {
                                        mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
                                    }
                                    if (mToast != null) {
                                        try {
                                            mToast.setText(getString(R.string.feedback_submitted));
                                            mToast.show();
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }
                                    }

                                    // Fields are cleared only after a "200" reply, so on any other
                                    // reply the typed text remains in place.
                                    txtName.setText("");
                                    txtEmail.setText("");
                                    txtFeedback.setText("");
                                }
                            } else {
                                Activity morelistActivity = null;

                                try {
                                    morelistActivity = getActivity();
                                } catch (Exception err) {
                                    // Ignored
                                }
                                if (morelistActivity != null) {

                                    if (mToast == null) {
                                        mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
                                    }
                                    if (mToast != null) {
                                        try {
                                            // Any code other than "200", including "600" for a
                                            // missing response, shows the more_failed message.
                                            mToast.setText(getString(R.string.more_failed));
                                            mToast.show();
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getResources().getString(R.string.feedback_warning_dialog));
                            builder.setPositiveButton(getResources().getText(R.string.ok).toString()
                                    .toLowerCase(), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    if (dialog != null) {
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }
                                    }
                                }
                            });
                            AlertDialog alert = builder.create();

                            try {
                                // Show dialog
                                alert.show();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        }
                    }
                }, userName, userEmail, userFeedback, appVersion);
    }

    // To check if entered value is a valid e-mail address
    public static boolean isEmailValid(String email) {

        boolean isValid = false;

        // Matches a local part of word characters, dots and hyphens, then "@", then one or more
        // labels each ending in a dot, then a final run of at least two letters in either case. An
        // address whose last label has a single letter or contains a digit fails.
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        // matches() requires the whole string to fit the pattern, not just some part of it.
        if (matcher.matches()) {
            isValid = true;
        }

        return isValid;
    }

    @Override
    public void onDestroy() {

        // Cancels any showing toast and drops the shared reference, so the next use creates a
        // fresh toast from the current activity.
        if (mToast != null) {
            try {
                mToast.cancel();
                mToast = null;
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {

        // Same cleanup as onDestroy, so no feedback toast stays on screen once the fragment is
        // paused.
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
}
