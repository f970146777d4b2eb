/*
 * Copies packageManifest.xml event by event with StAX into packageManifest_hashed.xml, and adds
 * properties to each resource inside an added PDS container: a SHA-256 hash, or module bound and
 * size from the native BinderInfo call when the record format is U. Containers whose type is
 * neither PDS nor sequential are left out of the copy, and events inside a deleted section are
 * copied unchanged. The instance fields track the current container, resource and section and
 * whether the current event has already been written, so each run needs a fresh instance.
 * formatXML then reparses the hashed file, marks the manifest as MANIFEST_LIST and writes it
 * indented over packageManifest.xml. Most failures end the process with exit code 8.
 */
package com.ibm.urbancode.zos.deploytoolkit;

import com.ibm.jzos.CatalogSearch;
import com.ibm.jzos.CatalogSearchField;
import com.ibm.jzos.DSCB;
import com.ibm.jzos.Format1DSCB;
import com.ibm.jzos.Format8DSCB;
import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZUtil;
import com.ibm.teamz.build.binder.jni.BinderInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HashBinderProcessor {
	
    /**
     * Exit code passed to System.exit for every fatal failure in this class.
     */
    private static final int ERR_REC = 8;
    private BinderInfo binderInfo = new BinderInfo();
    private DatasetHashCalculator hashCalc = new DatasetHashCalculator();
    private static final Logger log = Logger.getLogger(HashBinderProcessor.class);
    private static final String PACKAGE_MANIFESTFILE_NAME = "packageManifest.xml";
    private static final String HASHED_PACKAGE_MANIFESTFILE_NAME = "packageManifest_hashed.xml";
    private static final String ENCODING_CP037 = "CP037";
    private static final String ENCODING_1047 = "IBM-1047";
    private static final String tempCFileName = "tempc.log";
    private static final String MANIFEST_NODE = "manifest";
    private static final String CONTAINER_NODE = "container";
    private static final String DELETE_ACTION_NODE = "deleted";
    private static final String RESOURCE_NODE = "resource";
    private static final String CONTAINER_TYPE_SEQUENTIAL_VALUE = "sequential";
    private static final String CONTAINER_TYPE_KEY = "type";
    private static final String CONTAINER_NAME_KEY = "name";
    private static final String RESOURCE_NAME_KEY = "name";
    private static final String CONTAINER_TYPE_PDS_VALUE = "PDS";
    private static final String HASH_PROPERTY_NAME = "SYS.id.HashValue";
    private static final String MODULE_BOUND_PROPERTY_NAME = "SYS.id.ModuleBound";
    private static final String MODULE_SIZE_PROPERTY_NAME = "SYS.id.ModuleSize";
    /**
     * Catalog return codes that are checked only when the search itself fails with rc 4.
     */
    private static final int INVALID_FILTER_KEY = 122;
    private static final int CATALOG_ERROR = 100;
	/**
	 * DS1RECFM values that getDatasetRecFM maps to text; any other value maps to no format.
	 */
	private static final int FB = 0x90;
	private static final int VB = 0x50;
	private static final int U  = 0xC0;
	private static final int FBS = 0x98;
	private static final int VBS = 0x58;

    private String versionRepositoryPath;
    private String tempCFilePath;
    /**
     * Reset before each event. A handler sets it once it has written the event or its replacement,
     * so the generic copy at the end of the loop skips that event.
     */
    private boolean isEventWritten = false;
    private boolean nestedInPDSContainer = false;
    private boolean nestedInDeletedContainer = false;
    /**
     * Set after processAddPdsMember writes its own resource end tag, so the original end tag that
     * follows is not written a second time.
     */
    private boolean resoureEndTagWritten = false;
    /**
     * False while inside a container that is neither PDS nor sequential; none of its events are
     * copied.
     */
    private boolean mvsContainer = true;
    private String containerName = "";
    private String containerType = "";
    private String resourceName = "";
    /**
     * Starts false, so setVerbose changes nothing unless this field is changed.
     */
    private Boolean verbose = false;
    private String dsRecordFormat = "";
    /**
     * Returned by addHashValues; true once any member got no hash or no binder data.
     */
    private boolean foundErroredHashId = false;
    private int childNodeCount = 0;

    /**
     * The temp file path points into the repository directory; it goes to the native binder call
     * and is deleted at the end of addHashValues.
     */
    public HashBinderProcessor(String versionRepositoryPath) {
        this.versionRepositoryPath = versionRepositoryPath;
        tempCFilePath = versionRepositoryPath + File.separator + tempCFileName;
	}

	/**
	 * Returns true if at least one member is missing its hash or binder properties. Missing files
	 * and processing errors exit the process instead of returning.
	 */
	public boolean addHashValues() {
    	setVerbose();
        log.debug("Adding hash values for datasets in package manifest");
		          
	    FileInputStream shipListFileStream = null;;
        FileOutputStream shipListOutFileStream = null;;
        try {
        	/* Reading from the ship list file generated for Package */
            shipListFileStream = new FileInputStream(versionRepositoryPath + File.separator + PACKAGE_MANIFESTFILE_NAME);
            /* Writing to the new ship list file after adding HashValues for DataSases */
            shipListOutFileStream = new FileOutputStream(versionRepositoryPath + File.separator + HASHED_PACKAGE_MANIFESTFILE_NAME);
        } catch (FileNotFoundException  e) {
           // Runs when either stream fails to open, and the process exits with code 8.
           System.err.println("Failure in Hash processing : file not found " + PACKAGE_MANIFESTFILE_NAME);
           System.exit(ERR_REC);
        }

    	try {
    		/* Create an XMLOutputFactory */
			XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();										
			/* Create XMLEventReader to parse packageManifest.xml file */
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// External entities are not resolved while the manifest is read.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			// The manifest is decoded as CP037.
			XMLEventReader shiplistEventReader = inputFactory.createXMLEventReader(shipListFileStream, ENCODING_CP037);
			/* Creating event factory */
			XMLEventFactory eventFactory = XMLEventFactory.newInstance();
			/* Create XMLEventWriter to write to packageManifest_hashed.xml */
			XMLEventWriter writer = outputFactory.createXMLEventWriter(shipListOutFileStream);
			
			while (shiplistEventReader.hasNext()) {
				isEventWritten = false;

				final XMLEvent shipListReaderEvent = shiplistEventReader.nextEvent();
				
				switch (shipListReaderEvent.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						StartElement startElement = shipListReaderEvent.asStartElement();
						String nodeName = startElement.getName().getLocalPart().trim();
	
						if (MANIFEST_NODE.equalsIgnoreCase(nodeName)) {
							log.debug("start of added Manifest");
						} else if (DELETE_ACTION_NODE.equalsIgnoreCase(nodeName)) {
							log.debug("start of deleted tag");
							// Until the matching deleted end tag, containers and resources are not
							// interpreted, so the generic copy writes them unchanged and no hashes
							// are added.
							nestedInDeletedContainer = true;
						} else if (!nestedInDeletedContainer) {
							if (CONTAINER_NODE.equalsIgnoreCase(nodeName)) {
								log.debug("start of added container");
								containerType = getAttributeValue(startElement, CONTAINER_TYPE_KEY);
								// For example, type="PDS" or type="sequential" is processed and
								// its start tag written here; any other type clears mvsContainer
								// and drops the container.
								if (containerType.equalsIgnoreCase(CONTAINER_TYPE_PDS_VALUE) || containerType.equalsIgnoreCase(CONTAINER_TYPE_SEQUENTIAL_VALUE)) {
									mvsContainer = true;
									processAddContainer(writer, shipListReaderEvent, startElement, eventFactory);
								} else {// not a MVS resource
									mvsContainer = false;
								}
							} else if (RESOURCE_NODE.equalsIgnoreCase(nodeName) && nestedInPDSContainer) { // PDS member
								log.debug("start of added resource");
								resourceName = getAttributeValue(startElement, RESOURCE_NAME_KEY);
								try {
									log.debug("start of add resource");
									// Consumes the resource's child events but leaves its end tag
									// unread; the main loop reads that tag next, and
									// resetResourceFlags suppresses it.
									processAddPdsMember(containerName, resourceName, eventFactory, writer, startElement, shiplistEventReader);
								} catch (Exception e) {
									e.printStackTrace();
									System.exit(ERR_REC);
								}
							}
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						EndElement endElement = shipListReaderEvent.asEndElement();
						String endNodeName = endElement.getName().getLocalPart().trim();
						if (RESOURCE_NODE.equalsIgnoreCase(endNodeName)) { // PDS member
							resetResourceFlags();
						} else if (CONTAINER_NODE.equalsIgnoreCase(endNodeName)) {
							resetContainerFlags();
						} else if (DELETE_ACTION_NODE.equalsIgnoreCase(endNodeName)) {
							nestedInDeletedContainer = false;
							log.debug("End of delete tag");
						} else if (MANIFEST_NODE.equalsIgnoreCase(endNodeName)) { 
							log.debug("Manifest end node");
						}
					// END_ELEMENT falls through to here, which only breaks.
					default:
						break;
				}
	
				if (!isEventWritten && mvsContainer) {
					// Every event that no handler wrote is copied here, unless it belongs to a
					// dropped container.
					writeEvent(writer, shipListReaderEvent);
				}
				// mvsContainer is restored only after the check above, so the end tag of a dropped
				// container is also left out.
				if (shipListReaderEvent.getEventType() == XMLStreamConstants.END_ELEMENT) {
					EndElement endElement = shipListReaderEvent.asEndElement();
					String endNodeName = endElement.getName().getLocalPart().trim();
					if (CONTAINER_NODE.equalsIgnoreCase(endNodeName)) {
						mvsContainer = true;
					}
				}

			}
			
			// The writer and stream are closed before formatXML, so the hashed file is complete
			// when it is reparsed.
			writer.close();
			shipListOutFileStream.close();
			shiplistEventReader.close();
			shipListFileStream.close();
			log.debug("formatting XML  ");
			// The hashed file becomes the final packageManifest.xml.
			formatXML();
            /* Cleanup the C temp file before returning back to caller */
			File tempcFile = new File(tempCFilePath);            
			if (tempcFile.exists()) {
				tempcFile.delete();
			}
					
		} catch (Exception e) {
           e.printStackTrace();
           System.exit (ERR_REC);
		}
		return foundErroredHashId;
    }

    /**
     * Clears the current resource name. When the resource end tag was already written by
     * processAddPdsMember, marks the event as written so it is not copied again, and clears the
     * flag for the next resource.
     */
    private void resetResourceFlags() {
		resourceName = "";
		log.debug("Resource end node. Is the tag written already? " + resoureEndTagWritten);
		if (resoureEndTagWritten) {
			isEventWritten = true;
			resoureEndTagWritten = false;
		}
	}

	/**
	 * Clears all per-container state at a container end tag. mvsContainer is left for the main
	 * loop to restore after its write check.
	 */
	private void resetContainerFlags() {
		nestedInPDSContainer = false;
		containerName = "";
		containerType = "";
		resourceName = "";
		dsRecordFormat = "";
		log.debug("Container end node. is event written? " + isEventWritten);
	}

	/**
	 * When verbose is set, switches the root logger and every current logger to DEBUG and prints
	 * each logger's name.
	 */
	private void setVerbose() {
		if (verbose) {
			Logger.getRootLogger().setLevel(Level.DEBUG);
			Enumeration currentLoggers = LogManager.getLoggerRepository().getCurrentLoggers();
			while (currentLoggers.hasMoreElements()) {
				Logger l = (Logger) currentLoggers.nextElement();
				System.out.println("next logger:" + l.getName());
				l.setLevel(Level.DEBUG);
			}
		}
	}
    
    /**
     * Logs the element name for start and end tags and then copies the event. If the writer throws
     * IllegalStateException, the event is silently dropped after a debug log.
     */
    private void writeEvent(XMLEventWriter writer, XMLEvent shipListReaderEvent) throws XMLStreamException {
		try {
			if (shipListReaderEvent.isStartElement()) {
				StartElement startElement = shipListReaderEvent.asStartElement();
				String startNodeName = startElement.getName().getLocalPart().trim();
				log.debug("start of  element " + startNodeName);
			}
			
			if (shipListReaderEvent.isEndElement()) {
				EndElement endElement = shipListReaderEvent.asEndElement();
				String endNodeName = endElement.getName().getLocalPart().trim();
				log.debug("end of  element " + endNodeName);
			}
			
			writer.add(shipListReaderEvent);
		} catch (IllegalStateException e) {
			log.debug("IllegalStateException occured ");
		}
	}
    
    /**
     * Records the container's type and name and looks up its record format before writing the
     * start tag, because processAddPdsMember chooses between the hash and the binder data by that
     * format.
     */
    private void processAddContainer(XMLEventWriter writer, final XMLEvent shipListReaderEvent, StartElement startElement, XMLEventFactory eventFactory) throws IOException, XMLStreamException {
		log.debug("start of added container");
		containerType = getAttributeValue(startElement, CONTAINER_TYPE_KEY);
		containerName = getAttributeValue(startElement, CONTAINER_NAME_KEY);
		
		try {
			// A failed catalog or DSCB lookup exits the process with code 8.
			dsRecordFormat = getDatasetRecFM(containerName);
		} catch (Exception e) {
            System.out.println("Failed to get PDS metadata");
            e.printStackTrace();
            System.exit(ERR_REC);
		}

		writer.add(shipListReaderEvent);
		isEventWritten = true;
		if (containerType.equalsIgnoreCase(CONTAINER_TYPE_PDS_VALUE)) {
			nestedInPDSContainer = true;
		}
	}
    
    /**
		Get the record format of a dataset from the DSCB of each volume
		listed for it in the catalog.
	 */
	private String getDatasetRecFM(String dsnName) {
		String recFM = "";
		Integer intRecFM = 0;

        String filterKey = dsnName.toUpperCase();
        // The search filter is the uppercased container name.
        CatalogSearch catSearch = new CatalogSearch(filterKey, 64000);
        try {
        	log.debug("Performing Catalog Search with filter key: " + filterKey);
        	catSearch.addFieldName("ENTNAME");
        	catSearch.addFieldName("VOLSER");
        	catSearch.search();
        	// recFM is overwritten by each entry whose format matches a known value, so the last
        	// such entry wins. Unknown values keep the earlier result, and the result is empty if
        	// none matched.
        	while (catSearch.hasNext()) {
        		CatalogSearch.Entry entry = (CatalogSearch.Entry) catSearch.next();
    			if (entry.isDatasetEntry()) {
    				CatalogSearchField field = entry.getField("ENTNAME");
    				String dsn = field.getFString().trim();
    				String qdsn = "'" + dsn + "'";
    				field = entry.getField("VOLSER");
    				String volser = field.getFString().trim();
					// Entries without a VOLSER are skipped.
					if (volser==null || volser.length()==0) {
						log.debug(qdsn + " has no VOLSER"); 
						continue;
					}
                    String resolvedName = volser;
                    // A VOLSER containing '&' is taken as a system symbol and resolved; if it
                    // cannot be resolved, the entry is skipped.
                    if (volser.indexOf('&') != -1) {
                        try {
                            resolvedName = ZUtil.substituteSystemSymbols(volser, true);
                        } catch (RcException rce) {
    						System.out.println("Could not resolve symbolic VOLSER '" + volser + "'.  Skipping...");
                            continue;
						}
    					log.debug("...Resolved '" + volser + "' as '" + resolvedName);
                    }
    				try { //get DSCB information
    					DSCB[] dscb = ZFile.readDSCBChain(qdsn, resolvedName);
    					
						try { 
							// The first DSCB in the chain is read as Format 1, then as Format 8 if
							// that cast fails; if both fail, the process exits.
							intRecFM = ((Format1DSCB)dscb[0]).getDS1RECFM();
						} catch (Exception e1) {	
							try {
                                intRecFM = ((Format8DSCB)dscb[0]).getDS1RECFM();
							} catch (Exception e2) {
								System.out.println("DSCB found was neither of Format1DSCB nor Format8DSCB");
								e2.printStackTrace();
                                System.exit(ERR_REC);
							}
                        }
                                        
						// For example, a value of FB (0x90) gives "F,B" and U gives "U".
						switch (intRecFM) {
							case FB: 
								recFM = "F,B";
								break;
							case U: 
								recFM = "U";
								break;
							case VB:
								recFM = "V,B";
								break;
							case FBS:
								recFM = "F,B,S";
								break;
							case VBS:
								recFM = "V,B,S";
								break;
							default:
								break;
						}				
				
					} catch (RcException rce) {
    					// Only rc 4 and rc 8 get a reason text. The entry is reported and the
    					// search goes on with the next entry.
    					String reason = "";
    					if (rce.getRc()==4) {
    						reason = " Volume not mounted";
    					}
    					else if (rce.getRc()==8) {
    						reason = " Volume does not contain a format 1 DSCB for dataset";
						} 					
    				System.out.println(qdsn + " on " + resolvedName + reason);
    				}
    			} 
    		} // while 
        } catch (RcException rce) {
        	// On search rc 4 with catalog rc 122 or 100, the problem is printed and the format
        	// found so far is returned. Any other failure is rethrown to processAddContainer,
        	// which exits.
        	if (rce.getRc()==4 && catSearch.getRc()==INVALID_FILTER_KEY) {
				System.out.println("Invalid filter key provided: " + filterKey);

			} else if (rce.getRc()==4 && catSearch.getRc()==CATALOG_ERROR) { 
				// Report the catalog entries that failed
				while (catSearch.hasNext()) {	
					CatalogSearch.Entry entry = (CatalogSearch.Entry)catSearch.next();
					if (entry.hasError()) {
						System.out.println("Entry Exception: ENTRY_RC=" + entry.getRc() + ", ENTRY_Reason=" + entry.getReason());
					}
				}
            } else {
                throw rce;
            }
        }
        return recFM;
	}
    
	/**
	 * Writes a new resource start tag with the name attribute first, then the other original
	 * attributes, the copied child events and the added properties, and finally its own resource
	 * end tag.
	 */
	private void processAddPdsMember(String containerName, String resourceName, XMLEventFactory eventFactory, XMLEventWriter writer,
                                     StartElement startElement, XMLEventReader shiplistEventReader) throws Exception, XMLStreamException, IOException {
    	writer.add(eventFactory.createStartElement("", "", RESOURCE_NODE));
		writer.add(eventFactory.createAttribute(RESOURCE_NAME_KEY, resourceName));
		
		@SuppressWarnings("unchecked")
		Iterator<Attribute> it = startElement.getAttributes();
		
		while (it.hasNext()) {
			Attribute attr = it.next();
			// name was already written above. Attributes are compared by their full QName string,
			// so a prefixed name attribute would be copied.
			if (!"name".equals(attr.getName().toString())) {
				writer.add(eventFactory.createAttribute(attr.getName(), attr.getValue()));
			}
		}
		
    	boolean insideResourceTag = true;
    	List<XMLEvent> childNodes = new ArrayList<XMLEvent>();
    	Integer shiplistEventReaderPeek = shiplistEventReader.peek().getEventType();
    	// If the next event is this resource's end tag, there are no children to copy. Whitespace
    	// text between the tags counts as a child.
    	if (shiplistEventReaderPeek == XMLStreamConstants.END_ELEMENT && RESOURCE_NODE.equals(shiplistEventReader.peek().asEndElement().getName().getLocalPart().trim())) { 
    		insideResourceTag = false;
			log.debug("end of resource node ");
    	}

    	// Handles the child nodes in resource node
		if (insideResourceTag) {
			childNodes = collectProperties(shiplistEventReader, writer, childNodes);
		}
		
		if (dsRecordFormat != "U") { // specifically not U format dataset
			// The member is hashed by the name container(member); for example, container A.LOAD
			// and resource MEM give A.LOAD(MEM).
			String hashId = hashCalc.getHashValue(containerName + "(" + resourceName + ")");
			if (hashId != "") {
				writer.add(eventFactory.createStartElement("", "", "property"));
				writer.add(eventFactory.createAttribute("name",HASH_PROPERTY_NAME));
				writer.add(eventFactory.createAttribute("value",hashId));
				writer.add(eventFactory.createEndElement("", "", "property"));
			} else {
				// The resource is still written, just without a hash property, and the run is
				// flagged as failed.
				log.debug("Empty hash Id found for Container " + containerName + " and Resource " + resourceName);
				foundErroredHashId = true;
			}
		} else {// for U format hash property will be replaced by properties moduleBound and moduleSize
			log.debug("Container is " + containerName + " Resource is " + resourceName);
			String cString="";
			String moduleBound="";
			String moduleSize="";
			try {
				// The native call gets both names and the temp file path as IBM-1047 bytes. Its
				// result is decoded with the platform default charset.
				cString = new String (binderInfo.getBinderInfo
              	 (containerName.getBytes(ENCODING_1047), resourceName.getBytes(ENCODING_1047), tempCFilePath.getBytes(ENCODING_1047)));
				log.debug("String from C is " + cString + "-");
				// A result containing "error:" flags the run as failed, and no module properties
				// are written.
				if (cString.contains("error:")){
 	    		 	log.debug("Container is " + containerName + " Resource is " + resourceName);
 	    		 	log.debug("Failure while calling BinderInfo native program with error \n " + cString);		
					foundErroredHashId = true;
 				}
 				else {
 					// Any other result is split on '/'; for example, "AAA/BBB" gives bound AAA and
 					// size BBB.
 					String[] moduleDetails = cString.split("/");
 					moduleBound = moduleDetails[0];
                    moduleSize = moduleDetails[1];
 					writer.add(eventFactory.createStartElement("", "", "property"));
 					writer.add(eventFactory.createAttribute("name", MODULE_BOUND_PROPERTY_NAME));
 					writer.add(eventFactory.createAttribute("value", moduleBound));
 					writer.add(eventFactory.createEndElement("", "", "property"));
 					writer.add(eventFactory.createStartElement("", "", "property"));
 					writer.add(eventFactory.createAttribute("name", MODULE_SIZE_PROPERTY_NAME));
 					writer.add(eventFactory.createAttribute("value", moduleSize));
 					writer.add(eventFactory.createEndElement("", "", "property"));
 				}	

			} catch (Exception e) {
    		e.printStackTrace();
    		System.exit(ERR_REC);
    	}
		}

		// The end tag is written here, so the original one, read next by the main loop, must be
		// skipped.
		writer.add(eventFactory.createEndElement("", "", RESOURCE_NODE));
		resoureEndTagWritten = true;
		isEventWritten = true;
	}
    
    
    /* Copy every child event of a resource to the writer, recursing until the resource end tag is next */
	private List<XMLEvent> collectProperties(XMLEventReader shiplistEventReader, XMLEventWriter writer, List<XMLEvent> childNodes) throws XMLStreamException {
		
		XMLEvent shipListChildEvent = shiplistEventReader.nextEvent();
		childNodes.add(shipListChildEvent);
		writer.add(shipListChildEvent);
		
		Integer shiplistEventReaderPeek = shiplistEventReader.peek().getEventType();
		log.debug("childNodeCount : " + childNodeCount);
		childNodeCount++;
		
		// Stops at the first resource end tag and leaves it unread for the main loop.
		if (shiplistEventReaderPeek.equals(XMLStreamConstants.END_ELEMENT) && RESOURCE_NODE.equals(shiplistEventReader.peek().asEndElement().getName().getLocalPart().trim())) {
			log.debug("shiplistEventReaderPeek is " + shiplistEventReaderPeek);
			log.debug("is it resource? " + shiplistEventReader.peek().asEndElement().getName().getLocalPart().trim());
			return childNodes;
		} else {
			childNodes = collectProperties(shiplistEventReader, writer, childNodes);
		}
		return childNodes;
	}
	
	/**
	 * Matches the attribute's local name without case and returns its trimmed value. It returns
	 * null for null arguments or when no attribute matches, and an attribute with a null value
	 * lets the search continue.
	 */
	private String getAttributeValue(StartElement startElement, String attributeName){
        if (null == startElement || null == attributeName) {
            return null;
        }
        @SuppressWarnings("unchecked")
		Iterator<Attribute> it = startElement.getAttributes();
        while (it.hasNext()){
            Attribute attr = it.next();
     if (attr.getName().getLocalPart().trim().equalsIgnoreCase(attributeName)){
                String value = attr.getValue();
                if (null != value){
                    return value.trim();
                } 
            }
        }
        return null;
	}
	
	 /**
	  * Replaces packageManifest.xml with a reformatted copy of the hashed file, written in
	  * IBM-1047 and indented by four spaces. Any failure exits with code 8.
	  */
	 private void formatXML() throws TransformerConfigurationException, TransformerFactoryConfigurationError {
    	
		File inputXML = new File(versionRepositoryPath + File.separator + HASHED_PACKAGE_MANIFESTFILE_NAME);
		File outputManifest = new File(versionRepositoryPath + File.separator + PACKAGE_MANIFESTFILE_NAME);
		DocumentBuilderFactory docBldrFactory = DocumentBuilderFactory.newInstance();
		
		try {
		docBldrFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBldrFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBldr = docBldrFactory.newDocumentBuilder();
		Document document = docBldr.parse(inputXML);
	    document.normalize();

		// If the manifest element or its type attribute is missing, the call throws and the catch
		// below exits.
		Node manifestNode = document.getElementsByTagName("manifest").item(0);
		NamedNodeMap attr = manifestNode.getAttributes();
		Node nodeAttr = attr.getNamedItem("type");
		nodeAttr.setTextContent("MANIFEST_LIST");
		
		 XPath xPath =  XPathFactory.newInstance().newXPath();
		  // Selects text nodes that are empty after whitespace is normalized. Removing them lets
		  // the indenting transformer lay out the output without keeping the old whitespace.
		  String expression = "//text()[normalize-space()='']";
		  NodeList nodeList = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);
		  for (int i = 0; i < nodeList.getLength(); ++i) {
		  Node node = nodeList.item(i);
		  node.getParentNode().removeChild(node);
		  }
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer tFormer = tFactory.newTransformer();

		// Sets a four-space indent on transformers that honor this output property.
		tFormer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		tFormer.setOutputProperty(OutputKeys.ENCODING, "IBM-1047");
		tFormer.setOutputProperty(OutputKeys.METHOD, "xml");
		tFormer.setOutputProperty(OutputKeys.INDENT, "yes");
		docBldrFactory.setIgnoringElementContentWhitespace(true);
		docBldrFactory.setIgnoringComments(true);
		
		Source source = new DOMSource(document);
		Result result = new StreamResult(outputManifest);
		tFormer.transform(source, result);
		
		} catch (Exception e) {
           e.printStackTrace();
           System.exit (ERR_REC);
		}
	
	}
  
    
}
