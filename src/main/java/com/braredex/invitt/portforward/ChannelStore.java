/*
 * Two-way registry between socket channels and integer keys, kept as a pair of lazily created hash
 * maps so that either side can be looked up from the other. Lookup, add and remove are
 * synchronized on the store, so both maps change together.
 */
package com.braredex.invitt.portforward;

import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;

public class ChannelStore {
	private HashMap keyToChannel = null;

	private HashMap channelToKey = null;

	/**
	 * Not synchronized, and it iterates the live key set rather than a copy, so changing the store
	 * during iteration can make the HashMap iterator fail.
	 */
	public Iterator getChannelKeys() {
		return getKeyToChannel().keySet().iterator();
	}

	public synchronized SocketChannel getChannel(Integer key) {
		if (null != key) {
			return (SocketChannel) getKeyToChannel().get(key);
		}
		return null;
	}

	protected HashMap getChannelToKey() {
		if (channelToKey == null) {
			channelToKey = new HashMap();
		}
		return channelToKey;
	}

	protected HashMap getKeyToChannel() {
		if (keyToChannel == null) {
			keyToChannel = new HashMap();
		}
		return keyToChannel;
	}

	public synchronized Integer getKey(SocketChannel channel) {
		if (null != channel) {
			return (Integer) getChannelToKey().get(channel);
		}
		return null;
	}

	/**
	 * A null or unknown key does nothing; the reverse entry is removed only when the key was
	 * mapped.
	 */
	public synchronized void remove(Integer key) {
		if (null != key) {
			Object obj = getKeyToChannel().get(key);
			getKeyToChannel().remove(key);
			if (null != obj) {
				getChannelToKey().remove(obj);
			}
		}
	}

	/**
	 * Re-adding an existing key or channel overwrites that entry, and the reverse entry of the
	 * replaced partner stays in place.
	 */
	public synchronized void add(SocketChannel channel, Integer key) {
		if (null == channel || null == key) {
			throw new IllegalArgumentException(
					"Channel and key cannot be null.");
		}
		getChannelToKey().put(channel, key);
		getKeyToChannel().put(key, channel);
	}

}
