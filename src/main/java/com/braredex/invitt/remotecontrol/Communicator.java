package com.braredex.invitt.remotecontrol;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

/**
 * Console client for a server on localhost:5355. One thread prints what the server sends, and
 * another forwards console input.
 */
public class Communicator {

	private boolean debug = false;
	
	private boolean tryManualStart = true;
	private int port = 0;
	private String server = null;
	private Socket connection = null;
	private CommandReadThread incoming;
	private CommandWriteThread outgoing;
	private int retryCount = 0;


/**
 * Constructor
 */
public Communicator(int port, String server) {
	this.port = port;
	this.server = server;
}

/** 
 * The method that actually makes a connection to the server.
 * If no server answers, it first tries to start the application
 * on the current computer and then retries a few times.
 * @throws IOException
 */
public void makeConnection() throws IOException {

	// The first failure launches the server once. Later failures retry up to five times, one
	// second apart. After seven failed attempts in all, an IOException is thrown.
	try {
		// Make connection and initialize streams
		connection = new Socket(server, port);
		log("Connection set.");

	} catch (IOException e) {
		if (tryManualStart == true) {
			// Start server
			log("Attempting to start Invitt..");
			startServer();
			makeConnection();
		} else if (retryCount < 5) {
			log("Could not connect.. Retrying: " + retryCount);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ei) {
				log("Thread interrupted");
			}
			retryCount++;
			makeConnection();
		} else {
			// Shut this client down
			throw new IOException("Could neither connect to- nor initiate- main application");
		}
	}		
}

private void startServer() throws IOException {
	// Cleared before launching, so makeConnection never starts a second server, even if this
	// launch fails.
	tryManualStart = false;
	try {
		// Starts the server from the same code location as this class, using javaw.exe under the
		// running JVM's home.
		File invittJAR = new File( new URI( this.getClass().getProtectionDomain().getCodeSource().getLocation().toString() ) );
		// The port in this URL matches the 5355 used in main.
		String[] invittArgs = new String[]{"-url", "\"invitt:?command=remotecontrol&port=5355\""}; 
		String javaInterpreter = System.getProperty("java.home") + File.separator + "bin" + File.separator + "javaw.exe";
		String[] argsArray = new String[invittArgs.length + 4];
		argsArray[0] = "\"" + javaInterpreter + "\"";
		argsArray[1] = "-cp";
		argsArray[2] = "\"" + invittJAR.getAbsolutePath() + "\"";
		argsArray[3] = "com.braredex.invitt.InvittClient";
	    System.arraycopy(invittArgs, 0, argsArray, 4, invittArgs.length);
	    
	    Runtime.getRuntime().exec( argsArray );
		log("Application not found. A new has been initiated.");
	} catch (IOException runFailed) {
		throw new IOException("Unable to initiate Invitt automatically.");
	} catch (URISyntaxException e) {
		log("Unable to initiate Invitt automatically.");
	}

}



/**
 * Override tread.interrupt()
 */
public void interruptOutput() {
	outgoing.interrupt();
}


/**
 * Close connection
 */
public void shutdown() {

	try {
		if (connection != null) {
			connection.close();
		}
		// Ends the whole JVM, including both threads. The log line below is reached only if close
		// throws.
		System.exit(0);
	} catch (IOException e) {
		log("IOException, Could not shutdown connection");
	}
	log("Connection closed");		
}


/**
 * @param str the msg to output
 */
private void log(String str) {
	if (debug)
		System.out.println(new Date().toString() + " Communicator: " + ": " + str);
}

/**
 * @return true while both the read- and the write thread are alive
 */
private boolean isActive() {
	// The main loop ends as soon as either thread finishes.
	if (incoming.isAlive() && outgoing.isAlive()) {
		return true;
	} else {
		return false;
	}
}



/**
 * Must run after makeConnection, because both threads share that one socket.
 */
public void initThreads () {
	// Start read- and write threads
	incoming = new CommandReadThread (this, connection);
	outgoing = new CommandWriteThread (this, connection);
	incoming.start ();
	outgoing.start ();

}

public static void main(String[] args) {

	Communicator client = new Communicator (5355, "localhost");
	
	try {

		// Start connection
		client.makeConnection ();
		
		client.initThreads();

		// Keep this main thread alive until the client is shut down
		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (client.isActive());
	} catch (IOException e) {
		client.log("IOException: Connection error***" + "\n\r" + e.getMessage());
	} finally {
		client.shutdown();
	}
}

}
