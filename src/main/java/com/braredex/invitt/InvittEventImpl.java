package com.braredex.invitt;

import com.braredex.invitt.portforward.NetworkEvent;

/**
 * Default implementation of InvittEvent
 */
public class InvittEventImpl implements InvittEvent {
	/**
	 * Every getter delegates here, so a null event fails on first use, not at construction.
	 */
	private NetworkEvent networkEvent;
	
	public InvittEventImpl(NetworkEvent event) {
		networkEvent = event;
	}
	
	
	
	/**
	 * Simply fowards the information to the underlying NetworkEvent instance
	 */
	public String getDetailMessage() {
		return networkEvent.getDetailMessage();
	}
	
	/**
	 * Simply fowards the information to the underlying NetworkEvent instance
	 */
	public int getError() {
		return networkEvent.getError();
	}
	
	/**
	 * Simply fowards the information to the underlying NetworkEvent instance
	 */
	public int getMessage() {
		return networkEvent.getMessage();
	}
}
