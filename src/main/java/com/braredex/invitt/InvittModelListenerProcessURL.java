/*
 * Reacts to any event on the "URLToProcess" model point by handing the stored URL to
 * InvittClient.processInvittURL on a new thread, then setting the point back to null.
 */
package com.braredex.invitt;

import com.braredex.invitt.controller.InvittModelEventListenerBasis;
import com.braredex.invitt.model.InvittModelElementImpl;
import com.braredex.invitt.model.InvittModelEvent;

import java.util.Date;

/**
 * Processes a newly set URL in a separate thread and clears it afterwards.
 */
public class InvittModelListenerProcessURL extends InvittModelEventListenerBasis
	implements Runnable {
	private static String modelPoint = "URLToProcess";
	protected InvittClient client = null;
	
	
	
	public InvittModelListenerProcessURL(InvittModelElementImpl model, InvittClient client) {
		super(model, modelPoint);
		this.client = client;
	}

	/**
	 * Any event type counts. The null check keeps the clearing done in run from starting another
	 * thread if setting null raises an event.
	 */
	public void onEvent(InvittModelEvent event) {
		if (model.getStringValue(modelPoint) != null) {
			if (model.getBooleanValue("Debugging"))
				System.err.println("" + new Date() + this + " N\u00e5 er vi her!"); 
			Thread thr = new Thread(this);
			thr.start();
		}
	}
	
	public void run() {
		try {
			if (model.getBooleanValue("Debugging"))
				System.err.println("" + new Date() + this + " Og n\u00e5 er vi her!"); 
			// Read again on the worker thread, so the value processed is the one present when the
			// thread runs.
			String invittURL = model.getStringValue(modelPoint);
			client.processInvittURL(invittURL);
		} finally {
			// In finally so the point is cleared even when processing throws.
			model.setValue(modelPoint, null);
		}
	}

}
