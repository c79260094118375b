package com.braredex.invitt.mvc;

import com.braredex.invitt.model.InvittModelEvent;
import com.braredex.invitt.model.InvittModelEventListener;
import com.braredex.invitt.model.InvittModelEventTypes;

import javax.swing.JButton;

/**
 * Enables the button only while the observed element's value is "Disconnected", so it stays off
 * while connected.
 */
public class EnableButtonIfOfflineListener implements InvittModelEventListener
{
	private JButton button;

	public void setButton(JButton button)
	{
		this.button = button;
	}

	public void onEvent(InvittModelEvent event)
	{
		// Only change events are acted on; all other event types leave the button as it is.
		if(InvittModelEventTypes.CHANGED == event.getType()) 
		{
			// Comparing from the literal side means a null value disables the button instead of
			// throwing.
			if("Disconnected".equals(event.getElement().getValue()))
			{
				button.setEnabled(true);
			}
			else
			{
				button.setEnabled(false);
			}	
		}
	}
}
