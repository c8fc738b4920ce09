/*
 * Mutable holder for one Configuration key and value; the one-argument constructor leaves the
 * value null, which is enough to name a row by its key.
 */
package com.syvoto.time4eid.core.models;

/**
 * One key/value row of the Configuration table.
 */
public class ConfigurationItem {

	private String key;
	private String value;

	public ConfigurationItem() {
	}

	public ConfigurationItem(String key) {
		this.key = key;
	}

	public ConfigurationItem(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
