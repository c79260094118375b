/*
 * Read-only view of an event: a detail text plus error and message codes.
 */
package com.braredex.invitt;

/**
 * Replacement for NetworkEvent.
 */
public interface InvittEvent {
	public String getDetailMessage();
	public int getError();
	public int getMessage();
}
