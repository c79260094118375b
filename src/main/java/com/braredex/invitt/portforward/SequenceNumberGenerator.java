package com.braredex.invitt.portforward;

/**
 * This class generates a unique sequential number
 * on each call.
 * 
 */
public class SequenceNumberGenerator {
	
	/** Keeps track of the next sequence number to assign */
	private int nextSequenceNumber = 0;
	
	/**
	 * Constructor that accepts the lowest possible number the user
	 * wants to assign.
	 * @param lowestIntAssignable The lowest integer assigned.
	 */
	public SequenceNumberGenerator(int lowestIntAssignable) {
		// Numbers start at this value and go up by one per call.
		super();
		this.nextSequenceNumber = lowestIntAssignable;
	}
	
	/**
	 * Returns the next sequence number to use.
	 * @return Returns the next sequence number to use.
	 */
	public synchronized int next() { return(this.nextSequenceNumber++); }
}
