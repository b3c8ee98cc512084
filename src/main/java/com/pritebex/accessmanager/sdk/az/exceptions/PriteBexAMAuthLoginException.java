/*
 * Checked exception for a failed login; its message is only the given error code.
 */
package com.pritebex.accessmanager.sdk.az.exceptions;

public class PriteBexAMAuthLoginException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public PriteBexAMAuthLoginException(String errorCode) 
	{
		super(errorCode);
	}
}
