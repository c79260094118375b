package com.braredex.invitt.portforward;

import java.nio.channels.SocketChannel;

/**
 * This class is used to keep track of SocketChannels that
 * are currently open, identifying them through a sequentially
 * generated key.
 * 
 */
public class SequenceNumberChannelStore extends ChannelStore {

	/**
	 * Supplies the keys; it may be shared with other stores.
	 */
	private SequenceNumberGenerator sequenceGen = null;

	/**
	 * Constructor - pass in the generator for the keys.
	 */
	public SequenceNumberChannelStore(SequenceNumberGenerator sequenceGen) {
		super();
		this.sequenceGen = sequenceGen;
	}
	
	/**
	 * Synchronized so each key is stored together with its channel.
	 */
	public synchronized Integer addChannel(SocketChannel channel) {
		Integer key = new Integer(sequenceGen.next());
		add(channel, key);
		return(key);
	}
	
	/**
	 * Not synchronized, unlike addChannel.
	 */
	public void clear() {
		getChannelToKey().clear();
		getKeyToChannel().clear();
	}

}
