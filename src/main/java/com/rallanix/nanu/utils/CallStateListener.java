package com.rallanix.nanu.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Watches the phone's regular calls during an app call: a ringing call plays a tone, and once a
 * regular call goes off-hook the app call is hung up.
 */
public class CallStateListener extends PhoneStateListener {

    private final Context ctx;

    private ToneGenerator toneGenerator;

    public CallStateListener() {
        this(null);
    }

    /** ctx: the call screen, handed to NanuService.hangupCall (the service's context without one). */
    public CallStateListener(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        try {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    stopTone();
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 20000);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    stopTone();
                    NanuService.hangupCall(ctx != null ? ctx : NanuService.getContext());
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    stopTone();
                    break;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void stopTone() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
