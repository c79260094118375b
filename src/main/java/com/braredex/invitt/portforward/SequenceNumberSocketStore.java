package com.braredex.invitt.portforward;

import java.net.Socket;

/**
 * This class is used to keep track of Sockets that
 * are currently open, identifying them through a sequentially
 * generated key.
 * 
 */
public class SequenceNumberSocketStore extends SocketStore {

	private SequenceNumberGenerator sequenceGen = null;

	/**
	 * Constructor - pass in the generator for the keys.
	 */
	public SequenceNumberSocketStore(SequenceNumberGenerator sequenceGen) {
		super();
		this.sequenceGen = sequenceGen;
	}
	
	/**
	 * Keys come from the generator, so they stay unique while the generator is not shared with
	 * reused values.
	 */
	public synchronized Integer addChannel(Socket socket) {
		Integer key = new Integer(sequenceGen.next());
		add(socket, key);
		return(key);
	}
	
	/**
	 * Empties both maps so they stay in step.
	 */
	public synchronized void clear() {
		getSocketToKey().clear();
		getKeyToSocket().clear();
	}

}
