/*
 * Mirrors the "InvittConnectionURL" model point into a text field whenever a change event arrives.
 */
package com.braredex.invitt;

import com.braredex.invitt.controller.InvittModelEventListenerBasis;
import com.braredex.invitt.model.InvittModelElement;
import com.braredex.invitt.model.InvittModelElementImpl;
import com.braredex.invitt.model.InvittModelEvent;
import com.braredex.invitt.model.InvittModelEventTypes;

import javax.swing.JTextField;

/**
 * Shows the connection URL from the model in a text field.
 */
public class InvittModelListenerUrlDisplayField
	extends InvittModelEventListenerBasis {
	
	/**
	 * Name of the model point this listener registers for through the base constructor.
	 */
	private static String modelPoint = "InvittConnectionURL";
	private JTextField urlDisplayField;
	
	public InvittModelListenerUrlDisplayField(
		InvittModelElementImpl model, JTextField urlDisplayField) {
		super(model, modelPoint);
		this.urlDisplayField = urlDisplayField;
	}

	/**
	 * Other event types leave the field untouched. A null URL clears the field instead of being
	 * passed to setText.
	 */
	public void onEvent(InvittModelEvent event) {
		if (event.getType() == InvittModelEventTypes.CHANGED) {
			InvittModelElement element = event.getElement();
			String url = element.getStringValue();
			if (url != null)
				urlDisplayField.setText(url);
			else
				urlDisplayField.setText("");
		}
	}

}
