package com.braredex.invitt.portforward;

import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is used to keep track of Java Sockets that
 * are currently open, identifying each of them through a key.
 * 
 */
public class SocketStore {

	/** Keeps track of the current socket associated with the specified key */
	private HashMap keyToSocket = null;

	/** Keeps track of the current key associated with each socket */
	private HashMap socketToKey = null;
	
	/**
	 * Gets all of the keys that are currently allocated for each socket.
	 * @return All socket I.D.s.
	 */
	public Iterator getChannelKeys() { return(getKeyToSocket().keySet().iterator()); }

	/**
	 * A null key gives null; an unknown key also gives null.
	 */
	public Socket getSocket(Integer keyNumber) {
		if(keyNumber != null) return((Socket)(getKeyToSocket().get(keyNumber)));
		else return(null);
	}
	
	/**
	 * Gets the socket to key map.
	 * @return The socket to key map.
	 */
	protected HashMap getSocketToKey() {
		// Maps are made on first use, so callers never see null.
		if(socketToKey == null) {
			socketToKey = new HashMap();
		}
		return(socketToKey);
	}
	
	/**
	 * Gets the key to socket map.
	 * @return The key to socket map.
	 */
	protected HashMap getKeyToSocket() {
		if(keyToSocket == null) {
			keyToSocket = new HashMap();
		}
		return(keyToSocket);
	}
	
	public Integer getKey(Socket channel) {
		// Null socket gives a null key.
		final Integer key = ((channel != null) ? (Integer)(getSocketToKey().get(channel)) : (null));
		return(key);
	}
	
	public void remove(final Integer key) {
		if(key != null) {
			Object o = getKeyToSocket().get(key);
			// Removes both directions so the two maps stay in step; an unknown key changes
			// nothing.
			getKeyToSocket().remove(key);
			if(o != null) getSocketToKey().remove(o);
		}
	}
		
	public void add(final Socket channel, final Integer key) {
		if(channel != null && key != null) {
			// Adding an existing key or socket again replaces the entry in that map, but the older
			// pairing stays in the other map.
			getSocketToKey().put(channel, key);
			getKeyToSocket().put(key, channel);
		} else {
			throw(new IllegalArgumentException("Socket and key cannot be null."));
		}
	}
	


}
