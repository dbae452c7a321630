/*
 * Carries three strings for an edit lock (owner, session id and tenant id), which Jackson reads
 * and writes under the lowercase JSON names in the annotations.
 */
package com.tibco.fos.configurator.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.validation.annotation.Validated;

@Validated
public class EditLock {

	@JsonProperty("lockowner")
	protected String lockowner;
	@JsonProperty("sessionid")
	protected String sessionid;
	@JsonProperty("tenantid")
	protected String tenantid;

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getTenantid() {
		return tenantid;
	}

	public void setTenantid(String tenantid) {
		this.tenantid = tenantid;
	}

	public String getLockowner() {
		return lockowner;
	}

	public void setLockowner(String lockowner) {
		this.lockowner = lockowner;
	}

}
