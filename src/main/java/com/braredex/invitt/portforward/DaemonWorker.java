/*
 * Contract for a unit of work with setup, run and teardown steps that can report whether it has
 * finished.
 */
package com.braredex.invitt.portforward;

public interface DaemonWorker {
	public void init();
	public void run();
	public void cleanup();
	public boolean isFinished();
}
