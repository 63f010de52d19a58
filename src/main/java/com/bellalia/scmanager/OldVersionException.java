/*
 * Checked exception whose constructors only forward the message and cause to Exception's matching
 * constructors.
 */
package com.bellalia.scmanager;

public class OldVersionException extends Exception {
	public OldVersionException()
	{
		super();
	}
	
	public OldVersionException(String detailMessage)
	{
		super(detailMessage);
	}
	
	public OldVersionException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
	
	public OldVersionException(Throwable throwable)
	{
		super(throwable);
	}
}
