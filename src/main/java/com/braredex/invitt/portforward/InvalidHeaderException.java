package com.braredex.invitt.portforward;

/**
 * This exception indicates that a message header
 * was not properly formatted or valid.
 * 
 */
public class InvalidHeaderException extends Exception {
	/**
	 * Constructor from parent.
	 */
	public InvalidHeaderException() {
		// Thrown when a message header is badly formatted or invalid.
		super();
	}
	
	/**
	 * Constructor from parent.
	 * @param message Message to display.
	 */
	public InvalidHeaderException(final String message) {
		// Carries a message describing the bad header.
		super(message);
	}
	
	/**
	 * Constructor from parent.
	 * @param cause Root cause of this exception.
	 */
	public InvalidHeaderException(final Throwable cause) {
		// Wraps the underlying cause of the header failure.
		super(cause);
	}
	
	/**
	 * Constructor from parent.
	 * @param message Message to display.
	 * @param cause Root cause of this exception.
	 */
	public InvalidHeaderException(final String message, final Throwable cause) {
		// Keeps both a message and the underlying cause.
		super(message, cause);
	}

}
