package com.rallanix.nanu;

public interface OnSipStateDidChangeListener {

	public void onSipStateDidChange(SipManager sipManager, SipEvent event);

}
