/*
 * Receives incoming SMS broadcasts and joins the bodies of all parts into one message. If the
 * message's second space-separated word is exactly "nanu", it takes a code from the sixth word and
 * stores it under prefSmsPin in settings.
 */
package com.rallanix.nanu.authenticator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.rallanix.nanu.preferences.SettingsManager;

public class SmsListener extends BroadcastReceiver {
    public static final String NANU_SAVED_CODE = "nanuSMSCode";
    public static final String NANU_CLASS = "com.rallanix.nanu";
    private static final String NANU_SMS_LOG = "SMS LOGS: ";
    private static final String NANU_CODE_EMPTY = "Verification code missing.";
    private Context mContext;
    private SharedPreferences mSharedPreferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(NANU_CLASS, Context.MODE_PRIVATE);
        // Only the SMS-received action is handled. The "pdus" extra holds one raw PDU per message
        // part; the parts are concatenated in order, so a multi-part SMS is checked as one text.
        // Any parse error, including too few words, is caught below.
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            String mMessageBody = "";
            if (bundle != null) {
                try {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    final SmsMessage[] mMessages = new SmsMessage[pdus.length];
                    for (int i = 0; i < mMessages.length; i++) {
                        mMessages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        mMessages[i].getOriginatingAddress();
                        mMessageBody += mMessages[i].getMessageBody();
                    }
                    checkSms(mMessageBody);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
    }

    public void onSmsReceived(String sms) {
    }

    public void savePrefrences(String code) {
        SettingsManager settingsManager = new SettingsManager(mContext);
        settingsManager.putString("prefSmsPin", code);
        settingsManager.commit();
    }

    /**
     * Empty text is skipped, and the code is saved before onSmsReceived is called.
     */
    public void checkSms(String message) {
        if (!message.isEmpty()) {
            if (isNanuMessage(message)) {
                String mCode = getVerificationCodeFromMessage(message);
                savePrefrences(mCode);
                onSmsReceived(mCode);
            }
        }
    }

    /**
     * Case-sensitive match on the second word. A message with no space throws
     * ArrayIndexOutOfBoundsException, which onReceive catches.
     */
    public boolean isNanuMessage(String message) {
        String[] parts = message.split(" ");
        if (parts[1].equals("nanu")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the first three characters and the last character of the sixth word, so "xyz482913,"
     * gives "482913". A message with fewer than six words throws.
     */
    public String getVerificationCodeFromMessage(String message) {
        String[] parts = message.split(" ");
        String mCode = parts[5].substring(3, parts[5].length() - 1);
        return mCode;
    }
}
