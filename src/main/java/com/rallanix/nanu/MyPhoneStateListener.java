/*
 * Reacts to phone call-state changes. Ringing plays a 20-second tone on the voice-call stream,
 * going off-hook hangs up every current SIP call, and idle stops the tone. stopTone runs first in
 * every case, so at most one ToneGenerator is held in toneGen1 at a time.
 */
package com.rallanix.nanu;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.rallanix.nanu.utils.SipManager;

public class MyPhoneStateListener extends PhoneStateListener {

    private Activity act;

    /**
     * The active tone generator, or null when no tone is playing; stopTone releases it and resets
     * it to null.
     */
    private ToneGenerator toneGen1;

    @Override
    public void onCallStateChanged(int state,String incomingNumber){

        try
        {
            switch(state)
            {
                case TelephonyManager.CALL_STATE_RINGING:

                    stopTone();
                    toneGen1 = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);

                    try
                    {
                        // The second argument is the duration in milliseconds, so the tone stops
                        // on its own after 20 s unless a later state change stops it sooner.
                        toneGen1.startTone(44, 20000);
                    }
                    catch(RuntimeException err)
                    {
                        err.printStackTrace();
                    }
                    catch(Exception err)
                    {
                        err.printStackTrace();
                    }

                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:

                    stopTone();

                    try
                    {
                        // A call going off-hook ends all current SIP calls; any failure is only
                        // logged.
                        SipManager.getInstance().hangupAllCurrentCalls();
                    }
                    catch(Exception err)
                    {
                        err.printStackTrace();
                    }

                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    stopTone();
                    break;
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    public void setActivity(Activity act) {
        this.act = act;
    }

    /**
     * Stops and releases the generator's native resources before dropping the reference, and does
     * nothing when no tone is active.
     */
    private void stopTone() {
        if (toneGen1 != null) {
            toneGen1.stopTone();
            toneGen1.release();
            toneGen1 = null;
        }
    }

}
