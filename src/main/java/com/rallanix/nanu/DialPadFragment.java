/*
 * Runs the dial pad screen. onCreateView builds a keypad that edits a number box at the caret, a
 * country list that folds open over the keypad and saves the picked code, ISO and name as the
 * current country, and a dial button. A dial needs a stored device token, a non-empty number and
 * an active network. The number is normalised by Utils.makeValidNanuNumber and dropped if it
 * equals the user's stored number. Otherwise checkNanuContact asks the local SQLite helper and
 * then, if needed, NetworkService whether the number is registered, and processNanuContact fills
 * one choice dialog whose buttons call startCall or send an invite. onResume refreshes the credits
 * label and starts a credits request. Much of the state sits in static fields and
 * OldSettingsManager preferences, so it outlives a single view or instance.
 */
package com.rallanix.nanu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rallanix.nanu.restservice.NetworkService;
import com.rallanix.nanu.restservice.NetworkTask;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.ui.Settings.Settings;
import com.rallanix.nanu.authenticator.OnBoardActivity1;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.rallanix.nanu.preferences.OldSettingsManager;
import com.rallanix.nanu.utils.NanuService;
import com.rallanix.nanu.utils.SipManager;
import com.rallanix.nanu.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Many fields below are static, so they are shared by every instance and survive view recreation.
 * onCreate and onCreateView reset or reload several of them each time.
 */
public class DialPadFragment extends Fragment {

	/**
	 * Credits label, written in onCreateView, in onResume and from the credits request callback,
	 * always from the prefCredits preference.
	 */
	private TextView txtCredits = null;

	private EditText txtDialPhoneNumber;
	/**
	 * Text of the number box, copied when the dial button is pressed and handed to the
	 * verification path.
	 */
	private String txtDialPhoneNumberValue;

	// Country code selector
	private static boolean isDefaultCountryCodeShown;
	private static int spinnerPosition;
	/**
	 * Choice dialog shown after a dial. checkNanuContact creates a new one for every dial, and
	 * processNanuContact fills its texts and button listeners.
	 */
	private Dialog dialogSelect = null;

	private TextView txtSpinCountryCode;

	/**
	 * Last number given to processNanuContact. The dialog's button listeners read this field when
	 * clicked, not when created, so they always act on the most recently processed number.
	 */
	private static String userNumber = "";
	/**
	 * The keypad and credits layouts are visible exactly when the country selector is hidden. The
	 * toggle, the list pick and the initial setup all switch the three together.
	 */
	private LinearLayout layoutCountryShow,layoutCountrySelector,layoutCredits,layoutKeypad;
	/**
	 * Loaded from the prefCountryISO and prefCountry preferences in onCreateView. The dial handler
	 * declares a local of the same name instead of reading this field.
	 */
	private static String currentCountryISO = "";
	private static String currentCountryName = "";

	// Show country code list
	private ImageButton buttonArrow;
	/**
	 * True while the country list is open. The click on layoutCountryShow reads it to decide
	 * whether to open or close, and a list pick resets it to false.
	 */
	private static boolean isSpinnerShown = false;
	private ListView listView;

	/**
	 * Public static status views. onActivityCreated writes them and onDestroyView sets them back
	 * to null.
	 */
	public static TextView txtOnlineStatus;
	public static ImageView imgOnlineStatusIcon;

	/**
	 * Request code passed to the Play Services error dialog, so the result comes back tagged with
	 * this value.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	// Telephone manager
	private TelephonyManager tMgr;

	// Country codes
	private static String[] Country_list;
	private static int[] CountryFlags_list;
	private static String[] countryArray;

	// Country codes for recent contacts
	private static String recentCountryCodes = "";
	/**
	 * Colon-separated recent entries. When non-empty they are split, and the pieces are placed
	 * ahead of every DialCountryCodes entry in Country_list. For example, "A:B" gives Country_list
	 * = A, B, then the full array.
	 */
	private static String recentCountryCodesFlags = "";
	private static String[] recentCountryCodes_list;
	private static String[] recentCountryCodesFlags_list;

	// Default country code
	private static String defaultCountryCode;

	// Country drawable ids
	private static TypedArray arr;

	/**
	 * Local store of numbers already known to be registered. checkNanuContact queries it before
	 * any network lookup, and processNanuContact adds each number it handles as registered.
	 */
	private NanuContactSQLiteHelper nanuContactSQLiteHelper;

	/**
	 * Created from asset fonts on every onCreateView and applied to the number box, the country
	 * code label and the status and credits labels.
	 */
	private Typeface tfThin;
	private Typeface tfLight;

	// Font paths
	private String fontPathThin = "fonts/HelveticaNeueLTStd-Th.otf";
	private String fontPathLight = "fonts/HelveticaNeueLTStd-Lt.otf";

	private static boolean isTxtSpinnerClicked = false;
	/**
	 * Gate for the choice dialog. The dial handler sets it once a number passes the connectivity
	 * and own-number checks, and processNanuContact shows the dialog only while it is true and
	 * then clears it. Because of this, one dial shows the dialog at most once, and late lookup
	 * replies arriving after that do nothing.
	 */
	private static boolean isDialogSelectEnabled = false;

	/**
	 * Current credits request. onResume cancels the previous one before starting a new one, so at
	 * most one refresh is meant to be active.
	 */
	public NetworkTask getCreditsTask = null;
	/**
	 * Registration lookup started by checkNanuContact. processNanuContact cancels it once the
	 * dialog state has been settled.
	 */
	private NetworkTask networkTask = null;

	/**
	 * Single spinner shared by the dial flow. Each path that ends the flow dismisses it and sets
	 * it to null, the 30 second timer hides it, and onStop dismisses it.
	 */
	private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enable options menu
		setHasOptionsMenu(true);

		// Telephony manager
		tMgr =(TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

		// Default
		isSpinnerShown = false;
		// These statics outlive earlier instances, so they are reset here to keep a new fragment
		// from inheriting an open list or a shown code.
		isTxtSpinnerClicked = false;
		spinnerPosition = 0;
		// Only a starting value. onCreateView overwrites it from the prefCountryCode preference.
		defaultCountryCode="+65";
		isDefaultCountryCodeShown = false;
		currentCountryISO="SG";

		try {
			getActivity();
		}
		catch (Exception err) {
			err.printStackTrace();
		}

		// Local store of known nanu contacts
		nanuContactSQLiteHelper = new NanuContactSQLiteHelper(getActivity());
		// No dial is pending on a fresh fragment, so processNanuContact will not show a dialog
		// until the dial button enables it.
		isDialogSelectEnabled = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every exception below is caught and printed. v is null only when inflation itself fails,
		// and in that case null is returned as the view.
		View v = null;

		try {

			// Inflate the layout contained in a file
			v = LayoutInflater.from(getActivity()).inflate(R.layout.dialpad, null);

			// Assign font
			tfThin = Typeface.createFromAsset(getActivity().getAssets(), fontPathThin); 
			tfLight= Typeface.createFromAsset(getActivity().getAssets(), fontPathLight); 

			// Controls
			layoutCountryShow = (LinearLayout) v.findViewById(R.id.layoutCountryShow);
			layoutCredits = (LinearLayout) v.findViewById(R.id.layoutCredits);
			layoutCountrySelector = (LinearLayout) v.findViewById(R.id.layoutCountrySelector);
			layoutKeypad = (LinearLayout) v.findViewById(R.id.layoutKeypad);

			// Starting state: the keypad and credits are shown, the country selector is hidden,
			// and the down arrow marks the list as closed.
			layoutCredits.setVisibility(View.VISIBLE);
			layoutKeypad.setVisibility(View.VISIBLE);
			layoutCountrySelector.setVisibility(View.GONE);

			buttonArrow = (ImageButton) v.findViewById(R.id.buttonArrow);
			buttonArrow.setBackgroundResource(R.drawable.arrow_down);

			// Controls
			txtOnlineStatus = (TextView) v.findViewById(R.id.txtOnlineStatus);
			imgOnlineStatusIcon = (ImageView)v.findViewById(R.id.status_icon);

			txtOnlineStatus.setTypeface(tfLight);

			// Dial number text box
			txtDialPhoneNumber = (EditText) v.findViewById(R.id.txtDialPhoneNumber);
			txtDialPhoneNumberValue = "";
			txtDialPhoneNumber.setText(txtDialPhoneNumberValue);
			txtDialPhoneNumber.setTypeface(tfThin);
			// The caret stays hidden until the box is touched. The digit keys still insert at the
			// current selection start.
			txtDialPhoneNumber.setCursorVisible(false);
			
			// The hint shows the registered country name, which is empty if the prefCountry
			// preference is unset.
			String hintCountry = OldSettingsManager.getString("prefCountry", "");
			txtDialPhoneNumber.setHint(hintCountry);

			// The event is first passed to the box's own handler so the caret moves to the touch
			// point. The cursor is then made visible, and the soft keyboard is hidden so input
			// comes only from the on-screen keys. Returning true consumes the touch.
			txtDialPhoneNumber.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					v.onTouchEvent(event);
					txtDialPhoneNumber.setCursorVisible(true);
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (null != imm) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}     
					return true;
				}
			});                           

			// Split recent country codes and flags
			if (recentCountryCodes.length() > 0) {
				recentCountryCodes_list = recentCountryCodes.split(":");
			}
			if (recentCountryCodesFlags.length() > 0) {
				recentCountryCodesFlags_list = recentCountryCodesFlags.split(":");
			}

			// Set arrays
			countryArray = getResources().getStringArray(R.array.DialCountryCodes);

			// Apply arrays
			if (recentCountryCodes.length() > 0) {
				ArrayList<String> temp = new ArrayList<String>();
				temp.addAll(Arrays.asList(recentCountryCodes_list));
				temp.addAll(Arrays.asList(countryArray));
				// The target array is sized to the sum of both lengths, so toArray fills it
				// exactly, with the recent entries first.
				Country_list = temp.toArray(new String[recentCountryCodes_list.length + countryArray.length]);
			}
			else {
				Country_list = getResources().getStringArray(R.array.DialCountryCodes);
			}

			// Settings
			arr =getResources().obtainTypedArray(R.array.DialCountryCodesFlag);
			CountryFlags_list =getResources().getIntArray(R.array.DialCountryCodesFlag);

			txtSpinCountryCode = (TextView) v.findViewById(R.id.txtSpinCountryCode);  
			txtSpinCountryCode.setTypeface(tfThin);
			
			// Tapping the country bar toggles between the open list (arrow up, keypad and credits
			// gone) and the closed list (arrow down, keypad and credits shown).
			layoutCountryShow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (isSpinnerShown) {
						isSpinnerShown = false;
						buttonArrow.setBackgroundResource(R.drawable.arrow_down);
						layoutCountrySelector.setVisibility(View.GONE);
						layoutCredits.setVisibility(View.VISIBLE);
						layoutKeypad.setVisibility(View.VISIBLE);
					}
					else {
						isSpinnerShown = true;
						// Scrolls the list back to its first row each time it opens.
						listView.setSelectionAfterHeaderView();
						buttonArrow.setBackgroundResource(R.drawable.arrow_up);
						layoutCountrySelector.setVisibility(View.VISIBLE);
						layoutCredits.setVisibility(View.GONE);
						layoutKeypad.setVisibility(View.GONE);
					}
				}
			});

			String tempDefaultCountryCode = OldSettingsManager.getString("prefCountryCode", "65");
			// Adding a plus and then collapsing "++" yields exactly one leading plus whether or
			// not the stored code already had one. For example, "65" becomes "+65", and "+65"
			// becomes "++65" and then "+65".
			defaultCountryCode = "+" + tempDefaultCountryCode;
			defaultCountryCode = defaultCountryCode.replace("++", "+");

			currentCountryISO = OldSettingsManager.getString("prefCountryISO", "SG");
			currentCountryName = OldSettingsManager.getString("prefCountry", "Singapore");

			txtSpinCountryCode.setText(defaultCountryCode);
			txtSpinCountryCode.setHint(currentCountryName);
			isDefaultCountryCodeShown = true;

			// Set current preferences
			OldSettingsManager.putString("prefCurrentCountryCode", tempDefaultCountryCode);
			OldSettingsManager.putString("prefCurrentCountryISO", currentCountryISO);
			OldSettingsManager.putString("prefCurrentCountry", currentCountryName);

			// Dial text box
			txtDialPhoneNumber.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence c, int start, int before, int count) { 

				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
				}
			});

			// For Dialpad
			String userCredits = OldSettingsManager.getString("prefCredits", "0");

			txtCredits = (TextView)v.findViewById(R.id.txtCredits);
			txtCredits.setText(getResources().getText(R.string.keypad_credits) + ": " + userCredits + " " + getResources().getText(R.string.keypad_credits_minutes));
			txtCredits.setTypeface(tfLight);

			ImageButton btnDial0 = (ImageButton) v.findViewById(R.id.button0);
			btnDial0.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Each key inserts its character at the selection start. When a range is
					// selected, the character goes in front of it and the selected text stays.
					int cursorPosition = txtDialPhoneNumber.getSelectionStart();
					txtDialPhoneNumber.getText().insert(cursorPosition,"0");
				}
			});
			
			// A long press on 0 inserts "+" at the caret, and returning true keeps the normal
			// click from also adding a 0.
			btnDial0.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {

					int cursorPosition = txtDialPhoneNumber.getSelectionStart();
					txtDialPhoneNumber.getText().insert(cursorPosition,"+");
					return true;
				}
			});

			// The 1 key's view id is btnSend.
			ImageButton btnDial1 = (ImageButton) v.findViewById(R.id.btnSend);
			btnDial1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int cursorPosition = txtDialPhoneNumber.getSelectionStart();
					txtDialPhoneNumber.getText().insert(cursorPosition,"1");
				}
			});

			ImageButton btnDial2 = (ImageButton) v.findViewById(R.id.button2);
			btnDial2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int cursorPosition = txtDialPhoneNumber.getSelectionStart();
					txtDialPhoneNumber.getText().insert(cursorPosition,"2");
				}
			});

			ImageButton btnDial3 = (ImageButton) v.findViewById(R.id.button3);
			btnDial3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int cursorPosition = txtDialPhoneNumber.getSelectionStart();
					txtDialPhoneNumber.getText().insert(cursorPosition,"3");
				}
			});

			ImageButton btnDial4 = (ImageButton) v.findViewById(R.id.button4);
			btnDial4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int cursorPosition = txtDialPhoneNumber.getSelectionStart();
					txtDialPhoneNumber.getText().insert(cursorPosition,"4");
				}
			});

			ImageButton btnDial5 = (ImageButton) v.findViewById(R.id.button5);
			btnDial5.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int cursorPosition = txtDialPhoneNumber.getSelectionStart();
					txtDialPhoneNumber.getText().insert(cursorPosition,"5");
				}
			});

			ImageButton btnDial6 = (ImageButton) v.findViewById(R.id.button6);
			btnDial6.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int cursorPosition = txtDialPhoneNumber.getSelectionStart();
					txtDialPhoneNumber.getText().insert(cursorPosition,"6");
				}
			});

			ImageButton btnDial7 = (ImageButton) v.findViewById(R.id.button7);
			btnDial7.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int cursorPosition = txtDialPhoneNumber.getSelectionStart();
					txtDialPhoneNumber.getText().insert(cursorPosition,"7");
				}
			});

			ImageButton btnDial8 = (ImageButton) v.findViewById(R.id.button8);
			btnDial8.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int cursorPosition = txtDialPhoneNumber.getSelectionStart();
					txtDialPhoneNumber.getText().insert(cursorPosition,"8");
				}
			});

			ImageButton btnDial9 = (ImageButton) v.findViewById(R.id.button9);
			btnDial9.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int cursorPosition = txtDialPhoneNumber.getSelectionStart();
					txtDialPhoneNumber.getText().insert(cursorPosition,"9");
				}
			});

			ImageButton btnDialPound = (ImageButton) v.findViewById(R.id.buttonpound);
			btnDialPound.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int cursorPosition = txtDialPhoneNumber.getSelectionStart();
					txtDialPhoneNumber.getText().insert(cursorPosition,"#");
				}
			});

			ImageButton btnDialStar = (ImageButton) v.findViewById(R.id.buttonstar);
			btnDialStar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int cursorPosition = txtDialPhoneNumber.getSelectionStart();
					txtDialPhoneNumber.getText().insert(cursorPosition,"*");
				}
			});

			// Backspace rebuilds the text in a StringBuilder and sets it back into the box.
			ImageButton btnDialBackspace = (ImageButton) v.findViewById(R.id.buttonBackspace);
			btnDialBackspace.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String dialledNumber = txtDialPhoneNumber.getText().toString();
					if (dialledNumber.length() > 0) {
						StringBuilder dialledNumberStr = new StringBuilder(dialledNumber);
						int cursorPositionStart = txtDialPhoneNumber.getSelectionStart();
						int cursorPositionEnd = txtDialPhoneNumber.getSelectionEnd();

						// Selection
						if (cursorPositionEnd > cursorPositionStart) {
							String selectedStr = txtDialPhoneNumber.getText().toString().substring(cursorPositionStart, cursorPositionEnd);
							dialledNumberStr.delete(cursorPositionStart, cursorPositionEnd);
							txtDialPhoneNumber.setText(dialledNumberStr);

							if (txtDialPhoneNumber.getText().toString().length() > 1) {
								txtDialPhoneNumber.setSelection(cursorPositionStart);
							}
						}
						else {
							// Without a range, the character before the caret is removed and the
							// caret stays at the same logical place. For example, "6512" with the
							// caret at 4 becomes "651" with the caret at 3. A caret at 0 changes
							// nothing.
							if (cursorPositionStart > 0) {
								cursorPositionStart = cursorPositionStart - 1;
								dialledNumberStr.deleteCharAt(cursorPositionStart);

								txtDialPhoneNumber.setText(dialledNumberStr);
								txtDialPhoneNumber.setSelection(cursorPositionStart);
							}
						}
					}
				}
			});

			// A long press empties the whole number, and returning true stops the single-character
			// delete.
			btnDialBackspace.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {

					// Clear number
					txtDialPhoneNumber.setText("");
					return true;
				}
			});
			
			ImageButton dialButton = (ImageButton) v.findViewById(R.id.buttondial);
			dialButton.setImageResource(R.drawable.dial_button);
			dialButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// A call is only attempted once a device token is stored. Without one, the
					// handler only checks Play Services and shows its resolution dialog when they
					// are not available.
					String devicetokenStored = OldSettingsManager.getString("prefDeviceToken", "");
					if (devicetokenStored.length() > 0) {

						// Number
						txtDialPhoneNumberValue = txtDialPhoneNumber.getText().toString();

						// Do verification
						final String dialPhoneNumberValue = txtDialPhoneNumberValue;
						// An empty number ends the click with no spinner and no message.
						if (dialPhoneNumberValue.length() > 0) {

							// Progress dialog
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}

							progressDialog = new ProgressDialog(getActivity());
							progressDialog.setMessage(getResources().getText(R.string.verification_verifying));
							if (progressDialog != null) {
								try {
									progressDialog.show();
								}
								catch (Exception err) {
									err.printStackTrace();
								}
							}

							progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.setCancelable(false);
							
							// After 30000 ms, which is 30 s, the spinner passed here is hidden
							// even if no lookup reply has closed it.
							timerDelayRemoveDialog(30000, progressDialog);

							// Get country
							String currentCountryCode = OldSettingsManager.getString("prefCurrentCountryCode", "");
							String currentCountryISO = OldSettingsManager.getString("prefCurrentCountryISO", "");
							OldSettingsManager.getString("prefCurrentCountry", "");

							// Validate this nanu number before making a call
							String nanuNumber = Utils.makeValidNanuNumber(dialPhoneNumberValue, currentCountryISO, currentCountryCode);
							Log.v("com.rallanix.nanu", ">>>>>>>>> nanuNumber: " + nanuNumber);

							// Call setup
							SipManager.getInstance();

							// Check internet
							Context context = getActivity().getApplicationContext();
							// Connectivity is checked on the application context. A null active
							// network and a network that is not connecting both lead to the same
							// offline alert.
							ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo netInfo = cm.getActiveNetworkInfo();

							// Check state
							if (netInfo != null)  {
								if (netInfo.isConnectedOrConnecting()) {

									// Enables the choice dialog before the lookup starts, so the
									// first registration result can show it.
									isDialogSelectEnabled = true;

									// Skip calling own number
									String prefPhoneNumber = OldSettingsManager.getString("prefPhoneNumber", "");
									// Dialling the user's own stored number only closes the
									// spinner, with no message and no lookup.
									if (prefPhoneNumber.equals(nanuNumber)) {
										if (progressDialog != null) {
											progressDialog.dismiss();
											progressDialog = null;
										}
									}
									else {
										Log.v("com.rallanix.nanu", ">>>>>>>>> OUTGOING 00");
										checkNanuContact(nanuNumber);
									}
								}
								else {

									if (progressDialog != null) {
										progressDialog.dismiss();
										progressDialog = null;
									}

									// Offline alert for a network that exists but is neither
									// connected nor connecting.
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setMessage("You appear to be offline. Please check your internet connection.");
									builder.setPositiveButton(getString(android.R.string.ok),  new DialogInterface.OnClickListener() {                      

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

									AlertDialog alert = builder.create();
									alert.show();
								}
							}
							else {

								if (progressDialog != null) {
									progressDialog.dismiss();
									progressDialog = null;
								}

								// Offline alert for the case where no active network is reported
								// at all.
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage("You appear to be offline. Please check your internet connection.");
								builder.setPositiveButton(getString(android.R.string.ok),  new DialogInterface.OnClickListener() {                      

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

								AlertDialog alert = builder.create();
								alert.show();
							}
						}
					}
					else {

						// Check Google Play Services
						int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

						// If Google Play Services is not available
						if (status != ConnectionResult.SUCCESS) {

							// Show dialog to download Google Play Services.
							try {
								GooglePlayServicesUtil.getErrorDialog(status, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
							}
							catch (Exception e) {
								Log.e("Error: GooglePlayServiceUtil: ", "" + e);
							}
						} 
					} 
				}
			});

			// The list adapter is built from the plain DialCountryCodes array, not from
			// Country_list with its recent entries.
			listView = (ListView) v.findViewById(R.id.countrylist);
			String[] CountryValues = getResources().getStringArray(R.array.DialCountryCodes);
			countryAdapter adapter = new countryAdapter(getActivity(), R.layout.country_spinner, CountryValues);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
					// Entries are comma-separated, with the code without a plus at index 0, the
					// ISO at index 1, the name at index 2 and, for the rows, a flag drawable name
					// at index 3. For example, "code,ISO,name,flag" shows "+code" and puts the
					// name in the number box hint.
					String[] info = ((String)adapter.getItemAtPosition(position)).split(",");
					String countryCode = "+" + info[0].toString();
					String countryName = info[2].toString();

					// Set text boxes
					txtSpinCountryCode.setText(countryCode);
					txtDialPhoneNumber.setHint(countryName);

					// Set country selector
					isSpinnerShown = false;
					buttonArrow.setBackgroundResource(R.drawable.arrow_down);
					layoutCountrySelector.setVisibility(View.GONE);
					layoutCredits.setVisibility(View.VISIBLE); 
					layoutKeypad.setVisibility(View.VISIBLE); 
					
					// Set current preferences
					OldSettingsManager.putString("prefCurrentCountryCode", info[0]);
					OldSettingsManager.putString("prefCurrentCountryISO", info[1]);
					OldSettingsManager.putString("prefCurrentCountry", countryName);

				}
			});

			// Stays 0 if reading the display metrics throws, which sends the keypad to the small
			// images below.
			int deviceHeight = 0;
			try {

				// Screen size
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				deviceHeight = displaymetrics.heightPixels;
				int widthPixels = displaymetrics.widthPixels;
			}
			catch (Exception err) {
				err.printStackTrace();
			} 

			// Screens 800 pixels tall or less, such as 480x800, get the smaller key and dial
			// images.
			if ( deviceHeight <= 800) {
				btnDial0.setImageResource(R.drawable.dial_num_0_wht_small);
				btnDial1.setImageResource(R.drawable.dial_num_1_wht_small);
				btnDial2.setImageResource(R.drawable.dial_num_2_wht_small);
				btnDial3.setImageResource(R.drawable.dial_num_3_wht_small);
				btnDial4.setImageResource(R.drawable.dial_num_4_wht_small);
				btnDial5.setImageResource(R.drawable.dial_num_5_wht_small);
				btnDial6.setImageResource(R.drawable.dial_num_6_wht_small);
				btnDial7.setImageResource(R.drawable.dial_num_7_wht_small);
				btnDial8.setImageResource(R.drawable.dial_num_8_wht_small);
				btnDial9.setImageResource(R.drawable.dial_num_9_wht_small);
				btnDialPound.setImageResource(R.drawable.dial_num_pound_wht_small);
				btnDialStar.setImageResource(R.drawable.dial_num_star_wht_small);

				dialButton.setImageResource(R.drawable.dial_button_small);
			}

			// Get call log
			try {
				// Appending "limit 1" to the sort order makes the provider return at most the
				// newest call, so the loop runs zero or one time.
				String strOrder = android.provider.CallLog.Calls.DATE + " DESC limit 1";
				Uri callUri = Uri.parse("content://call_log/calls");

				CursorLoader cursorCallLog = new CursorLoader(getActivity(), callUri, null, null, null, strOrder);
				// loadInBackground runs the query on the calling thread here, which is the UI
				// thread during view creation.
				Cursor callLogsCursor = cursorCallLog.loadInBackground();

				while (callLogsCursor.moveToNext()) {

					int indexCallLogName = callLogsCursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME);
					int indexCallLogDate = callLogsCursor.getColumnIndex(android.provider.CallLog.Calls.DATE);
					int indexCallLogType = callLogsCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
					int indexCallLogNumber = callLogsCursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER);

					String callLogName = callLogsCursor.getString(indexCallLogName);
					callLogsCursor.getString(indexCallLogDate);
					callLogsCursor.getString(indexCallLogType);
					String callLogNumber = callLogsCursor.getString(indexCallLogNumber);

					// Check null
					if (callLogName == null) {
						callLogName = getResources().getText(R.string.contacts_unknown).toString();
					}

					if (callLogName.equals(callLogNumber)) {
						callLogName = getResources().getText(R.string.contacts_unknown).toString();
					}
				}
				callLogsCursor.close();
			}
			catch (Exception err) {
				err.printStackTrace();
			}
		}
		catch (InflateException err) {
			err.printStackTrace();
		}
		catch (Exception err) {
			err.printStackTrace();
		}

		return v;
	}
	
	/**
	 * The Handler is bound to the calling thread's looper, so the Runnable runs there after time
	 * milliseconds. It hides the dialog captured as d rather than dismissing it, and it leaves
	 * alone any newer dialog later stored in progressDialog.
	 */
	public void timerDelayRemoveDialog(long time, final ProgressDialog d){
	    new Handler().postDelayed(new Runnable() {
	        public void run(){
	        	if (d != null) {
	        		try {
	        			d.hide();
	        		}
	        		catch (Exception err) {
	        			err.printStackTrace();
	        		}
	        	}
	        }
	    }, time);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Show connection status
		try
		{
			boolean isConnected = false;

			// Check connection
			ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 

			// Check type of network
			if (wifi != null && wifi.isConnectedOrConnecting()) {
				// Wi-Fi that is connected or connecting takes priority over mobile data for both
				// the connection test and the label.
				isConnected = true;
			}
			else if (mobile != null && mobile.isConnectedOrConnecting()) {
				isConnected = true;
			}

			if (isConnected) {

				if (wifi != null && wifi.isConnectedOrConnecting()) {
					txtOnlineStatus.setText("WIFI");
				}
				else {
					// This branch is reached only when Wi-Fi is not active and the mobile check
					// set isConnected, so mobile is non-null here. The label shows the mobile
					// network's subtype name.
					txtOnlineStatus.setText(mobile.getSubtypeName()); 
				}

				imgOnlineStatusIcon.setImageResource(R.drawable.status_online_icon);
			} 
			else {
				try {
					txtOnlineStatus.setText("Offline");
					imgOnlineStatusIcon.setImageResource(R.drawable.status_offline_icon);
				} 
				catch (Exception err) { }
			}
		}
		catch (Exception err) { }
	} 

	/**
	 * Runs on every return to the dial pad: refreshes the credits label, unmutes the ring stream,
	 * and starts a new credits lookup.
	 */
	@Override
	public void onResume() {
		
		// Set fragment
		OldSettingsManager.putBoolean("prefIsHistoryFragmentLaunched", false);
		
		// Display credits
		String userCredits = OldSettingsManager.getString("prefCredits", "0");
		// Redrawn from the stored preference on each resume, before the fresh request below
		// completes.
		txtCredits.setText(getResources().getText(R.string.keypad_credits) + ": " + userCredits + " " + getResources().getText(R.string.keypad_credits_minutes));

		// Restore audio
		OldSettingsManager.audioManager.setStreamMute(AudioManager.STREAM_RING, false);

		// Refresh credits
		try {
			// The previous refresh is cancelled first so that its callback and the new one do not
			// both update the label.
			if (getCreditsTask != null) {
				getCreditsTask.cancel(true);
			}

			String password = OldSettingsManager.getString("prefPassword", "");
			// A credits lookup needs a stored password. Without one, the label keeps the stored
			// value.
			if (password != null && password.length() > 0) {
				getCreditsTask = NetworkService.getInstance().creditsLookup(getActivity(), new OnRequestCompletedListener() {

					@Override
					public void onRequestCompleted(NetworkService service, HashMap<String, Object> response, Exception exception) {

						// Only a 200 reply that carries a Credit entry updates the screen. The
						// value is logged, and the label is redrawn from prefCredits rather than
						// from the response.
						if (response != null) {
							String httpResponseCode = (String)response.get("ResponseCode");
							if (httpResponseCode.equals("200")) {
								if (response.containsKey("Credit")) {
									String userCredit = response.get("Credit").toString(); 
									Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>> userCredit: " + userCredit);

									// Set credits
									Activity act = null;
									try {
										act = getActivity();
									}
									catch (Exception err) {
										err.printStackTrace();
									}

									// getActivity can be null once the fragment is detached, so
									// the update is only posted when an activity exists, and it
									// always runs on its UI thread.
									if (act != null) {
										act.runOnUiThread(new Runnable() {
											public void run() {

												try {
													if (txtCredits != null) {
														String userCredits = OldSettingsManager.getString("prefCredits", "0");
														txtCredits.setText(getResources().getText(R.string.keypad_credits) + ": " + userCredits + " " + getResources().getText(R.string.keypad_credits_minutes));
													}
												}
												catch (Exception err) {
													err.printStackTrace();
												}
											}
										});
									}
								}
							}

							// Validate
							if (httpResponseCode.equals("472")) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(getResources().getString(R.string.error_accesscode));
								builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

									@Override
									public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

										// Back finishes the host activity. Returning true for
										// every key also swallows all other keys while the dialog
										// is up.
										if (keyCode == KeyEvent.KEYCODE_BACK)
										{
											try {
												getActivity().finish();
											}
											catch (Exception err) {
												err.printStackTrace();
											}
										}
										return true;
									}

								});

								builder.setPositiveButton(getResources().getText(R.string.error_accesscode_reregister), new DialogInterface.OnClickListener() {                      

									@Override
									public void onClick(DialogInterface dialog, int which) {

										if (dialog != null) {
											try {
												dialog.dismiss();
											}
											catch (Exception err) {
												err.printStackTrace();
											}
											
											// Re-registering blanks the stored phone number,
											// password, credits and registered country fields. It
											// then finishes the activity and starts
											// OnBoardActivity1 as a new task.
											OldSettingsManager.putString("prefPhoneNumber", "");
											OldSettingsManager.putString("prefPassword", "");
											OldSettingsManager.putString("prefCredits", "");
											OldSettingsManager.putString("prefCountryCode", "");
											OldSettingsManager.putString("prefCountryISO", "");
											OldSettingsManager.putString("prefCountry", "");
											
											getActivity().finish();

											// Go back to register
											Intent intent = new Intent(getActivity(), OnBoardActivity1.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(intent);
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
						}
					}
				});		
			}
		}
		catch (Exception err) { }  

		// Get last call log
		try {
			// Same newest-call read as in onCreateView, repeated on every resume. At most one row
			// is returned.
			String strOrder = android.provider.CallLog.Calls.DATE + " DESC limit 1";
			Uri callUri = Uri.parse("content://call_log/calls");

			CursorLoader cursorCallLog = new CursorLoader(getActivity(), callUri, null, null, null, strOrder);
			Cursor callLogsCursor = cursorCallLog.loadInBackground();

			while (callLogsCursor.moveToNext()) {

				int indexCallLogName = callLogsCursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME);
				int indexCallLogDate = callLogsCursor.getColumnIndex(android.provider.CallLog.Calls.DATE);
				int indexCallLogType = callLogsCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
				int indexCallLogNumber = callLogsCursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER);

				String callLogName = callLogsCursor.getString(indexCallLogName);
				callLogsCursor.getString(indexCallLogDate);
				callLogsCursor.getString(indexCallLogType);
				String callLogNumber = callLogsCursor.getString(indexCallLogNumber);

				// Check null
				if (callLogName == null) {
					callLogName = getResources().getText(R.string.contacts_unknown).toString();
				}

				if (callLogName.equals(callLogNumber)) {
					callLogName = getResources().getText(R.string.contacts_unknown).toString();
				}
			}
			callLogsCursor.close();
		}
		catch (Exception err) {
			err.printStackTrace();
		}

		// Resume
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {    
		inflater.inflate(R.menu.call_menu, menu);
		super.onCreateOptionsMenu(menu,inflater);
	}  

	/**
	 * Finds the first CountryCodes entry whose trimmed ISO at index 1 matches the trimmed
	 * argument, and returns "name (code)". It returns an empty string when nothing matches or the
	 * name is "Unknown". Shared-code names are merged, so a matching "Canada" entry with code 1
	 * gives "USA/Canada (1)".
	 */
	private String getCountrycode(String countryAbbrev) {
		String[] rl=getResources().getStringArray(R.array.CountryCodes);
		String CountryName="";
		String CountryCode="";

		for (int i=0; i < rl.length; i++) {
			String temp=rl[i];
			String[] g=temp.split(",");
			if (g[1].trim().equals(countryAbbrev.trim())) {
				CountryName=g[2];
				CountryCode=g[0];
				break;
			}    
		}  

		String finalCountryCode = "";
		if (CountryName.equals("Unknown") || CountryName.equals("")) {
			finalCountryCode="";

		}
		else {
			if (CountryName.equals("USA") || CountryName.equals("Canada")) {
				CountryName="USA/Canada";    
			}
			else if (CountryName.equals("Russian Federation") || CountryName.equals("Kazakhstan")) {
				CountryName="Russian Federation/Kazakhstan";
			}
			finalCountryCode=CountryName + " (" + CountryCode + ")";

		}

		return finalCountryCode;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 

		boolean isDone = true;
		Intent i;

		switch (item.getItemId()) {  

		case R.id.menu_share:
			Utils.shareNanu(getActivity(), "");
			break; 

		case R.id.menu_addcontact:
			// Opens the system contact editor with the typed number, which may be empty, filled in
			// as the phone field.
			String insertedPhoneNumber = txtDialPhoneNumber.getText().toString();
			i = null;

			try{
				i = new Intent(Intent.ACTION_INSERT);
				i.setType(ContactsContract.Contacts.CONTENT_TYPE);
				i.putExtra(ContactsContract.Intents.Insert.PHONE, insertedPhoneNumber);

				// Build.VERSION.SDK is a string, parsed here. If it does not parse, the exception
				// is caught after the intent was already built, so the intent is still started
				// without the extra.
				if(Integer.valueOf(Build.VERSION.SDK)>14) {
					// Above API 14 this extra asks the contacts editor to close after saving and
					// return to this screen.
					i.putExtra("finishActivityOnSaveCompleted", true);
				}
			}
			catch(Exception e){

				e.printStackTrace();
			}
			if(i!=null)
				try{
					startActivity(i);
				}
			catch(Exception err){

				err.printStackTrace();
			}
			break;

		case R.id.menu_settings:
			Intent intent = new Intent(getActivity(), Settings.class);
			startActivity(intent);
			break;

		default:
			isDone = false;
			break;
		} 

		return isDone; 
	}   

	/**
	 * Closes any progress dialog before handing the number to NanuService.
	 */
	private void startCall(String userPhoneNumber) {

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// Call
		NanuService.connectCall(userPhoneNumber, getActivity());
	}  

	/**
	 * Decides whether the number belongs to a registered user. A local SQLite hit answers at once
	 * without any network request. A miss, or an exception from the helper, falls through to the
	 * network lookup, whose reply also closes the spinner.
	 */
	private void checkNanuContact(String userPhoneNumber) {

		final String contactNumber = userPhoneNumber;

		// Contact dialog
		dialogSelect = new Dialog(getActivity());
		dialogSelect.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogSelect.setContentView(R.layout.callcheck_dialog);

		// Get existing nanu friends
		String tempNanuFriends = OldSettingsManager.getString("prefNanuContactList", "");
		Arrays.asList(tempNanuFriends.split("\\s*,\\s*"));
		
		// Populate call to nanu user
		boolean isNanuContactRegistered = false;

		// Check latest
		if (nanuContactSQLiteHelper != null) {
			try {
				// On a local hit the spinner is closed and the number is processed as registered,
				// and no network lookup starts for this dial.
				if (nanuContactSQLiteHelper.isNanuContactExist(userPhoneNumber)) {

					// Check
					if (progressDialog != null && progressDialog.isShowing()) {
						try {
							progressDialog.dismiss();
							progressDialog = null;
						}
						catch (Exception err) {
							err.printStackTrace();
						}
					}

					// Nanu friend here
					isNanuContactRegistered = true;
					processNanuContact(userPhoneNumber, true);

					Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> nanuAppUsers FOUND: " + userPhoneNumber);
				}
				else {
					isNanuContactRegistered = false;
					Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> nanuAppUsers not found: " + userPhoneNumber);
				}
			} 
			catch (Exception err) {
				err.printStackTrace();
			} 
		}

		// Check online
		if (!isNanuContactRegistered) {

			try {
				// The lookup sends the number and keeps the task in networkTask so
				// processNanuContact can cancel it later.
				networkTask = NetworkService.getInstance().callContactLookup(getActivity(), new OnRequestCompletedListener() {

					@Override
					public void onRequestCompleted(NetworkService service, HashMap<String, Object> response, Exception exception) {

						// The spinner closes as soon as any reply arrives, so a failed or null
						// response ends the wait with no dialog.
						if (progressDialog != null) {
							try {
								progressDialog.dismiss();
								progressDialog = null;
							}
							catch (Exception err) {
								err.printStackTrace();
							}
						}

						if (response != null) { 
							String httpResponseCode = (String)response.get("ResponseCode");
							// Only a 200 reply that has a Users entry produces a dialog. A
							// non-empty Users string means registered, and an empty one means not
							// registered.
							if (httpResponseCode.equals("200")) {
								if (response.containsKey("Users")) {

									// Registered users matching the number
									String userContacts = response.get("Users").toString();

									if (userContacts.length() > 0) {
										processNanuContact(contactNumber, true);
									}
									else {
										processNanuContact(contactNumber, false);
									}
								}
							}
						} 
					}
				}, userPhoneNumber);
			}
			catch (Exception err) {
				err.printStackTrace();
			}
		}
	}

	/**
	 * Fills the choice dialog for userPhoneNumber and shows it when a dial is pending. Every call
	 * overwrites the static userNumber, and the buttons read it at click time.
	 */
	private void processNanuContact(String userPhoneNumber, boolean isRegistered) {

		// Dialog controls
		userNumber = userPhoneNumber;
		TextView txtTitle = (TextView) dialogSelect.findViewById(R.id.txtTitle);
		TextView txtSubTitle = (TextView) dialogSelect.findViewById(R.id.txtSubTitle);
		Button btnFirstOption = (Button) dialogSelect.findViewById(R.id.btnFirstOption);
		Button btnSecondOption = (Button) dialogSelect.findViewById(R.id.btnSecondOption);
		Button btnOk = (Button) dialogSelect.findViewById(R.id.btnOk);

		// OK button
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dialogSelect != null) {
					dialogSelect.dismiss();
				}
			}
		});

		// Activity
		Activity act = null;
		try {
			act = getActivity();
		}
		catch (Exception err) {
			err.printStackTrace();
		}

		// Without an activity the texts and buttons stay unset and the dialog is not shown.
		if (act != null) {

			String txtTitleString, txtSubTitleString, btnFirstOptionString, btnSecondOptionString;

			if (isRegistered) {

				// Store into sqlite
				if (nanuContactSQLiteHelper != null) {
					try {

						// Store last nanu contact into db
						nanuContactSQLiteHelper.addNanuContact(userPhoneNumber);
					}
					catch (Exception err) {
						err.printStackTrace();
					}
				}

				// Contact already uses nanu
				txtTitleString = act.getResources().getText(R.string.call_alreadywithnanu).toString();
				txtSubTitleString = "";

				// No subtitle
				txtSubTitle.setVisibility(View.GONE);

				// Variables
				btnFirstOptionString = act.getResources().getText(R.string.call_nanutononnanu).toString();
				// For a registered number, the first button calls "+N" and the second button calls
				// N unchanged, where N is userNumber.
				btnFirstOption.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						if (dialogSelect != null) {
							dialogSelect.dismiss();
						}

						String finalUserNumber = "+" + userNumber;
						startCall(finalUserNumber);
					}
				});

				btnSecondOptionString = act.getResources().getText(R.string.call_nanutonanu).toString();
				btnSecondOption.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						if (dialogSelect != null) {
							dialogSelect.dismiss();
						}

						String finalUserNumber = userNumber;
						startCall(finalUserNumber);
					}
				});
			}
			else {
				txtTitleString = act.getResources().getText(R.string.call_withoutnanu).toString();
				// The call_withoutnanu text holds a "XXXXXXXXX" placeholder, which is replaced by
				// "+" and the number.
				txtTitleString = txtTitleString.replace("XXXXXXXXX", "+" + userNumber);
				txtSubTitleString = getResources().getText(R.string.call_invitesub).toString();
				btnFirstOptionString = act.getResources().getText(R.string.call_invite).toString();
				// For an unregistered number, the first button passes "+N" to Utils.shareNanu as
				// an invite, and the second button calls "+N".
				btnFirstOption.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						if (dialogSelect != null) {
							dialogSelect.dismiss();
						}

						String finalUserNumber = "+" + userNumber;
						Utils.shareNanu(getActivity(), finalUserNumber);
					}
				});

				btnSecondOptionString = act.getResources().getText(R.string.call_nanutononnanu).toString();
				btnSecondOption.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						if (dialogSelect != null) {
							dialogSelect.dismiss();
						}

						String finalUserNumber = "+" + userNumber;
						startCall(finalUserNumber);
					}
				});
			}

			// Variables
			txtTitle.setText(txtTitleString);
			txtSubTitle.setText(txtSubTitleString);
			btnFirstOption.setText(btnFirstOptionString);
			btnSecondOption.setText(btnSecondOptionString);

			dialogSelect.setCancelable(true);    
			// If the dialog is already on screen, only its texts and listeners are refreshed, and
			// the pending lookup is cancelled and the gate closed.
			if (dialogSelect.isShowing()) {

				// Dialog
				if (networkTask != null) {
					try {
						networkTask.cancel(true);
					}
					catch (Exception err) {
						err.printStackTrace();
					}
				}

				isDialogSelectEnabled = false;
			}
			else {

				// Otherwise the dialog appears only when a dial enabled it, and the gate is closed
				// right after. Any reply that arrives later, or any report once the dialog has
				// been closed, therefore updates nothing that is visible.
				if (isDialogSelectEnabled) {
					dialogSelect.show();
					isDialogSelectEnabled = false;

					// Cancel pending lookup
					if (networkTask != null) {
						networkTask.cancel(true);
					}
				}
			}
		}
	}

	/**
	 * List adapter for the country selector. Each entry string is split by commas into code, ISO,
	 * name and flag name, and rows and drop-down rows share one layout.
	 */
	public class countryAdapter extends ArrayAdapter<String> {

		String[] countryInnerArray;

		public countryAdapter(Context context, int textViewResourceId, String[] countryInputArray){
			super(context, textViewResourceId, countryInputArray);
			countryInnerArray=countryInputArray;
		}

		@Override
		public View getDropDownView(int position, View convertView,ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		/**
		 * A new row is inflated on every call. The code label gets a leading plus, for example
		 * "code" is shown as "+code".
		 */
		public View getCustomView(int position, View convertView,ViewGroup parent) {
			LayoutInflater inflater=getActivity().getLayoutInflater();
			View row=inflater.inflate(R.layout.country_spinner, parent, false);
			String[] info = countryInnerArray[position].split(",");
			String countryName = info[2];
			String countryCode = "+" + info[0];

			TextView view=(TextView)row.findViewById(R.id.lblHeader);
			TextView labelCountry = (TextView) row.findViewById(R.id.country);
			labelCountry.setText(countryName);

			TextView labelCountryCode = (TextView) row.findViewById(R.id.countryCode);
			labelCountryCode.setText(countryCode);

			ImageView icon = (ImageView) row.findViewById(R.id.icon);

			Drawable d = null;
			// The flag is looked up by name as a drawable in the app package. A missing index 3 or
			// an unknown name throws, the exception is caught, and the icon keeps the image the
			// layout gives it.
			try {
				String country_flag = info[3].toString();
				int id = getResources().getIdentifier(country_flag, "drawable", getActivity().getPackageName() );
				d = getResources().getDrawable(id);
			}
			catch (Exception err) {
				err.printStackTrace();
			}
			if (d != null) {
				icon.setImageDrawable(d);
			}

			return row;
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Dismiss progress dialog
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Release status views of this view hierarchy
		txtOnlineStatus = null;
		imgOnlineStatusIcon = null;
	}
}
