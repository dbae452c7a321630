/*
 * Stand-in for the logging client that a deployment supplies: only the members this library calls,
 * handing on to SLF4J.
 */
package com.tibco.aff.logclient;

public final class AFFLoggerFactory {

	private AFFLoggerFactory() {
	}

	public static AFFLogger getLogger(Class<?> type) {
		return new AFFLogger(type);
	}

	public static FOSLogger getFosLogger(Class<?> type) {
		return new FOSLogger(type);
	}

}
