/*
 * Checked exception thrown by the multiplexer's port-forwarding request, carrying the underlying
 * bind error or I/O failure as its cause.
 */
package com.braredex.invitt.portforward.frontend;

public class ForwarderException extends Exception {
	public ForwarderException() {
		super();
	}
	public ForwarderException(String message) {
		super(message);
	}
	public ForwarderException(Throwable cause) {
		super(cause);
	}
	public ForwarderException(String message, Throwable cause) {
		super(message, cause);
	}
}
