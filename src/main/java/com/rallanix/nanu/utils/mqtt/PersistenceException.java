/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.rallanix.nanu.utils.mqtt;

public class PersistenceException extends Exception {
	private static final long serialVersionUID = 5326458803268855071L;

	public PersistenceException(String message)
	{
		super(message);
	}
}
