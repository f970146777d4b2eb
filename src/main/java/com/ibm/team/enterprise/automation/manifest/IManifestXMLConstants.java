/*
 * Names of the elements and attributes in the manifest XML, grouped by the element they belong to.
 * Interface fields are implicitly public, static and final, so any class can refer to them
 * directly or by implementing the interface.
 */
package com.ibm.team.enterprise.automation.manifest;

public interface IManifestXMLConstants {

	/**
	 * The root element and its attributes; the cumulative writer always sets type and adds version
	 * and time zone only when present.
	 */
	static final String MANIFEST_ELEMENT_NAME = "manifest";
	static final String MANIFEST_ELEMENT_TYPE_ATTRIBUTE_NAME = "type";
	static final String MANIFEST_ELEMENT_VERSION_ATTRIBUTE_NAME = "version";
	static final String MANIFEST_ELEMENT_TIMEZONE_ATTRIBUTE_NAME = "timeZone";

	/**
	 * Section elements that group containers by kind of change; the cumulative writer emits only
	 * created and updated.
	 */
	static final String CREATED_ELEMENT_NAME = "created";
	static final String DELETED_ELEMENT_NAME = "deleted";
	static final String UPDATED_ELEMENT_NAME = "updated";

	/**
	 * The same attribute string, such as type, is reused at different element levels, so each
	 * constant applies only to its own element.
	 */
	static final String CONTAINER_ELEMENT_NAME = "container";
	static final String CONTAINER_ELEMENT_NAME_ATTRIBUTE_NAME = "name";
	static final String CONTAINER_ELEMENT_TYPE_ATTRIBUTE_NAME = "type";
	static final String CONTAINER_ELEMENT_CHANGE_TYPE_ATTRIBUTE_NAME = "changeType";
	static final String CONTAINER_ELEMENT_ROOT_DIR_ATTRIBUTE_NAME = "rootDir";
	static final String CONTAINER_ELEMENT_DEPLOY_TYPE_ATTRIBUTE_NAME = "deployType";
	static final String CONTAINER_ELEMENT_COPY_TYPE_ATTRIBUTE_NAME = "copyType";

	/**
	 * Resource element and its attributes; size, timestamps and the two IBMi values are optional
	 * in the cumulative output.
	 */
	static final String RESOURCE_ELEMENT_NAME = "resource";	
	static final String RESOURCE_ELEMENT_NAME_ATTRIBUTE_NAME = "name";
	static final String RESOURCE_ELEMENT_TYPE_ATTRIBUTE_NAME = "type";
	static final String RESOURCE_ELEMENT_CREATION_TIMESTAMP_NAME = "creationTimestamp";
	static final String RESOURCE_ELEMENT_LAST_MODIFIED_TIMESTAMP_NAME = "lastModifiedTimestamp";
	static final String RESOURCE_ELEMENT_IBMI_TYPE = "IBMiType";
	static final String RESOURCE_ELEMENT_IBMI_ATTRIBUTE = "IBMiAttribute";
	static final String RESOURCE_ELEMENT_SIZE 	= "size";
	static final String RESOURCE_ELEMENT_TAG = "tag";

	static final String RESOURCE_ELEMENT_PACKAGE_DEFINITION_UUID_NAME = "packageDefinitionUUID";
	static final String RESOURCE_ELEMENT_PACKAGE_RESULT_UUID_NAME = "packageResultUUID";
	static final String RESOURCE_ELEMENT_PACKAGE_DEFINITION_ID_NAME = "packageDefinitionId";
	static final String RESOURCE_ELEMENT_PACKAGE_NAME = "packageName";
	static final String RESOURCE_ELEMENT_PACKAGE_RESULT_LABEL_NAME = "packageResultLabel";
	static final String RESOURCE_ELEMENT_WORKITEM_ID_NAME = "workItemId";
	static final String RESOURCE_ELEMENT_WORKITEM_UUID_NAME = "workItemUUID";
	static final String RESOURCE_ELEMENT_ROLLBACK_WORKITEM_ID_NAME = "rollbackWorkItemId";
	static final String RESOURCE_ELEMENT_ROLLBACK_WORKITEM_UUID_NAME = "rollbackWorkItemUUID";
	static final String RESOURCE_ELEMENT_LANGUAGE_DEFINITION_NAME = "languageDefinitionName";
	static final String RESOURCE_ELEMENT_LANGUAGE_DEFINITION_UUID_NAME = "languageDefinitionUUID";
	static final String RESOURCE_ELEMENT_DEPLOY_TYPE = "deployType";
	static final String RESOURCE_ELEMENT_VERSION_ID = "versionId";
	static final String RESOURCE_ELEMENT_MISSING_NAME = "missing";

	/**
	 * Name-value property elements, and the inputs element with its input children.
	 */
	static final String PROPERTY_ELEMENT_NAME = "property";
	static final String PROPERTY_ELEMENT_NAME_ATTRIBUTE_NAME = "name";
	static final String PROPERTY_ELEMENT_VALUE_ATTRIBUTE_NAME = "value";

	static final String INPUTS_ELEMENT_NAME = "inputs";
	static final String INPUT_ELEMENT_NAME = "input";
}
