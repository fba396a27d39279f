/*
 * Unchecked exception for this library's errors, carrying a message and optionally its cause.
 */
package com.torbedor.nocket.core;

public class NocketException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public NocketException(String message)
	{
		super(message);
	}

	public NocketException(String message, Throwable e)
	{
		super(message, e);
	}
}
