/*
 * Second onboarding step: it collects the user's country and phone number, requires the terms
 * checkbox, and asks a registration endpoint to send a verification PIN. init wires the views,
 * presets the country from the SIM's ISO code and builds the Retrofit client. The verify button
 * checks connectivity, then PrepareRegistrationTask normalises the number and stores country, code
 * and number in SettingsManager before requestVerification posts them. The server's response code
 * decides whether the user moves on to OnBoardActivity3 or sees an abuse, attempt-limit,
 * wrong-number or offline message. Per-language character offsets from setUpSpan turn parts of the
 * description text into tappable terms and privacy links, and deinit releases views, dialogs and
 * the image cache on destroy.
 */
package com.rallanix.nanu.authenticator;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallanix.nanu.R;
import com.rallanix.nanu.adapters.CountryVerificationAdapter;
import com.rallanix.nanu.interfaces.RetroApi;
import com.rallanix.nanu.models.RetroResponse;
import com.rallanix.nanu.models.RetroUserReg;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.restservice.Config;
import com.rallanix.nanu.utils.Utils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class OnBoardActivity2 extends AppCompatActivity {
	/**
	 * Character offsets into the localised description string: the terms span runs from
	 * mStartTerms up to but excluding mEndTerms, and the policy span likewise; they stay 0, giving
	 * empty spans, for any language setUpSpan does not list.
	 */
	int mStartTerms = 0;
	int mEndTerms = 0;
	int mStartPolicy = 0;
	int mEndPolicy = 0;
	/**
	 * Network operator code sent with the registration; it stays empty if the telephony lookup in
	 * processRegistration fails.
	 */
	String mccmnc = "";
	private View rootView;
	private int screenWidth;
	private int screenHeight;
	private ImageView imvBg;
	private EditText edtNumber;
	private EditText edtCountryCode;
	private Button mBtnVerification;
	private TextView mTxtTerms;
	private TextView mTxtPrivacy;
	private CheckBox cbxTerms;
	private Spinner mSpnCountry;
	private SettingsManager mSettingsManager;
	private String mRegPhoneNumber;
	private TextView mDesc;
	private final String BASE_URL = "https://api.voiceapp.example";
	Retrofit retrofit;
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_READ_SMS = 2;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An OutOfMemoryError while inflating is logged and the screen closes, since init() may not
		// have run and the view fields can stay null.
		try {
			setContentView(R.layout.activity_onboard2_v2);
			rootView = findViewById(android.R.id.content);

			createSmsPermission();

			init();
		} catch (final OutOfMemoryError oome) {
			oome.printStackTrace();
			finish();
		}
	}

	public void init() {
		// Records this screen as the current onboarding step, 2, and commits it at once.
		mSettingsManager = new SettingsManager(this);
		mSettingsManager.putInt("prefCurrentActivity", 2);
		mSettingsManager.commit();

		imvBg = (ImageView) findViewById(R.id.imvBg);
		mDesc = (TextView) findViewById(R.id.txtDesc);


		mSpnCountry = (Spinner) findViewById(R.id.spnCountry);
		// Each country entry is a comma-separated triple read as dialing code, ISO code and name,
		// so an entry such as "49,DE,Germany" gives info[0]="49", info[1]="DE" and
		// info[2]="Germany"; the adapter, the selection listener and processRegistration all rely
		// on this order.
		String[] countryArray = getResources().getStringArray(R.array.country_array);
		CountryVerificationAdapter countryAdapter = new CountryVerificationAdapter(this, R.layout.spinner_country, countryArray);
		mSpnCountry.setAdapter(countryAdapter);
		edtCountryCode = (EditText) findViewById(R.id.edtCountryCode);
		edtCountryCode.clearFocus();


		// The base URL comes from Config for this context, and the retroApi created from this
		// client is the one requestVerification calls.
		retrofit = new Retrofit.Builder()
			.baseUrl(Config.getBaseUrl(this))
			.addConverterFactory(GsonConverterFactory.create())
			.build();

		retroApi = retrofit.create(RetroApi.class);

		//Note: Code to detect for SIM Card if its available
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String simCountryCode = null;
		try {
			// Without a SIM the lookup can return empty or throw; both cases leave simCountryCode
			// null or empty and fall through to the no-SIM toast below.
			simCountryCode = manager.getSimCountryIso().toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int countryCodePosition = 0;

		String currentCountryCode = "";
		if (simCountryCode == null || simCountryCode.length() <= 0) {
			Toast.makeText(this, getString(R.string.verification_nosimcard), Toast.LENGTH_SHORT).show();
		} else {
			currentCountryCode = simCountryCode;
		}


		if (currentCountryCode.length() > 0) {
			// Matches the uppercased SIM ISO code against each entry's second field; on a match
			// the spinner index and the numeric dialing code replace the defaults. For example,
			// with SIM "de" and "49,DE,Germany" at index 5, the spinner selects index 5 and the
			// field gets "49".
			for (int i = 0; i < countryArray.length; i++) {
				String[] info = countryArray[i].split(",");

				if (info[1].equals(currentCountryCode)) {
					countryCodePosition = i;
					currentCountryCode = info[0];
					break;
				}
			}
			if (countryCodePosition < countryArray.length) {
				mSpnCountry.setSelection(countryCodePosition);
				if (currentCountryCode != null) {
					edtCountryCode.setText(currentCountryCode);
				}
			}
		}

		// Any later country choice overwrites the code field with a plus sign and that entry's
		// dialing code, e.g. "+49".
		mSpnCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String[] countryArray = getResources().getStringArray(R.array.country_array);
				String[] info = countryArray[pos].toString().split(",");
				edtCountryCode.setText("+" + info[0]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Applies the stored language, defaulting to English; setUpSpan later reads the same key
		// to pick its offsets.
		String applicationLocale = mSettingsManager.getString("locale", "en");
		setLocale(applicationLocale);

		edtNumber = (EditText) findViewById(R.id.edtNumber);
		// Prefills the number last saved by processRegistration, so a return to this screen shows
		// the stored, already formatted number.
		edtNumber.setText(mSettingsManager.getString("prefRegPhoneNumber", ""));
		edtNumber.clearFocus();

		// On devices reporting this exact model name, the field is overwritten with a fixed
		// number.
		if (Build.MODEL.equals("Optimus 4X HD")) {
			edtNumber.setText("09000000000");
		}

		cbxTerms = (CheckBox) findViewById(R.id.cbxTerms);
		// setUpSpan picks the offsets and ends by building the spanned text; the setUpPolicy call
		// that follows rebuilds the same text with the same offsets.
		setUpSpan();
		setUpPolicy();

		mBtnVerification = (Button) findViewById(R.id.btnVerify);
		mBtnVerification.setAllCaps(false);
		mBtnVerification.setTransformationMethod(null);
		mBtnVerification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verifcationClick();
			}
		});

		// The saved screen size, falling back to 100 by 100 pixels, sets the size that Picasso
		// scales and centre-crops the background to.
		screenWidth = mSettingsManager.getInt("prefDeviceWidth", 100);
		screenHeight = mSettingsManager.getInt("prefDeviceHeight", 100);

		Picasso.with(this)
				.load(R.drawable.bg)
				.resize(screenWidth, screenHeight)
				.centerCrop()
				.into(imvBg);

		mTxtTerms = (TextView) findViewById(R.id.txtTerms);
		mTxtTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.voiceapp.example/terms/"));
				startActivity(browserIntent);
			}
		});

		mTxtPrivacy = (TextView) findViewById(R.id.txtPrivacy);
		mTxtPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.voiceapp.example/privacy/"));
				startActivity(browserIntent);
			}
		});

		// Tapping the description toggles the terms checkbox.
		mDesc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cbxTerms.isChecked()) {
					cbxTerms.setChecked(false);
				} else {
					cbxTerms.setChecked(true);
				}
			}
		});
	}

	/**
	 * Starts the registration only when a Wi-Fi or mobile network is connected and the number
	 * field is non-empty; otherwise it shows a toast or an offline dialog that simply closes on
	 * OK.
	 */
	private void verifcationClick() {
		if (isNetworkAvailable() == true) {
			if (edtNumber.getText().toString().equals("")) {
				Toast.makeText(this, getString(R.string.verification_providenumber), Toast.LENGTH_SHORT).show();
			} else {
				new PrepareRegistrationTask().execute();
			}
		} else {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.connection_offline));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			final android.app.AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Runs processRegistration off the main thread. Back on the main thread it either starts the
	 * PIN request or, when the terms box was unticked, asks the user to confirm terms and policy.
	 */
	private class PrepareRegistrationTask extends AsyncTask<Void, Void, Boolean> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return processRegistration();
		}

		@Override
		protected void onPostExecute(Boolean res) {
			super.onPostExecute(res);
			if (res) {
				requestVerification();
			} else {
				Toast.makeText(OnBoardActivity2.this, getString(R.string.verification_confirmtermspolicy), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Reads the selected country triple, normalises the number through Utils.makeValidNanuNumber,
	 * then saves country, ISO code, dialing code and number. Only after that does it return
	 * whether the terms box is ticked, so these preferences are written even when the user has not
	 * accepted.
	 */
	private boolean processRegistration() {
		String[] info = mSpnCountry.getSelectedItem().toString().split(",");
		String countryISO = info[1];
		String countryCode = info[0];
		String country = info[2];
		mSettingsManager.putString("prefCountry", country);
		mSettingsManager.putString("prefCountryISO", countryISO);

		String formattedPhoneNumber = Utils.makeValidNanuNumber(edtNumber.getText().toString(), countryISO, countryCode);
		// For Philippines only, a number of at least ten characters that starts with 975 gets the
		// dialing code prepended; with code "63", "9751234567" becomes "639751234567".
		if (formattedPhoneNumber.length() >= 10) {
			if (formattedPhoneNumber.substring(0, 3).equals("975")) {
				if (country.equalsIgnoreCase("philippines")) {
					formattedPhoneNumber = countryCode + formattedPhoneNumber;
				}
			}
		}

		// When they differ, the dialing code that libphonenumber parses from the number is stored
		// in place of the spinner's; for example, a spinner code of "1" with a number that parses
		// as +44 stores "44".
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String tempCountryCode = "";
		try {
			Phonenumber.PhoneNumber numberProto = phoneUtil.parse("+" + formattedPhoneNumber, countryISO);
			int temp = numberProto.getCountryCode();
			tempCountryCode = "" + temp;
		} catch (NumberParseException e) {
			System.err.println("NumberParseException was thrown: " + e.toString());
		}

		if (!countryCode.equals(tempCountryCode)) {
			mSettingsManager.putString("prefCountryCode", tempCountryCode);
		} else {
			mSettingsManager.putString("prefCountryCode", countryCode);
		}

		mRegPhoneNumber = formattedPhoneNumber;
		mSettingsManager.putString("prefRegPhoneNumber", mRegPhoneNumber);
		mSettingsManager.commit();

		// The operator code and the app version feed the RetroUserReg body; a failure here is only
		// logged and leaves the earlier values in place.
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			mccmnc = tm.getNetworkOperator();
			version = getString(R.string.app_versionname);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cbxTerms.isChecked();
	}

	MaterialDialog mRequestPinDialog;
	MaterialDialog mAbuseDialog;
	String version;

	RetroApi retroApi;

	/**
	 * Shows an indeterminate progress dialog, posts the number, operator code and version, and
	 * hands every outcome to processRetroResponse, which dismisses the dialog.
	 */
	private void requestVerification() {
		mRequestPinDialog = new MaterialDialog.Builder(this)
			.content(getString(R.string.verification_requestingpin))
			.progress(true, 0)
			.build();
		mRequestPinDialog.show();

		RetroUserReg user = new RetroUserReg(mRegPhoneNumber, mccmnc, version);
		Call<RetroResponse> call = retroApi.registerUser(user);
		call.enqueue(new Callback<RetroResponse>() {
			@Override
			public void onResponse(Call<RetroResponse> call, Response<RetroResponse> response) {
				if (response != null) {
					RetroResponse retroResponse = response.body();

					if (retroResponse != null) {
						String httpResponseCode = retroResponse.getResponseCode();
					}
					try {
						// Exceptions thrown while handling the reply are caught and logged inside
						// the callback.
						processRetroResponse(retroResponse);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(Call<RetroResponse> call, Throwable t) {
				// A transport failure is mapped to the local code "600" with the error message,
				// which processRetroResponse treats as the offline case.
				RetroResponse retroResponse = new RetroResponse("600", t.getMessage());
				processRetroResponse(retroResponse);
			}
		});
	}

	/**
	 * Dispatches on the response code. 200 opens OnBoardActivity3 and closes this screen, 411
	 * shows the abuse dialog, and 461 and 402 show long toasts. Any other code, and any lost
	 * connection, shows the offline dialog.
	 */
	private void processRetroResponse(RetroResponse retroResponse) {
		// deinit sets mRequestPinDialog to null, so a callback arriving after destroy returns here
		// without touching released views.
		if (mRequestPinDialog == null) {
			return;
		}
		mRequestPinDialog.dismiss();

		String httpResponseCode;
		// A missing body is handled like a failed call, through code "600".
		if (retroResponse == null) {
			httpResponseCode = "600";
		} else {
			httpResponseCode = retroResponse.getResponseCode();
		}

		if (isNetworkAvailable() == true) {
			if (httpResponseCode.equals("200")) {
				Intent intent = new Intent(this, OnBoardActivity3.class);
				startActivity(intent);
				finish();
			} else if (httpResponseCode.equals("411")) {
				mAbuseDialog = new MaterialDialog.Builder(this)
					.content(R.string.preventabuse)
					.positiveText(getString(R.string.ok).toLowerCase())
					.build();
				mAbuseDialog.show();
			} else if (httpResponseCode.equals("461")) {
				//Notify user of max wrong attempts
				Toast.makeText(this, getResources().getText(R.string.verification_failedmaximumwrongpin), Toast.LENGTH_LONG).show();
			} else if (httpResponseCode.equals("402")) {
				Toast.makeText(this, getString(R.string.verification_failedincorrectnumber), Toast.LENGTH_LONG).show();
			} else {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.connection_offline));
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				final android.app.AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.connection_offline));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			final android.app.AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Follows the same code-to-action mapping as processRetroResponse, but reads the code from the
	 * "ResponseCode" key of a map.
	 */
	private void processPinResponse(final HashMap<String, Object> response, boolean isRequestPinDialog) {
		mRequestPinDialog.dismiss();

		String httpResponseCode;
		if (response == null) {
			httpResponseCode = "600";
		} else {
			httpResponseCode = (String) response.get("ResponseCode");
		}

		if (isNetworkAvailable() == true) {
			if (httpResponseCode.equals("200")) {
				Intent intent = new Intent(this, OnBoardActivity3.class);
				startActivity(intent);
				finish();
			} else if (httpResponseCode.equals("411")) {
				mAbuseDialog = new MaterialDialog.Builder(this)
					.content(R.string.preventabuse)
					.positiveText(getString(R.string.ok).toLowerCase())
					.build();
				mAbuseDialog.show();
			} else if (httpResponseCode.equals("461")) {
				//Notify user of max wrong attempts
				Toast.makeText(this, getResources().getText(R.string.verification_failedmaximumwrongpin), Toast.LENGTH_LONG).show();
			} else if (httpResponseCode.equals("402")) {
				Toast.makeText(this, getString(R.string.verification_failedincorrectnumber), Toast.LENGTH_LONG).show();
			} else {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.connection_offline));
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				final android.app.AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.connection_offline));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			final android.app.AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Returns true when any network whose type name is WIFI or MOBILE, ignoring case, reports
	 * itself connected; other network types never count.
	 */
	private boolean isNetworkAvailable() {
		boolean connected = false;
		boolean isConnectedWifi = false;
		boolean isConnectedMobileData = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo[] netInfo = cm.getAllNetworkInfo();

		for (NetworkInfo networkInfo : netInfo) {
			if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
				if (networkInfo.isConnected()) {
					isConnectedWifi = true;
				}
			}
			if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (networkInfo.isConnected()) {
					isConnectedMobileData = true;
				}
			}
		}

		if (isConnectedWifi || isConnectedMobileData) {
			connected = true;
		}
		return connected;
	}

	/**
	 * Replaces the locale in the shared resource configuration, so strings loaded afterwards come
	 * from lang.
	 */
	public void setLocale(String lang) {
		Locale myLocale = new Locale(lang);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);
	}

	/**
	 * Offsets are chosen per language code and must lie inside that language's
	 * verification_privacypolicy_description, or setSpan throws. For "en" the terms link covers
	 * characters 63 to 74 and the policy link 80 to 93, because each end index is exclusive.
	 */
	private void setUpSpan() {
		String language = mSettingsManager.getString("locale", "en");
		if (language.equals("en")) {
			mStartTerms = 63;
			mEndTerms = 75;
			mStartPolicy = 80;
			mEndPolicy = 94;
		}
		if (language.equals("de")) {
			mStartTerms = 28;
			mEndTerms = 47;
			mStartPolicy = 56;
			mEndPolicy = 76;
		}
		if (language.equals("es")) {
			mStartTerms = 64;
			mEndTerms = 79;
			mStartPolicy = 82;
			mEndPolicy = 104;
		}
		if (language.equals("fr")) {
			mStartTerms = 60;
			mEndTerms = 84;
			mStartPolicy = 91;
			mEndPolicy = 119;
		}
		if (language.equals("hi")) {
			mStartTerms = 29;
			mEndTerms = 44;
			mStartPolicy = 48;
			mEndPolicy = 61;
		}
		if (language.equals("in")) {
			mStartTerms = 77;
			mEndTerms = 94;
			mStartPolicy = 99;
			mEndPolicy = 116;
		}
		if (language.equals("it")) {
			mStartTerms = 47;
			mEndTerms = 66;
			mStartPolicy = 72;
			mEndPolicy = 95;
		}
		if (language.equals("ja")) {
			mStartTerms = 0;
			mEndTerms = 4;
			mStartPolicy = 7;
			mEndPolicy = 17;
		}
		if (language.equals("ko")) {
			mStartTerms = 16;
			mEndTerms = 18;
			mStartPolicy = 3;
			mEndPolicy = 14;
		}
		if (language.equals("pt")) {
			mStartTerms = 59;
			mEndTerms = 72;
			mStartPolicy = 75;
			mEndPolicy = 98;
		}
		if (language.equals("ru")) {
			mStartTerms = 70;
			mEndTerms = 91;
			mStartPolicy = 94;
			mEndPolicy = 121;
		}
		if (language.equals("th")) {
			mStartTerms = 66;
			mEndTerms = 86;
			mStartPolicy = 91;
			mEndPolicy = 112;
		}
		if (language.equals("vi")) {
			mStartTerms = 57;
			mEndTerms = 75;
			mStartPolicy = 79;
			mEndPolicy = 97;
		}
		if (language.equals("zh")) {
			mStartTerms = 14;
			mEndTerms = 18;
			mStartPolicy = 19;
			mEndPolicy = 23;
		}
		setUpPolicy();
	}

	private void setUpPolicy() {
		// Each link range gets a clickable span and a foreground colour span; the
		// MultipleClickableSpan index decides which page opens.
		SpannableString ss = new SpannableString(getString(R.string.verification_privacypolicy_description));
		ClickableSpan termsSpan = new MultipleClickableSpan(0);
		ClickableSpan policySpan = new MultipleClickableSpan(1);

		ss.setSpan(termsSpan, mStartTerms, mEndTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(policySpan, mStartPolicy, mEndPolicy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#EE761C"));
		ss.setSpan(fcs, mStartTerms, mEndTerms, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		ForegroundColorSpan fcs2 = new ForegroundColorSpan(Color.parseColor("#EE761C"));
		ss.setSpan(fcs2, mStartPolicy, mEndPolicy, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		mDesc.setText(ss);
		// LinkMovementMethod is what delivers taps to the clickable spans, and the transparent
		// highlight hides the selection colour when a link is tapped.
		mDesc.setMovementMethod(LinkMovementMethod.getInstance());
		mDesc.setHighlightColor(Color.TRANSPARENT);
	}

	/**
	 * Asks for READ_SMS only when it is not yet granted and no rationale is expected.
	 */
	private void createSmsPermission() {
		if (ContextCompat.checkSelfPermission(OnBoardActivity2.this, Manifest.permission.READ_SMS)
			!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(OnBoardActivity2.this, Manifest.permission.READ_SMS)) {

				// No rationale is shown and no request is made here.

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(OnBoardActivity2.this,
					new String[]{Manifest.permission.READ_SMS},
					MY_PERMISSIONS_REQUEST_READ_SMS);
			}
		}
	}

	/**
	 * Stores whether READ_SMS was granted under SettingsManager.PERMISSION_REQUEST_READ_SMS, using
	 * the mSettingsManager that init created during onCreate.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_SMS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mSettingsManager.putBoolean(SettingsManager.PERMISSION_REQUEST_READ_SMS, true);
					mSettingsManager.commit();

				} else {
					mSettingsManager.putBoolean(SettingsManager.PERMISSION_REQUEST_READ_SMS, false);
					mSettingsManager.commit();
				}
				return;
			}

		}
	}

	/**
	 * Clickable span keyed by index: 0 opens the terms page, 1 opens the privacy page, and any
	 * other value does nothing.
	 */
	public class MultipleClickableSpan extends ClickableSpan {
		int pos;
		public MultipleClickableSpan(int position) {
			pos = position;
		}

		@Override
		public void onClick(View widget) {
			switch (pos) {
				case 0: {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.voiceapp.example/terms/"));
					startActivity(browserIntent);
					break;
				}
				case 1: {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.voiceapp.example/privacy/"));
					startActivity(browserIntent);
					break;
				}
				default:
					break;
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);// set to false to remove underline
		}
	}

	/**
	 * Releases references through deinit before the framework teardown, then asks the runtime for
	 * a garbage collection.
	 */
	@Override
	protected void onDestroy() {
		deinit();
		super.onDestroy();
		Runtime.getRuntime().gc();
	}

	/**
	 * Walks the view tree depth first, detaching background drawable callbacks and emptying each
	 * group after visiting its children, then drops rootView.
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
		rootView = null;
	}

	/**
	 * Nulls the view and helper references, dismisses any open PIN dialog and clears Picasso's
	 * cache; after this, processRetroResponse returns early because mRequestPinDialog is null.
	 */
	public void deinit() {
		imvBg = null;
		mBtnVerification = null;
		mSpnCountry = null;
		edtCountryCode = null;
		edtNumber = null;
		cbxTerms = null;
		mTxtTerms = null;
		mTxtPrivacy = null;

		mDesc = null;
		mSettingsManager = null;

		if (mRequestPinDialog != null) {
			mRequestPinDialog.dismiss();
		}
		mRequestPinDialog = null;
		mAbuseDialog = null;
		retrofit = null;
		retroApi = null;
		PicassoTools.clearCache(Picasso.with(this));

	}
}
