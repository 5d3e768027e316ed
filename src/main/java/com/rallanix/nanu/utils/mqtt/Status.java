package com.rallanix.nanu.utils.mqtt;

public enum Status {
	/** Action completed successfully */
	OK, 
	/** Action failed */
	ERROR,
	/** Return status for asynchronous actions. Action is still in progress */
	NO_RESULT;
}
