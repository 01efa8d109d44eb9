// Stand-in for the hosting runtime's stream error, which no registry serves.
package com.e1c.g5rt.appliedobjects.stream.runtime;

/**
 * An error of reading or writing a stream.
 */
public class G5InputOutputException extends RuntimeException
{

	private static final long serialVersionUID = 1L;

	/**
	 * @param cause the cause.
	 */
	public G5InputOutputException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * @param message the message.
	 * @param cause the cause.
	 */
	public G5InputOutputException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
