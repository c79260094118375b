package com.braredex.invitt;

import com.braredex.invitt.controller.InvittModelEventListenerBasis;
import com.braredex.invitt.model.InvittModelElement;
import com.braredex.invitt.model.InvittModelElementImpl;
import com.braredex.invitt.model.InvittModelEvent;
import com.braredex.invitt.model.InvittModelEventTypes;

import javax.swing.JCheckBox;

/**
 * Keeps the getting started checkbox in sync with the model.
 */
public class InvittModelListenerShowGettingStarted
	extends InvittModelEventListenerBasis {
	
	private static String modelPoint = "ShowGettingStartedAtStartup";
	private JCheckBox showGettingStartedCheckbox;
	
	public InvittModelListenerShowGettingStarted(
		InvittModelElementImpl model, JCheckBox showGettingStartedCheckbox) {
		super(model, modelPoint);
		this.showGettingStartedCheckbox = showGettingStartedCheckbox;
	}

	public void onEvent(InvittModelEvent event) {
		// Only change events update the checkbox. Setting it from here may fire the checkbox's own
		// listeners.
		if (event.getType() == InvittModelEventTypes.CHANGED) {
			InvittModelElement element = event.getElement();
			showGettingStartedCheckbox.setSelected(element.getBooleanValue());
		}
		
	}

}
