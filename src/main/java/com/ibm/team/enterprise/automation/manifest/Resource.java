/*
 * Carries one manifest resource's attributes as strings, plus an optional name-to-value properties
 * map. The copy constructor lets an existing resource serve as a template for a new one. Every
 * field is taken over as it is, and only the properties map is duplicated, so later changes to one
 * object's properties do not reach the other. Setters store their values unchecked and do not copy
 * them.
 */
package com.ibm.team.enterprise.automation.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * A resource of a manifest container: a member, a file or a generic resource.
 */
public class Resource {
	private String name;
	private String type;
	private String size;
	private String creationTimestamp;
	private String lastModifiedTimestamp;
	private String ibmiType;
	private String ibmiAttrribute;
	private String tag;
	private String workItemId;
	private String workitemUUID;
	private String languageDefinitionName;
	private String languageDefinitionUUID;
	private String deployType;
	private String versionId;
	private String missing;
	private String packageDefinitionId;
	private String packageDefinitionUUID;
	private String packageName;
	private String packageResultLabel;
	private String packageResultUUID;
	/**
	 * Null unless set. The copy constructor also leaves it null when the template's map is null,
	 * rather than creating an empty map.
	 */
	private Map<String, String> properties;

	/**
	 * Leaves every field null, the properties map included.
	 */
	public Resource() {
	}

	/**
	 * Copies every field of the template; the copy gets a properties map of its own.
	 */
	public Resource(Resource template) {
		// Strings are immutable, so sharing these references with the template is enough to keep
		// the two objects apart.
		name = template.name;
		type = template.type;
		size = template.size;
		creationTimestamp = template.creationTimestamp;
		lastModifiedTimestamp = template.lastModifiedTimestamp;
		ibmiType = template.ibmiType;
		ibmiAttrribute = template.ibmiAttrribute;
		tag = template.tag;
		workItemId = template.workItemId;
		workitemUUID = template.workitemUUID;
		languageDefinitionName = template.languageDefinitionName;
		languageDefinitionUUID = template.languageDefinitionUUID;
		deployType = template.deployType;
		versionId = template.versionId;
		missing = template.missing;
		packageDefinitionId = template.packageDefinitionId;
		packageDefinitionUUID = template.packageDefinitionUUID;
		packageName = template.packageName;
		packageResultLabel = template.packageResultLabel;
		packageResultUUID = template.packageResultUUID;
		// Without this guard, new HashMap(null) would throw a NullPointerException for a template
		// that never had properties.
		if (template.properties != null) {
			// The new map holds the same String keys and values, which are immutable, so the two
			// maps are independent. For example, putting "k" -> "v" into the copy's map leaves the
			// template's map unchanged.
			properties = new HashMap<String, String>(template.properties);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(String creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public String getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(String lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getIbmiType() {
		return ibmiType;
	}

	public void setIbmiType(String ibmiType) {
		this.ibmiType = ibmiType;
	}

	public String getIbmiAttrribute() {
		return ibmiAttrribute;
	}

	public void setIbmiAttrribute(String ibmiAttrribute) {
		this.ibmiAttrribute = ibmiAttrribute;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getWorkItemId() {
		return workItemId;
	}

	public void setWorkItemId(String workItemId) {
		this.workItemId = workItemId;
	}

	public String getWorkitemUUID() {
		return workitemUUID;
	}

	public void setWorkitemUUID(String workitemUUID) {
		this.workitemUUID = workitemUUID;
	}

	public String getLanguageDefinitionName() {
		return languageDefinitionName;
	}

	public void setLanguageDefinitionName(String languageDefinitionName) {
		this.languageDefinitionName = languageDefinitionName;
	}

	public String getLanguageDefinitionUUID() {
		return languageDefinitionUUID;
	}

	public void setLanguageDefinitionUUID(String languageDefinitionUUID) {
		this.languageDefinitionUUID = languageDefinitionUUID;
	}

	public String getDeployType() {
		return deployType;
	}

	public void setDeployType(String deployType) {
		this.deployType = deployType;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getMissing() {
		return missing;
	}

	public void setMissing(String missing) {
		this.missing = missing;
	}

	public String getPackageDefinitionId() {
		return packageDefinitionId;
	}

	public String getPackageDefinitionUUID() {
		return packageDefinitionUUID;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getPackageResultLabel() {
		return packageResultLabel;
	}

	public String getPackageResultUUID() {
		return packageResultUUID;
	}

	/**
	 * Returns the live map or null, so any change made through it changes this resource.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * Stores the map itself, so unlike the copy constructor, this shares the map with the caller.
	 */
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
}
