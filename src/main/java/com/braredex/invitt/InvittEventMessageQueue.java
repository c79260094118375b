package com.braredex.invitt;

import java.util.LinkedList;

/**
 * Synchronized queue of incoming events.
 *
 * Using pattern "Lazy Initialization (Fowler)" here..
 *
 */
public class InvittEventMessageQueue {
	LinkedList queue = null;
	
	/**
	 * Creation is synchronized, so every thread locks the same list.
	 */
	public synchronized LinkedList getQueue() {
		if (queue == null)
			queue = new LinkedList();
		
		return queue;
	}
	
	
		
	public InvittEvent popEvent() {
		InvittEvent event = null;
		
		synchronized (getQueue()) {
			// Throws NoSuchElementException on an empty queue, so check isEmpty first.
			event = (InvittEvent) getQueue().removeFirst();
		}
		
		return event;
	}

	public boolean isEmpty() {
		boolean empty = false;
		
		synchronized (getQueue()) {
			empty = getQueue().isEmpty();
		}
		return empty;
	}
	
	public InvittEventIterator iterator() {
		InvittEventIterator iterator = null;
		
		synchronized(getQueue()) {
			// Only creation is locked. The returned iterator walks the live list without the lock.
			iterator = new InvittEventIterator(getQueue().iterator());
		}
		
		return iterator;
	}
	

	public void appendEvent(InvittEvent event) {
		synchronized(getQueue()) {
			getQueue().addLast(event);		
		}
	}
}
