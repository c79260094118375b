package com.braredex.invitt.portforward;

/**
 * This interface should be implemented by anything that needs
 * to receive notification of NetworkEvents, such as 
 * errors, disconnects, etc..
 *
 */
public interface NetworkEventListener {

	/**
	 * Tells the implementer that a network related event 
	 * has occured.
	 * @param networkEvent The event that occured.
	 */
	public void networkEvent(NetworkEvent networkEvent);
}
