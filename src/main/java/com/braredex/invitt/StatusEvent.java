package com.braredex.invitt;

/**
 * Passed to StatusEventListener to carry the current status.
 */
public interface StatusEvent {
    /** The vessel which contains the Invitt Status object.*/
    public InvittStatus getStatus();
}
