package com.rallanix.nanu.utils.mqtt;

/**
 * Receives diagnostic trace output from the MQTTv3 client.
 */
public interface MqttTraceHandler
{
	public void traceDebug(String tag, String message);
	public void traceError(String tag, String message);
	/**
	 * Like traceError, but it also passes the exception that caused the error.
	 */
	public void traceException(String tag, String message, Exception e);
}
