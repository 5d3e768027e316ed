/*
 * Static helpers for an Android calling app that needs no instance and shares only two pieces of
 * state: a cached debug-build flag and one PhoneNumberUtil. Phone numbers pass through a chain:
 * cleanPhoneNumber strips them to digits, tryGetValidPhoneNumber asks libphonenumber for an E.164
 * form, makeValidFullPhoneNumber tries several prefixings, and makeValidNanuNumber drops the '+';
 * getContactDisplayName feeds that result to SearchContact. Sharing takes two steps: the public
 * shareNanu asks Branch for a short link, and its callback hands the link to the private overload,
 * which builds a share chooser. Push notices go from convertNotificationActions to
 * showNotificationDialog. The rest are small helpers for StrictMode, toasts, platform levels,
 * credit and time arithmetic, connectivity, sound and bitmaps.
 */
package com.rallanix.nanu.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.ContactDetailActivity;
import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.models.Contacts;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.restservice.NetworkTask;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.BranchShortLinkBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
 
    /**
     * Private so that Utils is used only through its static members.
     */
    private Utils() {
    	
    }
    
    /*
	*	Tells if the app is a debug build by checking the app signature hash against 
	*	a list of debug hashes. If no hashes are defined in between them, this will always return false.
	*/
    
    protected static final int DEBUG_SIGNATURE_HASH1 = 1084067469;
    protected static final int DEBUG_SIGNATURE_HASH2 = 2096082417;
    protected static final int DEBUG_SIGNATURE_HASH3 = 614782445;
    
    /**
     * Null until the first isDebugBuild call, which then caches its answer here for the life of
     * the process; because the field is public, a value set from outside is returned by
     * isDebugBuild without any signature check.
     */
    public static Boolean _isDebugBuild;
    /**
     * Computes the flag once and then returns the cached Boolean; the package's own signing
     * signatures are read through the PackageManager, and the first one whose hashCode equals any
     * of the three constants makes the result true.
     */
    public static Boolean isDebugBuild(Context context) {
    	if(_isDebugBuild == null) {    		
    		try {
    			// Set to false before the lookup so that a NameNotFoundException still leaves a
    			// cached false, and the lookup is not retried on later calls.
    			_isDebugBuild = false;
    			Signature[] sigs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
    			for(int isig = 0; isig < sigs.length; isig++) {
    			  int hc = sigs[isig].hashCode();
    			  // Each signature's hash is logged so that the value for a new signing key can be
    			  // read from the log.
    			  Log.d("utils", "sig hash: " + Integer.toString(hc));
    			  if (hc == DEBUG_SIGNATURE_HASH1 || hc == DEBUG_SIGNATURE_HASH2 || hc == DEBUG_SIGNATURE_HASH3) {
    				  Log.d("utils", "This is a debug build!");
    				  _isDebugBuild = true;
    				  break;
    			  }
    			}
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}
    	}
    	return _isDebugBuild;
    }
    
    /**
     * The annotation only quiets lint; the Honeycomb-only calls below run behind the hasHoneycomb
     * check at run time.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void enableStrictMode() {
        // On platforms older than Gingerbread nothing is installed. From Gingerbread on, every
        // thread and VM violation is detected and logged.
        if (hasGingerbread()) {
            StrictMode.ThreadPolicy.Builder threadPolicyBuilder =
                    new StrictMode.ThreadPolicy.Builder()
                            .detectAll()
                            .penaltyLog();
            StrictMode.VmPolicy.Builder vmPolicyBuilder =
                    new StrictMode.VmPolicy.Builder()
                            .detectAll()
                            .penaltyLog();

            // From Honeycomb on, thread violations also flash the screen, and a VM violation is
            // logged when more than one instance of either listed activity is alive at once.
            if (hasHoneycomb()) {
                threadPolicyBuilder.penaltyFlashScreen();
                vmPolicyBuilder
                        .setClassInstanceLimit(MainActivity.class, 1)
                        .setClassInstanceLimit(ContactDetailActivity.class, 1);
            }
            StrictMode.setThreadPolicy(threadPolicyBuilder.build());
            StrictMode.setVmPolicy(vmPolicyBuilder.build());
        }
    }
    
    /**
     * r is a string resource id; both overloads show a short toast.
     */
    public static void toast(Context context, int r) {
    	Toast.makeText(context, r, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context context, String s) {
    	Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each has* check compares the running platform level with a named release and is true on that
     * release and on every later one.
     */
    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
    
    /**
     * One shared libphonenumber instance, used by tryGetValidPhoneNumber for every parse.
     */
    private static PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    
    public static String cleanPhoneNumber(String numberStr) {
    	
    	// Removes every character that is not a digit or whitespace, then removes the whitespace;
    	// for example "+65 9123-4567" becomes "6591234567". The '+' is lost, so callers add it
    	// back when they need an international form. A null argument throws.
    	String res = numberStr.replaceAll("[^0-9\\s]", "");
    	res = res.replaceAll("\\s+","");
    	
    	return res;
    }
    
    public static String getContactDisplayName(Context ctx, String phoneNumber) {
    	SettingsManager settingsManager = new SettingsManager(ctx);
    	// If the settings hold no country, Singapore ("65" / "SG") is used to interpret numbers
    	// that lack an international prefix.
    	String currentCountryCode = settingsManager.getString("prefCountryCode", "65");
        String currentCountryISO = settingsManager.getString("prefCountryISO", "SG");
        // Normalizes to the digits-only international form, so that the contact search sees the
        // same number however it was typed.
        String nanuNumber = makeValidNanuNumber(phoneNumber, currentCountryISO, currentCountryCode);
        // Falls back to the number exactly as given when no contact matches or the lookup throws.
        String callerID = phoneNumber; // Get info from contacts
        
        try {
        	Contacts contact = SearchContact(ctx, nanuNumber);
        	if (contact != null) callerID = contact.getDisplayName();
        }
        catch (Exception err) {
        	err.printStackTrace();
        }


        
        return callerID;
    }
    
public static String tryGetValidPhoneNumber(String numberStr, String countryCode) {
    	
    	String validNumber = "";
    	
    	try {
            // The ISO region is used only for numbers without a leading '+'; a number that starts
            // with '+' is read as international.
            Phonenumber.PhoneNumber parsedNumber = phoneUtil.parseAndKeepRawInput (numberStr, countryCode);
            // A number that parses but is not valid for any known plan gives "", the same result
            // as a parse failure. A valid one is formatted as E.164, for example "+6591234567".
            if (phoneUtil.isValidNumber(parsedNumber)) {
            	validNumber = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            } else {
            	validNumber = "";
            }
        } catch (NumberParseException e) {
        }
    	
        return validNumber;
    }
    

    /**
     * Returns the first candidate that libphonenumber accepts, in E.164 form. If none is accepted
     * it returns the input stripped to digits (not the raw input), so callers always get a
     * non-null string.
     */
    public static String makeValidFullPhoneNumber(String numberStr, String countryCode, String countryDialCode) {
    	String res = numberStr;
    	String originalNumber = numberStr;
    	
    	// Clean number
    	numberStr = cleanPhoneNumber(numberStr);
    	res = numberStr;
    	
    	// First attempt: the cleaned digits read as a national number of the given region.
    	res = tryGetValidPhoneNumber(numberStr, countryCode);
    	if (res.length() > 0) {
    		return res;
    	}
    	
    	// This helps us parse numbers that are saved with + prefix or without that, but stored by user without that.
    	res = tryGetValidPhoneNumber("+" + numberStr, countryCode);
    	if (res.length() > 0) {
    		return res;
    	}
    	
    	ArrayList<String> validPhones = new ArrayList<String>();
    	countryDialCode = cleanPhoneNumber(countryDialCode);
    	// From here on, candidates are collected and then scanned in insertion order. This one,
    	// the region's dial code placed in front of the digits, always comes first even when it is
    	// "".
    	res = tryGetValidPhoneNumber("+" + countryDialCode + numberStr, countryCode);
    	validPhones.add(res);
    	// Uses the raw, uncleaned input; one leading '0' (a trunk prefix) is dropped, and the
    	// remainder is tried as national, as international, and behind the dial code.
    	if (originalNumber.length() > 0 && originalNumber.charAt(0) == '0') {
    		originalNumber = originalNumber.substring(1);
    	
	    	res = tryGetValidPhoneNumber(originalNumber, countryCode);
	    	validPhones.add(res);
	    	
	    	res = tryGetValidPhoneNumber("+" + originalNumber, countryCode);
	    	validPhones.add(res);
	    	
	    	res = tryGetValidPhoneNumber("+" + countryDialCode + originalNumber, countryCode);
	    	validPhones.add(res);
    	}
    	
    	// Repeats the strip on what is left, so an input beginning "00" (for example "0065 9123
    	// 4567" becomes "65 9123 4567") gets a second set of three candidates without either zero.
    	if (originalNumber.length() > 0 && originalNumber.charAt(0) == '0') {
    		originalNumber = originalNumber.substring(1);
    	
	    	res = tryGetValidPhoneNumber(originalNumber, countryCode);
	    	validPhones.add(res);
	    	
	    	res = tryGetValidPhoneNumber("+" + originalNumber, countryCode);
	    	validPhones.add(res);
	    	
	    	res = tryGetValidPhoneNumber("+" + countryDialCode + originalNumber, countryCode);
	    	validPhones.add(res);
	    }
    	
    	
    	// The first non-empty candidate wins; empty strings are failed attempts.
    	for (String fixedNumber : validPhones) {
    		if (fixedNumber.length() > 0) {
    			res = fixedNumber;
    			return res;
    		}
    	}
    	
    	
    	// No candidate was valid, so the cleaned digits are returned as they are.
    	res = numberStr;

    	return res;
    	
    }
    
    public static String makeValidNanuNumber(String numberStr, String countryCode, String countryDialCode) {
    	// The dial code is reduced to digits here, so an input such as "+65" works.
    	String res = makeValidFullPhoneNumber(numberStr, countryCode, cleanPhoneNumber(countryDialCode));
        // Drops only a leading '+', and only when the result has more than one character; for
        // example "+6591234567" becomes "6591234567". The digit-only fallback has no '+' and
        // passes through unchanged.
        if (res.length() > 1) {
        	if (res.charAt(0) == '+') {            	
            	res = res.substring(1);
            }
        }
        return res;
    }
    
    // Wrapper for sharing nanu
    public static void shareNanu(final Context ctx, String contactNumber) {
        JSONObject dataToInclude = new JSONObject();
        try {
        	// With no number given, the user's own saved number becomes the link's clickid; it
        	// becomes "" when the setting yields null, so the private overload never receives
        	// null.
        	if (contactNumber == null || contactNumber.length() == 0) {
        		contactNumber = new SettingsManager(ctx).getString("prefPhoneNumber", "");
        		if (contactNumber == null) {
        			contactNumber = "";
        		}
        	}
			dataToInclude.put("clickid", contactNumber);
			dataToInclude.put("source", "android");
			// These keys give the link preview its title, image and description.
			dataToInclude.put("$og_title", ctx.getResources().getText(R.string.share_email_title).toString());
			dataToInclude.put("$og_image_url", "http://www.messenger-app.example/images/logo.gif");
			// The share text has a "(LINK)" placeholder; the preview description shows it with the
			// placeholder removed, while the private overload later replaces it with the real
			// link.
			String opDescription = ctx.getResources().getText(R.string.share_im_message).toString();
			// remove link
			opDescription = opDescription.replace("(LINK)", "");
			dataToInclude.put("$og_description", opDescription);
        } catch (JSONException ex) {
			ex.printStackTrace();
		}
        
        // Any error while getting the Branch instance is printed and leaves branch null, in which
        // case nothing is shared and the caller gets no signal.
        Branch branch = null;
        try {
	        branch = Branch.getInstance(ctx);
        } catch (StackOverflowError err) {
        	err.printStackTrace();
        } catch (NullPointerException err) {
        	err.printStackTrace();
        }
        catch (Exception err) {
        	err.printStackTrace();
        }
        // Captured as a final copy so the anonymous callback below can pass it on to the private
        // overload.
        final String phone = contactNumber;
		if (branch != null) {
			ArrayList<String> tags;
			tags = new ArrayList<String>();
			try {
			// The short link is made asynchronously; the chooser opens only inside onLinkCreate,
			// so this method returns before anything is shown.
			new BranchShortLinkBuilder(ctx).addTags(tags).setChannel("share").setFeature("share").setStage("level_1").setParameters(dataToInclude).generateShortUrl(new Branch.BranchLinkCreateListener() {
	            @Override
	            public void onLinkCreate(String url, BranchError error) {
	                // On success the generated URL is passed to the private overload; on failure
	                // the message is only logged and no chooser appears.
	                if (error == null) {
	                	Utils.shareNanu(ctx, phone, url);
	                } else {
	                    Log.i("nanu", error.getMessage());
	                }
	            }
	        });
			} catch (StackOverflowError err) {
	        	err.printStackTrace();
	        }
			catch (NullPointerException err) {
	        	err.printStackTrace();
	        }
			catch (Exception err) {
	        	err.printStackTrace();
	        }
		}
    }
        
    /**
     * Builds one ACTION_SEND intent per installed share target whose package name matches a known
     * pattern, each with text fitted to that kind of app, and opens a chooser over them. Packages
     * that match no pattern are left out of the chooser.
     */
    @SuppressWarnings("deprecation")
	private static void shareNanu(final Context ctx, final String contactNumber, String urlToShare) {
    	
    	final String linkToShare = urlToShare;
    	
    	final List<Intent> targetedShareIntents = new ArrayList<Intent>();
    	final Intent template = new Intent(android.content.Intent.ACTION_SEND);
    	template.setType("text/plain");
    	// Lists every activity that accepts plain-text ACTION_SEND; only these packages can appear
    	// in the chooser.
    	final List<ResolveInfo> candidates = ctx.getPackageManager().queryIntentActivities(template, 0);

    	// For each package, the first matching pattern in the if-chain picks the message template.
    	// Most tests are substring tests, so a package whose name contains an earlier pattern
    	// never reaches a later one.
    	for (ResolveInfo candidate : candidates) { 
    	    final String packageName = candidate.activityInfo.packageName;
		    String msgBody = "";
    	    // This one exact package match gets the bare link as its text, with no message
    	    // template.
    	    if (packageName.equals("com.facebook.katana")) { 
    	        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    		    intent.setType("text/plain");
    		    msgBody = linkToShare; 
    		    intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    	        intent.setPackage(packageName);
    	        targetedShareIntents.add(intent);
    	        
    	    } else if (packageName.contains("email") || packageName.contains("com.google.android.gm") || packageName.contains("com.yahoo.mobile.client.android.mail") || packageName.contains("com.outlook.Z7")) {
	    	        // Email-like packages get the email template as HTML, with the link put in
	    	        // place of "(LINK)", plus the email title resource as subject.
	    	        msgBody = ctx.getResources().getText(R.string.share_email_message).toString();
	    	        msgBody = msgBody.replace("(LINK)", linkToShare);
	    	        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	    		    intent.setType("text/html");
	    		 	intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(msgBody));
	    	        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, ctx.getResources().getText(R.string.share_email_title).toString());
	    		    intent.setPackage(packageName);
	    		    targetedShareIntents.add(intent);
    	    } else if (packageName.contains("mms")) {
    	        // Any package whose name contains "mms" gets the SMS template. When a contact
    	        // number is known, it is also put in the "address" extra so that the recipient is
    	        // filled in.
    	        msgBody = ctx.getResources().getText(R.string.share_sms_message).toString();
    	        msgBody = msgBody.replace("(LINK)", linkToShare);
    	        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    		    intent.setType("text/plain");
    		    if (contactNumber.length() > 0) {
    		 	    intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
	    		    intent.putExtra("address", contactNumber);
    		    } else {
    		 	    intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    		    }
    		    intent.setPackage(packageName);
    		    targetedShareIntents.add(intent);
    	    } else if (packageName.contains("com.sonyericsson.conversations")) {
    	        msgBody = ctx.getResources().getText(R.string.share_sms_message).toString();
    	        msgBody = msgBody.replace("(LINK)", linkToShare);
    	        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    		    intent.setType("text/plain");
    		    if (contactNumber.length() > 0) {
    		 	    intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
	    		    intent.putExtra("address", contactNumber);
    		    } else {
    		 	    intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    		    }
    		    intent.setPackage(packageName);
    		    targetedShareIntents.add(intent);
    	    } else if (packageName.contains("com.jb.gosms")) {
    	        // This and every later branch except one send the template text only, with no
    	        // recipient.
    	        msgBody = ctx.getResources().getText(R.string.share_sms_message).toString();
    	        msgBody = msgBody.replace("(LINK)", linkToShare);
    	        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    		    intent.setType("text/plain");
		 	    intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    		    intent.setPackage(packageName);
    		    targetedShareIntents.add(intent);
    	    } else if (packageName.contains("com.whatsapp")) {
    	        // Instant-messaging packages share the IM template. The same resource also gives
    	        // the preview description and the fallback text.
    	        msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    	        msgBody = msgBody.replace("(LINK)", linkToShare);
    	        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    		    intent.setType("text/plain");
		 	    intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    		    intent.setPackage(packageName);
    		    targetedShareIntents.add(intent);
    	    } else if (packageName.contains("com.viber.voip")) {
    	        msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    	        msgBody = msgBody.replace("(LINK)", linkToShare);
    	        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    		    intent.setType("text/plain");
		 	    intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    		    intent.setPackage(packageName);
    		    targetedShareIntents.add(intent);
    	    } else if (packageName.contains("com.facebook.orca")) {
    	        msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    	        msgBody = msgBody.replace("(LINK)", linkToShare);
    	        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    		    intent.setType("text/plain");
		 	    intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    		    intent.setPackage(packageName);
    		    targetedShareIntents.add(intent);
    	    } 

    		else if (packageName.contains("com.skype.raider")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.fourtalk.im")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.google.android.apps.plus")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.twitter.android")) {
    			// This branch alone uses the separate shorter template.
    			msgBody = ctx.getResources().getText(R.string.share_twitter_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.google.android.talk")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.tencent.mm")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("jp.naver.line.android")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.igg.android.im")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.yahoo.mobile.client.android.im")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.kakao.talk")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.tencent.mobileqq")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.snapchat.android")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.snapchat.android")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.sgiggle.production")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.tencent.mobileqqi")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.bbm")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.rim.mobilefusion.client")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.imo.android.imoim")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.imo.android.imoimbeta")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.beetalk")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.chikka.gero")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);

    		} else if (packageName.contains("com.bsb.hike")) {
    			msgBody = ctx.getResources().getText(R.string.share_im_message).toString();
    			msgBody = msgBody.replace("(LINK)", linkToShare);
    			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
    			intent.setPackage(packageName);
    			targetedShareIntents.add(intent);
    		}
    	}
    	
    	// When no installed package matched, the generic template itself becomes the single
    	// target, carrying the IM text, so the chooser always has at least one intent.
    	if (targetedShareIntents.isEmpty()) {
    		template.putExtra(android.content.Intent.EXTRA_TEXT, ctx.getResources().getText(R.string.share_im_message).toString().replace("(LINK)", linkToShare));
    		targetedShareIntents.add(template);
    	}
    	// The first collected intent becomes the chooser's main target, and the ones left over are
    	// listed as extra initial choices.
    	Intent shareChooser = Intent.createChooser(targetedShareIntents.remove(0), ctx.getResources().getText(R.string.more_share));
    	shareChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
    	shareChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // callers pass their application context too
    	ctx.startActivity(shareChooser); 
    }

    /**
     * Columns read from the device contacts (same shape as NanuContactsFragment's).
     */
    public static final String[] PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.SORT_KEY_PRIMARY
    };

    /**
     * The device contact that holds this phone number, or null when there is none or the
     * contacts can't be read.
     */
    public static Contacts SearchContact(Context ctx, String number) {
        // A null context or an empty number gives null without querying, and so does a null
        // number.
        if (ctx == null || number == null || number.length() == 0) return null;
        // PhoneLookup matches the number against the device contacts using the platform's own
        // number matching, so formatting differences such as a missing '+' may still match.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI};
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
            // Only the first matching row is used; a null cursor or no rows falls through to null.
            if (cursor != null && cursor.moveToFirst()) {
                String photo = cursor.getString(2);
                // The Contacts object is built from the id, display name and thumbnail URI read
                // from the cursor; a missing thumbnail is stored as "".
                return new Contacts(cursor.getInt(0), cursor.getString(1), photo == null ? "" : photo);
            }
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            // Runs on every path, including the early return above, so the cursor is always
            // closed.
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** Lower-case hex MD5, 32 characters, as the server's AccessCode. */
    public static String md5(String s) throws NoSuchAlgorithmException {
        // Delegates, so both classes produce the same digest.
        return NetworkTask.md5(s);
    }

    /**
     * Whole minutes the credit buys at the per-minute rate; "0" means not enough credit.
     */
    public static String getAdjustedCredit(String userCredit, String callRate) {
        try {
            // Both values are decimal strings; a malformed or null one throws, which is caught
            // below and gives "0".
            double credit = Double.parseDouble(userCredit);
            double rate = Double.parseDouble(callRate);
            // A zero or negative rate would divide to infinity or a meaningless sign, so the
            // credit text is returned unchanged instead.
            if (rate <= 0) return userCredit;
            // For example credit "5.00" at rate "0.30" gives 16.67, floored to "16"; a negative
            // credit is clamped to "0".
            return String.valueOf((long) Math.max(0, Math.floor(credit / rate)));
        } catch (Exception err) {
            err.printStackTrace();
            return "0";
        }
    }

    /** Seconds from the earlier to the later time in milliseconds (negative when reversed). */
    public static long getDiffTimeSecs(long earlierMillis, long laterMillis) {
        // Integer division truncates toward zero: 1999 ms gives 1, and -1500 ms gives -1.
        return (laterMillis - earlierMillis) / 1000;
    }

    /** A contact id as an int, as the recents keep it; throws ArithmeticException when it doesn't fit. */
    public static int convertLongToInt(long value) {
        // Math.toIntExact throws rather than silently wrapping values outside the int range.
        return Math.toIntExact(value);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        // A missing connectivity service, no active network, or a network that is not connected
        // all give false.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Plays the default notification sound. */
    public static void playNotification(Context ctx) {
        try {
            // Uses the user's chosen default notification sound; any failure, including a null
            // ringtone, leaves the call silent.
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(ctx, sound);
            if (ringtone != null) ringtone.play();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Reads the picture at uri scaled down to about reqWidth x reqHeight and turned upright by its
     * EXIF orientation.
     */
    public static Bitmap handleSamplingAndRotationBitmap(Context ctx, Uri uri, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image size, without allocating pixels, so the sample
        // size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        if (in != null) in.close();
        int sample = 1;
        // Doubles the sample while the halved image would still cover both requested sides, so the
        // result is never smaller than requested. For example, 4000x3000 with a request of
        // 1000x750 stops at 4 (1000x750), because 8 would give 500x375.
        while (options.outHeight / (sample * 2) >= reqHeight && options.outWidth / (sample * 2) >= reqWidth) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        in = ctx.getContentResolver().openInputStream(uri);
        // Each decode consumes its stream, so the URI is opened again for the pixel decode and
        // once more for the EXIF read.
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        if (in != null) in.close();
        // A stream that cannot be decoded as an image is reported as an IOException rather than
        // returned as null.
        if (bitmap == null) throw new IOException("cannot decode " + uri);

        in = ctx.getContentResolver().openInputStream(uri);
        int orientation;
        try {
            // A missing orientation tag counts as normal.
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } finally {
            in.close();
        }
        // Only the three plain rotations are handled; mirrored and transposed orientations map to
        // 0 and the bitmap is returned as decoded.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The rotated copy is made with filtering, and for 90 and 270 degrees its width and height
        // are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static byte[] convertBitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90, so any transparency is not kept.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * A push's actions text, a JSON array such as [{"label":"buy credits","url":"http://..."}],
     * as label to link in order. Text that is no such array gives no actions.
     */
    public static LinkedHashMap<String, String> convertNotificationActions(String actions) {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        // Null or blank text gives an empty map rather than a parse error.
        if (actions == null || actions.trim().length() == 0) return result;
        try {
            JSONArray array = new JSONArray(actions);
            for (int i = 0; i < array.length(); i++) {
                JSONObject action = array.getJSONObject(i);
                // A missing "label", or an element that is not an object, throws and ends the
                // loop; the pairs read before it are kept. A missing "url" becomes "". A repeated
                // label keeps its first position but takes the later URL.
                result.put(action.getString("label"), action.optString("url", ""));
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }
        return result;
    }

    /**
     * Shows a nanu notice, without the "-nosave-" marker a push may carry (as its notification
     * does); each of its actions is a choice that opens the action's link.
     */
    public static void showNotificationDialog(final Context ctx, String title, String message, String actions) {
        final LinkedHashMap<String, String> actionMap = convertNotificationActions(actions);
        // The labels are copied in map order, so the index of a chosen list item maps back to its
        // URL.
        final List<String> labels = new ArrayList<String>(actionMap.keySet());
        MaterialDialog.Builder builder = new MaterialDialog.Builder(ctx).title(title).titleColorRes(R.color.nanu_orange)
                .content(message.replace("-nosave-", "")).neutralText(ctx.getString(R.string.ok)).neutralColorRes(R.color.nanu_orange);
        if (!labels.isEmpty()) {
            // Without actions the dialog has only the message and the OK button; with them, each
            // label is a list item.
            builder.items(labels).itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                    try {
                        // An empty or unusable URL makes startActivity fail, which is caught and
                        // printed, and the dialog stays as it is.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionMap.get(labels.get(which))));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            });
        }
        builder.show();
    }
}
