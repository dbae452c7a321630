/*
 * Plain carrier for a key id, an id, a string payload and a string-to-string map, with accessors
 * that store and return each value as given.
 */
package com.tibco.fos.configurator.redis.content;

import java.util.Map;

public class ConfiguratorContent {

	private String keyId;
	private String id;
	private String data;
	private Map<String, String> map;

	public String getKeyId() {
		return keyId;
	}

	public String getId() {
		return id;
	}

	public String getData() {
		return data;
	}

	/**
	 * Returns the stored map itself, so changes made through it show up in this object.
	 */
	public Map<String, String> getMap() {
		return map;
	}

	public void setKeyId(final String keyId) {
		this.keyId = keyId;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public void setData(final String data) {
		this.data = data;
	}

	public void setMap(final Map<String, String> map) {
		this.map = map;
	}

}
