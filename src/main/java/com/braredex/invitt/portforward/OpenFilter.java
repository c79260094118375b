package com.braredex.invitt.portforward;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Use this filter to allow all messages to be displayed.
 *
 */
public class OpenFilter implements Filter {

	/**
	 * Needs no state, since every record passes.
	 */
	public OpenFilter() {}
	
	/* (non-Javadoc)
	 * @see java.util.logging.Filter#isLoggable(java.util.logging.LogRecord)
	 */
	@Override
	public boolean isLoggable(LogRecord record) {
		// Accepts every record, so no log message is ever filtered out.
		return(true);
	}

}
