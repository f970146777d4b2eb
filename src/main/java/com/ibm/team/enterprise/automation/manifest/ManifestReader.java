/*
 * Reads a manifest XML document, checked against a schema, into a Manifest tree of containers that
 * hold resources, with name/value properties on either. getInstance builds one shared reader with
 * a single parser; each getManifest call clears the result and the tracking fields, then parses
 * with a fresh ManifestHandler. The handler's callbacks write straight into the outer fields:
 * manifest, the current container list, the current container and the current resource. Start tags
 * pick where each new element is attached, and end tags clear that context. The result is read
 * from the manifest field after parse returns, so parsing and reading back happen on the same
 * shared instance.
 */
package com.ibm.team.enterprise.automation.manifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ManifestReader {

	/**
	 * Built once in the constructor with the schema attached, then reused by every parse.
	 */
	private SAXParser parser;
	private static ManifestReader instance = null;
	/**
	 * Set by the handler when it meets a manifest element; getManifest returns it, or null when no
	 * manifest element was parsed.
	 */
	private Manifest manifest;
	private List<Container> currentContainerList; // it can be the plain, created, updated or deleted container list. 
	/**
	 * Together with currentResource, decides which element a property belongs to.
	 */
	private Container currentContainer = null;
	private Resource currentResource = null;
	
	/**
	 * Every parse is checked against the schema at the configured URL, and a document that breaks
	 * it is refused. External general and parameter entities are switched off, so a document
	 * cannot pull in outside content.
	 */
	private ManifestReader() throws Exception {
		// Create schema Validator
		SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		// If the schema cannot be loaded or parsed, newSchema throws, and the exception passes out
		// through getInstance.
		Schema schema = sf.newSchema(ManifestUtils.getInstance().getSchemaURL());
		
		// Create parser
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setSchema(schema);
		// The schema does the validating; DTD validation would fail every manifest, as none has a DTD.
		spf.setValidating(false);
		// The handler still matches on qName, the raw tag name, so a prefixed tag such as
		// x:container would not match any branch.
		spf.setNamespaceAware(true);
		// Do not resolve external entities
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser = spf.newSAXParser();
	}
	
	/**
	 * An inner class, so its callbacks read and write the enclosing reader's fields directly
	 * rather than holding their own state.
	 */
	private class ManifestHandler extends DefaultHandler {
		
		/**
		 * DefaultHandler ignores recoverable errors, and schema violations arrive here; rethrowing
		 * makes parse, and so getManifest, fail with the SAXParseException.
		 */
		@Override
		public void error(SAXParseException e) throws SAXException {
			throw e;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			// Only this tag is matched ignoring case; "Manifest" starts a new manifest, but
			// "Container" matches no branch below.
			if (qName.equalsIgnoreCase("manifest")) {
				manifest = new Manifest();
				manifest.setType(attributes.getValue("type"));
				manifest.setVersion(attributes.getValue("version"));
				manifest.setTimeZone(attributes.getValue("timeZone"));
			}
			
			// The section list chosen here stays selected until endElement sees the matching
			// closing tag and sets it back to null.
			if (qName.equals("created")) {
				currentContainerList = manifest.getCreatedContainers();
			} else if (qName.equals("updated")) {
				currentContainerList = manifest.getUpdatedContainers();
			} else if (qName.equals("deleted")) {
				currentContainerList = manifest.getDeletedContainers();
			}
			
			if (qName.equals("container")) {
				// A container outside any created, updated or deleted section goes into the plain
				// list.
				if (currentContainerList == null) {
					currentContainerList = manifest.getContainers();
				}
				Container container = new Container();
				container.setName(attributes.getValue("name"));
				container.setType(attributes.getValue("type"));
				
				String changeType = attributes.getValue("changeType");
				// An empty changeType, work item or missing value is treated as absent, whereas
				// rootDir, deployType and copyType below are kept even when empty: rootDir="" is
				// stored as "", but changeType="" leaves the field unset.
				if ((changeType != null) && (!changeType.equals(""))) { //$NON-NLS-1$
					container.setChangeType(changeType);
				}
				
				String workItemId = attributes.getValue("workItemId");
				if ((workItemId != null) && (!workItemId.equals(""))) { //$NON-NLS-1$
					container.setWorkItemId(workItemId);
				}
				
				String workItemUUID = attributes.getValue("workItemUUID");
				if ((workItemUUID != null) && (!workItemUUID.equals(""))) { //$NON-NLS-1$
					container.setWorkitemUUID(workItemUUID);
				}
				
				String missing = attributes.getValue("missing");
				if ((missing != null) && (!missing.isEmpty())) {
					container.setMissing(missing);
				}

				String rootDir = attributes.getValue("rootDir");
				if ( rootDir != null ) {
					container.setRootDir(rootDir);
				}
									
				String deployType = attributes.getValue("deployType");
				if (deployType != null) {
					container.setDeployType(deployType);
				}
				
				String copyType = attributes.getValue("copyType");
				if (copyType != null) {
					container.setCopyType(copyType);
				}
				
				// The container is appended before its children are parsed, so the resource branch
				// can find it as the list's last entry.
				currentContainerList.add(container);
				currentContainer = container;
				
			} else if( qName.equals("resource") ) {
				
				Resource resource = new Resource();
				resource.setName(attributes.getValue("name"));
				resource.setType(attributes.getValue("type"));
				
				String creationTimestamp = attributes.getValue("creationTimestamp");
				if((creationTimestamp != null) && (!creationTimestamp.equals(""))) { //$NON-NLS-1$
					resource.setCreationTimestamp(creationTimestamp);
				}
				
				String lastModifiedTimestamp = attributes.getValue("lastModifiedTimestamp");
				if((lastModifiedTimestamp != null) && (!lastModifiedTimestamp.equals(""))) { //$NON-NLS-1$
					resource.setLastModifiedTimestamp(lastModifiedTimestamp);
				}
				
				String IBMiType = attributes.getValue("IBMiType");
				if((IBMiType != null) && (!IBMiType.equals(""))) { //$NON-NLS-1$
					resource.setIbmiType(IBMiType);
				}
				
				String IBMiAttribute = attributes.getValue("IBMiAttribute");
				if((IBMiAttribute != null) && (!IBMiAttribute.equals(""))) { //$NON-NLS-1$
					resource.setIbmiAttrribute(IBMiAttribute);
				}
				
				String size = attributes.getValue("size");
				if((size != null) && (!size.equals(""))) { //$NON-NLS-1$
					resource.setSize(size);
				}
				
				String tag = attributes.getValue("tag");
				if((tag != null) && (!tag.equals(""))) { //$NON-NLS-1$
					resource.setTag(tag);
				}
				
				String workItemId = attributes.getValue("workItemId");
				if ((workItemId != null) && (!workItemId.equals(""))) { //$NON-NLS-1$
					resource.setWorkItemId(workItemId);
				}
				
				String workItemUUID = attributes.getValue("workItemUUID");
				if ((workItemUUID != null) && (!workItemUUID.equals(""))) { //$NON-NLS-1$
					resource.setWorkitemUUID(workItemUUID);
				}
				
				String languageDefinitionName = attributes.getValue("languageDefinitionName");
				if ((languageDefinitionName != null) && (!languageDefinitionName.equals(""))) {
					resource.setLanguageDefinitionName(languageDefinitionName);
				}
				
				String languageDefinitionUUID = attributes.getValue("languageDefinitionUUID");
				if ((languageDefinitionUUID != null) && (!languageDefinitionUUID.equals(""))) {
					resource.setLanguageDefinitionUUID(languageDefinitionUUID);					
				}
				
				String deployType = attributes.getValue("deployType");
				if ((deployType != null) && (!deployType.isEmpty())) {
					resource.setDeployType(deployType);
				}
				
				String versionId = attributes.getValue("versionId");
				if ((versionId != null) && (!versionId.isEmpty())) {
					resource.setVersionId(versionId);
				}
				
				String missing = attributes.getValue("missing");
				if ((missing != null) && (!missing.isEmpty())) {
					resource.setMissing(missing);
				}
				
				// The enclosing container is the most recently appended entry of the current list,
				// because containers are added on their start tag.
				currentContainerList.get(currentContainerList.size() - 1).addResource(resource);
				currentResource = resource;
				
			}  else if (qName.equals("property")) {
				Map<String, String> properties = null;
				// A property goes to the innermost open element: inside a resource it lands on the
				// resource even though the container is also open. The map is created on the first
				// property.
				if (currentResource != null) {
					properties = currentResource.getProperties();
					if (properties == null) {
						properties = new HashMap<String, String>();
						currentResource.setProperties(properties);
					}
				} else if (currentContainer != null) {
					properties = currentContainer.getProperties();
					if (properties == null) {
						properties = new HashMap<String, String>();
						currentContainer.setProperties(properties);
					}
				}
				String name = attributes.getValue("name");
				String value = attributes.getValue("value");
				// A property with no name or an empty name is dropped, while an empty value is
				// kept. A repeated name overwrites the earlier value.
				if (name != null && !name.isEmpty() && value != null) {
					properties.put(name, value);
				}
			}
		}
		
		/**
		 * Clearing these on close keeps a later property or resource from attaching to an element
		 * that has already ended.
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if ("created".equals(qName) || "updated".equals(qName) || "deleted".equals(qName)) {
				currentContainerList = null;
			}
			
			if ("resource".equals(qName)) {
				currentResource = null;
			}
			
			if ("container".equals(qName)) {
				currentContainer = null;
			}
		}
	}
	
	/**
	 * Created on first call. If the constructor throws, instance stays null and the next call
	 * tries again.
	 */
	public static final ManifestReader getInstance() throws Exception{
		if (instance == null) {
			instance = new ManifestReader();
		}
		return instance;
	}
	
	public void read(File file) throws SAXException, IOException {
		// The stream is opened here and closed in the finally block, even when parsing throws.
		FileInputStream fis = new FileInputStream(file);
		try {
			// The list, container and resource of an earlier parse are cleared so they do not
			// receive this document's resources and properties.
			currentContainerList = null;
			currentContainer = null;
			currentResource = null;
			// The parser gets the bytes, so it decodes them in the encoding the document declares.
			InputSource is = new InputSource(fis);
			parser.parse(is, new ManifestHandler());
		} finally {
			fis.close();
		}
	}
	
	public Manifest getManifest(File file) throws SAXException, IOException {
		// Reset first, so a missing file yields null rather than the previous call's manifest.
		manifest = null;
		
		// No parse happens for a file that does not exist, and null is returned.
		if (file.exists()) {
			read(file);
		}
		
		return manifest;
	}
	
	/**
	 * The caller owns the stream; this method does not close it. The fields are reset here as in
	 * read, so state from an earlier parse is not reused.
	 */
	public Manifest getManifest(InputStream is) throws SAXException, IOException {
		manifest = null;
	
		currentContainerList = null;
		currentContainer = null;
		currentResource = null;
		InputSource source = new InputSource(is);
		parser.parse(source, new ManifestHandler());
		
		return manifest;
	}
}
