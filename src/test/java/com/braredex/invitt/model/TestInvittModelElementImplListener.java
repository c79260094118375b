/*
 * Test listener that records the most recent event it receives.
 */
package com.braredex.invitt.model;

public class TestInvittModelElementImplListener implements InvittModelEventListener {

   /**
    * Null until the first event arrives; each later event overwrites it.
    */
   public InvittModelEvent event;
   
   /**
    * @see com.braredex.invitt.model.InvittModelEventListener#onEvent(com.braredex.invitt.model.InvittModelEvent)
    */
   public void onEvent(InvittModelEvent event) {
      this.event= event;
   }

}
