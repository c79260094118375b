package com.braredex.invitt.mvc;

import com.braredex.invitt.model.InvittModelEvent;
import com.braredex.invitt.model.InvittModelEventListener;
import com.braredex.invitt.model.InvittModelEventTypes;

import javax.swing.JButton;

/**
 * Enables the button only while the observed element's value is "Connected", so it stays off
 * while disconnected.
 */
public class EnableButtonIfOnlineListener implements InvittModelEventListener
{
	private JButton button;

	public void setButton(JButton button)
	{
		// Must be set before the first CHANGED event arrives, or onEvent throws
		// NullPointerException.
		this.button = button;
	}

	public void onEvent(InvittModelEvent event)
	{
		// Other event types leave the button as it is.
		if(InvittModelEventTypes.CHANGED == event.getType()) 
		{
			// Exact, case-sensitive match; any other value, null included, disables the button.
			if("Connected".equals(event.getElement().getValue()))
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
