/*
 * Stand-in for the logging client that a deployment supplies: only the members this library calls,
 * handing on to SLF4J.
 */
package com.tibco.aff.logclient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AFFLogger {

	private final Logger delegate;

	AFFLogger(Class<?> type) {
		this.delegate = LoggerFactory.getLogger(type);
	}

	public boolean isErrorEnabled() {
		return delegate.isErrorEnabled();
	}

	/**
	 * Logs the message under the method name, with the throwable. The first and third arguments
	 * are caller context, which every call in this library leaves null.
	 */
	public void error(Object context, String methodName, Object detail, String message, Throwable throwable) {
		delegate.error("[{}] {}", methodName, message, throwable);
	}

}
