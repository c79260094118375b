/*
 * Mirrors the "InvittConnectionID" model point into a text field, showing an empty string when the
 * value is null.
 */
package com.braredex.invitt;

import com.braredex.invitt.controller.InvittModelEventListenerBasis;
import com.braredex.invitt.model.InvittModelElement;
import com.braredex.invitt.model.InvittModelElementImpl;
import com.braredex.invitt.model.InvittModelEvent;
import com.braredex.invitt.model.InvittModelEventTypes;

import javax.swing.JTextField;

/**
 * Shows the connection ID from the model in a text field.
 */
public class InvittModelListenerUrlIDField
	extends InvittModelEventListenerBasis {

	private JTextField urlIDField;
	private static final String modelPoint = "InvittConnectionID";

	public InvittModelListenerUrlIDField(
		InvittModelElementImpl model, JTextField urlIDField) {
		super(model, modelPoint);
		this.urlIDField = urlIDField;
	}

	/**
	 * Only change events update the field. The value is read twice, once for the null check and
	 * once for display.
	 */
	public void onEvent(InvittModelEvent event) {
		if (event.getType() == InvittModelEventTypes.CHANGED) {
			InvittModelElement element = event.getElement();
			
			if (element.getStringValue() != null)
				urlIDField.setText(element.getStringValue());
			else
				urlIDField.setText("");
		}

	}
}
