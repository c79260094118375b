package com.braredex.invitt.remotecontrol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.Socket;
import java.util.Date;

/**
 * Forwards console lines to the socket until QUIT or SHUTDOWN is typed or interrupt() is called.
 */
public class CommandWriteThread extends Thread {

	private boolean debug = false;

	private Communicator controller;
	private Socket connection;
	private PrintWriter connectionWriter = null;
	private BufferedReader consoleReader;
	private InputStreamReader sis;
	private boolean keepRunning = true;

	/**
	 * Constructor
	 * 
	 * @param controller
	 * @param connection
	 */
	public CommandWriteThread(Communicator controller, Socket connection) {

		this.controller = controller;
		this.connection = connection;

	}

	/**
	 * @throws IOException
	 * 
	 */
	private void setWriter() throws IOException {

		// Set up stream for writing to the socket
		connectionWriter = new PrintWriter(connection.getOutputStream(), true); // with flush
		log("Writer set");
	}

	/**
	 * @param str the line to write to the socket
	 */
	private void writeLineSocket(String str) {

		connectionWriter.println(str);
		connectionWriter.flush();
		log("Line written: " + str);
		log("Connection is: " + connection);
	}

	private void setConsoleReader() {

		// Set up stream for reading from console
		sis = new InputStreamReader(System.in);
		consoleReader = new BufferedReader(sis);
		log("consoleReader set");
	}

	/**
	 * Override tread.interrupt()
	 */
	public void interrupt() {
		keepRunning = false;
	}

	/**
	 * @return the string that was read from console
	 * @throws IOException
	 */
	private String readConsoleLine() throws IOException {
		// Polling instead of a blocking readLine lets the loop recheck keepRunning. A null here
		// means nothing arrived in time, not end of input.
		if (ready(consoleReader, 5000)) {
			return consoleReader.readLine();
		} else {
			return null;
		}
	}

	/**
	 * @param in
	 * @param timeout
	 * @return true if stream is ready
	 * @throws IOException
	 */
	public static boolean ready(Reader in, long timeout) throws IOException {
		boolean ready;
		while (true) {
			long now = System.currentTimeMillis();
			try {
				while (!in.ready() && (timeout > 0)) {
					Thread.sleep(100);
					timeout -= 100;
				}
				ready = in.ready();
			} catch (IOException e) {
				throw (e);
			} catch (Exception e) {
				// Interrupted while waiting: try again
				continue;
			} finally {
				// Runs on every pass, including an interrupted one, so a retry after an interrupt
				// only waits for what is left of the timeout.
				timeout -= System.currentTimeMillis() - now;
			}
			return ready;
		}

	}

	/**
	 * @return true if the socket is connected
	 */
	public boolean hasConnections() {
		if (connection.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param str the msg to output
	 */
	private void log(String str) {
		if (debug)
			System.out.println(new Date().toString() + " ClientWriteThread: " + ": " + str);
	}

	/**
	 * Overrides tread.run()
	 */
	public void run() {

		String newLine = "";

		try {
			setConsoleReader();
			setWriter();

			do {
				newLine = readConsoleLine();
				if (newLine != null) {
					writeLineSocket(newLine);
				}
			} while (!"SHUTDOWN".equalsIgnoreCase(newLine) && !"QUIT".equalsIgnoreCase(newLine) && keepRunning);
			log("Writer ending...");

		} catch (IOException e1) {
			if ("Stream closed".equals(e1.getLocalizedMessage())) {
				log("Reader from console caused thread to end");
			} else {
				log("Exception in run() method: " + e1.getMessage());
			}
		}
	}

}
