/*
 * Callback interface that model elements call once per fired event.
 */
package com.braredex.invitt.model;

public interface InvittModelEventListener {
   
   public void onEvent(InvittModelEvent event);

}
