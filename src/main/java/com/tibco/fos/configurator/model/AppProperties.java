/*
 * Mutable holder for one configuration property: its key and value, the application and category
 * it belongs to with their descriptions, two visibility strings and a tenant flag, all stored and
 * read through plain accessors.
 */
package com.tibco.fos.configurator.model;

import org.springframework.validation.annotation.Validated;

@Validated
public class AppProperties {

	/**
	 * No field here is checked for null or blank; each setter stores exactly what it is given,
	 * including null.
	 */
	private String key;
	private String value;
	private String description;
	private String application;
	private String appDescription;
	private String categoryName;
	private String categoryDescription;
	/**
	 * Both visibility fields are free-form strings; nothing in this class limits them to
	 * particular values.
	 */
	private String categoryVisibility;
	private String propertyVisibility;
	
	/**
	 * Defaults to false until setTenantProperty is called; with a getter named isTenantProperty,
	 * Jackson and other bean tools see a property called tenantProperty, not isTenantProperty.
	 */
	private boolean isTenantProperty;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	public String getApplication() {
		return application;
	}

	public String getAppDescription() {
		return appDescription;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getCategoryDescription() {
		return categoryDescription;
	}

	public String getCategoryVisibility() {
		return categoryVisibility;
	}

	public String getPropertyVisibility() {
		return propertyVisibility;
	}

	public boolean isTenantProperty() {
		return isTenantProperty;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setApplication(final String application) {
		this.application = application;
	}

	public void setAppDescription(final String appDescription) {
		this.appDescription = appDescription;
	}

	public void setCategoryName(final String categoryName) {
		this.categoryName = categoryName;
	}

	public void setCategoryDescription(final String categoryDescription) {
		this.categoryDescription = categoryDescription;
	}

	public void setCategoryVisibility(final String categoryVisibility) {
		this.categoryVisibility = categoryVisibility;
	}

	public void setPropertyVisibility(final String propertyVisibility) {
		this.propertyVisibility = propertyVisibility;
	}

	public void setTenantProperty(final boolean isTenantProperty) {
		this.isTenantProperty = isTenantProperty;
	}

}
