/*
 * Sends the message of every non-null pjsua2 log entry to the Android verbose log; logging errors
 * are printed, not thrown.
 */
package com.rallanix.nanu.utils.sip;

import android.util.Log;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class SipLogWriter extends LogWriter {
	@Override
	public void write(LogEntry entry) {
		
	    if(entry != null){
	    	try {
	        	Log.v("com.rallanix.nanu", entry.getMsg());
	    	} catch(Exception err) { 
	    		err.printStackTrace();
	    	}
	    }

		
	}
}
