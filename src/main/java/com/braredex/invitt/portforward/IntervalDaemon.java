/*
 * Runs a DaemonWorker over and over on its own thread until the worker reports it is finished or
 * stopNow is called. run() sets the status to STARTING, initialises the worker, then loops: run
 * one workpiece, count it, time it, sleep for the interval, and hold while a pause is requested.
 * The stop and pause flags and the status are volatile, so other threads can call stopNow,
 * pauseNow and continueNow while the loop runs. The finally block sets STOPPED and calls the
 * worker's cleanup on every exit path.
 */
package com.braredex.invitt.portforward;

public class IntervalDaemon extends Thread {
	public static final int STATUS_UNSTARTED = 0;
	public static final int STATUS_STARTING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_WAITING = 3;
	public static final int STATUS_STOPPING = 4;
	public static final int STATUS_STOPPED = 5;
	public static final int STATUS_PAUSED = 6;

	/**
	 * Other threads read this in stopNow, pauseNow and continueNow to decide whether a request is
	 * accepted.
	 */
	private volatile int status = STATUS_UNSTARTED;
	private long startedAtTimeMillis = 0;
	private volatile boolean stoppingNow = false;
	private volatile boolean pausingNow = false;
	private boolean debug = false;
	private long numberOfWorkpiecesPerformed = 0;
	private int workpieceIntervalMilliseconds = 100;
	private int workpiecePauseIntervalMilliseconds = 100;
	private long latestWorkpieceTime = 0;
	private long longestWorkpieceTime = 0;
	private DaemonWorker worker = null;
	
	public IntervalDaemon() {}
	
	public void run() {
		if(debug) log(this + " IntervalDaemon running");
		setStartedAtTimeMillis(System.currentTimeMillis());
		setStatus(STATUS_STARTING);

		try {
			init();
			while(!isStoppingNow()) {
				if(debug) log(this + " IntervalDaemon looping");
				// Holds the start timestamp for now; the line after the workpiece replaces it with
				// the elapsed time.
				setLatestWorkpieceTime(System.currentTimeMillis());
				setStatus(STATUS_RUNNING);
				performWork();
				setNumberOfWorkpiecesPerformed(getNumberOfWorkpiecesPerformed() + 1);				
				try {
					setStatus(STATUS_WAITING);
					// Example: started at 1000 and now 1040 gives 40, which becomes the longest
					// time if it beats the previous maximum.
					setLatestWorkpieceTime(System.currentTimeMillis() - getLatestWorkpieceTime());
					if(getLatestWorkpieceTime() > getLongestWorkpieceTime()) setLongestWorkpieceTime(getLatestWorkpieceTime());
					// The sleep is skipped once a stop is requested, so the loop condition ends
					// the run without waiting a full interval.
					if(!isStoppingNow()) Thread.sleep(workpieceIntervalMilliseconds);
				} catch(InterruptedException e) { if(isStoppingNow()) setStatus(STATUS_STOPPING);}
				// A pause takes effect only after the current workpiece and its interval sleep.
				// The inner loop polls the flag every pause interval, and continueNow clears it.
				if(isPausingNow()) { 
					setStatus(STATUS_PAUSED);
					while(isPausingNow() == true) { 
						try { 
							Thread.sleep(workpiecePauseIntervalMilliseconds);
						} catch (InterruptedException e ) {
						} 
					} 
				}
			}
		} catch(Exception e) {
			log("Got exception in " + this + " IntervalDaemon.", e);
		} finally {
			setStatus(STATUS_STOPPED);
			getWorker().cleanup();
		}
		if(debug) log(this + " IntervalDaemon stopped now.");
	}
	
	private void performWork() {
		getWorker().run();
		// The status is RUNNING here, so stopNow accepts the request and the while condition ends
		// the loop.
		if(getWorker().isFinished()) stopNow();
	}

	private void init() throws DaemonException {
		if(getWorker() == null) throw new DaemonException("No worker specified!");
		getWorker().init();
	}
	
	private void log(final String message) { log(message, null); }
	private void log(final String message, final Throwable t) { 
		System.out.println(message);
		if(t != null) { 
			t.printStackTrace(); 
			// Recurses down the cause chain, printing each cause's message and stack trace.
			if(t.getCause() != null) log("Cause: " + t.getCause().getMessage(), t.getCause());
		}
	}
			
	private void setStatus(int status) { this.status = status; }
	
	public int getStatus() { return(status); }
	
	/**
	 * Maps the given code, not the current status. Any value outside the seven constants gives
	 * "Unknown".
	 */
	public String getStatusString(int status) {
		switch(status) {
			case STATUS_UNSTARTED: return("Unstarted");
			case STATUS_STARTING: return("Starting");
			case STATUS_RUNNING: return("Running");
			case STATUS_WAITING: return("Waiting");
			case STATUS_STOPPING: return("Stopping");
			case STATUS_STOPPED: return("Stopped");
			case STATUS_PAUSED: return("Paused");
		}
		return("Unknown");
	}


	private void setNumberOfWorkpiecesPerformed(long numberOfPollsPerformed) { this.numberOfWorkpiecesPerformed = numberOfPollsPerformed; }

	public long getNumberOfWorkpiecesPerformed() { return(numberOfWorkpiecesPerformed); }
	
	private void setStartedAtTimeMillis(long startedAtTimeMillis) { this.startedAtTimeMillis = startedAtTimeMillis; }
	
	public long getStartedAtTimeMillis() { return(startedAtTimeMillis); }

	private void setStoppingNow(boolean stopNow) { this.stoppingNow = stopNow; }
	
	public boolean isStoppingNow() { return(stoppingNow); }
	
	/**
	 * Returns true only if the status is RUNNING, WAITING or PAUSED and no stop was already
	 * requested, so a stop before the loop starts is refused. A paused daemon is resumed first so
	 * the pause loop can exit. The interrupt cuts short any sleep.
	 */
	public boolean stopNow() {
		boolean stop = false;
		// A stop already requested is not requested again.
		if(!isStoppingNow() && (getStatus() == STATUS_RUNNING || getStatus() == STATUS_WAITING || getStatus() == STATUS_PAUSED)) { 
			setStoppingNow(true);
			stop = true;
			if(getStatus() == STATUS_PAUSED) continueNow();
			interrupt();
		}
		return(stop);
	}

	private void setLatestWorkpieceTime(long latestExecutionTime) { this.latestWorkpieceTime = latestExecutionTime; }
	
	public long getLatestWorkpieceTime() { return(latestWorkpieceTime); }
	
	/**
	 * Accepted only while RUNNING or WAITING, so it returns false before start, after stop, or
	 * when already paused.
	 */
	public boolean pauseNow() { 
		boolean pause = false;
		if(getStatus() == STATUS_RUNNING || getStatus() == STATUS_WAITING) {
			setPausingNow(true);
			pause = true;
		}
		return(pause);
	}
	
	public boolean continueNow() { 
		boolean continueResult = false;
		if(getStatus() == STATUS_PAUSED) {
			setPausingNow(false);
			continueResult = true;
			interrupt();
		}
		return(continueResult);
	}
	
	private void setPausingNow(boolean pauseNow) { this.pausingNow = pauseNow; }
	
	public boolean isPausingNow() { return(pausingNow); }
	
	public long getLongestWorkpieceTime() { return longestWorkpieceTime; }
	
	private void setLongestWorkpieceTime(long longestTime) { this.longestWorkpieceTime = longestTime; }

	public DaemonWorker getWorker() { return(worker); }
	public void setWorker(final DaemonWorker worker) { this.worker = worker; }
	public void startNow() { start(); }
	public int getWorkpieceIntervalMilliseconds() { return(workpieceIntervalMilliseconds); }
	public int getWorkpiecePauseIntervalMilliseconds() { return(workpiecePauseIntervalMilliseconds); } 
	/**
	 * Both interval setters are ignored once run() has moved the status past UNSTARTED.
	 */
	public void setWorkpieceIntervalMilliseconds(final int interval) { if(getStatus() == STATUS_UNSTARTED) workpieceIntervalMilliseconds = interval; } 
	public void setWorkpiecePauseIntervalMilliseconds(final int interval) { if(getStatus() == STATUS_UNSTARTED) workpiecePauseIntervalMilliseconds = interval; }

}
