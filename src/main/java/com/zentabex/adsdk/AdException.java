/*
 * Checked exception for the ad SDK; its four constructors mirror Exception's, taking an optional
 * message and an optional cause.
 */
package com.zentabex.adsdk;

public class AdException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AdException()
	{
		super();
	};

	public AdException(String message)
	{
		super(message);
	};

	public AdException(String message, Throwable throwable)
	{
		super(message, throwable);
	}

	public AdException(Throwable throwable)
	{
		super(throwable);
	}
}
