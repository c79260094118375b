package com.braredex.invitt.remotecontrol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Date;

/**
 * Reads lines from the socket and echoes them to standard output until the stream ends or QUIT or
 * SHUTDOWN arrives. Either keyword also stops the console writer.
 */
public class CommandReadThread extends Thread {

	private boolean debug = false;

	private Communicator client;
	private Socket connection;
	private boolean active = true;

	private BufferedReader connectionReader;

	
	/**
	 * Constructor
	 * @param client
	 * @param connection
	 */
	public CommandReadThread (Communicator client, Socket connection) {
		this.client = client;
		this.connection = connection;
	}


	/**
	 * @throws IOException
	 * 
	 */
	private void setSocketReader () throws IOException {

		// Set up stream for reading from the server
		InputStreamReader cis =
			new InputStreamReader (connection.getInputStream ());
		connectionReader = new BufferedReader (cis);
		log("Socketreader set");
	}


	/**
	 * @return the string that was read from the socket
	 * @throws IOException
	 */
	private String readSocketLine () throws IOException {

		String in = connectionReader.readLine();
		log("Line read: " + in);
		return in;
	}

	/**
	 * Close connection
	 */
	public void shutdown () {

		try {
			// The reader is closed before the socket. If either close throws, active stays true.
			connectionReader.close();
			connection.close();
			active = false;
		} catch (IOException e) {
			System.err.println("Could not connectionReader");
		}
		log("ConnectionReader closed");
	}


	/**
	 * @param str the msg to output
	 */
	private void log(String str) {
		if (debug)
			System.out.println(new Date().toString() + " ClientReadThread: " + ": " + str);
	}


	/**
	 * The main tread that reads incoming commands from the socket
	 * Overrides tread.run()
	 */
	public void run () {

		String newMessage;

		try {
			setSocketReader ();
			boolean connectionIsActive = true;

			do {
				newMessage = readSocketLine ();

				// Keywords are matched case-insensitively and are not echoed. The return still
				// runs the finally block, so the socket is closed on every exit path.
				if ("QUIT".equalsIgnoreCase(newMessage)) {
					log("Quit received");
					client.interruptOutput();
					return;
				}
				if ("SHUTDOWN".equalsIgnoreCase(newMessage)) {
					log("Application has been shut down.");
					client.interruptOutput();
					return;
				}
				// readLine returns null once the peer closes the stream, and that ends the loop.
				if (newMessage == null) {
					connectionIsActive = false;
				} else {
					System.out.println(newMessage);
					System.out.flush();

				}
			} while (connectionIsActive);
		} catch (IOException e) {
			log ("Exceptin in Invitt reader " + e.getMessage ());
		} finally {
			shutdown();
		}
	}


}
