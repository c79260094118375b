/*
 * What a listener receives: the element concerned and an event type code.
 */
package com.braredex.invitt.model;

public interface InvittModelEvent {
   
   public InvittModelElement getElement();
   
   public int getType();
}
