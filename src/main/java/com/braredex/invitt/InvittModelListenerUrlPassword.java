/*
 * Mirrors the "InvittConnectionPassword" model point into a plain text field on change events,
 * turning a null value into an empty string.
 */
package com.braredex.invitt;

import com.braredex.invitt.controller.InvittModelEventListenerBasis;
import com.braredex.invitt.model.InvittModelElementImpl;
import com.braredex.invitt.model.InvittModelEvent;
import com.braredex.invitt.model.InvittModelEventTypes;

import javax.swing.JTextField;

public class InvittModelListenerUrlPassword extends
  InvittModelEventListenerBasis {

	private static final String modelPoint = "InvittConnectionPassword";
	private JTextField urlPasswordField;

	public InvittModelListenerUrlPassword(InvittModelElementImpl model,
		JTextField urlPasswordField) {
		super(model, modelPoint);
		this.urlPasswordField = urlPasswordField;
	}

	/**
	 * Events other than change leave the field as it is.
	 */
	public void onEvent(InvittModelEvent event) {
		if (event.getType() == InvittModelEventTypes.CHANGED) {
			String text = event.getElement().getStringValue();
			
			if (text == null)
				text = "";
			urlPasswordField.setText(text);
		}
	}
}
