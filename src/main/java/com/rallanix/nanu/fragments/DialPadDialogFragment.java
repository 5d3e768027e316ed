/*
 * Runs a dial pad dialog. Keypad taps insert characters into a number field, and each edit of two
 * or more characters starts a background contact search whose result, if the text is still the
 * same, fills a contact card. Two paths lead to call(). Tapping the card dials the matched
 * contact's number using the stored country settings. The call button dials the typed text using
 * the country chosen in the spinner. call() guards against double launches with a stored flag,
 * then starts the call screen and dismisses the dialog. Separately, a scheduled task refreshes an
 * online-status label every 250 ms, from onActivityCreated until onDestroyView.
 */
package com.rallanix.nanu.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.CallActivityNew;
import com.rallanix.nanu.adapters.CountryDialpadAdapter;
import com.rallanix.nanu.authenticator.OnBoardActivity1;
import com.rallanix.nanu.database.MessagingSQLiteHelper;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.models.Contacts;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.Utils;
import com.rallanix.nanu.utils.mqtt.NanuMqtt;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements View.OnClickListener so that all twelve keypad layouts share this fragment's onClick
 * as their tap handler.
 */
public class DialPadDialogFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Root view inflated in onCreateView; initComponents looks up every widget through it, so it
	 * must be assigned first.
	 */
	private View mView;

	/**
	 * Host activity stored in onAttach; used where the code calls the activity directly instead of
	 * getActivity().
	 */
	private Activity mActivity;

	private ImageView mImgDialPadBackSpace;

	private EditText mEdtDialPadNumber;

	/**
	 * Wraps the number field as a full editor so that backspace can send a real delete key event,
	 * which removes the character before the cursor rather than the last one.
	 */
	private BaseInputConnection mTextFieldInputConnection;

	/**
	 * Last keypad character matched in onClick; if a tapped view's tag matches no value, the
	 * previous character stays here and is inserted again.
	 */
	private String mKeypadValue;

	private Spinner mSpnDialPadCountry;

	private SettingsManager mSettingsManager;

	private RecentsSQLiteHelper recentsSQLiteHelper;
	private MessagingSQLiteHelper messagingSQLiteHelper;

	private CircleButton mCrcBtnDialPadCall;

	private RelativeLayout mLytOutGoingContact;

	/**
	 * Not paired by index with KEYPAD_VALUES: onClick checks a view's tag against that list and
	 * its id against this one separately, so the two orders need not agree.
	 */
	private static final int[] LYT_KEYPAD_IDS = { R.id.lytKeyPadNum0,
			R.id.lytKeyPadNum1, R.id.lytKeyPadNum2, R.id.lytKeyPadNum3,
			R.id.lytKeyPadNum4, R.id.lytKeyPadNum5, R.id.lytKeyPadNum6,
			R.id.lytKeyPadNum7, R.id.lytKeyPadNum8, R.id.lytKeyPadNum9,
			R.id.lytKeyPadNumPound, R.id.lytKeyPadNumStar };

	/**
	 * Compared, ignoring case, with the tag of each tapped keypad view.
	 */
	private static final String[] KEYPAD_VALUES = { "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "0", "#", "*" };

	/**
	 * Static, so it is shared by every instance of this fragment; each dial path overwrites it
	 * before calling call().
	 */
	private static String formattedPhoneNumber = "";

	private static String callRate = "1";

	/**
	 * Contact URI last loaded into the avatar; onDestroy removes it from Picasso's cache.
	 */
	private Uri contactUri;
	private Typeface tfLight, tfThin;
	private String fontPathLight = "fonts/HelveticaNeueLTStd-Lt.otf";

	private CardView mCvwContact;
	private TextView mTxtContactName;
	private CircleImageView mImgContactAvatar;

	/**
	 * Set from a search result and cleared when the field empties; while mContactNumber is empty,
	 * tapping the contact card does nothing.
	 */
	private String mContactName = "";
	private String mContactNumber = "";

	/**
	 * Set from a search result and reset to 0 on call-button dials and on not-found results; sent
	 * as CALLCONTACT_ID only for suggested calls.
	 */
	private long mContactId;
	private TextView mTxtOnlineStatus;

	private ImageView mImgOnlineStatusIcon;

	/**
	 * Created in onActivityCreated, shut down and set to null in onDestroyView.
	 */
	private ScheduledExecutorService scheduleTaskExecutor;

	/**
	 * Creates a dial pad dialog prefilled with the given number.
	 * 
	 * @param tag
	 *            stored in the arguments under "tag"
	 * @param number
	 *            number shown in the dial pad field
	 * @return the new dialog fragment
	 */
	public static DialPadDialogFragment newInstance(String tag, String number) {
		DialPadDialogFragment dialPadDialogFragment = new DialPadDialogFragment();

		Bundle args = new Bundle();
		args.putString("tag", tag);
		args.putString("number", number);

		dialPadDialogFragment.setArguments(args);
		// STYLE_NO_TITLE removes the dialog's title area; the "number" argument is read back in
		// initComponents.
		dialPadDialogFragment.setStyle(STYLE_NO_TITLE, 0);
		return dialPadDialogFragment;
	}

	/**
	 * Must run right after mView is inflated. The watcher is attached before the passed number is
	 * set, so a prefilled number of two or more characters starts a contact search at once.
	 */
	private void initComponents() {

		mSettingsManager = new SettingsManager(mView.getContext());
		recentsSQLiteHelper = new RecentsSQLiteHelper(mView.getContext());
		messagingSQLiteHelper = new MessagingSQLiteHelper(mView.getContext());

		mTxtContactName = (TextView) mView
				.findViewById(R.id.txtDialPadContactName);
		mImgDialPadBackSpace = (ImageView) mView
				.findViewById(R.id.imgDialPadBackSpace);
		mEdtDialPadNumber = (EditText) mView
				.findViewById(R.id.edtDialPadNumber);

		// This 28dp size is always replaced by the length-based sp size chosen below.
		mEdtDialPadNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
		mEdtDialPadNumber.setTypeface(tfThin);

		mSpnDialPadCountry = (Spinner) mView
				.findViewById(R.id.spnDialPadCountry);

		mEdtDialPadNumber.addTextChangedListener(numberWatcher);

		mCrcBtnDialPadCall = (CircleButton) mView
				.findViewById(R.id.crcBtnDialPadCall);

		mImgContactAvatar = (CircleImageView) mView
				.findViewById(R.id.imgCircleContact);
		mLytOutGoingContact = (RelativeLayout) mView
				.findViewById(R.id.lytOutGoingContact);

		mCvwContact = (CardView) mView.findViewById(R.id.cvwContact);

		mTxtOnlineStatus = (TextView) mView.findViewById(R.id.txtOnlineStatus);
		mImgOnlineStatusIcon = (ImageView) mView.findViewById(R.id.status_icon);



		// Every keypad layout routes taps to onClick; the long press on 0 is added later in
		// onCreateView.
		for (int id : LYT_KEYPAD_IDS) {
			LinearLayout lytKeyPadNumber = (LinearLayout) mView
					.findViewById(id);
			lytKeyPadNumber.setOnClickListener(this);
		}

		String passedNumber = getArguments().getString("number", "");

		// Length buckets used here and by backspace and onClick: more than 13 characters gives
		// 18sp, 12 or 13 gives 22sp, anything shorter gives 25sp. For example, a 12-character
		// number gets 22sp.
		if (passedNumber.length() > 13) {
			mEdtDialPadNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		} else if (passedNumber.length() > 11) {
			mEdtDialPadNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		} else {
			mEdtDialPadNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		}

		mEdtDialPadNumber.setText(passedNumber);

		String model = null;

		try {
			model = Build.MODEL;
		} catch (Exception err) {
			err.printStackTrace();
		}

		// For device models whose name contains the listed text, the country spinner is fixed at
		// 105dp wide.
		if (model.contains("Nexus 6") || model.contains("Nexus 6P")) {
			// Converts 105dp to pixels for the current screen density; the cast truncates, so at a
			// density of 3.5 the 367.5 result becomes 367.
			float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					105, getResources().getDisplayMetrics());

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mSpnDialPadCountry.getLayoutParams();

			params.width = (int)pixels;

			mSpnDialPadCountry.setLayoutParams(params);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		// Only this density gets the v2 layout.
		if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
			mView = inflater.inflate(R.layout.fragment_dialpad_v2, container, false);
		}
		else {
			mView = inflater.inflate(R.layout.fragment_dialpad, container, false);
		}

		// Must run before the listeners below, because they use fields that initComponents
		// assigns.
		initComponents();

		// The second argument marks a full editor, so sent key events edit the field's Editable.
		mTextFieldInputConnection = new BaseInputConnection(mEdtDialPadNumber,
				true);

		// Hide the keyboard
		mEdtDialPadNumber.setCursorVisible(false);
		// Passes the touch to the field so the cursor still moves, then hides the soft keyboard.
		// Returning true consumes the event, and the cursor becomes visible after the first touch.
		mEdtDialPadNumber.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				v.onTouchEvent(event);

				InputMethodManager inputMethodManager = (InputMethodManager) v
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);

				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					mEdtDialPadNumber.setCursorVisible(true);
				}

				return true;
			}
		});

		mImgDialPadBackSpace.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The size is picked from the length before the deletion, so going from 14 to 13
				// characters keeps 18sp until the next change.
				if (mEdtDialPadNumber.getText().length() > 13) {
					mEdtDialPadNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				} else if (mEdtDialPadNumber.getText().length() > 11) {
					mEdtDialPadNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				} else {
					mEdtDialPadNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
				}
				// Only ACTION_DOWN is sent; that is enough for the editor to delete one character
				// before the cursor.
				mTextFieldInputConnection.sendKeyEvent(new KeyEvent(
						KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			}
		});

		mImgDialPadBackSpace
				.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View arg0) {

						// Clearing the text fires the watcher's empty branch, which also resets
						// the contact card and contact state.
						mEdtDialPadNumber.setText(null);
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});

		// Long press on 0 inserts "+" at the cursor. Returning true consumes it, so the normal
		// click does not also insert a digit.
		mView.findViewById(R.id.lytKeyPadNum0).setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View arg0) {
						mEdtDialPadNumber.getText().insert(
								mEdtDialPadNumber.getSelectionStart(), "+");

						return true;

					}
				});

		mLytOutGoingContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The card stays disabled for 3 seconds to absorb repeated taps; the re-enable
				// runnable checks the field because it can run late.
				mLytOutGoingContact.setEnabled(false);

				mLytOutGoingContact.postDelayed(new Runnable() {
					public void run() {
						try {

							if (mLytOutGoingContact != null) {
								mLytOutGoingContact.setEnabled(true);
							}
						} catch (Exception err) {
							err.printStackTrace();
						}
					}
				}, 3000);

				if (isNetworkAvailable()) {

					// An empty number means no number of the matched contact contained the typed
					// digits, so nothing is dialled.
					if (mContactNumber.length() > 0) {
						mSettingsManager.putString("prefLastDialledNumber",
								mContactNumber);

						mSettingsManager.commit();

						// Uses the stored country settings, not the spinner selection that the
						// call button uses.
						String countryISO = mSettingsManager.getString(
								"prefCountryISO", "SG");

						String countryCode = mSettingsManager.getString(
								"prefCountryCode", "65");

						formattedPhoneNumber = mContactNumber;

						if (mContactNumber != null) {
							// Keeps only digits and whitespace, then drops whitespace when more
							// than one character remains; for example, "9123 4567" becomes
							// "91234567". mContactNumber itself is overwritten with the cleaned
							// value.
							mContactNumber = mContactNumber.replaceAll(
									"[^0-9\\s]", "");
							if ((mContactNumber.length() > 1)
									&& (!mContactNumber.substring(0, 1)
											.equals("+"))) {
								mContactNumber = mContactNumber.replaceAll(
										"\\s+", "");
							}
						}

						if (mContactNumber.length() > 1) {
							if (mContactNumber.substring(0, 1).equals("+")) {
								formattedPhoneNumber = mContactNumber;
							} else {
								formattedPhoneNumber = Utils
										.makeValidNanuNumber(mContactNumber,
												countryISO, countryCode);
							}
						} else {

							formattedPhoneNumber = Utils.makeValidNanuNumber(
									mContactNumber, countryISO, countryCode);
						}

						// Passing true puts the matched contact's id and name into the call
						// intent.
						call(formattedPhoneNumber, true);
					}

				} else {
					// When offline, the alert is shown only if the host activity is still
					// available.
					Context ctx = null;
					try {
						ctx = getActivity();
					} catch (Exception err) {
						err.printStackTrace();
					}
					if (ctx != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ctx);
						builder.setMessage(getString(R.string.connection_offline));
						builder.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}

		});

		mCrcBtnDialPadCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Disabled for 250 ms so that a quick double tap cannot reach call() twice.
				mCrcBtnDialPadCall.setEnabled(false);

				mCrcBtnDialPadCall.postDelayed(new Runnable() {
					public void run() {
						try {

							if (mCrcBtnDialPadCall != null) {
								mCrcBtnDialPadCall.setEnabled(true);
							}
						} catch (Exception err) {
							err.printStackTrace();
						}
					}
				}, 250);

				Context ctx = null;

				if (isNetworkAvailable()) {

					// With an empty field, the tap refills the last dialled number instead of
					// calling, so a second tap then dials it.
					if (!(mEdtDialPadNumber.getText().toString().isEmpty())) {
						// The raw text is stored before any cleaning, so a refill shows exactly
						// what was typed.
						mSettingsManager.putString("prefLastDialledNumber",
								mEdtDialPadNumber.getText().toString());

						mSettingsManager.commit();

						formattedPhoneNumber = "";

						// Spinner entries are "code,ISO" strings, with the calling code first; the
						// same format is parsed when the initial selection is chosen.
						String[] info = mSpnDialPadCountry.getSelectedItem()
								.toString().split(",");

						String countryISO = info[1];
						String countryCode = info[0];

						formattedPhoneNumber = mEdtDialPadNumber.getText()
								.toString();

						String dialNumber = formattedPhoneNumber;

						// Whitespace is removed only from numbers that are longer than one
						// character and do not start with "+". A "+" number keeps its spaces until
						// the digits-only strip below.
						if (dialNumber != null) {
							if ((dialNumber.length() > 1)
									&& (!dialNumber.substring(0, 1).equals("+"))) {
								dialNumber = dialNumber.replaceAll("\\s+", "");
							}
						}

						if (dialNumber.length() > 1) {
							if (dialNumber.substring(0, 1).equals("+")) {
								// A leading "+" keeps the number's own country. Only digits
								// survive, so "+65 9123 4567" becomes "6591234567".
								formattedPhoneNumber = dialNumber.replaceAll(
										"[^0-9]", "");
							} else {
								// Non-"+" input keeps only digits and is normalized with the
								// spinner's country code and ISO value.
								dialNumber = dialNumber.replaceAll("[^0-9\\s]",
										"");

								formattedPhoneNumber = Utils
										.makeValidNanuNumber(dialNumber,
												countryISO, countryCode);
							}

							// Clears any suggested contact id so the dialled call is not linked to
							// a stale match.
							mContactId = 0;

							call(formattedPhoneNumber, false);

						} else {

							// Handles single-character input. A lone "#" or "*" is stripped to an
							// empty string and is still passed to makeValidNanuNumber.
							if (!dialNumber.equals("")) {
								dialNumber = dialNumber.replaceAll("[^0-9\\s]",
										"");

								formattedPhoneNumber = Utils
										.makeValidNanuNumber(dialNumber,
												countryISO, countryCode);

								mContactId = 0;

								call(formattedPhoneNumber, false);
							}
						}

					} else {
						String lastDialledNumber = mSettingsManager.getString(
								"prefLastDialledNumber", "");

						if (lastDialledNumber.length() > 0) {
							mEdtDialPadNumber.setText(lastDialledNumber);
							// Puts the cursor at the end so that further keypad taps append to the
							// refilled number.
							mEdtDialPadNumber.setSelection(lastDialledNumber
									.length());
						} else {
							Toast.makeText(
									getActivity().getApplicationContext(),
									getString(R.string.error_inputnumber),
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					try {
						ctx = getActivity();
					} catch (Exception err) {
						err.printStackTrace();
					}
					if (ctx != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ctx);
						builder.setMessage(getString(R.string.connection_offline));
						builder.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		});


		// Preselects the first entry whose code matches the stored country code; when none
		// matches, the position stays 0.
		String[] countryArray = getResources().getStringArray(
				R.array.country_array);

		CountryDialpadAdapter countryAdapter = new CountryDialpadAdapter(
				getActivity(), R.layout.spinner_country, countryArray);

		mSpnDialPadCountry.setAdapter(countryAdapter);
		int countryCodePosition = 0;

		String currentCountryCode = mSettingsManager.getString("prefCountryCode", "65");

		for (int i = 0; i < countryArray.length; i++) {
			String[] info = countryArray[i].split(",");

			if (info[0].equals(currentCountryCode)) {
				countryCodePosition = i;
				break;
			}
		}

		// This is false only for an empty country array, in which case no selection is set.
		if (countryCodePosition < countryArray.length) {
			mSpnDialPadCountry.setSelection(countryCodePosition);
		}

		// Hidden until a search result arrives. A search started by the prefilled number can make
		// it visible after this point.
		mCvwContact.setVisibility(View.INVISIBLE);

		return mView;
	}

	/**
	 * Pins the dialog window to the top center at full width, with a 100-pixel x and y offset, and
	 * asks for the soft keyboard to stay visible.
	 */
	private void setDialogPosition() {

		getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		WindowManager.LayoutParams param = getDialog().getWindow()
				.getAttributes();
		param.width = WindowManager.LayoutParams.MATCH_PARENT;
		param.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		param.x = 100;
		param.y = 100;
		getDialog().getWindow().setAttributes(param);
	}

	/**
	 * Converts dp to pixels for the current screen density and truncates; for example, 10dp at
	 * density 2 gives 20.
	 */
	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getActivity().getResources()
				.getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
		return px;
	}

	/**
	 * Only afterTextChanged acts. Empty text resets the contact state, two or more characters
	 * start a search, and a single character changes nothing.
	 */
	private TextWatcher numberWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.toString().equals("")){

				mContactName = "";
				mContactNumber = "";

				mCvwContact.setVisibility(View.INVISIBLE);
				mTxtContactName.setText("");

				Context ctx = null;
				try {
					ctx = getActivity();
				} catch (Exception err) {
					err.printStackTrace();
				}

				if (ctx != null) {
					Picasso mPicassoContact = Picasso.with(ctx);

					// Cancels any pending contact photo load first, so an older photo cannot land
					// on the avatar after the reset.
					mPicassoContact.cancelRequest(mImgContactAvatar);
					mPicassoContact.load(R.drawable.empty_contact)
							.placeholder(R.drawable.empty_contact)
							.error(R.drawable.empty_contact)
							.into(mImgContactAvatar);
				}
			}

			else if (s.toString().length() > 1){

				// Searches start from two characters; a single character keeps the previous
				// suggestion. Each change starts its own task on the shared pool. Tasks can finish
				// in any order; only a result for the current text is applied.
				new ContactSearchAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString());

			}

		}
	};

	protected Editable edtContact;

	/**
	 * Last search result applied by onPostExecute; it is written only for results that match the
	 * current text.
	 */
	protected Contacts contacts = null;

	/**
	 * Dismisses this dialog and shows an alert. The back key finishes the host, and the key
	 * listener returns true for every key, so other keys are consumed without effect. The positive
	 * button wipes the stored account values, cancels notifications, deletes both tables,
	 * disconnects MQTT and restarts onboarding in a new task.
	 */
	private void processErrorAccessCode() {
		dismiss();

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

		builder.setMessage(getResources().getString(
				R.string.error_accesscode));
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					try {
						getActivity().finish();
					} catch (Exception err) {
						err.printStackTrace();
					}
				}
				return true;
			}
		});

		builder.setPositiveButton(getResources().getText(
				R.string.error_accesscode_reregister),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, int which) {

						if (dialog != null) {

							try {
								dialog.dismiss();
							} catch (Exception err) {
								err.printStackTrace();
							}

							// These values are only staged here; the single commit below applies
							// them together.
							mSettingsManager.putString("prefPhoneNumber",
									"");
							mSettingsManager.putString("prefPassword",
									"");
							mSettingsManager.putString("prefCredits", "0");
							mSettingsManager.putString(
									"prefCountryCode", "");
							mSettingsManager.putString(
									"prefCountryISO", "");
							mSettingsManager.putString("prefCountry", "");
							mSettingsManager.putString(
									"prefRegPhoneNumber", "");
							mSettingsManager.putString("prefSmsPin", "");
							mSettingsManager.putString(
									"prefDeviceToken", "");
							mSettingsManager.putString(
									"prefUniqueID", "");
							mSettingsManager.putBoolean(
									"prefIsFromDeactivateAccount", true);
							mSettingsManager.putBoolean("appWelcome",
									false);
							mSettingsManager.putBoolean(
									"prefSetupIsComplete", false);
							mSettingsManager.putInt(
									"prefMessageCount", 0);
							mSettingsManager.putBoolean(
									"prefIsSameSender", true);

							mSettingsManager.commit();

							NotificationManager mNotificationManager = (NotificationManager) mActivity
									.getSystemService(Context.NOTIFICATION_SERVICE);
							// Cancels four fixed notification ids.
							mNotificationManager.cancel(0);
							mNotificationManager.cancel(1);
							mNotificationManager.cancel(2);
							mNotificationManager.cancel(0xDEADBEEF);
							// Deletes the recents and messaging tables through the helpers that
							// initComponents created.
							recentsSQLiteHelper.deleteTable();
							messagingSQLiteHelper.deleteTable();

							try {
								NanuMqtt.disconnect(mActivity);
							} catch (Exception err) {
								err.fillInStackTrace();
							}

							try {
								System.gc();
							} catch (Exception err) {
								err.printStackTrace();
							}

							mActivity.finish();

							// Onboarding is started from the host after finish() has been called
							// on it; the intent carries FLAG_ACTIVITY_NEW_TASK.
							Intent intent = new Intent(mActivity,OnBoardActivity1.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mActivity.finish();
							mActivity.startActivity(intent);
						}
					}
				});

		AlertDialog alert = builder.create();
		try {
			alert.show();
		}

		catch (InflateException err) {
			err.printStackTrace();
		}

		catch (Exception err) {
			err.printStackTrace();
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs the status refresh at once and then every 250 ms on a pool of two threads.
		scheduleTaskExecutor = Executors
				.newScheduledThreadPool(2);

		scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() { // This scheduler updates the interface
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					// These fields are computed on the scheduler thread when the Runnable is
					// built, so run() only applies an already-taken snapshot on the UI thread. An
					// exception thrown while building it stops all later runs, because
					// scheduleAtFixedRate suppresses them.
					ConnectivityManager connMgr = (ConnectivityManager) getActivity()
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo wifi = connMgr
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo mobile = connMgr
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

					boolean isConnected = (wifi != null && wifi
							.isConnectedOrConnecting())
							|| (mobile != null && mobile
									.isConnectedOrConnecting());
					@Override
					public void run() {
						// Unlike isNetworkAvailable, this snapshot counts connecting networks as
						// online, so the label can show online while a dial attempt still reports
						// offline.
						if (isConnected) {
							try {
								if (wifi != null && wifi.isConnectedOrConnecting()) {
									mTxtOnlineStatus.setText("wifi");
								} else {
									// On mobile data, the label shows the network subtype in lower
									// case; any exceptions are swallowed silently.
									mTxtOnlineStatus
											.setText(mobile.getSubtypeName()
													.toLowerCase());
								}

								mImgOnlineStatusIcon
										.setImageResource(R.drawable.status_online_icon);

							} catch (Exception err) {
							}
						} else {
							try {
								mTxtOnlineStatus
										.setText(getString(R.string.keypad_offlinestatus));
								mImgOnlineStatusIcon
										.setImageResource(R.drawable.status_offline_icon);
							} catch (Exception err) {
							}
						}
					}
				});
			}
		}, 0, 250, TimeUnit.MILLISECONDS);
	}

	@Override
	public void onClick(View v) {

		// Finds the character through the view's tag, then inserts it only if the view's id is one
		// of the keypad layouts.
		for (String tag : KEYPAD_VALUES) {
			if (tag.equalsIgnoreCase(v.getTag().toString())) {
				mKeypadValue = v.getTag().toString();
			}
		}
		for (int id : LYT_KEYPAD_IDS) {
			if (id == v.getId()) {
				mEdtDialPadNumber.getText().insert(
						mEdtDialPadNumber.getSelectionStart(), mKeypadValue);
			}
		}

		// The size is picked after the insertion; for example, going from 13 to 14 characters
		// switches to 18sp right away.
		if (mEdtDialPadNumber.getText().length() > 13) {
			mEdtDialPadNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		} else if (mEdtDialPadNumber.getText().length() > 11) {
			mEdtDialPadNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		} else {
			mEdtDialPadNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		}
	}

	/**
	 * Re-reads the settings through the current context. Dialling the user's own stored number
	 * only clears the processing flag and starts nothing.
	 */
	private void call(String formattedPhoneNumber, boolean isSuggested) {
		Context ctx = null;
		try {
			ctx = getActivity();
		} catch (Exception err) {
			err.printStackTrace();
			try {
				ctx = getActivity();
			} catch (Exception jerr) {
				jerr.printStackTrace();
			}
		}

		if (ctx != null) {

			mSettingsManager = new SettingsManager(ctx);

			String userContactNumber = mSettingsManager.getString(
					"prefPhoneNumber", "");

			boolean isCallActivityProcessing = mSettingsManager.getBoolean("prefIsCallActivityProcessing", false);

			if (userContactNumber.equals(formattedPhoneNumber)) {
				mSettingsManager.putBoolean("prefIsCallActivityProcessing", false);

				mSettingsManager.commit();

			} else {
				// Within this class the flag is cleared only on the own-number branch. While it is
				// set, later calls start nothing.
				if(!isCallActivityProcessing) {
					// The flag is committed before the activity starts, so a second call that
					// arrives meanwhile sees it set.
					mSettingsManager.putBoolean("prefIsCallActivityProcessing",true);
					mSettingsManager.commit();

					Intent callActivityIntent = new Intent(ctx, CallActivityNew.class);

					callActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					callActivityIntent.putExtra("TYPE", "OUTGOING");
					callActivityIntent.putExtra("NANUTYPE", "NANU");
					callActivityIntent.putExtra("PHONENUMBER", formattedPhoneNumber);

					// Suggested calls send the contact id and name, falling back to the number
					// when the name is empty. Dialled calls send id 0 with the number as the name.
					if (isSuggested) {
						callActivityIntent.putExtra("CALLCONTACT_ID", mContactId);

						if (mContactName.length() > 0) {
							callActivityIntent.putExtra("CALLCONTACT_NAME", mContactName);
						} else {
							callActivityIntent.putExtra("CALLCONTACT_NAME", formattedPhoneNumber);
						}
					} else {

						callActivityIntent.putExtra("CALLCONTACT_ID", 0L);
						callActivityIntent.putExtra("CALLCONTACT_NAME", formattedPhoneNumber);
					}

					startActivity(callActivityIntent);

					// Dismisses only after the call activity has been launched.
					dismiss();
				}
			}
		}
	}

	/**
	 * Scans every network by type name and returns true if any WIFI or MOBILE network is
	 * connected; other network types are ignored.
	 */
	private boolean isNetworkAvailable() {
		boolean isConnectedWifi = false;
		boolean isConnectedMobileData = false;

		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo[] = cm.getAllNetworkInfo();

		for (NetworkInfo networkInfo : netInfo) {
			if (networkInfo.getTypeName().equalsIgnoreCase("WIFI"))
				if (networkInfo.isConnected())
					isConnectedWifi = true;
			if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE"))
				if (networkInfo.isConnected())
					isConnectedMobileData = true;
		}

		return isConnectedWifi || isConnectedMobileData;
	}

	/**
	 * Runs on the background thread of ContactSearchAsync. It matches contacts through the
	 * contacts filter URI, keeps only those with a non-empty name and a phone number, sorts by
	 * sort_key, and returns the first contact built, or null when there are no rows.
	 */
	public Contacts searchContact(String mSearchString) {

		Contacts contacts = null;

		List<Contacts> resList = new ArrayList<>();
		Uri contentUri = Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_FILTER_URI,
				Uri.encode(mSearchString));

		if (mSearchString.length() >= 2) {
			if (mSearchString.substring(0, 1).equals("0")) {
				mSearchString = mSearchString.substring(1);
			} else if (mSearchString.substring(0, 1).equals("+")) {
				mSearchString = mSearchString.substring(1);
			}
		}

		Cursor cursor = getActivity().getContentResolver().query(contentUri,
				Utils.PROJECTION, "display_name<>'' AND has_phone_number=1", null, "sort_key");

		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {

				int id = cursor.getInt(cursor
						.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				 String contactImageUri = "";

				Contacts c = new Contacts(id, name, contactImageUri);

				Activity act = null;

				try {
					act = getActivity();
				} catch (Exception err) {
					err.printStackTrace();
				}

				if (act != null) {
					try {

						Cursor numberCursor = act.getContentResolver().query(
								Phone.CONTENT_URI, null,
								Phone.CONTACT_ID + " = ?",
								new String[] { String.valueOf(id) }, null);
						// Normalizes each phone number with the stored country settings, so the
						// numbers compared in onPostExecute share one format.
						while (numberCursor.moveToNext()) {
							String contactNumber = numberCursor
									.getString(numberCursor
											.getColumnIndex(Phone.NUMBER));

							String countryISO = mSettingsManager.getString(
									"prefCountryISO", "SG");

							String countryCode = mSettingsManager.getString(
									"prefCountryCode", "65");

							contactNumber = Utils.makeValidNanuNumber(
									contactNumber, countryISO, countryCode);
							c.contactNumbers.add(contactNumber);
						}

						numberCursor.close();

						// A contact is added only after its number query succeeds; a contact whose
						// query throws is skipped.
						resList.add(c);

					} catch (Exception err) {
						err.printStackTrace();
					}
				}

			}

			cursor.close();
			// Picks the first contact in sort_key order. If every number query failed, the list is
			// empty and get(0) throws, which the caller catches as no result.
			contacts = resList.get(0);
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}

		return contacts;
	}

	/**
	 * Keeps the query text in s and the result in found. onPostExecute runs on the UI thread and
	 * applies the result only if the field still holds that same text.
	 */
	public class ContactSearchAsync extends AsyncTask<String, Void, Void> {

		String s;
		Contacts found;
		@Override
		protected Void doInBackground(String... params) {

			s = params[0];

			try {
				found = searchContact(params[0]);
			} catch (Exception err) {
				found = null;
				err.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void aVoid) {
			super.onPostExecute(aVoid);

			// A result for text that has since changed is dropped.
			if (s == null || !s.equals(mEdtDialPadNumber.getText().toString())) {
				return;
			}

			contacts = found;

			if (contacts != null) {

				try {

					mCvwContact.setVisibility(View.VISIBLE);
					mTxtContactName.setText(contacts.getDisplayName());

					mContactName = contacts.getDisplayName();

					mContactId = contacts.getContactID();

				} catch (Exception err) {
					err.printStackTrace();
				}

				List<String> contactNumberList = null;
				if (contacts.getContactNumbers() != null) {
					try {
						contactNumberList = contacts.getContactNumbers();
					} catch (Exception err) {
						err.printStackTrace();
					}
				}

				// Drops one leading "0" or "+" so the typed digits can match the stored numbers;
				// for example, "+6591" becomes "6591".
				if (s != null) {
					if (s.length() >= 2) {
						if (s.substring(0, 1).equals("0")) {
							s = s.substring(1);
						} else if (s.substring(0, 1).equals("+")) {
							s = s.substring(1);
						}
					}
				}

				// Reset before the scan, so an earlier contact's number is never dialled for this
				// match.
				mContactNumber = "";

				if (contactNumberList != null) {
					for (int i = 0; i < contactNumberList.size(); i++) {

						// The first number containing the typed digits becomes mContactNumber.
						// With none, it stays empty.
						if (s != null) {
							if ((contactNumberList.get(i).toString()
									.contains(s))) {
								try {
									mContactNumber = contactNumberList.get(i)
											.toString();
								} catch (Exception err) {
									err.printStackTrace();
								}

								break;
							}
						}
					}
				}

				Context ctx = null;
				try {
					ctx = getActivity();
				} catch (Exception err) {
					err.printStackTrace();
				}

				if (ctx != null) {
					try {

						// The URI is stored so onDestroy can invalidate the cached photo.
						contactUri = ContentUris.withAppendedId(
								ContactsContract.Contacts.CONTENT_URI,
								contacts.getContactID());

						Picasso mPicassoContact = Picasso.with(ctx);

						// Cancels any earlier load before starting the new one, so that only this
						// contact's photo is shown.
						mPicassoContact.cancelRequest(mImgContactAvatar);
						mPicassoContact
								.load(contactUri)
								.placeholder(R.drawable.empty_contact)
								.error(R.drawable.empty_contact)
								.into(mImgContactAvatar);

					} catch (Exception err) {
						err.printStackTrace();
					}
				}

			} else {

				try {
					// No match: the contact fields are cleared, the not-found text is set, and the
					// id returns to 0.
					mContactName = "";
					mContactNumber = "";

					mCvwContact.setVisibility(View.INVISIBLE);

					if (mActivity != null) {
						try {
							mTxtContactName.setText(mActivity.getString(R.string.contacts_notfound));
						} catch (Exception err) {
							err.printStackTrace();
						}
					}

					mContactId = 0l;

				} catch (Exception err) {
					err.printStackTrace();
				}

				Context ctx = null;
				try {
					ctx = getActivity();
				} catch (Exception err) {
					err.printStackTrace();
				}

				if (ctx != null) {
					Picasso mPicassoContact = Picasso.with(ctx);

					mPicassoContact.cancelRequest(mImgContactAvatar);
					mPicassoContact.load(R.drawable.empty_contact)
							.placeholder(R.drawable.empty_contact)
							.error(R.drawable.empty_contact)
							.into(mImgContactAvatar);
				}
			}

		}
	}

	@Override
	public void onDestroyView() {
		// shutdownNow stops the status refresh. Setting the field to null makes a repeated call
		// skip this block.
		if (scheduleTaskExecutor != null) {
			scheduleTaskExecutor.shutdownNow();
			scheduleTaskExecutor = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// Stored for the code paths that use mActivity instead of getActivity().
		mActivity = activity;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The size is set here because the dialog window exists only by onStart; the window takes
		// full width and wraps its content in height. The try absorbs failures, for example when
		// getDialog() returns null.
		try {
			getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {

		// Removes the last contact photo from Picasso's cache so it is reloaded fresh next time.
		if (contactUri != null) {
			try {
				Picasso mPicassoContact = Picasso.with(getActivity());
				mPicassoContact.invalidate(contactUri);
			} catch (Exception err) {
				err.printStackTrace();
			}
		}

		super.onDestroy();
		// Clears the dialog-launched flag. mSettingsManager is the instance call() created if a
		// call was made, otherwise the one from initComponents.
		mSettingsManager.putBoolean("prefIsDialpadDialogLaunched", false);
		mSettingsManager.commit();
	}

}
