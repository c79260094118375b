/*
 * Command-line entry point that reads up to four optional arguments (host, port, local forwarded
 * port, requested remote port), uses defaults for any that are missing, and sets up one forward,
 * printing the bound remote port.
 */
package com.braredex.invitt.portforward.frontend;

/**
 * Simplified class for port forwarding support
 */
public class PortForward {
    
    public static void main(String args[]) {
    	// The usage line is only a hint; the program still runs with defaults for the missing
    	// arguments.
    	if (args.length < 2) {
    		System.err.println("PortForward [pfHost] [pfPort] [localForwardedPort] [requestedRemotePort]");
    	}
    	String remoteIP = "localhost";
    	int remotePort = 9500;
    	int forwardedLocalPort = 6200;
    	int requestedRemoteListeningPort = 10111;
    	
    	if (args.length > 0) {
    		remoteIP = args[0];
    	}
    	if (args.length > 1) {
    		// A non-numeric argument throws NumberFormatException, which is not caught.
    		remotePort = Integer.parseInt(args[1]);
    	}
    	if (args.length > 2) {
    		forwardedLocalPort = Integer.parseInt(args[2]);
    	}
    	if (args.length > 3) {
    		requestedRemoteListeningPort = Integer.parseInt(args[3]);
    	}

    	try {
			ListeningPortForwarder forwarder = new ListeningPortForwarder();
			int boundPort = forwarder.forwardListeningPort(forwardedLocalPort, remoteIP, remotePort, requestedRemoteListeningPort);
			System.out.println("Listening to remote port: " + boundPort);
		} catch (ForwarderException e) {
			e.printStackTrace();
		}
    }
}
