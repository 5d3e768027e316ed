/*
 * Wraps a pjsua2 call and records whether it is incoming, whether it counts as answered, its
 * caller, and its start and end times, and forwards state and media changes to the SipManager
 * singleton. answer and hangup copy the caller's five parameter fields into a new CallOpParam
 * before handing it to the base class. Answering with 200 OK, or hanging up with 603 Decline,
 * marks the call answered, and hangup stamps endTime only for answered calls. onCallState notifies
 * the manager on every state callback. onCallMediaState passes each audio stream that is active or
 * on remote hold to the manager. delete releases the native call only once it is no longer active.
 */
package com.rallanix.nanu;

import android.util.Log;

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
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;

class SipCall extends Call
{
	
	/**
	 * Set once by the constructor from the value the creator passes.
	 */
	public Boolean isIncoming;
	public Boolean isAnswered;
	/**
	 * startTime and endTime both start as the construction moment, so an unanswered call keeps a
	 * zero duration; endTime moves only in hangup.
	 */
	public Date startTime;
	public Date endTime;
	public String caller;
	
	
	
	/**
	 * call_id goes unchanged to the pjsua2 base, which binds this object to that call slot.
	 */
	public SipCall(SipAccount acc, int call_id, Boolean isIncoming)
    {
        super(acc, call_id);
        this.isIncoming=isIncoming;
        this.isAnswered = false;
        this.startTime = new Date();
        this.endTime = this.startTime;
        this.caller = "";
    }

    @Override
    public synchronized void delete()
    {
    	
    	try
    	{
    		// An active call is left alone, so calling delete during a live call does nothing; any
    		// exception from the native side is only printed.
    		if(this.isActive() == false)
    		{
    			super.delete();
    		}
    	}
    	catch(Exception err){
    		
    		err.printStackTrace();
    	}
        
    }
    
	 public void hangup(CallOpParam prm) throws Exception
	{
		 
		 // Builds a fresh parameter object field by field instead of passing prm on directly.
		 CallOpParam prmOps = new CallOpParam();
		 prmOps.setOpt(prm.getOpt());
		 prmOps.setOptions(prm.getOptions());
		 prmOps.setReason(prm.getReason());
		 prmOps.setStatusCode(prm.getStatusCode());
		 prmOps.setTxOption(prm.getTxOption());
		
		 // A 603 Decline counts as answered, so the endTime stamp below applies to declined calls
		 // too.
		 if(prmOps.getStatusCode() == pjsip_status_code.PJSIP_SC_DECLINE){
			 
			 this.isAnswered = true;
		 }
		 
		 if(this.isAnswered == true){
			
			 this.endTime = new Date();
		 }
		 
		 super.hangup(prmOps);
		 
	}
	 
	public void answer(CallOpParam prm) throws Exception
	{
		CallOpParam prmOps = new CallOpParam();
		prmOps.setOpt(prm.getOpt());
		prmOps.setOptions(prm.getOptions());
		prmOps.setReason(prm.getReason());
		prmOps.setStatusCode(prm.getStatusCode());
		prmOps.setTxOption(prm.getTxOption());
		
		// Only a 200 OK answer sets isAnswered; provisional codes such as 180 leave it false, so a
		// later hangup does not stamp endTime.
		if(prm.getStatusCode() == pjsip_status_code.PJSIP_SC_OK){
		this.isAnswered = true;
		}
		
		super.answer(prmOps);
		
		
	}
	
    @Override
    public void onStreamCreated(OnStreamCreatedParam prm) 
    {
    	
        Log.v("com.rallanix.com",">>>>>>>>>>>> onStreamCreated");
    
    }
 
    @Override
    public void onStreamDestroyed(OnStreamDestroyedParam prm)
    {
        Log.v("com.rallanix.com",">>>>>>>>>>>> onStreamDestroyed");
    }

     
    @Override
    public void onCallState(OnCallStateParam prm) {
        CallInfo ci;
        try {
            // A failure to read the call info is only printed; the manager is still notified
            // below.
            ci = this.getInfo();
        } catch (Exception e) {
            e.printStackTrace();
            
        }
        
        // The manager gets the whole call object on every state change and must read the details
        // from it.
        SipManager.getInstance().notifyCallState(this);
        
    }
    
    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        CallInfo ci;
        try {
            ci = this.getInfo();
        } catch (Exception e) {
            return;
        }
        // The index i into this vector is the same media index that getMedia(i) takes below.
        CallMediaInfoVector cmiv = ci.getMedia();

        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            // Only audio that is active or held by the remote side is passed on; local hold,
            // inactive or non-audio media are skipped.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                 cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {
                // unfortunately, on Java too, the returned Media cannot be
                // downcasted to AudioMedia
            	
                Media m = this.getMedia(i);
               
               try {
				// An exception from the manager is printed so the loop still reaches the remaining
				// media.
				SipManager.getInstance().onCallMediaState(ci,m);
            } 
        	catch (Exception err)
        	{
        		err.printStackTrace();
        	}
               
            }
        }
    }
    
}
