/*
 * Stand-in for the logging client that a deployment supplies: only the members this library calls,
 * handing on to SLF4J.
 */
package com.tibco.aff.logclient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FOSLogger {

	private final Logger delegate;

	FOSLogger(Class<?> type) {
		this.delegate = LoggerFactory.getLogger(type);
	}

	/**
	 * Messages take SLF4J's {} placeholders; a Throwable as the last argument is logged with its
	 * stack trace.
	 */
	public void info(String methodName, String message, Object... args) {
		delegate.info("[" + methodName + "] " + message, args);
	}

	public void error(String methodName, String message, Object... args) {
		delegate.error("[" + methodName + "] " + message, args);
	}

}
