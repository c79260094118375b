/*
 * Swing button listener that, on each click, sets the model element it was given to the status
 * value "Connected".
 */
package com.braredex.invitt.mvc;

import com.braredex.invitt.model.InvittModelElementImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ConnectListener implements ActionListener
{
	public InvittModelElementImpl m;
	
	public ConnectListener(InvittModelElementImpl model)
	{
		super();
		m = model;
	}
	
    public void actionPerformed(ActionEvent evt)
    {
        m.setValue("Connected");
    }
}
