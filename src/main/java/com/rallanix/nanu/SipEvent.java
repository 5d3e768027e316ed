/*
 * Plain holder for one SIP event: its kind, whether it succeeded, any error, and the related
 * contact phone.
 */
package com.rallanix.nanu;

public class SipEvent {
	
	public  SipEventType type;
	public  Boolean isSuccess;
	public	Error error;
	public String contactPhone;
	
	public SipEvent(SipEventType type,Boolean isSuccess,Error error,String contactPhone) {
		
		
		this.type = type;
		this.isSuccess=isSuccess;
		this.error = error;
		this.contactPhone = contactPhone;
		
	}

}
