package com.braredex.invitt.portforward;

/**
 * A lock that one thread at a time holds: grab waits until it is free and takes it, release frees it.
 */
public class Token {
	private boolean taken = false;

	public synchronized void grab() {
		boolean interrupted = false;
		while (taken) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupt does not end the wait; the flag is restored once the token is held.
				interrupted = true;
			}
		}
		taken = true;
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	public synchronized void release() {
		taken = false;
		// Every waiter wakes, but the while loop in grab lets only one take the token.
		notifyAll();
	}
}
