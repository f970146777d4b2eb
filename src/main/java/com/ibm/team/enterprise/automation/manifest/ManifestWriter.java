/*
 * Turns a Manifest into XML by firing SAX events into a TransformerHandler, whose serializer
 * writes indented text in the chosen encoding. The overloads all lead to the four-argument write.
 * They default to UTF-8 and keep the XML declaration, and the File versions open and close the
 * stream themselves. write emits the manifest element, then the plain containers directly under
 * it, then the created, updated and deleted sections, each wrapped only when it has containers.
 * writeContainers emits each container's attributes, its properties, then its resources with their
 * own properties. Most attributes are written only when non-null, and some only when non-empty.
 */
package com.ibm.team.enterprise.automation.manifest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ManifestWriter {

	/**
	 * The writer keeps no state between calls, so one shared instance serves every write.
	 */
	private static ManifestWriter instance = null;

	private ManifestWriter() {}

	public static final ManifestWriter getInstance() {
		if (instance == null) {
			instance = new ManifestWriter();
		}	
		return instance;
	}
	
	/**
	 * The file stream is closed in the finally block even when writing throws.
	 */
	public void write(File outputFile, String encoding, Manifest manifest) throws Exception {
		FileOutputStream os = new FileOutputStream(outputFile);
		try {
			write(os, encoding, manifest);
		} finally {
			os.close();
		}
	}
	
	public void write(File outputFile, Manifest manifest) throws Exception {
		FileOutputStream os = new FileOutputStream(outputFile);
		try {
			write(os, "UTF-8", manifest);
		} finally {
			os.close();
		}
	}

	public void write(OutputStream os, Manifest manifest) throws Exception {
		write(os, "UTF-8", manifest);
	}
	
	public void write(OutputStream os, String encoding, Manifest manifest) throws Exception {
		write(os, encoding, manifest, false);
	}

	/**
	 * The caller owns the stream, and it is not closed here. When omitXmlDeclaration is true, the
	 * output has no leading XML declaration, which suits embedding it in other output.
	 */
	public void write(OutputStream os, String encoding, Manifest manifest, boolean omitXmlDeclaration) throws Exception {
		// result
		StreamResult streamResult = new StreamResult(os);
		SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();

		TransformerHandler hd = tf.newTransformerHandler();
		Transformer serializer = hd.getTransformer();
		// Asks the serializer for line breaks and nesting indentation between elements.
		serializer.setOutputProperty(OutputKeys.INDENT, "yes");

		// The indent amount is optional; any failure to set it is ignored
		try{
			// The key is an Apache-specific output property; a serializer that does not know it
			// may reject it, and the catch leaves the output merely unindented.
			serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		}catch (Throwable ignored){
		}
		// Sets both the byte encoding of the output and the encoding named in the declaration.
		serializer.setOutputProperty(OutputKeys.ENCODING, encoding);
		if (omitXmlDeclaration) {
			serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		}

		hd.setResult(streamResult);
		hd.startDocument();
		AttributesImpl atts = new AttributesImpl();

		atts.clear();
		// type is always added, while version is added only when set.
		atts.addAttribute("", "", "type", "CDATA", manifest.getType());

		if( null != manifest.getVersion() ) {
			atts.addAttribute("", "", "version", "CDATA", manifest.getVersion());
		}

		if( null != manifest.getTimeZone()) {
			atts.addAttribute("", "", "timeZone", "CDATA", manifest.getTimeZone());
		} else {
			// A manifest with no time zone gets one filled in here, so the caller's Manifest
			// object is changed by writing it.
			manifest.setTimeZone();
			atts.addAttribute("", "", "timeZone", "CDATA", manifest.getTimeZone());
		}

		hd.startElement("", "", "manifest", atts);

		Iterator<Container> containersIterator = manifest.getContainersIterator();
		// Plain containers are written directly under manifest with no wrapper, matching the
		// reader, which puts unwrapped containers in the plain list.
		if( containersIterator.hasNext() ) {
			atts.clear();
			writeContainers(hd,containersIterator);
		}


		containersIterator = manifest.getCreatedContainersIterator();
		// A section with no containers is left out entirely rather than written as an empty
		// element.
		if( containersIterator.hasNext() ) {
			atts.clear();
			hd.startElement("", "", "created", atts);
			writeContainers(hd,containersIterator);
			hd.endElement("", "", "created");
		}

		containersIterator = manifest.getUpdatedContainersIterator();
		if( containersIterator.hasNext() ) {
			atts.clear();
			hd.startElement("", "", "updated", atts);		
			writeContainers(hd,containersIterator);
			hd.endElement("", "", "updated");
		}

		containersIterator = manifest.getDeletedContainersIterator();
		if( containersIterator.hasNext() ) {
			atts.clear();
			hd.startElement("", "", "deleted", atts);
			writeContainers(hd,containersIterator);
			hd.endElement("", "", "deleted");
		}

		hd.endElement("", "", "manifest");
		// Closes the document; the serialized output is complete only once this returns.
		hd.endDocument();
		
	}

	private void writeContainers(TransformerHandler hd, Iterator<Container> containersIterator) throws SAXException {
		
		while( containersIterator.hasNext() ) {

			// A fresh attribute set for each container; it is then reused through clear for that
			// container's properties and resources.
			AttributesImpl atts = new AttributesImpl();

			Container container = containersIterator.next();
			atts.addAttribute("", "", "name", "CDATA", container.getName());
			atts.addAttribute("", "", "type", "CDATA", container.getType());
			
			String changeType = container.getChangeType();
			if (changeType != null) {
				atts.addAttribute("", "", "changeType", "CDATA", container.getChangeType());
			}
			
			// Work item attributes are written only for containers of type "sequential". A
			// container of any other type that was read with workItemId="7" is written back
			// without it.
			if ("sequential".equals(container.getType())) {
				String workItemID = container.getWorkItemId();
				if ( workItemID != null) {
					atts.addAttribute("", "", "workItemId", "CDATA", workItemID);
				}
				
				String workItemUUID = container.getWorkitemUUID();
				if (workItemUUID != null) {
					atts.addAttribute("", "", "workItemUUID", "CDATA", workItemUUID);
				}
				
			}
			
			String missing = container.getMissing();
			if ( missing != null) {
				atts.addAttribute("", "", "missing", "CDATA", missing);
			}
			
			String rootDir = container.getRootDir();
			// rootDir, deployType and copyType are written only when non-empty, so an empty
			// rootDir kept by the reader is dropped on output.
			if (rootDir != null && !rootDir.isEmpty()) {
				atts.addAttribute("", "", "rootDir", "CDATA", rootDir);
			}
			
			String containerDeployType = container.getDeployType();
			if (containerDeployType != null && !containerDeployType.isEmpty()) {
				atts.addAttribute("", "", "deployType", "CDATA", containerDeployType);
			}
			
			String copyType = container.getCopyType();
			if (copyType != null && !copyType.isEmpty()) {
				atts.addAttribute("", "", "copyType", "CDATA", copyType);
			}
			
			// Container properties are written before its resources.
			hd.startElement("", "", "container", atts);
			
			Map<String, String> properties = container.getProperties();
			if (properties != null && !properties.isEmpty()) {
				// Output order follows the map's iteration order; for the HashMap the reader
				// creates, that order is unspecified.
				for(Map.Entry<String, String> property : properties.entrySet()) {
					atts.clear();
					atts.addAttribute("", "", "name", "CDATA", property.getKey());
					atts.addAttribute("", "", "value", "CDATA", property.getValue());
					
					hd.startElement("", "", "property", atts);
					hd.endElement("", "", "property");
				}
			}
			
			Iterator<Resource> resourcesIterator = container.getResourcesIterator();
			while (resourcesIterator.hasNext()) {
				// Cleared first because atts still holds the container's attributes or the
				// previous property's name and value.
				atts.clear();
				
				Resource resource = resourcesIterator.next();
				atts.addAttribute("", "", "name", "CDATA", resource.getName());
				// A resource of a deleted container may have no type.
				if (resource.getType() != null) {
					atts.addAttribute("", "", "type", "CDATA", resource.getType());
				}
				
				String size = resource.getSize();
				if (size != null) {
					atts.addAttribute("", "", "size", "CDATA", size);
				}
				
				String creationTimestamp = resource.getCreationTimestamp();
				if (creationTimestamp != null) {
					atts.addAttribute("", "", "creationTimestamp", "CDATA", creationTimestamp);
				}
				
				String lastModifiedTimestamp = resource.getLastModifiedTimestamp();
				if (lastModifiedTimestamp != null) {
					atts.addAttribute("", "", "lastModifiedTimestamp", "CDATA", lastModifiedTimestamp);
				}
				
				String ibmiType = resource.getIbmiType();
				if (ibmiType != null) {
					atts.addAttribute("", "", "IBMiType", "CDATA", ibmiType);
				}
				
				String ibmiAttr = resource.getIbmiAttrribute();
				if (ibmiAttr != null) {
					atts.addAttribute("", "", "IBMiAttribute", "CDATA", ibmiAttr);
				}
				
				String workItemID = resource.getWorkItemId();
				if ( workItemID != null) {
					atts.addAttribute("", "", "workItemId", "CDATA", workItemID);
				}
				
				String workItemUUID = resource.getWorkitemUUID();
				if (workItemUUID != null) {
					atts.addAttribute("", "", "workItemUUID", "CDATA", workItemUUID);
				}
				
				// ManifestReader does not read the package attributes back, so in that reader's
				// result they are never set.
				String packageDefinitionId = resource.getPackageDefinitionId();
				if (packageDefinitionId != null) {
					atts.addAttribute("", "", "packageDefinitionId", "CDATA", packageDefinitionId);
				}
				
				String packageDefinitionUUId = resource.getPackageDefinitionUUID();
				if (packageDefinitionUUId != null) {
					atts.addAttribute("", "", "packageDefinitionUUID", "CDATA", packageDefinitionUUId);
				}
				
				String packagename = resource.getPackageName();
				if (packagename != null) {
					atts.addAttribute("", "", "packageName", "CDATA", packagename);
				}
				
				String packageResultLabel = resource.getPackageResultLabel();
				if (packageResultLabel != null) {
					atts.addAttribute("", "", "packageResultLabel", "CDATA", packageResultLabel);
				}
				
				String packageResultUUID = resource.getPackageResultUUID();
				if (packageResultUUID != null) {
					atts.addAttribute("", "", "packageResultUUID", "CDATA", packageResultUUID);
				}
				
				String languageDefinitionUUID = resource.getLanguageDefinitionUUID();
				if (languageDefinitionUUID != null){
					atts.addAttribute("", "", "languageDefinitionUUID", "CDATA", languageDefinitionUUID);
				}
				
				String languageDefinitionName = resource.getLanguageDefinitionName();
				if (languageDefinitionName != null) {
					atts.addAttribute("", "", "languageDefinitionName", "CDATA", languageDefinitionName);
				}
				
				String deployType = resource.getDeployType();
				if (deployType != null && !deployType.isEmpty()) {
					atts.addAttribute("", "", "deployType", "CDATA", deployType);
				}
				
				String versionId = resource.getVersionId();
				if (versionId != null && !versionId.isEmpty()) {
					atts.addAttribute("", "", "versionId", "CDATA", versionId);
				}

				// Reuses the variable declared for the container; it now holds this resource's
				// value.
				missing = resource.getMissing();
				if ( missing != null) {
					atts.addAttribute("", "", "missing", "CDATA", missing);
				}
				
				// The resource's attributes must all be added before this start tag, because the
				// attributes are written with it.
				hd.startElement("", "", "resource", atts);	
				
				properties = resource.getProperties();
				if (properties != null && !properties.isEmpty()) {
					for(Map.Entry<String, String> property : properties.entrySet()) {
						atts.clear();
						atts.addAttribute("", "", "name", "CDATA", property.getKey());
						atts.addAttribute("", "", "value", "CDATA", property.getValue());
						
						hd.startElement("", "", "property", atts);
						hd.endElement("", "", "property");
					}
				}
				
				// Each resource is closed after its properties, so they nest inside it.
				hd.endElement("", "", "resource");
			}
			
			// Closes the container after all its properties and resources.
			hd.endElement("", "", "container");
		}
		
	}
}
