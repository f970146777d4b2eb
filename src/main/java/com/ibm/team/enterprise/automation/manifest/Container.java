/*
 * Holds one manifest container: its attributes as plain strings, an optional properties map, and
 * its resources in the order they were added. Setters store what they are given without checks or
 * copies, so a map passed to setProperties is shared with the caller. Resources are reachable only
 * through an iterator over the internal list.
 */
package com.ibm.team.enterprise.automation.manifest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A container of a manifest: a data set, a directory or a generic container, holding its
 * resources in the order they were added.
 */
public class Container {
	private String name;
	private String type;
	private String changeType;
	private String workItemId;
	private String workitemUUID;
	private String missing;
	private String rootDir;
	private String deployType;
	private String copyType;
	/**
	 * Null until setProperties is called, so readers must allow for a missing map.
	 */
	private Map<String, String> properties;
	/**
	 * Starts empty, so getResourcesIterator never returns null, even before the first addResource.
	 */
	private List<Resource> resources = new ArrayList<Resource>();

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

	public String getChangeType() {
		return changeType;
	}

	public void setChangeType(String changeType) {
		this.changeType = changeType;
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

	public String getMissing() {
		return missing;
	}

	public void setMissing(String missing) {
		this.missing = missing;
	}

	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	public String getDeployType() {
		return deployType;
	}

	public void setDeployType(String deployType) {
		this.deployType = deployType;
	}

	public String getCopyType() {
		return copyType;
	}

	public void setCopyType(String copyType) {
		this.copyType = copyType;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public boolean addResource(Resource r) {
		return resources.add(r);
	}

	/**
	 * Resource does not override equals, so this removes the first entry that is this very object
	 * and returns false if there is none.
	 */
	public boolean removeResource(Resource r) {
		return resources.remove(r);
	}

	public Iterator<Resource> getResourcesIterator() {
		return resources.iterator();
	}
}
