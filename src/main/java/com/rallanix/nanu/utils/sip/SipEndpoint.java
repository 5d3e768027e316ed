/*
 * Endpoint subclass that sets the static NanuService.allowReregister flag when a transport
 * disconnects. Other transport states leave the flag as it is, and nothing here clears it.
 */
package com.rallanix.nanu.utils.sip;

import com.rallanix.nanu.utils.NanuService;

import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnTransportStateParam;
import org.pjsip.pjsua2.pjsip_transport_state;

public class SipEndpoint extends Endpoint {
	
	public SipEndpoint() {
	}
	@Override
	public void onTransportState(OnTransportStateParam prm) {
		 if (prm != null) {
		        if(prm != null && prm.getState().equals(pjsip_transport_state.PJSIP_TP_STATE_DISCONNECTED)) {
		        	NanuService.allowReregister = true;
		        }
		    }
	}

}
