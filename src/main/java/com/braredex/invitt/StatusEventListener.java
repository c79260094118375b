/*
 * Callback interface through which status changes are delivered, each wrapped in a StatusEvent.
 */
package com.braredex.invitt;

public interface StatusEventListener {
    void onStatusEvent(StatusEvent event);
}
