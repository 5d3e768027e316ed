/*
 * Wraps a pjsua2 call and tracks its direction, whether it was answered, its start and end times,
 * and a caller string. hangup and answer copy the caller's params into fresh objects, update those
 * flags, then delegate to pjsua2. Every state change is reported to SipManager. The media callback
 * passes each active or remote-held audio stream to SipManager. It is Serializable because
 * SipEventReceiver reads it back through getSerializableExtra.
 */
package com.rallanix.nanu.utils.sip;

import com.rallanix.nanu.utils.SipManager;

import java.io.Serializable;
import java.util.Date;

import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnStreamCreatedParam;
import org.pjsip.pjsua2.OnStreamDestroyedParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class SipCall extends Call implements Serializable {
	
	public Boolean isIncoming;
	public Boolean isAnswered;
	public Date startTime;
	/**
	 * Equals startTime until an answered call is hung up, so an unanswered call has zero duration.
	 */
	public Date endTime;
	/**
	 * Starts empty; this class never changes it.
	 */
	public String caller;
	
	public SipCall(SipAccount acc, int callId, Boolean isIncoming) {
		super(acc, callId);
		this.isIncoming = isIncoming;
		this.isAnswered = false;
		this.startTime = new Date();
		this.endTime = startTime;
		this.caller = "";
	}

	@Override
	public void hangup(CallOpParam prm) throws Exception {
		CallOpParam prmOps = new CallOpParam();
		prmOps.setOpt(prm.getOpt());
		prmOps.setOptions(prm.getOptions());
		prmOps.setReason(prm.getReason());
		prmOps.setStatusCode(prm.getStatusCode());
		prmOps.setTxOption(prm.getTxOption());
		// A 603 Decline counts as answered, so rejecting a call still records an end time.
		if(prmOps.getStatusCode() == pjsip_status_code.PJSIP_SC_DECLINE) {
			isAnswered = true;
		}
		if (isAnswered)
			endTime = new Date();
		super.hangup(prmOps);
	}
	
	@Override 
	public void answer(CallOpParam prm) throws Exception {
		CallOpParam prmOps = new CallOpParam();
		prmOps.setOpt(prm.getOpt());
		prmOps.setOptions(prm.getOptions());
		prmOps.setReason(prm.getReason());
		prmOps.setStatusCode(prm.getStatusCode());
		prmOps.setTxOption(prm.getTxOption());
		// Only a 200 OK sets isAnswered; for example, answering with 180 Ringing leaves it false.
		if(prm.getStatusCode() == pjsip_status_code.PJSIP_SC_OK)
			isAnswered = true;
		super.answer(prmOps);
		
	}

	@Override
    public void onStreamCreated(OnStreamCreatedParam prm) {
		
    }

	@Override
	public void onStreamDestroyed(OnStreamDestroyedParam prm) {
	}

    @Override
    public void onCallState(OnCallStateParam prm) {
        try {
	        CallInfo ci = getInfo();
	        ci.getState();
	        pjsip_inv_state invState = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        } catch (Exception e) {
        	e.printStackTrace();
        }
       
        // Runs even when getInfo threw, so SipManager hears about every state callback.
        SipManager.getInstance().notifyCallState(this);
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
    	CallInfo ci;
		try {
			ci = getInfo();
		} catch (Exception e) {
			// Without call info nothing is reported for this media change.
			return;
		}
		
		
    	CallMediaInfoVector cmiv = ci.getMedia();
    	// The loop index doubles as the media index for getMedia, so info entries and call media
    	// share positions.
    	for (int i = 0; i < cmiv.size(); i++) {
        	CallMediaInfo cmi = cmiv.get(i);
	    	// Audio in local hold or with no media is skipped. SipManager may be called once for
	    	// each matching stream.
	    	if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
		       (cmi.getStatus() == 
			    pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || 
			    cmi.getStatus() == 
			    pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) 
		    {
		       Media m = getMedia(i);
				try {
					SipManager.getInstance().onCallMediaState(ci, m);
				} catch (Exception err) {
					err.printStackTrace();
				}
		    }
    	}
    }
    
}
