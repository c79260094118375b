/*
 * Casts each element of a raw iterator to InvittEvent, so an element of another type makes next
 * throw ClassCastException. hashCode and toString delegate to that iterator.
 */
package com.braredex.invitt;

import java.util.Iterator;

/**
 * Typed wrapper around an iterator over InvittEvent instances.
 */
public class InvittEventIterator {
	private Iterator iter = null;
	
	public InvittEventIterator(Iterator iter) {
		this.iter = iter;
	}
	
	public int hashCode() {
		return iter.hashCode();
	} 
	
	public boolean hasNext() {
		return iter.hasNext();
	}
	
	public InvittEvent next() {
		return (InvittEvent) iter.next();
	}
	
	public String toString() {
		return iter.toString();
	}
}
