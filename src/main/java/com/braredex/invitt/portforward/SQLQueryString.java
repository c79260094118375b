package com.braredex.invitt.portforward;

/**
 * Wrapper object for SQL calls to aid in the quoting of strings in queries.
 *
 */
public class SQLQueryString {
	
	/** The buffer to hold this */	
	StringBuffer buff = null;

	/** 
	 * Default constructor; the buffer is created on first use.
	 */
	public SQLQueryString() {
	}
	
	/** 
	 * Handy constructor for specifying a capacity.
	 * @param capacity Capacity to allocate.
	 */
	public SQLQueryString(int capacity) {
		// Sets the starting capacity of the buffer now, not on first use.
		buff = new StringBuffer(capacity);
	}
	
	public SQLQueryString append(String str) {
		getBuff().append(str);
		return(this);
	}
	
	public SQLQueryString append(char c) {
		getBuff().append(c);
		return(this);
	}
	
	public boolean equals(Object obj) {
		// Compares the text of the two query strings.
		if(obj != null && obj instanceof SQLQueryString) return(getBuff().toString().equals(obj.toString()));
		else return(false);
	}
	
	/**
	 * Hashes the text, so equal queries have equal hash codes.
	 */
	public int hashCode() { return(getBuff().toString().hashCode()); }
	
	/**
	 * Add to the buffer a SQL String in quotes.
	 * @param c String to add to buffer.
	 * @return This object.
	 */
	public SQLQueryString appendSQLString(String c) {
		// Null is written as the SQL keyword NULL without quotes.
		if(c == null) getBuff().append("NULL");
		else {
			// Slash the slashes
			c = c.replaceAll("\\\\", "\\\\\\\\");
			// Double quotes to escape them
			c = c.replaceAll("'", "''");
			// Add this guy
			getBuff().append("'");
			getBuff().append(c);
			getBuff().append("'");
		}
		return(this);
	}

	/**
	 * For convenience, forwards to appendSQLString.
	 * @param str String to add.
	 * @return This object.
	 */
	public SQLQueryString appendSQL(String str) {
		return(appendSQLString(str));
	}
	
	/**
	 * Convenience method for adding an int.
	 * @param c Integer to append.
	 * @return This object.
	 */
	public SQLQueryString appendSQL(int c) {
		// Numbers are written without quotes.
		getBuff().append(c);
		return(this);
	}

	/**
	 * Convenience method for adding a long.
	 * @param c Long to append.
	 * @return This object.
	 */
	public SQLQueryString appendSQL(long c) {
		getBuff().append(c);
		return(this);
	}

	/**
	 * Gets the buffer for this String.
	 * @return Buffer for the String.
	 */
	public StringBuffer getBuff() {
		// Created on first use, so the buffer is never null here.
		if(buff == null) buff = new StringBuffer();
		return buff;
	}
	/**
	 * Sets the buffer for this String.
	 * @param buff Buffer to be set.
	 */
	public void setBuff(StringBuffer buff) {
		this.buff = buff;
	}
	
	/**
	 * Resets the SQLQueryString to once again be empty.
	 */
	public void clear() {
		// Keeps the same buffer and its capacity.
		getBuff().setLength(0);
	}

	/**
	 * toString method.
	 * @return The String representation of this SQLQueryString object.
	 */
	public String toString() { return(getBuff().toString()); }
	
}
