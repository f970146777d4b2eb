/*
 * Builds a cumulative deployment manifest by merging a new manifest into the current cumulative
 * one, then writes the result as XML. The rollback flag picks the merge. A delta deploy folds the
 * delta's created and updated containers into the cumulative ones. A rollback restores sizes and
 * timestamps from the rollback's updated containers and strips resources listed in its deleted
 * containers from the created ones. Containers are matched by name and resources by the key from
 * getHashMapNameFromResource. The merges change the input manifests' containers and resources in
 * place, and only the created and updated sections are written.
 */
package com.ibm.team.enterprise.automation.manifest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Holds no state apart from the singleton reference; every merge works only on its arguments.
 */
public class CumulativeManifestWriter {

	private static CumulativeManifestWriter instance;
	
	private CumulativeManifestWriter() {
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static final CumulativeManifestWriter getInstance() {
		if (instance == null) {
			instance = new CumulativeManifestWriter();
		}
		return instance;
	}
	 
    /**
     * Creates the file when absent, then delegates to the stream overload; cumulativeMmanifest is
     * the current cumulative manifest that the delta or rollback is merged into.
     */
    public void write(File file, Manifest deltaManifest, Manifest cumulativeMmanifest, boolean isRollback) throws Exception {
        if (!file.exists()) {
        	file.createNewFile();
        }
    	// FileOutputStream truncates an existing file, so the previous cumulative manifest is
    	// replaced, not appended to. The stream is closed even if the write throws.
    	FileOutputStream stream = new FileOutputStream(file);
    	try {
    		write(stream, deltaManifest, cumulativeMmanifest, isRollback);
    	} finally {
    		stream.close();
    	}
    }
    
    /**
     * Merges first, then streams the merged manifest as SAX events through a TransformerHandler,
     * so no DOM tree is built. The caller keeps ownership of the stream, which is not closed here.
     */
    public void write(OutputStream stream, Manifest deltaManifest, Manifest currentCumulativeMmanifest, boolean isRollback) throws Exception {

    	Manifest cumulativeManifest;
        if (isRollback) {
        	cumulativeManifest = mergerRollbackWithCumulativeManifest(deltaManifest, currentCumulativeMmanifest);
        } else {
        	cumulativeManifest = mergerDeltaDeployWithCumulativeManifest(deltaManifest, currentCumulativeMmanifest);
        }    	
    	StreamResult streamResult = new StreamResult(stream);
    	SAXTransformerFactory tf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
    	TransformerHandler hd = tf.newTransformerHandler();
    	Transformer serializer = hd.getTransformer();
    	serializer.setOutputProperty(OutputKeys.INDENT,"yes");
    	// indent-amount is a processor-specific output key; a transformer that rejects it can
    	// throw, and the failure is ignored so the output keeps that transformer's default
    	// indentation.
    	try {
    		serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
    	} catch (Throwable e) {

    	}	

    	serializer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
    	hd.setResult(streamResult);
    	hd.startDocument();
    	AttributesImpl atts = new AttributesImpl();
    	atts.clear();
    	// The root gets the merged manifest's type, version and time zone. A newly merged manifest
    	// sets only its type, so it is written without version and time zone.
    	atts.addAttribute("", "", IManifestXMLConstants.MANIFEST_ELEMENT_TYPE_ATTRIBUTE_NAME, "CDATA", cumulativeManifest.getType());
    	if (cumulativeManifest.getVersion() != null) {
    		atts.addAttribute("", "", IManifestXMLConstants.MANIFEST_ELEMENT_VERSION_ATTRIBUTE_NAME, "CDATA", cumulativeManifest.getVersion());
    	}
    	if (cumulativeManifest.getTimeZone() != null) {
    		atts.addAttribute("", "", IManifestXMLConstants.MANIFEST_ELEMENT_TIMEZONE_ATTRIBUTE_NAME, "CDATA", cumulativeManifest.getTimeZone());
    	}
    	hd.startElement("", "", IManifestXMLConstants.MANIFEST_ELEMENT_NAME, atts);
    	Iterator <Container> containerIterator = cumulativeManifest.getCreatedContainersIterator();
    	// Testing hasNext keeps an empty section out of the document entirely; writeContainers
    	// then consumes the same iterator.
    	if (containerIterator.hasNext()) {
	    	// Cleared so the root's type, version and time zone are not repeated on the section
	    	// element.
	    	atts.clear();
	    	hd.startElement("",  "", IManifestXMLConstants.CREATED_ELEMENT_NAME, atts);
	    	writeContainers(hd, containerIterator);
	    	hd.endElement("", "", IManifestXMLConstants.CREATED_ELEMENT_NAME);
	    }

    	// Updated containers follow created ones; the merged manifest's deleted list is not
    	// serialized.
    	containerIterator = cumulativeManifest.getUpdatedContainersIterator();
    	if (containerIterator.hasNext()) {
	    	atts.clear();
	    	hd.startElement("",  "", IManifestXMLConstants.UPDATED_ELEMENT_NAME, atts);
	    	writeContainers(hd, containerIterator);
	    	hd.endElement("", "", IManifestXMLConstants.UPDATED_ELEMENT_NAME);
	    }    	
    	hd.endElement("", "", IManifestXMLConstants.MANIFEST_ELEMENT_NAME);
    	hd.endDocument();
    }
    
    /**
     * Writes each container as an element with name and type, plus changeType when set, holding
     * one resource element per resource in the container's order. Consumes the iterator to its
     * end.
     */
    private void writeContainers(TransformerHandler hd, Iterator <Container> containerIterator) throws SAXException {
    	while (containerIterator.hasNext()) {
    		AttributesImpl atts = new AttributesImpl();
    		Container container = containerIterator.next();
    		atts.addAttribute("", "", IManifestXMLConstants.CONTAINER_ELEMENT_NAME_ATTRIBUTE_NAME, "CDATA", container.getName());
    		atts.addAttribute("", "", IManifestXMLConstants.CONTAINER_ELEMENT_TYPE_ATTRIBUTE_NAME, "CDATA", container.getType());

    		String changeType = container.getChangeType();
    		if (changeType != null) {
    			atts.addAttribute("", "",
    					IManifestXMLConstants.CONTAINER_ELEMENT_CHANGE_TYPE_ATTRIBUTE_NAME, "CDATA",
    					container.getChangeType());
    		}
    		hd.startElement("", "", IManifestXMLConstants.CONTAINER_ELEMENT_NAME, atts);

    		Iterator <Resource> resourcesIterator = container.getResourcesIterator();
    		while (resourcesIterator.hasNext()) {
    			// The container's attributes were already handed to startElement, so the set is
    			// emptied and refilled for each resource.
    			atts.clear();
    			Resource resource = resourcesIterator.next();
    			atts.addAttribute("", "", IManifestXMLConstants.RESOURCE_ELEMENT_NAME_ATTRIBUTE_NAME,
    					"CDATA", resource.getName());
    			atts.addAttribute("", "", IManifestXMLConstants.RESOURCE_ELEMENT_TYPE_ATTRIBUTE_NAME,
    					"CDATA", resource.getType());

    			// Size, both timestamps and the two IBMi values are optional: each is written only
    			// when non-null, so an empty string still appears as an empty attribute.
    			String size = resource.getSize();
    			if (size != null) {
    				atts.addAttribute("", "", IManifestXMLConstants.RESOURCE_ELEMENT_SIZE, "CDATA", size);
    			}

    			String creationTimestamp = resource.getCreationTimestamp();
    			if (creationTimestamp != null) {
    				atts.addAttribute("", "", IManifestXMLConstants.RESOURCE_ELEMENT_CREATION_TIMESTAMP_NAME,
    						"CDATA", creationTimestamp);
    			}

    			String lastModifiedTimestamp = resource.getLastModifiedTimestamp();
    			if (lastModifiedTimestamp != null) {
    				atts.addAttribute("", "",
    						IManifestXMLConstants.RESOURCE_ELEMENT_LAST_MODIFIED_TIMESTAMP_NAME, "CDATA",
    						lastModifiedTimestamp);
    			}

    			String ibmiType = resource.getIbmiType();
    			if (ibmiType != null) {
    				atts.addAttribute("", "",
    						IManifestXMLConstants.RESOURCE_ELEMENT_IBMI_TYPE,
    						"CDATA", ibmiType);
    			}
    			
    			String ibmiAttr = resource.getIbmiAttrribute();
    			if (ibmiAttr != null) {
    				atts.addAttribute("", "",
    						IManifestXMLConstants.RESOURCE_ELEMENT_IBMI_ATTRIBUTE,
    						"CDATA", ibmiAttr);
    			}

    			// A resource carries everything in attributes, so its start and end come back to
    			// back with no content.
    			hd.startElement("", "", IManifestXMLConstants.RESOURCE_ELEMENT_NAME,
    					atts);

    			hd.endElement("", "", IManifestXMLConstants.RESOURCE_ELEMENT_NAME);
    		}
    		hd.endElement("", "", IManifestXMLConstants.CONTAINER_ELEMENT_NAME);
    	}
    }

    /**
     * Returns the current cumulative manifest unchanged when there is no rollback manifest, or
     * when it has neither updated nor deleted containers. Otherwise it builds a new
     * MANIFEST_REPORT manifest whose created and updated lists are the current manifest's
     * containers, adjusted in place.
     */
    private Manifest mergerRollbackWithCumulativeManifest(Manifest rollbackManifest, Manifest currentCumulativemanifest) {

    	if (rollbackManifest == null) {
    		return currentCumulativemanifest;
    	}

    	Iterator <Container> rollbackUpdatedContainerItr = rollbackManifest.getUpdatedContainersIterator();
    	Iterator <Container> rollbackDeletedContainerItr = rollbackManifest.getDeletedContainersIterator();
    	
    	if (!rollbackUpdatedContainerItr.hasNext() && !rollbackDeletedContainerItr.hasNext()) {
    		return currentCumulativemanifest;
    	}
    	
    	Manifest cumulativeManifest = new Manifest();
    	cumulativeManifest.setType("MANIFEST_REPORT");

    	// Name-indexed lookups of the rollback's containers; with duplicate names the last
    	// container wins.
    	HashMap<String, Container> rollbackUpdatedContainerHashMap = new HashMap<String, Container>();
    	while (rollbackUpdatedContainerItr.hasNext()) {
    		Container container = rollbackUpdatedContainerItr.next();
    		rollbackUpdatedContainerHashMap.put(container.getName(), container);
       	} 	

    	HashMap<String, Container> rollbackDeletedContainerHashMap = new HashMap<String, Container>();
    	while (rollbackDeletedContainerItr.hasNext()) {
    		Container container = rollbackDeletedContainerItr.next();
    		rollbackDeletedContainerHashMap.put(container.getName(), container);
       	} 	
    	
       	// Neither pass changes the updated map, so a container named in it has its resources
       	// restored in both the created and the updated lists.
       	cumulativeManifest.setCreatedContainers(rollbackCreatedContainers(currentCumulativemanifest.getCreatedContainersIterator(), rollbackUpdatedContainerHashMap, rollbackDeletedContainerHashMap));
       	cumulativeManifest.setUpdatedContainers(rollbackUpdatedContainers(currentCumulativemanifest.getUpdatedContainersIterator(), rollbackUpdatedContainerHashMap));
       	return cumulativeManifest;
 
    }
    
    /**
     * With no current cumulative manifest, or one with no created and no updated containers, the
     * delta manifest is written as is, keeping its own version and time zone. Otherwise a new
     * MANIFEST_REPORT manifest is built.
     */
    private Manifest mergerDeltaDeployWithCumulativeManifest(Manifest deltaDeployManifest, Manifest currentCumulativemanifest) {

    	if (currentCumulativemanifest == null) {
    		return deltaDeployManifest;
    	}

    	// hasNext below does not advance these iterators, so they are still unread when the merge
    	// helpers receive them.
    	Iterator <Container> currentCumUpdatedContainerItr = currentCumulativemanifest.getUpdatedContainersIterator();
    	Iterator <Container> currentCumCreatedContainerItr = currentCumulativemanifest.getCreatedContainersIterator();
    	
    	if (!currentCumUpdatedContainerItr.hasNext() && !currentCumCreatedContainerItr.hasNext()) {
    		return deltaDeployManifest;
    	}
    	
    	Manifest cumulativeManifest = new Manifest();
    	cumulativeManifest.setType("MANIFEST_REPORT");

    	Iterator <Container> deltaUpdatedContainerItr = deltaDeployManifest.getUpdatedContainersIterator();
    	Iterator <Container> deltaCreatedContainerItr = deltaDeployManifest.getCreatedContainersIterator();

    	// Only the delta's updated containers are indexed; its created containers are added later
    	// without any matching.
    	HashMap<String, Container> deltaUpdatedContainerHashMap = new HashMap<String, Container>();
    	while (deltaUpdatedContainerItr.hasNext()) {
    		Container container = deltaUpdatedContainerItr.next();
    		deltaUpdatedContainerHashMap.put(container.getName(), container);
       	} 
    	
    	// Order matters. mergeCreatedContainers moves matching resources out of the delta's
    	// updated containers and drops emptied ones from the map, so mergeUpdatedContainers does
    	// not record those resources again as updates.
    	cumulativeManifest.setCreatedContainers(mergeCreatedContainers(currentCumCreatedContainerItr, deltaCreatedContainerItr, deltaUpdatedContainerHashMap));
    	cumulativeManifest.setUpdatedContainers(mergeUpdatedContainers(currentCumUpdatedContainerItr, deltaUpdatedContainerHashMap));

    	return cumulativeManifest;

    }
    
    /**
     * Copies the last-modified timestamp and size from each rollback resource onto the current
     * resource with the same key, in containers whose name is in the map. Every current container
     * is kept in its original order, matched or not, and rollback resources absent from the
     * current container are ignored. Example: current PAY with size 100 and rollback PAY with size
     * 80 leaves PAY in place with size 80 and the rollback's timestamp.
     */
    private List<Container> rollbackUpdatedContainers(Iterator <Container> currentCumContainerItr, HashMap<String, Container> rollbackUpdatedContainerHashMap) {
    	List<Container> newContainers = new ArrayList<Container>();
    	while ((currentCumContainerItr.hasNext())) {
    		Container currentContainer = currentCumContainerItr.next();
			Container rollbackContainer = rollbackUpdatedContainerHashMap.get(currentContainer.getName());
			if (rollbackContainer != null) {
				Iterator <Resource> currentResourceItr = currentContainer.getResourcesIterator();
				HashMap<String, Resource> rollbackResourceHashMap = new HashMap<String, Resource>();
				Iterator <Resource> rollbackUpdatedResourceItr = rollbackContainer.getResourcesIterator();
				while (rollbackUpdatedResourceItr.hasNext()) {
					Resource rollabckResource = rollbackUpdatedResourceItr.next();
					rollbackResourceHashMap.put(getHashMapNameFromResource(rollabckResource), rollabckResource);
				}	
				Resource currentResource;
				Resource rollabckResource;
				while (currentResourceItr.hasNext()) {
					currentResource = currentResourceItr.next();
					rollabckResource = rollbackResourceHashMap.get(getHashMapNameFromResource(currentResource));

					// The entry is removed once used, so when two current resources share a key
					// only the first takes the rollback values.
					if (rollabckResource != null) {
						rollbackResourceHashMap.remove(getHashMapNameFromResource(rollabckResource));
						currentResource.setLastModifiedTimestamp(rollabckResource.getLastModifiedTimestamp());
						currentResource.setSize(rollabckResource.getSize());
					}
				}
			}
			newContainers.add(currentContainer);
   	    }
		return newContainers;
	}
	
    /**
     * First restores created containers through rollbackUpdatedContainers, then removes every
     * resource whose key appears in the same-named deleted container. A container left with no
     * resources is dropped from the result, so rolling back all of a container's creations removes
     * the container.
     */
    private List<Container> rollbackCreatedContainers(Iterator <Container> currentCreatedContainerItr, 
    		HashMap<String, Container> rollbackUpdatedContainerHashMap, HashMap<String, Container> rollbackDeletedContainerHashMap) {
    	List<Container> newContainers = new ArrayList<Container>();
    	List<Container> currentCumContainerList = rollbackUpdatedContainers(currentCreatedContainerItr, rollbackUpdatedContainerHashMap);
    	for (Container currentContainer : currentCumContainerList) {
			Container rollbackContainer = rollbackDeletedContainerHashMap.get(currentContainer.getName());
			if (rollbackContainer != null) {	
				Iterator <Resource> currentResourceItr = currentContainer.getResourcesIterator();
				HashMap<String, Resource> rollbackResourceHashMap = new HashMap<String, Resource>();
				Iterator <Resource> rollbackDeletedResourceItr = rollbackContainer.getResourcesIterator();
				while (rollbackDeletedResourceItr.hasNext()) {
					Resource rollbackResource = rollbackDeletedResourceItr.next();
					rollbackResourceHashMap.put(getHashMapNameFromResource(rollbackResource), rollbackResource);
				}
				Resource currentResource = null;
				Resource rollbackResource = null;
				// Removals are collected and applied after the loop so the container is not
				// changed while its resource iterator is open.
				List<Resource> removeCurrentResources = new ArrayList<Resource>();
				while (currentResourceItr.hasNext()) {
					currentResource = currentResourceItr.next();
					rollbackResource = rollbackResourceHashMap.get(getHashMapNameFromResource(currentResource));
					if (rollbackResource != null) {
						removeCurrentResources.add(currentResource);
					}
				}
				for (Resource r : removeCurrentResources) {
					currentContainer.removeResource(r);
				}
			}
			if (currentContainer.getResourcesIterator().hasNext()) {
				newContainers.add(currentContainer);
			}			
	    }
		return newContainers;
	}


	/**
	 * Merges the current updated containers with the delta's by name. A matched container keeps
	 * its place, and each resource whose key matches a delta resource is replaced by the delta
	 * one, which moves to the end. Unmatched delta resources come after, and unmatched delta
	 * containers are appended last. Both leftover sets come from HashMap.values(), so their order
	 * is unspecified.
	 */
	private List<Container> mergeUpdatedContainers(Iterator <Container> currentCumContainerItr, HashMap<String, Container> deltaContainerHashMap) {
    	List<Container> newContainers = new ArrayList<Container>();
    	while ((currentCumContainerItr.hasNext())) {
    		Container currentContainer = currentCumContainerItr.next();
			Container deltaContainer = deltaContainerHashMap.get(currentContainer.getName());
			if (deltaContainer != null) {
				// Removing each matched container from the caller's map leaves only unmatched
				// delta containers for the final loop.
				deltaContainerHashMap.remove(deltaContainer.getName());
				Iterator <Resource> currentResourceItr = currentContainer.getResourcesIterator();
				HashMap<String, Resource> deltaResourceHashMap = new HashMap<String, Resource>();
				Iterator <Resource> deltaUpdatedResourceItr = deltaContainer.getResourcesIterator();
				while (deltaUpdatedResourceItr.hasNext()) {
					Resource deltaResource = deltaUpdatedResourceItr.next();
					deltaResourceHashMap.put(getHashMapNameFromResource(deltaResource), deltaResource);
				}
				Resource currentResource;
				Resource deltaResource;
				List<Resource> addCurrentResources = new ArrayList<Resource>();
				List<Resource> removeCurrentResources = new ArrayList<Resource>();

				while (currentResourceItr.hasNext()) {
					currentResource = currentResourceItr.next();
					deltaResource = deltaResourceHashMap.get(getHashMapNameFromResource(currentResource));
					
					if (deltaResource != null) {
						// Each used delta resource leaves the map, so only resources new to this
						// container remain at the end.
						deltaResourceHashMap.remove(getHashMapNameFromResource(deltaResource));					
						removeCurrentResources.add(currentResource);
						addCurrentResources.add(deltaResource);
					}
				}
				for (Resource r : removeCurrentResources) {
					currentContainer.removeResource(r);
				}
				for (Resource r : addCurrentResources) {
					currentContainer.addResource(r);
				}	
				Collection<Resource> newDeltaResourceCollection = deltaResourceHashMap.values();
				for (Resource newResource : newDeltaResourceCollection) {
					currentContainer.addResource(newResource);
				}				
			}
			newContainers.add(currentContainer);
   	    }
		Collection<Container> newDeltaContainerCollection = deltaContainerHashMap.values();
		for (Container newContainer : newDeltaContainerCollection) {
			newContainers.add(newContainer) ;
		}
		return newContainers;
	}
	
    /**
     * Builds the created list: the delta's created containers first, then every current created
     * container. When a current created container shares a name with a delta updated container,
     * each resource matched by key is replaced by the delta version and taken out of the delta
     * container, so it stays listed as created. Example: current created A holds x and y, delta
     * updated A holds y' and z; A becomes x, y', and delta A keeps only z for
     * mergeUpdatedContainers.
     */
    private List<Container> mergeCreatedContainers(Iterator <Container> currentCreatedContainerItr, 
    		Iterator <Container> deltaCreatedContainerItr, HashMap<String, Container> deltaUpdatedContainerHashMap) {
    	List<Container> newContainers = new ArrayList<Container>();
    	while (deltaCreatedContainerItr.hasNext()) {
    		newContainers.add(deltaCreatedContainerItr.next());
    	}
    	while ((currentCreatedContainerItr.hasNext())) {
    		Container currentContainer = currentCreatedContainerItr.next();
			Container deltaContainer = deltaUpdatedContainerHashMap.get(currentContainer.getName());
			List<Resource> addCurrentResources = new ArrayList<Resource>();
			List<Resource> removeCurrentResources = new ArrayList<Resource>();
			List<Resource> removeDeltaResources = new ArrayList<Resource>();
			if (deltaContainer != null) {	
				Iterator <Resource> currentResourceItr = currentContainer.getResourcesIterator();
				HashMap<String, Resource> deltaResourceHashMap = new HashMap<String, Resource>();
				Iterator <Resource> deltaUpdatedResourceItr = deltaContainer.getResourcesIterator();
				while (deltaUpdatedResourceItr.hasNext()) {
					Resource deltaResource = deltaUpdatedResourceItr.next();
					deltaResourceHashMap.put(getHashMapNameFromResource(deltaResource), deltaResource);
				}
				Resource currentResource;
				Resource deltaResource;
				while (currentResourceItr.hasNext()) {
					currentResource = currentResourceItr.next();
					deltaResource = deltaResourceHashMap.get(getHashMapNameFromResource(currentResource));
					if (deltaResource != null) {
						removeDeltaResources.add(deltaResource);
						removeCurrentResources.add(currentResource);
						addCurrentResources.add(deltaResource);
					}
				}
				for (Resource r : removeDeltaResources) {
					deltaContainer.removeResource(r);
				}
				for (Resource r : removeCurrentResources) {
					currentContainer.removeResource(r);
				}
				for (Resource r : addCurrentResources) {
					currentContainer.addResource(r);
				}
				// An emptied delta container is taken out of the shared map, so
				// mergeUpdatedContainers neither merges nor appends it.
				if (!deltaContainer.getResourcesIterator().hasNext()) {
					deltaUpdatedContainerHashMap.remove(deltaContainer.getName());
				}
			}
			newContainers.add(currentContainer);
	    }
		return newContainers;
	}

	/**
	 * The resource matching key is the name alone, or the name, a space and the IBMi type when
	 * that type is non-empty. Example: name PAY with type PGM gives PAY PGM, and with a null or
	 * empty type it gives PAY.
	 */
	protected String getHashMapNameFromResource(Resource resource) {
		String name = resource.getName();
    	String type = resource.getIbmiType();
    	if (type != null && !(type.equals(""))) {
    		name = name + " " + type;
    	}
    	return name;
	}
}
