package com.braredex.invitt;

import com.braredex.invitt.controller.InvittModelEventListenerBasis;
import com.braredex.invitt.model.InvittModelElement;
import com.braredex.invitt.model.InvittModelElementImpl;
import com.braredex.invitt.model.InvittModelEvent;
import com.braredex.invitt.model.InvittModelEventTypes;

import javax.swing.JPanel;

/**
 * Shows or hides the details panel when the model element changes.
 */
public class InvittModelListenerDetailsPanelVisibility
	extends InvittModelEventListenerBasis {
	
	private static String modelPoint = "DetailsPanelVisible";
	private JPanel detailsPanel;
	
	public InvittModelListenerDetailsPanelVisibility(
		InvittModelElementImpl model, JPanel detailsPanel) {
		super(model, modelPoint);
		this.detailsPanel = detailsPanel;
	}

	public void onEvent(InvittModelEvent event) {
		// Only change events are acted on. Others leave the panel as it is.
		if (event.getType() == InvittModelEventTypes.CHANGED) {
			InvittModelElement element = event.getElement();
			detailsPanel.setVisible(element.getBooleanValue());
		}
		
	}

}
