package com.braredex.invitt;

import com.braredex.invitt.controller.InvittModelEventListenerBasis;
import com.braredex.invitt.model.InvittModelElement;
import com.braredex.invitt.model.InvittModelElementImpl;
import com.braredex.invitt.model.InvittModelEvent;
import com.braredex.invitt.model.InvittModelEventTypes;

import javax.swing.JCheckBox;

/**
 * Keeps the connection guide checkbox in sync with the model.
 */
public class InvittModelListenerShowConnectionGuide
	extends InvittModelEventListenerBasis {
	
	private static String modelPoint = "ShowConnectionGuide";
	private JCheckBox showConnectionGuideCheckbox;
	
	public InvittModelListenerShowConnectionGuide(
		InvittModelElementImpl model, JCheckBox showConnectionGuideCheckbox) {
		super(model, modelPoint);
		this.showConnectionGuideCheckbox = showConnectionGuideCheckbox;
	}

	public void onEvent(InvittModelEvent event) {
		// The checkbox follows only change events. Other event types are ignored.
		if (event.getType() == InvittModelEventTypes.CHANGED) {
			InvittModelElement element = event.getElement();
			showConnectionGuideCheckbox.setSelected(element.getBooleanValue());
		}
		
	}

}
