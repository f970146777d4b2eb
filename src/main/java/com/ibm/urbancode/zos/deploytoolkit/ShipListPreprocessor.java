/*
 * Converts a shiplist XML document into two regenerated shiplists in two passes over the same
 * instance state. preScanXml4Convert reads the CP037 input with StAX and checks element names and
 * nesting through nodeStateStack. It routes each event into the dataset/USS queues or the generic
 * queue and merges repeated containers into their first occurrence. processShiplist then writes a
 * queue back out, dropping all original text, adding newlines and tabs, rebuilding container and
 * resource tags with a fixed attribute order, and running a second set of duplicate checks.
 * convertXmlForZos must call preScanXml4Convert before processShiplist, because the queues and the
 * withGeneric/withDataset/withUSSFile flags are filled only by the scan. Every validation failure
 * prints a message to standard error and ends the JVM with exit code 1.
 */
package com.ibm.urbancode.zos.deploytoolkit;

import com.hcl.metadata.MetadataUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/*
 * Converts the original shiplist xml into the format used on z/OS.
 * 
 * The shiplist is parsed and split into a generic list (GENERIC containers)
 * and a list for datasets and USS directories. Containers with the same name
 * are merged when their deploy types and properties match, and all deleted
 * containers are collected into a single deleted section placed after the
 * added containers. The generic list is written to a file with the
 * ".GENERIC" suffix; empty marker files with the ".MVS" or ".HFS" suffix are
 * created when datasets or USS directories are present.
 */

public class ShipListPreprocessor {	
	
	/**
	 * Appended to the output path given to convertXmlForZos to name the file that receives the
	 * generic list.
	 */
	public static final String GENERIC_FILE_SUFFIX = ".GENERIC";
	
	/**
	 * Suffix of the empty marker file that convertXmlForZos creates next to the output when any
	 * directory container was scanned.
	 */
	public static final String USS_INCLUDED_FILE_SUFFIX = ".HFS";
	
	/**
	 * Suffix of the empty marker file that convertXmlForZos creates when any sequential or PDS
	 * container was scanned.
	 */
	public static final String MVS_INCLUDED_FILE_SUFFIX = ".MVS";
	
	private static final String MANIFEST_NODE = "manifest";
	
	private static final String CONTAINER_NODE = "container";
	
	private static final String DELETE_ACTION_NODE = "deleted";
	
	private static final String RESOURCE_NODE = "resource";
	
	private static final String PROPERTY_NODE = "property";
	
	private static final String INPUTS_NODE   = "inputs";
	
	private static final String INPUT_NODE    = "input";
	
	/**
	 * Charset passed to the XML reader, so the input bytes are decoded as CP037.
	 */
	private static final String ENCODING_CP037 = "CP037";
	
	/**
	 * Accepted ending of the declared document encoding; any other ending only triggers a warning.
	 */
	private static final String CP037 = "037";
	
	private static final String IBM1047 = "1047";
	
	private static final String CONTAINER_TYPE_SEQUENTIAL_VALUE = "sequential";
	
	private static final String CONTAINER_TYPE_USS_DIRECTORY = "directory";
	
	private static final String CONTAINER_TYPE_PDS_VALUE = "PDS";
	
	private static final String CONTAINER_TYPE_GENERIC_VALUE = "GENERIC";
	
	private static final String CONTAINER_TYPE_KEY = "type";
	
	private static final String CONTAINER_DEPLOY_TYPE_KEY = "deployType";
	
	/**
	 * Original-case names of non-sequential containers seen outside the deleted section during the
	 * writing pass; lookups are case-sensitive.
	 */
	private Set<String> proccessedContainerSet = new HashSet<String>();
	
	/**
	 * Original-case names of non-sequential containers seen inside the deleted section during the
	 * writing pass, kept apart so a name may be both added and deleted.
	 */
	private Set<String> processedDeleteContainerSet = new HashSet<String>();
	
	/**
	 * Names of sequential containers seen during the writing pass; a name may appear only once
	 * across all sections.
	 */
	private Set<String> processSequentialDsContainerSet = new HashSet<String>();
	
	/**
	 * Upper-cased resource names per upper-cased container name; it is keyed only by container
	 * name, so added and deleted occurrences share one set.
	 */
	private HashMap<String, Set<String>> processedContainerMemberMap = new HashMap<String, Set<String>>();
	
	/**
	 * Output order of the known attributes on rebuilt container and resource tags; any other
	 * attribute follows these.
	 */
	private static final String[] Attribute_Order_Arr = {"name", "type", "deployType", "lastmodified", "rootDir"};  
	
	private static final String CONTAINER_NAME_PROPERTY = "name";
  
	private static final String CONTAINER_USS_ROOT_PROPERTY = "rootDir";
	
	private static final String RESOURCE_NAME_PROPERTY = "name";
	
	private static final String PROPERTY_NAME_PROPERTY = "name";
	
	private static final String PROPERTY_VALUE_PROPERTY = "value";
	
	private static final String INPUTS_URL_PROPERTY = "url";

	private static final String INPUT_NAME_PROPERTY = "name";
  
	/**
	 * Names of the currently open elements, used by both passes to enforce nesting;
	 * processShiplist relies on the scan leaving it empty after a balanced document.
	 */
	Stack<String> nodeStateStack = new Stack<>();
	
	/**
	 * True between the deleted start and end tags during writing; it adds one indent level and
	 * enables the directory name checks.
	 */
	private boolean handlingDeletedArtifact = false;
	
	/**
	 * Upper-cased name of the non-sequential container being written; stays null for sequential
	 * containers, so their resources skip the member duplicate check.
	 */
	private String currentContainerName = null;
	
	/**
	 * Set when a directory container starts and cleared at every container end during writing.
	 */
	private boolean handlingUssFile = false;
	
	/**
	 * True between deleted start and end during the scan, routing non-generic events to the
	 * deleted queue.
	 */
	boolean nestedInDeletedContainer = false;
	
	/**
	 * Name of the container being scanned, upper-cased unless sequential; it keys the property and
	 * input maps and is null after the container ends.
	 */
	String currentProcessContainerName = null;
	
	/**
	 * Raw name of the resource being scanned; null outside a resource, which is how property
	 * handling tells container-level from resource-level properties.
	 */
	String currentProcessContainerMemberName = null;
	
	/**
	 * Only the first deleted start and end tags are kept, because every deleted container is
	 * emitted under a single deleted section.
	 */
	StartElement deletedContainerStartElement = null;
	
	EndElement deletedContainerEndElement = null;
	
	/**
	 * True while scanning a repeated container whose deploy type matched the first occurrence; its
	 * member events are held in tempEventQueue until the container ends.
	 */
	boolean inAlreadyProcessedContainerSection = false;
	
	/**
	 * True inside a GENERIC container, sending all of its events to the generic queue.
	 */
	private boolean nestedInGenericContainer;
	
	/**
	 * Upper-cased names of generic containers already scanned, from either section.
	 */
	Set<String> processedGenericContainerSet = new HashSet<String>();	
	
	Set<String> processedAddPdsSet = new HashSet<String>();
	
	Set<String> processedDeletedPdsSet = new HashSet<String>();
		
	/**
	 * Upper-cased deploy type of the first occurrence of each added container name, compared
	 * against later occurrences.
	 */
	Map<String, String> processedAddPdsDeployType = new HashMap<String, String>();
	
	Map<String, String> processedDeletePdsDeployType = new HashMap<String, String>();
	
	Map<String, String> processedGenericContainerDeployType = new HashMap<String, String>();
	
	/**
	 * Root directory of each directory container name, shared by the added and deleted sections,
	 * so every occurrence of a name must carry the same rootDir.
	 */
	Map<String, String> processedUSSNameRootDirectoryMap = new HashMap<String, String>();
	
	/**
	 * Upper-cased container-level properties of the first occurrence of each added container, the
	 * reference a repeated occurrence must match.
	 */
	Map<String, Map<String, String>> processedAddPdsPrpertiesMap = new HashMap<String, Map<String, String>>();
	
	Map<String, Map<String, String>> processedDeletedPdsPropertiesMap = new HashMap<String, Map<String, String>>();
	
	Map<String, Map<String, String>> processedGenericContainerPropertiesMap = new HashMap<String, Map<String, String>>();
	
	/**
	 * Container-level properties of the repeated occurrence being scanned; checked against the
	 * first occurrence and cleared at container end.
	 */
	Map<String, String> currentProcessContainerPropertiesMap = new HashMap<String, String>();
	
	/**
	 * Properties placed directly under the manifest; their events go to no output queue, so they
	 * are only available through this map.
	 */
	private HashMap<String, String> manifestPropertiesMap = new HashMap<String, String>();
	
	public HashMap<String, String> getManifestPropertiesMap() {
		return manifestPropertiesMap;
	}
	
	/**
	 * True when a property start belongs to the manifest rather than to a container or resource.
	 */
	private boolean parentNodeIsManifest = false;
	
	//key (container name, or container name and member name) value (inputs and input events)
	private Map<String, LinkedList<XMLEvent>> inputsHashMap = new HashMap<>();
	
	public Map<String, LinkedList<XMLEvent>> getInputsHashMap() {
		return inputsHashMap;
	}

	/**
	 * Input names already seen per container or container/member key, used to reject duplicates.
	 */
	public Map<String, Set<String>> resourceInputsMap = new HashMap<String, Set<String>>();
	
	/**
	 * Final dataset/USS event stream: start document, manifest start, added containers, an
	 * optional deleted section, then manifest end.
	 */
	LinkedList<XMLEvent> reOrgedEventQueue = new LinkedList<>();
	
	/**
	 * Generic event stream: a new start document, manifest start, generic containers from both
	 * sections, then manifest end.
	 */
	LinkedList<XMLEvent> reOrgedGenericEventQueue = new LinkedList<>();
	
	/**
	 * Added and deleted events gathered during the scan; they are moved into reOrgedEventQueue at
	 * manifest end and then cleared.
	 */
	LinkedList<XMLEvent> reOrgedAddEventQueue = new LinkedList<>();
	
	LinkedList<XMLEvent> reOrgedDeletedEventQueue = new LinkedList<>();
	
	/**
	 * Member events of a repeated container, spliced into the first occurrence when the containers
	 * merge.
	 */
	LinkedList<XMLEvent> tempEventQueue = new LinkedList<>();
	
	/**
	 * Set by processStartContainerNode from the container type attribute; they decide which files
	 * convertXmlForZos writes.
	 */
	boolean withGeneric = false;

	boolean withDataset = false;

	boolean withUSSFile = false;
	
	public boolean isWithGeneric() {
		return withGeneric;
	}


	public boolean isWithDataset() {
		return withDataset;
	}

	public boolean isWithUSSFile() {
		return withUSSFile;
	}

	/**
	 * Command-line entry point; takes "-s <input> -ns <output>" and exits with code 1 on usage,
	 * I/O or XML errors.
	 */
	public static void main(String[] args) {
		String shiplistFilePath = "";
		String newShipListFilePath = "";
		try {
			Map<String, String> argsMap = new HashMap<String, String>();
			// Each argument is mapped to the one after it, so "-s a.xml -ns b.xml" gives -s→a.xml
			// and -ns→b.xml; argument order does not matter.
			for(int i = 0; i < args.length-1; i++){
				argsMap.put(args[i], args[i+1]);
			}
			
			shiplistFilePath = argsMap.get("-s");
			newShipListFilePath = argsMap.get("-ns");
			
			if(null == shiplistFilePath || null == newShipListFilePath) {
				printUsage();
				System.exit(1);
			}
						
			new ShipListPreprocessor().convertXmlForZos(shiplistFilePath, newShipListFilePath);
		
		} catch (IOException ioe) {
			System.err.println(ioe.getMessage());
			System.exit(1);
		} catch (XMLStreamException xmlException) {
			System.err.println(xmlException.getMessage());
			System.exit(1);
		} catch (Exception e) {
			// Any other exception prints only the usage line, not its cause.
			printUsage();
			System.exit(1);
		}
	}
	
	/**
	 * Single pass over the input that validates structure and builds the reorganised queues; it
	 * returns reOrgedEventQueue itself, and the generic stream stays in reOrgedGenericEventQueue.
	 */
	public Queue<XMLEvent> preScanXml4Convert(String oriXmlPath) throws XMLStreamException, IOException {
		FileInputStream oldShipListFileStream = null;
		try {
			oldShipListFileStream = new FileInputStream(oriXmlPath);
		} catch (FileNotFoundException e) {
			System.err.println("Shiplist pre-processing error: file not found " + oriXmlPath);
			System.exit(1);
		}
		nodeStateStack.clear();
		
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// External entities are not resolved while reading the shiplist.
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLEventReader shiplistEventReader = inputFactory.createXMLEventReader(oldShipListFileStream, ENCODING_CP037);
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		while (shiplistEventReader.hasNext()) {
		    XMLEvent shipListReaderEvent = shiplistEventReader.nextEvent();
			switch (shipListReaderEvent.getEventType()) {
		    case XMLStreamConstants.START_ELEMENT:
		        StartElement startElement = shipListReaderEvent.asStartElement();
		        String nodeName = startElement.getName().getLocalPart().trim();
		        // Case variants of known tags are mapped to their canonical names first, so
		        // validateNodeName and the stack only see canonical names.
		        nodeName = handleSimilarTag(nodeName);
		        validateNodeName(nodeName, oriXmlPath);
		        pushNode(nodeName);
		        
		        // The manifest start goes into both queues so each output file has its own root
		        // element.
		        if(MANIFEST_NODE.equalsIgnoreCase(nodeName)) {
		        	parentNodeIsManifest = true;
		        	reOrgedEventQueue.add(shipListReaderEvent);
		        	reOrgedGenericEventQueue.add(shipListReaderEvent);
		        	break;
		        }
		        
		        // The deleted start tag itself is not queued; it is re-added around the collected
		        // deleted containers when the manifest closes.
		        if(DELETE_ACTION_NODE.equalsIgnoreCase(nodeName)) {
		        	nestedInDeletedContainer = true;
		        	parentNodeIsManifest = false;
		        	if(null == deletedContainerStartElement) {
		        		deletedContainerStartElement = startElement;
		        	}
		        	break;
		        }
		        
		        // Inside deleted, generic containers still go to the generic queue and all other
		        // containers go to the deleted queue.
		        if(nestedInDeletedContainer) {
		        	if(CONTAINER_NODE.equalsIgnoreCase(nodeName)) {
		        		String containerType = getAttributeValue(startElement, CONTAINER_TYPE_KEY);
		        		if(CONTAINER_TYPE_GENERIC_VALUE.equalsIgnoreCase(containerType)) {
		        			nestedInGenericContainer = true;
		        			processStartContainerNode(reOrgedGenericEventQueue, startElement, processedGenericContainerDeployType, processedGenericContainerSet);
		        			break;
		        		} else  {
		        			processStartContainerNode(reOrgedDeletedEventQueue, startElement, processedDeletePdsDeployType, processedDeletedPdsSet);
		        			break;
		        		}
		        		
		        	} else if(RESOURCE_NODE.equalsIgnoreCase(nodeName)) {
		        		if(nestedInGenericContainer) {
			        		processStartMemberNode(startElement, reOrgedGenericEventQueue);
		        		} else {
		        			processStartMemberNode(startElement, reOrgedDeletedEventQueue);
		        		}
		        		
		        	} else if(PROPERTY_NODE.equalsIgnoreCase(nodeName)) {
		        		if(nestedInGenericContainer) {
		        			processStartProperties(startElement, processedGenericContainerPropertiesMap, reOrgedGenericEventQueue);
		        		} else {
		        			processStartProperties(startElement, processedDeletedPdsPropertiesMap, reOrgedDeletedEventQueue);
		        		}
		        		
		        	} else if(INPUTS_NODE.equalsIgnoreCase(nodeName) || INPUT_NODE.equalsIgnoreCase(nodeName)) {
		        		System.err.println("Shiplist pre-processing error: Inputs can't nested in <deleted> ");
		        		System.exit(1);
		        	}
		        	break;
		        }
		        
		        // Outside deleted, the same routing applies, with the added queue in place of the
		        // deleted queue.
		        if(CONTAINER_NODE.equalsIgnoreCase(nodeName)) {
		        	String containerType = getAttributeValue(startElement, CONTAINER_TYPE_KEY);
	        		if(CONTAINER_TYPE_GENERIC_VALUE.equalsIgnoreCase(containerType)) {
	        			nestedInGenericContainer = true;
	        			processStartContainerNode(reOrgedGenericEventQueue, startElement, processedGenericContainerDeployType, processedGenericContainerSet);
	        		} else {
	        			processStartContainerNode(reOrgedAddEventQueue, startElement, processedAddPdsDeployType, processedAddPdsSet);
	        		}
		        	
		        	
		        } else if(RESOURCE_NODE.equalsIgnoreCase(nodeName)) {
		        	if(nestedInGenericContainer) {
		        		processStartMemberNode(startElement, reOrgedGenericEventQueue);
		        	} else {
		        		processStartMemberNode(startElement, reOrgedAddEventQueue);
		        	}
		        	
		        } else if(PROPERTY_NODE.equalsIgnoreCase(nodeName)) {
		        	if(nestedInGenericContainer) {
		        		processStartProperties(startElement, processedGenericContainerPropertiesMap, reOrgedGenericEventQueue);
		        	} else {
		        		processStartProperties(startElement, processedAddPdsPrpertiesMap, reOrgedAddEventQueue);
		        	}
		        } else if(INPUTS_NODE.equalsIgnoreCase(nodeName)) {
		        	if(nestedInGenericContainer) {
		        		System.err.println("Shiplist pre-processing error: inputs tag can't nested in <generic> ");
		        		System.exit(1);
		        	}
		        	// Inputs and input events are stored only in inputsHashMap and never reach an
		        	// output queue.
		        	processStartInputs(startElement);
		        } else if(INPUT_NODE.equalsIgnoreCase(nodeName)) {
		        	if(nestedInGenericContainer) {
		        		System.err.println("Shiplist pre-processing error: input tag can't nested in <generic> ");
		        		System.exit(1);
		        	}
		        	processStartInput(startElement);
		        }
		        break;
		        
		    case XMLStreamConstants.END_ELEMENT:
		        EndElement endElement = shipListReaderEvent.asEndElement();
		        String endNodeName = endElement.getName().getLocalPart().trim();
		        endNodeName = handleSimilarTag(endNodeName);
		        validateNodeName(endNodeName, oriXmlPath);
		        popNode(endNodeName);

		        // With added containers A and B and deleted C, the main stream becomes manifest,
		        // A, B, deleted, C, /deleted, /manifest, whatever the order in the source.
		        if(MANIFEST_NODE.equalsIgnoreCase(endNodeName)) {
		        	reOrgedEventQueue.addAll(reOrgedAddEventQueue);
			        if(reOrgedDeletedEventQueue.size() > 0) {
			        	
			        	// The wrapper is written only when at least one non-generic container was
			        	// deleted.
			        	reOrgedEventQueue.add(deletedContainerStartElement);
			        	reOrgedEventQueue.addAll(reOrgedDeletedEventQueue);
			        	reOrgedEventQueue.add(deletedContainerEndElement);
		        	}
			        reOrgedEventQueue.add(endElement);
			        reOrgedGenericEventQueue.add(endElement);
			        
			        reOrgedAddEventQueue.clear();
			        reOrgedDeletedEventQueue.clear();
			        tempEventQueue.clear();
			        break;
		        }
		        
		        if(DELETE_ACTION_NODE.equalsIgnoreCase(endNodeName)) {
		        	nestedInDeletedContainer = false;
		        	parentNodeIsManifest = true;
		        	if(null == deletedContainerEndElement) {
		        		deletedContainerEndElement = endElement;
		        	}
			        
			        break;
		        } 
		        
		        if(nestedInDeletedContainer) {
		        	if(CONTAINER_NODE.equalsIgnoreCase(endNodeName)) {
		        		// The generic flag is cleared at container end, so the next container is
		        		// routed by its own type.
		        		if(nestedInGenericContainer) {
		        			processEndContainer(endElement, processedGenericContainerPropertiesMap, reOrgedGenericEventQueue);
		        			nestedInGenericContainer = false;
		        		} else {
		        			processEndContainer(endElement, processedDeletedPdsPropertiesMap, reOrgedDeletedEventQueue);
		        		}
		        		
		        	} else if(RESOURCE_NODE.equalsIgnoreCase(endNodeName)) {
		        		if(nestedInGenericContainer) {
		        			processEndMemberElement(endElement, reOrgedGenericEventQueue);
		        		} else {
		        			processEndMemberElement(endElement, reOrgedDeletedEventQueue);
		        		}
		        		
		        	} else if(PROPERTY_NODE.equalsIgnoreCase(endNodeName)) {
		        		if(nestedInGenericContainer) {
		        			processEndPropertyElement(endElement, reOrgedGenericEventQueue);
		        		} else {
		        			processEndPropertyElement(endElement, reOrgedDeletedEventQueue);
		        		}
		        	} else if(INPUTS_NODE.equalsIgnoreCase(endNodeName) || INPUT_NODE.equalsIgnoreCase(endNodeName)) {
		        		System.err.println("Shiplist pre-processing error: Inputs can't nested in <deleted> ");
		        		System.exit(1);
		        	}
		        	break;
		        }
		        
		        if(CONTAINER_NODE.equalsIgnoreCase(endNodeName)) {
		        	if(nestedInGenericContainer) {
		        		processEndContainer(endElement, processedGenericContainerPropertiesMap, reOrgedGenericEventQueue);
		        		nestedInGenericContainer = false;
		        	} else {
		        		processEndContainer(endElement, processedAddPdsPrpertiesMap, reOrgedAddEventQueue);
		        	}
		        	
		        } else if(RESOURCE_NODE.equalsIgnoreCase(endNodeName)) {
		        	if(nestedInGenericContainer) {
		        		processEndMemberElement(endElement, reOrgedGenericEventQueue);
		        	} else {
		        		processEndMemberElement(endElement, reOrgedAddEventQueue);
		        	}
		        	
		        } else if(PROPERTY_NODE.equalsIgnoreCase(endNodeName)) {
		        	if(nestedInGenericContainer) {
		        		processEndPropertyElement(endElement, reOrgedGenericEventQueue);
		        	} else {
		        		processEndPropertyElement(endElement, reOrgedAddEventQueue);
		        	}
		        } else if(INPUTS_NODE.equalsIgnoreCase(endNodeName)) {
		        	if(nestedInGenericContainer) {
		        		System.err.println("Shiplist pre-processing error: inputs tag can't nested in <generic> ");
		        		System.exit(1);
		        	}
		        	processEndInputs(endElement);
		        } else if(INPUT_NODE.equalsIgnoreCase(endNodeName)) {
		        	if(nestedInGenericContainer) {
		        		System.err.println("Shiplist pre-processing error: input tag can't nested in <generic> ");
		        		System.exit(1);
		        	}
		        	processEndInput(endElement);
		        } 
		        break;
		        
		    case XMLStreamConstants.START_DOCUMENT:
		    	StartDocument startDoc = (StartDocument) shipListReaderEvent;
		    	String encoding = startDoc.getCharacterEncodingScheme();
		    	// Only a warning: declarations ending in 037 or 1047, such as IBM037 or IBM-1047,
		    	// pass silently, and processing continues either way.
		    	if(null == encoding || (!encoding.endsWith(CP037) && !encoding.endsWith(IBM1047)) ) {
		    		System.out.println("Shiplist pre-processing warning: shiplist file " + oriXmlPath + " must be encoded in "
		    		        + "CP037 format.");
		    	}
		    	reOrgedEventQueue.add(shipListReaderEvent);
		    	// The generic stream gets a newly created start document instead of the source
		    	// one.
		    	reOrgedGenericEventQueue.add(eventFactory.createStartDocument());
		    	break;
		    default:
		    	break;
		    }
		}//end while
		oldShipListFileStream.close();
		return reOrgedEventQueue;
	}

	/**
	 * Records the raw resource name so later properties and inputs know they belong to a member,
	 * and queues the start tag unless the container is a repeat being held back.
	 */
	private void processStartMemberNode(StartElement startElement, LinkedList<XMLEvent> eventQueue) {
		currentProcessContainerMemberName = getAttributeValue(startElement, RESOURCE_NAME_PROPERTY);
		if(inAlreadyProcessedContainerSection) {
			tempEventQueue.add(startElement);
        } else {
        	eventQueue.add(startElement);
        }
	}

	/**
	 * Closes a container: a repeated occurrence is merged into the first if its properties
	 * matched, and a first occurrence just queues its end tag.
	 */
	private void processEndContainer(EndElement endElement, Map<String, Map<String, String>> processedContainerPropertyMap, LinkedList<XMLEvent> eventQueue) {
		// Restores the manifest-level flag only outside deleted, so properties after this
		// container are treated as container-level again.
		parentNodeIsManifest = !nestedInDeletedContainer;
		if(inAlreadyProcessedContainerSection) {
        	Map<String, String> parsedPdsPropertiesMap = processedContainerPropertyMap.get(currentProcessContainerName);
        	// Each property value was already matched one by one in processStartProperties, so
        	// equal counts mean the same set: first {X=1,Y=2} and repeat {X=1} give sizes 2 and 1
        	// and fail.
        	if((null == parsedPdsPropertiesMap && currentProcessContainerPropertiesMap.size() == 0) ||
        			parsedPdsPropertiesMap.size() == currentProcessContainerPropertiesMap.size()) {
        		//Merge Container
        		mergeEventQueue(eventQueue, tempEventQueue, currentProcessContainerName);
        	} else {
        		mergePropertiesFailed();
        	}
        	currentProcessContainerPropertiesMap.clear();
        	tempEventQueue.clear();
        	inAlreadyProcessedContainerSection = false;
        } else {
        	// The repeated occurrence's end tag is dropped because the first occurrence's end tag
        	// is already queued.
        	eventQueue.add(endElement);
        }
		currentProcessContainerName = null;
	}
	
	/**
	 * Reports a failed merge using currentProcessContainerName and exits with code 1.
	 */
	private void mergePropertiesFailed() {
		System.err.println("Shiplist pre-processing error: Failed to merge container '" + currentProcessContainerName + "'." +
				" Only containers with the same number of properties and same value for each property can be merged.");
		System.exit(1);	
	}

	private void processEndMemberElement(EndElement endElement, LinkedList<XMLEvent> eventQueue) {
		if(inAlreadyProcessedContainerSection) {
			tempEventQueue.add(endElement);
        } else {
        	eventQueue.add(endElement);
        }
		currentProcessContainerMemberName = null;
	}

	/**
	 * Manifest-level property end tags are never queued, and container-level end tags of a
	 * repeated container are dropped along with their start tags.
	 */
	private void processEndPropertyElement(EndElement endElement, LinkedList<XMLEvent> eventQueue) {
		if(!parentNodeIsManifest) {
			if(inAlreadyProcessedContainerSection) {
				if(null != currentProcessContainerMemberName && null != currentProcessContainerName) {
					tempEventQueue.add(endElement);
				}
	        } else {
	        	eventQueue.add(endElement);
	        }
        }
	}
	
	/**
	 * Routes a property start: manifest properties go to manifestPropertiesMap, and all others are
	 * upper-cased and recorded or checked against the container's first occurrence.
	 */
	private void processStartProperties(StartElement startElement, Map<String, Map<String, String>> processedPropertyMap, LinkedList<XMLEvent> reOrgEventQueue) {
		if(parentNodeIsManifest) {
			processManifestStartProperties(startElement);
		} else {
			// Names are upper-cased first, so a prefix such as "noload." is matched too.
			String noLoad = "NOLOAD.";
			String propertyName = getAttributeValue(startElement, PROPERTY_NAME_PROPERTY);
			propertyName = toUpperCase(propertyName);
			String propertyValue = getAttributeValue(startElement, PROPERTY_VALUE_PROPERTY);
			propertyValue = toUpperCase(propertyValue);
			if (propertyName.startsWith(noLoad)) {
				try {
					// Only the text after the prefix is passed to MetadataUtils.checkMetadataId;
					// any exception it throws ends processing.
					MetadataUtils.checkMetadataId(propertyName.substring(noLoad.length()));
				} catch (IllegalArgumentException e) {
					System.err.println("Shiplist pre-processing error: Failed to process NOLOAD property " + propertyName);
					// The message is reworded to speak of the NOLOAD property name instead of a
					// metadataId.
					System.err.println(e.getMessage().replace(" metadataId ", " NOLOAD property name "));
					System.exit(1);
				} catch (Exception e) {
					System.err.println("Shiplist pre-processing error: Failed to process NOLOAD property " + propertyName);
					System.err.println(e.getMessage().replace(" metadataId ", " NOLOAD property name "));
					e.printStackTrace();
					System.exit(1);
				}
			}
			// In a repeated container, container-level properties are compared, not queued,
			// because the first occurrence's property tags are already in the queue.
			if(inAlreadyProcessedContainerSection) {
				if(null == currentProcessContainerMemberName && null != currentProcessContainerName) {			
					Map<String, String> parsedPdsPropertiesMap = processedPropertyMap.get(currentProcessContainerName);
					if(null != parsedPdsPropertiesMap) {
						String oldPropertyValue = parsedPdsPropertiesMap.get(propertyName);
						// Values match when equal ignoring case, or when both are absent.
						if((null != propertyValue && propertyValue.equalsIgnoreCase(oldPropertyValue)) || propertyValue == oldPropertyValue) {
							// The same property twice in one repeated occurrence is rejected.
							if(currentProcessContainerPropertiesMap.containsKey(propertyName)) {
								//Duplicated properties
								mergePropertiesFailed();
							} else {
								currentProcessContainerPropertiesMap.put(propertyName, propertyValue);
							}
						} else {
							mergePropertiesFailed();
						}
					} else {
						// A repeat that has properties cannot merge with a first occurrence that
						// had none.
						mergePropertiesFailed();
					}
				} else if(null != currentProcessContainerMemberName && null != currentProcessContainerName) {
					// Resource-level properties of a repeated container travel with its members in
					// tempEventQueue.
					tempEventQueue.add(startElement);
				} 
	        } else {
	        	// For a first occurrence, container-level properties are recorded for later
	        	// merges, and a duplicate name within it fails.
	        	if(null == currentProcessContainerMemberName && null != currentProcessContainerName) {	
	        		Map<String, String> pdsPropertiesMap = processedPropertyMap.get(currentProcessContainerName);
					if(null == pdsPropertiesMap) {
						pdsPropertiesMap = new HashMap<String, String>();
						pdsPropertiesMap.put(propertyName, propertyValue);
						processedPropertyMap.put(currentProcessContainerName, pdsPropertiesMap);
					} else {
						if(pdsPropertiesMap.containsKey(propertyName)) {
							mergePropertiesFailed();
						} else {
							pdsPropertiesMap.put(propertyName, propertyValue);
						}
					}
	        	}
	        	// Every non-manifest property of a first occurrence is queued, whether
	        	// container-level or resource-level.
	        	reOrgEventQueue.add(startElement);
	        }
		}			
	}

	/**
	 * Opens or reopens the inputs block for the current container or member, so repeated inputs
	 * with the same URL become one block.
	 */
	private void processStartInputs(StartElement startElement) {
		LinkedList<XMLEvent> inputsEvents = inputsHashMap.get(getCurrentInputNodeKey());
		if(null != inputsEvents) {
        	// The first event in the list is the earlier inputs start tag, which holds the URL to
        	// compare.
        	StartElement oldInutsStartElement = (StartElement) inputsEvents.peek();
        	String oldInputUrl = getAttributeValue(oldInutsStartElement, INPUTS_URL_PROPERTY);
        	String newInputUrl = getAttributeValue(startElement, INPUTS_URL_PROPERTY);

        	if(oldInputUrl.equalsIgnoreCase(newInputUrl)) {
        		// Removes the earlier inputs end tag so the new input children append into the
        		// same block; the new end tag closes it later.
        		inputsEvents.pollLast();
        	} else {
        		System.err.println("Shiplist pre-processing error: Failed to merge inputs in " + currentProcessContainerName + ".");
        		System.exit(1);
        	}
        } else {
        	inputsEvents = new LinkedList<XMLEvent>();
        	inputsEvents.add(startElement);
        	inputsHashMap.put(getCurrentInputNodeKey(), inputsEvents);
        }
	}

	/**
	 * Closes the block that processStartInputs created or reopened under the same key.
	 */
	private void processEndInputs(EndElement endElement) {
		LinkedList<XMLEvent> inputsEvents = inputsHashMap.get(getCurrentInputNodeKey());
    	inputsEvents.add(endElement);
	}
	
	/**
	 * Requires a non-empty name and rejects a name already used under the same key, then appends
	 * the start tag to that key's inputs block.
	 */
	private void processStartInput(StartElement startElement) {
		String inputName = getAttributeValue(startElement, INPUT_NAME_PROPERTY);
		if(null == inputName || inputName.length() < 1) {
        	System.err.println("Shiplist pre-processing error: name attribute required in " + currentProcessContainerName + ".");
        	System.exit(1);
        }
		Set<String>resourceInputs = resourceInputsMap.get(getCurrentInputNodeKey());
		if (null == resourceInputs) {
			resourceInputs = new HashSet<String>();
			resourceInputs.add(inputName);
			resourceInputsMap.put(getCurrentInputNodeKey(), resourceInputs);
		} else {
			if (resourceInputs.contains(inputName)) {
				System.err.println("Shiplist pre-processing error: Input '" + inputName + "' duplicated in container " + currentProcessContainerName + ".");
	        	System.exit(1);
			} else {
				resourceInputs.add(inputName);
			}
		}
		LinkedList<XMLEvent> inputsEvents = inputsHashMap.get(getCurrentInputNodeKey());
    	inputsEvents.add(startElement);
	}

	/**
	 * Container "MY.PDS" with member "MEM1" gives "MY.PDS" + File.separator + "MEM1"; without a
	 * member the key is just the container name.
	 */
	private String getCurrentInputNodeKey() {
		String currentProcessInputsNodeKey = currentProcessContainerName;
		if(null != currentProcessContainerMemberName) {
			currentProcessInputsNodeKey = currentProcessContainerName + File.separator + currentProcessContainerMemberName;
		}
		return currentProcessInputsNodeKey;
	}

	private void processEndInput(EndElement endElement) {
		LinkedList<XMLEvent> inputsEvents = inputsHashMap.get(getCurrentInputNodeKey());
    	inputsEvents.add(endElement);
	}

	/**
	 * Manifest properties may repeat with an identical value (case-sensitive), which is ignored; a
	 * different value fails the merge.
	 */
	private void processManifestStartProperties(StartElement startElement) {
		String propertyName = getAttributeValue(startElement, PROPERTY_NAME_PROPERTY);
		String propertyValue = getAttributeValue(startElement, PROPERTY_VALUE_PROPERTY);
		if(manifestPropertiesMap.containsKey(propertyName)) {
			if(manifestPropertiesMap.get(propertyName).equals(propertyValue)) {
				//Duplicated properties, don't need to merge
			} else {
				//Duplicated properties, different value
				currentProcessContainerName = "Manifest";
				mergePropertiesFailed();
			}
		} else {
			manifestPropertiesMap.put(propertyName, propertyValue);
		}
	}

	/**
	 * Records a container start: sequential containers pass straight through, and others are
	 * upper-cased, checked for rootDir and deployType, and either queued or marked as a repeat.
	 */
	private void processStartContainerNode(LinkedList<XMLEvent> eventQueue, StartElement startElement,
			Map<String, String> deployTypeMap, Set<String> processedContainerSet) {
		parentNodeIsManifest = false;
		String containerType = getAttributeValue(startElement, CONTAINER_TYPE_KEY);
		// Sequential names are neither upper-cased nor de-duplicated here, so repeated sequential
		// containers are caught in the writing pass instead.
		if(CONTAINER_TYPE_SEQUENTIAL_VALUE.equalsIgnoreCase(containerType)) {
    		currentProcessContainerName = getAttributeValue(startElement, CONTAINER_NAME_PROPERTY); 
    		eventQueue.add(startElement);
    	} else {
    		currentProcessContainerName = getAttributeValue(startElement, CONTAINER_NAME_PROPERTY); 
        	currentProcessContainerName = toUpperCase(currentProcessContainerName);
        	if(CONTAINER_TYPE_USS_DIRECTORY.equalsIgnoreCase(containerType)) {
        		String rootAttribute = getAttributeValue(startElement, CONTAINER_USS_ROOT_PROPERTY);
        		// A directory container without a rootDir attribute ends processing.
        		if(null == rootAttribute) {
        			System.err.println("Shiplist pre-processing error: Empty root directory for " + currentProcessContainerName);
        			System.exit(1);
        		}
        		String processedFolderRoot = processedUSSNameRootDirectoryMap.get(currentProcessContainerName);
        		if (null == processedFolderRoot) {
        			processedUSSNameRootDirectoryMap.put(currentProcessContainerName, rootAttribute);
        		} else if (!processedFolderRoot.equalsIgnoreCase(rootAttribute)) {
        			System.err.println("Shiplist pre-processing error: Failed to merge container " + currentProcessContainerName + ". Different root directory.");
        			System.exit(1);
        		}
        	}
        	
        	if (processedContainerSet.contains(currentProcessContainerName)) {
	        	//Pds container name duplicated in the same list
	        	String deployType = getAttributeValue(startElement, CONTAINER_DEPLOY_TYPE_KEY);
	        	String oldPdsDeployType = deployTypeMap.get(currentProcessContainerName);
	        	// Stored deploy types are upper-cased, so this compares ignoring case; two absent
	        	// deploy types also match.
	        	if(null != deployType && deployType.equalsIgnoreCase(oldPdsDeployType) || deployType == oldPdsDeployType) {
	        		//Pds container properties merge won't happen here, it will process till end container
	        		inAlreadyProcessedContainerSection = true;
	        	} else {
	        		//Display error info and exit
	        		System.err.println("Shiplist pre-processing error: Failed to merge container '" + currentProcessContainerName + "'." +
	        				" Different deployTypes.");
	        		System.exit(1);
	        	}
	        } else {
	        	// A first occurrence is queued and its upper-cased deploy type stored for
	        	// comparison with later occurrences.
	        	processedContainerSet.add(currentProcessContainerName);
	        	String deployType = getAttributeValue(startElement, CONTAINER_DEPLOY_TYPE_KEY);
	        	deployType = toUpperCase(deployType);
	        	deployTypeMap.put(currentProcessContainerName, deployType);
	        	eventQueue.add(startElement);
	        }
    	}
		
		// The flags follow the type attribute ignoring case; other type values set no flag.
		if(CONTAINER_TYPE_GENERIC_VALUE.equalsIgnoreCase(containerType)) {
	    	withGeneric = true;
	    } else if(CONTAINER_TYPE_SEQUENTIAL_VALUE.equalsIgnoreCase(containerType) || CONTAINER_TYPE_PDS_VALUE.equalsIgnoreCase(containerType)){
	    	withDataset = true;
	    } else if(CONTAINER_TYPE_USS_DIRECTORY.equalsIgnoreCase(containerType)) {
	    	withUSSFile = true;
	    }
	}
	
	/**
	 * Splices held events into eventQueue just after the first container start whose name matches
	 * pdsName ignoring case, ahead of that container's existing children.
	 */
	private void mergeEventQueue(LinkedList<XMLEvent> eventQueue, LinkedList<XMLEvent> eventQueue2Merge, String pdsName) {
		if(null == eventQueue || null == eventQueue2Merge) {
			return;
		}
		XMLEvent tmpEvent = null;
		Iterator<XMLEvent> it = eventQueue.iterator();
		int position2Insert = -1;
		while(it.hasNext()) {
			tmpEvent = it.next();
			if(tmpEvent.getEventType() != XMLStreamConstants.START_ELEMENT) {
				continue;
			}
			StartElement startElement = tmpEvent.asStartElement();
			String nodeName = startElement.getName().getLocalPart().trim();
	        nodeName = handleSimilarTag(nodeName);
	      
			if(!CONTAINER_NODE.equalsIgnoreCase(nodeName)) {
				continue;
			}
			
			String currentEventPdsName = getAttributeValue(startElement, CONTAINER_NAME_PROPERTY);
			if(pdsName.equalsIgnoreCase(currentEventPdsName)) {
				position2Insert = eventQueue.indexOf(tmpEvent);
				break;
			}
		}
		// With no matching container start the held events are not inserted anywhere.
		if(position2Insert != -1) {
			position2Insert++;
			// Queue [A, R1, /R1, /A] with held [R2, /R2] becomes [A, R2, /R2, R1, /R1, /A].
			eventQueue.addAll(position2Insert, eventQueue2Merge);
		}
	}

	/**
	 * Entry point for a conversion: scans the input, writes the dataset/USS list to newFilePath
	 * and the generic list to newFilePath + ".GENERIC", and creates the marker files.
	 */
	public void convertXmlForZos(String oriXmlPath, String newFilePath) throws XMLStreamException, IOException {
		nodeStateStack.clear(); 

	    reOrgedGenericEventQueue.clear();
	    
		String genericFilePath = newFilePath + ShipListPreprocessor.GENERIC_FILE_SUFFIX;
		Queue<XMLEvent> mvsAndUssEventStreamQueue = preScanXml4Convert(oriXmlPath);
		// A list with no sequential, PDS, directory or GENERIC container ends processing.
		if(!withDataset && !withGeneric && !withUSSFile) {
			System.err.println("Shiplist content can't be empty.");
			System.exit(1);
		}
		
		// A list with only directories still writes the main file at newFilePath.
		if (withDataset || withUSSFile) {
			processShiplist(newFilePath, mvsAndUssEventStreamQueue);
		}
		
		if (withGeneric) {
			processShiplist(genericFilePath, reOrgedGenericEventQueue);
		}
					    		
		if(withDataset) {
			// createNewFile leaves an existing file untouched.
			new  File(newFilePath + MVS_INCLUDED_FILE_SUFFIX).createNewFile();
	    }
		
		if (withUSSFile) {
			new  File(newFilePath + USS_INCLUDED_FILE_SUFFIX).createNewFile();
		}
		
	}

	/**
	 * Writes one scanned queue to a file, draining the queue and applying the writing-pass checks
	 * and indentation.
	 */
	private void processShiplist(String newFilePath, Queue<XMLEvent> scannedEventStreamQueue)
			throws IOException, XMLStreamException {
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();		
	    XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	    // The FileWriter uses the platform default charset.
	    Writer outputFileWriter = new FileWriter(newFilePath);
	    XMLEventWriter outputFileEventWriter = outputFactory.createXMLEventWriter(outputFileWriter);
	    
		// One newline event is reused for every line break.
		XMLEvent newLineEvent = eventFactory.createCharacters("\n");
		
		// Two tabs is the level for container-level properties; resource starts raise it to three
		// and resource ends restore two.
		int currentPropertyIndentLevel = 2;
		
		while(null != scannedEventStreamQueue.peek()) {				
			XMLEvent shipListReaderEvent = scannedEventStreamQueue.poll();
				
			if(shipListReaderEvent.getEventType() == XMLStreamConstants.START_DOCUMENT) {
				//Start document is written unchanged
				outputFileEventWriter.add(shipListReaderEvent);
				continue;
			}
			
			// All source text is dropped, so original whitespace is replaced by the generated
			// layout and element text content is not carried over.
			if(shipListReaderEvent.getEventType() == XMLStreamConstants.CHARACTERS 
					|| shipListReaderEvent.getEventType() == XMLStreamConstants.COMMENT
					|| shipListReaderEvent.getEventType() == XMLStreamConstants.CDATA){
				continue;
			}
				
			String nodeName = ""; 
			
			switch (shipListReaderEvent.getEventType()) {
			    case XMLStreamConstants.START_ELEMENT:
			    	// Every start tag begins a new line, the manifest included, which gets no tab.
			    	outputFileEventWriter.add(newLineEvent);
			        StartElement oriStartElement = shipListReaderEvent.asStartElement();
			        nodeName = oriStartElement.getName().getLocalPart().trim();
			        nodeName = handleSimilarTag(nodeName);
			        pushNode(nodeName);
			        
			        // Container and resource tags are replaced by rebuilt copies; other elements
			        // are written as read.
			        shipListReaderEvent = handleStartElementNode(eventFactory, shipListReaderEvent, nodeName,
							oriStartElement);
			        
			        currentPropertyIndentLevel = printIndentByNodeName(eventFactory, outputFileEventWriter,
							currentPropertyIndentLevel, shipListReaderEvent, nodeName, true);
			        // Set after indenting, so the deleted tag itself stays at one tab and its
			        // children get one extra.
			        if(nodeName.equalsIgnoreCase(DELETE_ACTION_NODE)) {
			        	handlingDeletedArtifact = true;
			        }
			        break;
			    case XMLStreamConstants.END_ELEMENT:
			        EndElement endElement = shipListReaderEvent.asEndElement();
			        nodeName = endElement.getName().getLocalPart().trim();
			        nodeName = handleSimilarTag(nodeName);
			        popNode(nodeName);

			        // Property and input end tags stay on the start tag's line, so empty elements
			        // read as one line.
			        if(!nodeName.equalsIgnoreCase(PROPERTY_NODE) && !nodeName.equalsIgnoreCase(INPUT_NODE)) {
			        	outputFileEventWriter.add(newLineEvent);
			        }
			        
			        currentPropertyIndentLevel = printIndentByNodeName(eventFactory, outputFileEventWriter, currentPropertyIndentLevel,
							shipListReaderEvent, nodeName, false);
			        
			        if(nodeName.equalsIgnoreCase(DELETE_ACTION_NODE)) {
			        	handlingDeletedArtifact = false;
			        }
			        
			        // Clearing the container state here keeps the directory and member checks from
			        // reaching into the next container.
			        if(CONTAINER_NODE.equalsIgnoreCase(nodeName)) {
			        	currentContainerName = null;
			        	handlingUssFile = false;
			        }
			        break;
			    default:
			    	break;
		    }
			// The event is written after the newline and tabs produced for it.
			outputFileEventWriter.add(shipListReaderEvent);
		}
		outputFileEventWriter.close();
		outputFileWriter.close();
	}

	/**
	 * Runs the writing-pass duplicate checks for container and resource starts and returns a
	 * rebuilt start tag; other events are returned unchanged.
	 */
	private XMLEvent handleStartElementNode(XMLEventFactory eventFactory, XMLEvent shipListReaderEvent,
			String nodeName, StartElement oriStartElement) {
		if (nodeName.equalsIgnoreCase(CONTAINER_NODE) || nodeName.equalsIgnoreCase(RESOURCE_NODE)) {
			if(nodeName.equalsIgnoreCase(CONTAINER_NODE)) {
				String containerName = getAttributeValue(oriStartElement, CONTAINER_NAME_PROPERTY);
				//check duplicated container name
				String containerType = getAttributeValue(oriStartElement, CONTAINER_TYPE_KEY);
				if(CONTAINER_TYPE_USS_DIRECTORY.equalsIgnoreCase(containerType)) {
					handlingUssFile = true;
				}
				// Inside deleted, directory container names may not contain '*'.
				if(handlingDeletedArtifact && handlingUssFile && null != containerName &&  containerName.contains("*")) {
					System.err.println("Shiplist pre-processing error: Deleted container names must not contain '*' " + containerName + ".");
					System.exit(1);
				}
								
				if(CONTAINER_TYPE_SEQUENTIAL_VALUE.equalsIgnoreCase(containerType)) {
					// A sequential name may appear only once and may not match any PDS or
					// directory name seen in either section.
					if (processSequentialDsContainerSet.contains(containerName)) {
						//Duplicated sequential containers have been processed
						System.err.println("Shiplist pre-processing error: duplicated sequential container " + containerName);
						System.exit(1);
					} else if(processedDeleteContainerSet.contains(containerName)){
						//Sequential container duplicated with PDS container in delete section
						System.err.println("Shiplist pre-processing error: " + containerName + " was used in deleted pds section.");
						System.exit(1);
					} else if (proccessedContainerSet.contains(containerName)) {
						//Sequential container duplicated with PDS container
						System.err.println("Shiplist pre-processing error: " + containerName + " was used in pds section.");
						System.exit(1);	
					} else {
						processSequentialDsContainerSet.add(containerName);
					}
				} else {
					if(processSequentialDsContainerSet.contains(containerName)) {
						//PDS container same as sequential dataset
						System.err.println("Shiplist pre-processing error: " + containerName + " was used for sequential dataset.");
						System.exit(1);	
					} else if(handlingDeletedArtifact){
						if(processedDeleteContainerSet.contains(containerName)) {
							System.err.println("Shiplist pre-processing error: duplicated container " + containerName + "in deleted section");
							System.exit(1);
						} else {
							processedDeleteContainerSet.add(containerName);
						}
					} else if (proccessedContainerSet.contains(containerName)) {
						System.err.println("Shiplist pre-processing error: duplicated container " + containerName);
						System.exit(1);
					}  else {
						proccessedContainerSet.add(containerName);
					}
					// Upper-cased so that resource duplicates are grouped by container name
					// ignoring case.
					currentContainerName = containerName.toUpperCase();
				}
			} else if(RESOURCE_NODE.equalsIgnoreCase(nodeName)) {
				// Upper-cased before the checks, so "mem1" and "MEM1" count as duplicates.
				String resourceName = getAttributeValue(oriStartElement, RESOURCE_NAME_PROPERTY);
				if(null != resourceName) {
					resourceName = resourceName.toUpperCase();
				}
				// Inside deleted directory containers, resource names may contain neither '*' nor
				// '/'.
				if(handlingDeletedArtifact && handlingUssFile && null != resourceName && (resourceName.contains("*") || resourceName.contains("/"))) {
					System.err.println("Shiplist pre-processing error: Deleted resource names must not contain '*' or '/' " + resourceName + ".");
					System.exit(1);
				}
				
				if(null != currentContainerName) {
					Set<String> usedMembersOfCurrentContainer = processedContainerMemberMap.get(currentContainerName);
					if(null == usedMembersOfCurrentContainer) {
						usedMembersOfCurrentContainer = new HashSet<String>();
						processedContainerMemberMap.put(currentContainerName, usedMembersOfCurrentContainer);
					}
					if(!usedMembersOfCurrentContainer.contains(resourceName)) {
						usedMembersOfCurrentContainer.add(resourceName);
					} else {
						System.err.println("Shiplist pre-processing error: duplicated member '" + resourceName + "' of " + currentContainerName);
						System.exit(1);	
					}
				}
			} 

			// Rebuilt with a plain QName of the canonical tag name, so any prefix or namespace is
			// dropped and the attributes are reordered.
			StartElement startElement = eventFactory.createStartElement(new QName(nodeName), 
					getAttributesIterator(oriStartElement, eventFactory), null);
			shipListReaderEvent = startElement;
		}
		return shipListReaderEvent;
	}

	/**
	 * Writes the tabs for one tag and returns the property indent level to carry forward; with
	 * baseIndent 1 inside deleted, a container gets 2 tabs, a resource 3, and its properties 4.
	 */
	private int printIndentByNodeName(XMLEventFactory eventFactory, XMLEventWriter outputFileEventWriter,
			int currentPropertyIndentLevel, XMLEvent shipListReaderEvent, String nodeName, boolean startElement)
			throws XMLStreamException {
		// Known names are never empty, so this guard only skips an empty name.
		if(nodeName.length() > 0) {
			//Extra indent level for nodes inside the deleted section
			int baseIndent = 0;
			if(handlingDeletedArtifact) {
				baseIndent  = 1;
			}
			
			if(nodeName.equalsIgnoreCase(DELETE_ACTION_NODE)) {
				printTabIndent(outputFileEventWriter, eventFactory, 1);
				
			} else if(nodeName.equalsIgnoreCase(CONTAINER_NODE)) {
				printTabIndent(outputFileEventWriter, eventFactory, 1+baseIndent);
				
			} else if(nodeName.equalsIgnoreCase(RESOURCE_NODE)) {
				printTabIndent(outputFileEventWriter, eventFactory, 2+baseIndent);
				if(shipListReaderEvent.getEventType() == XMLEvent.START_ELEMENT) {
					//indent Level 3 for properties inside resource node
					currentPropertyIndentLevel = 3;
				} else { 
					currentPropertyIndentLevel = 2;
				}
				
			} else if((nodeName.equalsIgnoreCase(PROPERTY_NODE) || nodeName.equalsIgnoreCase(INPUTS_NODE) 
					|| nodeName.equalsIgnoreCase(INPUT_NODE))
					&& startElement) {
				// Only start tags of property, inputs and input are indented, because their end
				// tags are either on the same line or follow a newline without tabs.
				printTabIndent(outputFileEventWriter, eventFactory, currentPropertyIndentLevel+baseIndent);
			}
		}
		return currentPropertyIndentLevel;
	}

	private void printTabIndent(XMLEventWriter ew, XMLEventFactory xef, int tabNumber) throws XMLStreamException {		
		for(int i=0; i < tabNumber; i++) {
			ew.add(xef.createCharacters("\t"));
		}
	}

	/**
	 * Returns the trimmed value of the first attribute whose local name matches ignoring case, or
	 * null when none does.
	 */
	private String getAttributeValue(StartElement startElement, String attributeName) {
		if(null == startElement || null == attributeName) {
			return null;
		}
		Iterator<Attribute> it = startElement.getAttributes();
		while(it.hasNext()) {
			Attribute attr = it.next();
			if(attr.getName().getLocalPart().trim().equalsIgnoreCase(attributeName)) {
				String value = attr.getValue();
				if(null != value) {
					return value.trim();
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds the attribute list for a rebuilt tag: TYPE="pds" Name=" A " extra="x" becomes
	 * name="A" type="PDS" extra="x".
	 */
	private Iterator<Attribute> getAttributesIterator(StartElement oldElement, XMLEventFactory xef) {
		List<Attribute> attributeList = new ArrayList<Attribute>();
		for(int i=0; i < Attribute_Order_Arr.length; i++) {
			String attrValue = getAttributeValue(oldElement, Attribute_Order_Arr[i]);
			if(null == attrValue) {
				continue;
			}
			// Compared by reference against the constant taken from the same array.
			if(Attribute_Order_Arr[i] == CONTAINER_TYPE_KEY) {
				//Normalize the case of known container types
				if(CONTAINER_TYPE_SEQUENTIAL_VALUE.equalsIgnoreCase(attrValue)) {
					attrValue = CONTAINER_TYPE_SEQUENTIAL_VALUE;
				} else if(CONTAINER_TYPE_PDS_VALUE.equalsIgnoreCase(attrValue)) {
					attrValue = CONTAINER_TYPE_PDS_VALUE;
				} else if(CONTAINER_TYPE_GENERIC_VALUE.equalsIgnoreCase(attrValue)) {
					attrValue = CONTAINER_TYPE_GENERIC_VALUE;
				} else if(CONTAINER_TYPE_USS_DIRECTORY.equalsIgnoreCase(attrValue)) {
					attrValue = CONTAINER_TYPE_USS_DIRECTORY;
				}
			}

			attributeList.add(xef.createAttribute(Attribute_Order_Arr[i], attrValue));
		}
		
		// Unknown attributes follow in source order under their local names, with values left
		// untrimmed.
		Iterator<Attribute> it = oldElement.getAttributes();
		while(it.hasNext()) {
			Attribute attr = it.next();
			if(isUnknownAttribute(attr)) {
				attributeList.add(xef.createAttribute(attr.getName().getLocalPart(), attr.getValue()));
			}
		}		
		return attributeList.iterator();
	}
	
	/**
	 * A name counts as known when it matches any entry of Attribute_Order_Arr ignoring case and
	 * surrounding spaces.
	 */
	private boolean isUnknownAttribute(Attribute attr) {
		for(int i=0; i<Attribute_Order_Arr.length; i++) {
			if(Attribute_Order_Arr[i].equalsIgnoreCase(attr.getName().getLocalPart().trim())){
				return false;
			}
		}
		return true;
	}

	/**
	 * Exact comparison is enough because handleSimilarTag has already mapped case variants to
	 * canonical names.
	 */
	private void validateNodeName(String nodeName, String shiplistFileName) {
		if(!nodeName.equals(MANIFEST_NODE) && !nodeName.equals(DELETE_ACTION_NODE) && !nodeName.equals(CONTAINER_NODE)
			&& !nodeName.equals(RESOURCE_NODE) && !nodeName.equals(PROPERTY_NODE) && !nodeName.equals(INPUTS_NODE) 
			&& !nodeName.equals(INPUT_NODE)) {
			System.err.println("Shiplist pre-processing error: unknown element " + nodeName);
			System.exit(1);
		}
	}
	
	/**
	 * Returns the canonical spelling of a known tag matched ignoring case, or the name unchanged.
	 */
	private String handleSimilarTag(String nodeName) {
		String retNodeName = nodeName ;
		if(nodeName.equalsIgnoreCase(CONTAINER_NODE)) {
			retNodeName = CONTAINER_NODE;
		} else if(nodeName.equalsIgnoreCase(RESOURCE_NODE)) {
			retNodeName = RESOURCE_NODE;
		} else if(nodeName.equalsIgnoreCase(PROPERTY_NODE)) {
			retNodeName = PROPERTY_NODE;
		} else if(nodeName.equalsIgnoreCase(MANIFEST_NODE)) {
			retNodeName = MANIFEST_NODE;
		} else if(nodeName.equalsIgnoreCase(DELETE_ACTION_NODE)) {
			retNodeName = DELETE_ACTION_NODE;
		} else if(nodeName.equalsIgnoreCase(INPUTS_NODE)) {
			retNodeName = INPUTS_NODE;
		} else if(nodeName.equalsIgnoreCase(INPUT_NODE)) {
			retNodeName = INPUT_NODE;
		}
		return retNodeName;
	}
	
	/**
	 * Pushes a canonical tag after checking its allowed parent; manifest is pushed without a
	 * parent check.
	 */
	private void pushNode(String nodeName) {
		if(nodeName.equals(MANIFEST_NODE)) {
			nodeStateStack.push(nodeName);
		} else if(nodeName.equals(DELETE_ACTION_NODE)) {//deleted
			pushActionNode(nodeName);
		} else if(nodeName.equals(CONTAINER_NODE)){//container
			pushContainerNode(nodeName);
		} else if(nodeName.equals(RESOURCE_NODE)) {//resource
			pushResourceNode(nodeName);
		} else if(nodeName.equals(PROPERTY_NODE)) {//property
			pushPropertyNode(nodeName);			
		} else if(nodeName.equals(INPUTS_NODE)) {
			pushInputsNode(nodeName);
		} else if(nodeName.equals(INPUT_NODE)) {
			pushInputNode(nodeName);
		}
	}

	/**
	 * A deleted section must sit directly under the manifest.
	 */
	private void pushActionNode(String nodeName) {
		String topNodeName = nodeStateStack.peek();
		if(topNodeName.equals(MANIFEST_NODE)) {
			nodeStateStack.push(nodeName);
		} else {
			errorNestedTag(nodeName, topNodeName);
		}
	}

	/**
	 * Containers may sit under the manifest or under deleted.
	 */
	private void pushContainerNode(String nodeName) {
		String topNodeName = nodeStateStack.peek();
		if(topNodeName.equals(MANIFEST_NODE) || topNodeName.equals(DELETE_ACTION_NODE)) {
			nodeStateStack.push(nodeName);
		} else {
			errorNestedTag(nodeName, topNodeName);
		}
	}

	/**
	 * Resources must sit directly inside a container.
	 */
	private void pushResourceNode(String nodeName) {
		String topNodeName = nodeStateStack.peek();
		if(topNodeName.equals(CONTAINER_NODE)) {
			nodeStateStack.push(nodeName);
		} else {
			errorNestedTag(nodeName, topNodeName);
		}
	}

	/**
	 * Properties may sit under a container, a resource or the manifest, but not directly under
	 * deleted.
	 */
	private void pushPropertyNode(String nodeName) {
		String topNodeName = nodeStateStack.peek();
		if(topNodeName.equals(CONTAINER_NODE) || topNodeName.equals(RESOURCE_NODE) || topNodeName.equals(MANIFEST_NODE)) {
			nodeStateStack.push(nodeName);
		} else {
			errorNestedTag(nodeName, topNodeName);
		}
	}

	/**
	 * Inputs may sit under a container or a resource.
	 */
	private void pushInputsNode(String nodeName) {
		String topNodeName = nodeStateStack.peek();
		if(topNodeName.equals(CONTAINER_NODE) || topNodeName.equals(RESOURCE_NODE)) {
			nodeStateStack.push(nodeName);
		} else {
			errorNestedTag(nodeName, topNodeName);
		}		
	}
	
	/**
	 * An input must sit directly inside inputs.
	 */
	private void pushInputNode(String nodeName) {
		String topNodeName = nodeStateStack.peek();
		if(topNodeName.equals(INPUTS_NODE)) {
			nodeStateStack.push(nodeName);
		} else {
			errorNestedTag(nodeName, topNodeName);
		}		
	}

	private void errorNestedTag(String nestedTag, String parentTag) {
		printErrorTagNestedInfo(nestedTag, parentTag);
		System.exit(1);
	}

	private void printErrorTagNestedInfo(String nestedTag, String parentTag) {
		System.err.println("Shiplist pre-processing error: " + nestedTag + " tag is not a valid child of " + parentTag + " tag");
	}
	
	/**
	 * An end tag must close the most recently opened element; anything else ends processing.
	 */
	private void popNode(String nodeName) {
		if(nodeStateStack.peek().equals(nodeName)) {
			nodeStateStack.pop();
		} else {
			System.err.println("Shiplist pre-processing error: end tag " + nodeName + " does " +
					"not match start tag " + nodeStateStack.peek());
			System.exit(1);
	    }
	}
		
	/**
	 * Upper-cases a string and passes null through unchanged.
	 */
	private String toUpperCase(String str){
		String afterConvert = null;
		if(null != str) {
			afterConvert = str.toUpperCase();
		}
		return afterConvert;
	}
	
	private static void printUsage() {
		System.err.println("java -jar slpp.jar -s <shiplistFilePath> -ns <newShipListFilePath>");
	}
}
