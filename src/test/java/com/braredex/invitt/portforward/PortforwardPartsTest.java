/*
 * Checks small portforward helpers: protocol version parsing, comparison and printing, the
 * interval daemon's worker life cycle, and the quoting done by the SQL string builder.
 */
package com.braredex.invitt.portforward;

import static org.junit.Assert.*;

import org.junit.Test;

public class PortforwardPartsTest {

	@Test
	public void protocolVersionsParseCompareAndPrint() {
		ProtocolVersion version = new ProtocolVersion("2.3.5");
		assertEquals(2, version.getMajorVersion());
		assertEquals(3, version.getMinorVersion());
		assertEquals(5, version.getServiceVersion());
		assertEquals("2.3.5", version.toString());
		// A version turned into an int and back equals the original, and equal versions also hash
		// alike, so a set finds them.
		assertEquals(version, new ProtocolVersion(version.toInt()));
		assertTrue(new java.util.HashSet<ProtocolVersion>(java.util.Arrays.asList(version)).contains(new ProtocolVersion("2.3.5")));
		assertTrue(new ProtocolVersion("2.4").greaterThan(version));
		// An extra fourth part makes a version greater than the same three parts; equal versions
		// are not greater than each other.
		assertTrue(new ProtocolVersion("2.3.5.1").greaterThan(version));
		assertFalse(version.greaterThan(new ProtocolVersion("2.3.5")));
		assertFalse(new ProtocolVersion("1.9.9").greaterThan(version));
		// Any version counts as greater than null.
		assertTrue(version.greaterThan(null));
		assertEquals("", new ProtocolVersion((String) null).toString());
		// A null string prints as empty, and "1.0.5" prints as "1".
		assertEquals("1", new ProtocolVersion("1.0.5").toString());
	}

	@Test
	public void theDaemonRunsItsWorkerUntilItReportsFinished() throws Exception {
		// Counters for init, run and cleanup, in that order; an array lets the anonymous worker
		// change them.
		final int[] runs = new int[3];
		IntervalDaemon daemon = new IntervalDaemon();
		daemon.setWorkpieceIntervalMilliseconds(10);
		daemon.setWorker(new DaemonWorker() {
			public void init() {
				runs[0]++;
			}

			public void run() {
				runs[1]++;
			}

			public void cleanup() {
				runs[2]++;
			}

			public boolean isFinished() {
				// The worker reports finished after its third run, which stops the daemon.
				return runs[1] == 3;
			}
		});
		daemon.start();
		daemon.join(10000);
		assertEquals(IntervalDaemon.STATUS_STOPPED, daemon.getStatus());
		// init and cleanup run once each around the three runs, and the daemon's own count agrees.
		assertArrayEquals(new int[] { 1, 3, 1 }, runs);
		assertEquals(3, daemon.getNumberOfWorkpiecesPerformed());
	}

	@Test
	public void sqlStringsAreQuotedAndEscaped() {
		SQLQueryString query = new SQLQueryString(64);
		query.append("SELECT * FROM guests WHERE name = ").appendSQL("O'Brien \\ co").append(" AND id = ").appendSQL(42)
				.append(" AND note = ").appendSQL((String) null);
		// A single quote is doubled, a backslash is doubled, the string is wrapped in quotes, a
		// number is written bare and null becomes the bare word NULL.
		assertEquals("SELECT * FROM guests WHERE name = 'O''Brien \\\\ co' AND id = 42 AND note = NULL", query.toString());
		// Equality and hashing go by the text, so a builder holding the same text is equal and
		// found in a set.
		assertEquals(new SQLQueryString().append(query.toString()), query);
		assertTrue(new java.util.HashSet<SQLQueryString>(java.util.Arrays.asList(query)).contains(new SQLQueryString().append(query.toString())));
		query.clear();
		assertEquals("", query.toString());
	}
}
