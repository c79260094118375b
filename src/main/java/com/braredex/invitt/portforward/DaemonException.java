/*
 * Checked exception with the four standard constructors: no arguments, a message, a cause, or
 * both.
 */
package com.braredex.invitt.portforward;

public class DaemonException extends Exception {
	public DaemonException() {
	}

	public DaemonException(String message) {
		super(message);
	}

	public DaemonException(Throwable cause) {
		super(cause);
	}

	public DaemonException(String message, Throwable cause) {
		super(message, cause);
	}
}
