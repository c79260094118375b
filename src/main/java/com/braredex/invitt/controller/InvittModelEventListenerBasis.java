/*
 * Base for listeners that register themselves, on construction, with one named child of a model
 * element.
 */
package com.braredex.invitt.controller;

import com.braredex.invitt.model.InvittModelElementImpl;
import com.braredex.invitt.model.InvittModelEventListener;

public abstract class InvittModelEventListenerBasis implements InvittModelEventListener {
   
   protected InvittModelElementImpl model = null;

   public InvittModelEventListenerBasis(InvittModelElementImpl model, String modelPoint){
      if(model ==null || modelPoint==null){
         throw new IllegalArgumentException("Model and modelPoint MUST be specified.");
      } else {
         this.model = model;
         // InvittModelElementImpl.addListener(path, ...) creates the child when it does not exist
         // yet, so registering works before any value is set.
         model.addListener(modelPoint, this);
      }
   }
}
