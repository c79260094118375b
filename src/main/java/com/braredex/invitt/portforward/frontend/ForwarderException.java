package com.braredex.invitt.portforward.frontend;

/**
 * Checked exception for failures while setting up port forwarding; forwardLocalListeningPort wraps
 * every failure in one.
 */
public class ForwarderException extends Exception {
	public ForwarderException() {
		super();
	}
	public ForwarderException(String arg0) {
		super(arg0);
	}
	public ForwarderException(Throwable arg0) {
		super(arg0);
	}
	public ForwarderException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}
}
