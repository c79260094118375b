/*
 * Keeps a check box in step with the ShareMouseAndKeyboard child of a model, selecting it whenever
 * that element changes to "1".
 */
package com.braredex.invitt.controller;

import com.braredex.invitt.model.InvittModelElementImpl;
import com.braredex.invitt.model.InvittModelEvent;
import com.braredex.invitt.model.UserSettings;

import javax.swing.JCheckBox;

public class InvittModelListenerJCheckBox extends InvittModelEventListenerBasis{
   
   private JCheckBox jcheckBox = null;
   private static final String modelPoint = UserSettings.ShareMouseAndKeyboard;
   
   public InvittModelListenerJCheckBox(InvittModelElementImpl model, JCheckBox fullAccessCheckbox){
      super(model, modelPoint);
      this.jcheckBox = fullAccessCheckbox;
   }

   public void onEvent(InvittModelEvent event) {
      // Only the exact string "1" selects the box; null, "0" or any other value clears it.
      boolean displayFullAccess = "1".equals(event.getElement().getValue());
      this.jcheckBox.setSelected(displayFullAccess);
   }

}
