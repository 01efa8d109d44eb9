// Stand-in for the hosting runtime's error for a wrong argument of a script call, which no registry serves.
package com.e1c.g5rt.xbsl.api.exceptions;

/**
 * A wrong argument of a script call.
 */
public class IllegalArgumentBslException extends IllegalArgumentException
{

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message.
	 * @param cause the cause.
	 */
	public IllegalArgumentBslException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
