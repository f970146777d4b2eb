/*
 * Builds a version-2 package from a CP037-encoded shiplist. packageMVS streams the shiplist with
 * StAX and copies its events into packageManifestv2.xml, rewriting dataset containers and
 * resources along the way. At the same time it writes a shell script that copies each dataset or
 * member into the version repository, then tars the copied names and removes them. Container and
 * resource state lives in instance fields: the start-element handlers fill them and
 * resetContainerFlags and resetResourceFlags clear them at end tags, while getPDSInfo fills
 * parallel member lists that resolveRegex and the wildcard handlers read by index. After the
 * stream ends, writeAndCloseFiles finishes the script, executeCommands runs it, and formatXML
 * reindents the manifest into packageManifest.xml.
 */
package com.ibm.urbancode.zos.deploytoolkit;

import com.ibm.jzos.CatalogSearch;
import com.ibm.jzos.CatalogSearchField;
import com.ibm.jzos.DSCB;
import com.ibm.jzos.Format1DSCB;
import com.ibm.jzos.Format8DSCB;
import com.ibm.jzos.PdsDirectory;
import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZUtil;
import com.ibm.teamz.build.ant.jni.ISPFStatistics;
import com.ibm.teamz.build.ant.zos.exceptions.UndefinedRecordFormatException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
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

public class PackageFilesNewFormat {

	    private static final Logger log = Logger.getLogger(PackageFilesNewFormat.class);

	    // Format the date using this pattern
	    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	    // Return codes
	    public static final int ERR_REC = 8;
	    public static final int WARN_REC = 4;
	    public static final int NORMAL_REC = 0;

	    /**
	     * packageMVS writes the raw manifest under NEW_PACAKGE_MANIFESTFILE_NAME in the version
	     * repository; formatXML reads that file back and writes the indented result under
	     * PACAKGE_MANIFESTFILE_NAME in the same directory.
	     */
	    private static final String PACAKGE_MANIFESTFILE_NAME = "packageManifest.xml";
	    public static final String NEW_PACAKGE_MANIFESTFILE_NAME = "packageManifestv2.xml";

	    // Manifest file defines attribute, element names
	    private static final String MANIFEST_NODE = "manifest";
	    private static final String MANIFEST_SHIPLIST = "MANIFEST_SHIPLIST";
	    private static final String CONTAINER_NODE = "container";
	    private static final String DELETE_ACTION_NODE = "deleted";
	    private static final String RESOURCE_NODE = "resource";
	    private static final String PROPERTY_NODE= "property";
	    private static final String INPUTS_NODE= "inputs";
	    private static final String INPUT_NODE= "input";
	    
	    
	    private static final String CONTAINER_TYPE_SEQUENTIAL_VALUE = "sequential";
	    private static final String CONTAINER_TYPE_USS_DIRECTORY    = "directory";
	    /**
	     * Type attribute values are compared with equalsIgnoreCase throughout, so "PDS", "pds" and
	     * "Pds" all select the partitioned path.
	     */
	    private static final String CONTAINER_TYPE_KEY = "type";

	    /**
	     * The name and deployType keys are shared by container and resource elements;
	     * getAttributeValue matches them on the local part, ignoring case and surrounding spaces.
	     */
	    private static final String CONTAINER_NAME_KEY = "name";
	    private static final String RESOURCE_NAME_KEY = "name";
	    private static final String RESOURCE_DEPLOY_TYPE_KEY  = "deployType";
	    private static final String CONTAINER_DEPLOY_TYPE_KEY  = "deployType";
	    private static final String CONTAINER_COPY_TYPE_KEY = "copyType";
	    
	    // Key for "PDS" container type
	    private static final String CONTAINER_TYPE_PDS_VALUE = "PDS";
	    // Key for "GENERIC" container type
	    private static final String CONTAINER_TYPE_GENERIC_VALUE = "GENERIC";

	    // Encoding of the shiplist file
	    private static final String ENCODING_CP037 = "CP037";
	    
	    /**
	     * TWO_SLASHES_AND_SINGLE_QUOTE and SINGLE_QUOTE wrap a dataset name into the //'NAME' form
	     * used by cp and PdsDirectory; for a member the parentheses go inside the quotes, giving
	     * //'HLQ.SRC(MEM)'.
	     */
	    private static final String TWO_SLASHES_AND_SINGLE_QUOTE = "//'";
	    private static final String SINGLE_QUOTE = "'";
	    private static final String DOUBLE_QUOTES = "\"";
	    private static final String OPEN_PARANTHESIS = "(";
	    private static final String CLOSE_PARANTHESIS = ")";
	    private static final String SINGLE_SPACE = " ";
	    /**
	     * Both command prefixes end in a space so names can be appended directly. delCommand
	     * starts as RM_CMD and gains one quoted name per dataset container; writeAndCloseFiles
	     * compares it to RM_CMD by reference to tell whether any name was added.
	     */
	    private static final String COPY_CMD = "cp ";
	    private static final String RM_CMD = "rm -r ";
	    /**
	     * The generated script is written into the version repository and run from there by
	     * executeCommands.
	     */
	    private static final String TEMP_FILE_NAME = "buztool_temp.sh";

	    /**
	     * Property names written as property children of each dataset container, with values from
	     * CatalogSearchSample; DSNTYPE_PROPERTY is overwritten with sequential for sequential
	     * containers.
	     */
	    private static final String RECLN_PROPERTY = "SYS.id.RECLN";
	    private static final String RECFM_PROPERTY = "SYS.id.RECFM";
	    private static final String RECORG_PROPERTY = "SYS.id.RECORG";
	    private static final String BLKSZ_PROPERTY = "SYS.id.BLKSZ";
	    private static final String DSNTYPE_PROPERTY = "SYS.id.LIBTYPE";
	    //copyTypeOptions define the file transfer options, each copy type need a unique value
	    private static final Map<String,String> copyTypesAndOptions = new HashMap<String, String>(){{
	    	// Maps a copy type to the cp option placed right after "cp ". processAddContainer
	    	// rejects a mapped copy type that is not a key here, and determineCopyOption only
	    	// returns keys, so a container that passed those checks always finds an option.
	    	put("EXEC", "-X ");
	    	put("BINARY", "-B ");
	    	put("TEXT", "-T ");
	    }};
	    
	    // Catalog search return codes, record formats and dataset organizations
	    private static final int INVALID_FILTER_KEY = 122;
	    /**
	     * Compared against catSearch.getRc() when search throws an RcException with rc 4, to
	     * choose between reporting a bad filter key and walking partial results.
	     */
	    private static final int CATALOG_ERROR = 100;
	    /**
	     * Record format values switched on in CatalogSearchSample, each mapped to a
	     * comma-separated text such as "F,B"; any other value leaves SYS.id.RECFM empty.
	     */
	    private static final int FB = 0x90;
	    private static final int VB = 0x50;
	    private static final int U = 0xC0;
	    private static final int FBS = 0x98;
	    private static final int VBS = 0x58;
	    /**
	     * These organization constants are compared with the high byte of the DSORG value held in
	     * byteDsorg[1] in CatalogSearchSample.
	     */
	    private static final byte IS = (byte)0x80;    // ISAM
	    private static final byte PS = (byte)0x40;    // Physical sequential
	    private static final byte DA = (byte)0x20;    // Direct access
	    private static final byte PO = (byte)0x02;    // Partitioned org
	    
	    private String shiplistPath;
	    private String buztoolPropFilePath;
	    private String versionRepositoryPath;
	    /**
	     * Deploy type to copy type mapping from the buztool properties file. Keys are looked up in
	     * upper case; when the object is empty, determineCopyOption decides from the deploy type
	     * text instead.
	     */
	    private Properties properties = new Properties();
	    private String packageZipFilename;
	    private Boolean verbose = false;
	    /**
	     * Parallel lists filled by getPDSInfo: index i of memberModDate and memberModUserid
	     * belongs to memberList.get(i), holding null when the member has no statistics. They
	     * describe only the directory of the container most recently read.
	     */
	    List<String> memberList = new ArrayList<String>();
	    List<Date> memberModDate = new ArrayList<Date>();
	    List<String> memberModUserid = new ArrayList<String>();
	    /**
	     * Copy type of the current container, a key of copyTypesAndOptions once
	     * processAddContainer has validated or derived it; reset to "" at each container end.
	     */
	    private String copyDataType ="";
	    /**
	     * When false, packageMVS drops shiplist events instead of copying them, which removes
	     * non-dataset containers from the manifest; it is set back to true after each container
	     * end tag.
	     */
	    boolean mvsContainer = true;
	    /**
	     * Set by handlers that have already written or replaced the current event, so the main
	     * loop does not write it again; cleared at the start of every loop iteration.
	     */
	    boolean isEventWritten = false;
	    /**
	     * Built up across containers: packageMVS seeds the tar prefix and processAddContainer
	     * appends each quoted dataset name, so the final line archives every added dataset
	     * container.
	     */
	    String tarCommand;
	    String delCommand = RM_CMD;
	    boolean nestedInPDSContainer = false;
	    boolean nestedInDeletedContainer = false;
	    /**
	     * Set once a handler has written its own resource end tag; resetResourceFlags uses it to
	     * suppress the shiplist's original </resource> and then clears it.
	     */
	    boolean resoureEndTagWritten = false;
	    String containerName = "";
	    String containerType = "";
	    String containerDeployType = "";
	    String resourceName = "";
	    String resourceDeployType = "";
	    /**
	     * Guards getPDSInfo so that a container's directory is read only at its first wildcard
	     * resource; resetContainerFlags sets it back to true for the next container.
	     */
	    boolean needToGetPDSInfo = true;
	    /**
	     * Number of child events collectProperties captured for the first wildcard match;
	     * copyPropertiesAndAttributes replays exactly that many for each later match.
	     */
	    int childNodeCount = 0;
	    
	    /**
	     * Constructor
	     * 
	     * @param inShiplistPath
	     * @param versionRepositoryPath
	     * @param packageZipFilename
	     * @param inVerbose
	     * @param inSinceTimestamp
	     * @param indeployTypeProperties 
	     * @param inpropertiesFilePath
	     */
	    PackageFilesNewFormat(String inShiplistPath, String versionRepositoryPath, String packageZipFilename,  Boolean inVerbose, String inSinceTimestamp, Properties indeployTypeProperties, String inpropertiesFilePath) {
	        // A missing shiplist or repository path is only logged through
	        // printErrorMessageAndReturn and construction continues. The run stops later, when
	        // packageMVS fails to open the streams.
	        log.debug(" Packaging in new format.....");
	        this.shiplistPath = inShiplistPath;
	    	if (!Files.exists(Paths.get(shiplistPath))) {
	    	    printErrorMessageAndReturn("Shiplist doesn't exist", ERR_REC);
	    	} else {
	    		System.out.println("....Shiplist : "+shiplistPath);
	    	}
	    	
	    	this.properties= indeployTypeProperties;
	    	this.buztoolPropFilePath = inpropertiesFilePath;
	    	this.versionRepositoryPath= versionRepositoryPath;
	    	if (!Files.exists(Paths.get(this.versionRepositoryPath))) {
	    	    printErrorMessageAndReturn("versionRepositoryPath doesn't exist", ERR_REC);
	    	} else {
	    		System.out.println("....Location to store zip :  "+this.versionRepositoryPath);
	    	}
	    	
	    	this.packageZipFilename = packageZipFilename;
	    	System.out.println("....Zip name : "+ this.packageZipFilename);
	    	
	    	verbose = inVerbose;
	    	System.out.println("....verbose : "+verbose.toString());		
	        return;
	    }

	    /**
	     * Logs the message at error level and returns to the caller.
	     */
	    private void printErrorMessageAndReturn(String message, int exitCode) {
	    	log.error("...."+ message);
	    }
	    /**
	     * Package dataset files in new format
	     * @throws Exception 
	     */
	    public void packageMVS() throws Exception {
	               
	        /*
	         * Enable debugging using the verbose setting
	         */
	    	setVerbose();
	    	
	        // setVerbose runs first so that executeCommands, which prints script output only when
	        // debug logging is on, sees the verbose setting.
	        log.debug("Packaging datasets in new format");
	        FileInputStream shipListFileStream  =  null;
	        FileOutputStream shipListOutFileStream = null;
	        
	        try {
	        	// Both streams must open before the script and XML writers are created. A failure
	        	// on either, including an unwritable repository directory, is reported with the
	        	// shiplist message and exits with status 1.
	        	shipListFileStream = new FileInputStream(shiplistPath);
	            shipListOutFileStream = new FileOutputStream(versionRepositoryPath + File.separator + NEW_PACAKGE_MANIFESTFILE_NAME);
	        } catch (FileNotFoundException e) {
	        	System.err.println("Shiplist pre-processing error: file not found " + shiplistPath);
	            System.exit(1);
	        }
	        
	        // The script starts with a /bin/sh shebang line; each command written later is
	        // followed by the exit-status test from addCommandCheck.
	        File tempFile = new File(versionRepositoryPath + File.separator + TEMP_FILE_NAME);
	        BufferedWriter commandWriter = new BufferedWriter(new FileWriter(tempFile.getAbsolutePath()));
            commandWriter.append("#!/bin/sh");
            commandWriter.newLine();

            // Verbose mode adds -v so tar lists each archived name; processAddContainer appends
            // dataset names to whichever prefix is chosen here.
            if (verbose) {
            	tarCommand="tar -cvf package.zip ";
            }  else {
            	tarCommand="tar -cf package.zip ";

            }
	        XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	        // Do not resolve external entities in the shiplist
	        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	        // The shiplist bytes are decoded as CP037. The manifest writer is given no encoding,
	        // and formatXML later rewrites its output as IBM-1047.
	        XMLEventReader shiplistEventReader = inputFactory.createXMLEventReader(shipListFileStream , ENCODING_CP037);
	        XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	        XMLEventWriter shipListWriter = outputFactory.createXMLEventWriter(shipListOutFileStream);
	        
	        try {
	        		// Each shiplist event is examined once. Start and end handlers update the
	        		// shared state fields and may write replacement events themselves. Afterwards
	        		// the event is copied unchanged, unless a handler set isEventWritten or the
	        		// current container is not a dataset container.
	        		while(shiplistEventReader.hasNext()) {
	            	isEventWritten = false;
	            	XMLEvent shipListReaderEvent = shiplistEventReader.nextEvent();
	    
	            	switch (shipListReaderEvent.getEventType()) {
	            		case XMLStreamConstants.START_ELEMENT:
	            			StartElement startElement = shipListReaderEvent.asStartElement();
	            			String nodeName = startElement.getName().getLocalPart().trim();

			                // The manifest start element is written here, ahead of the generic
			                // write, because StAX attributes must directly follow their start
			                // element. Version v2_0 and the default time zone ID are added to it.
			                if (MANIFEST_NODE.equalsIgnoreCase(nodeName)) {
			                	log.debug("start of added Manifest");
			                	shipListWriter.add(shipListReaderEvent);
			                	shipListWriter.add(eventFactory.createAttribute("version", "v2_0"));
			                	String timeZone = "";
			                	try {
			                		timeZone = TimeZone.getDefault().getID();
			                	} catch (Exception e) {
			                		e.printStackTrace();
									System.exit(ERR_REC);
			                	}
			                	shipListWriter.add(eventFactory.createAttribute("timeZone", timeZone));
			                	isEventWritten = true;
			                } else if (DELETE_ACTION_NODE.equalsIgnoreCase(nodeName)) {
			                	// Entering a deleted section only sets a flag. The deleted start
			                	// tag itself is still copied by the generic write below while
			                	// mvsContainer is true.
			                	log.debug("start of deleted tag");
			                	nestedInDeletedContainer = true;
			                } else {
				                if (nestedInDeletedContainer) {
				                	// Inside deleted, container bookkeeping happens here and the
				                	// start tag is copied by the generic write. Only PDS
				                	// containers set nestedInPDSContainer, so resources of a
				                	// deleted sequential container are copied as they are.
				                	if (CONTAINER_NODE.equalsIgnoreCase(nodeName)) {
				                		log.debug("start of deleted container");
					                	containerType = getAttributeValue(startElement, CONTAINER_TYPE_KEY);
										containerName = getAttributeValue(startElement, CONTAINER_NAME_KEY);
										if (containerType.equalsIgnoreCase(CONTAINER_TYPE_PDS_VALUE)) {
											nestedInPDSContainer= true;
											mvsContainer = true;
										} else if (containerType.equalsIgnoreCase(CONTAINER_TYPE_SEQUENTIAL_VALUE)) {
											mvsContainer = true;
										} else {
											mvsContainer = false;
										}
				                	} else if (RESOURCE_NODE.equalsIgnoreCase(nodeName) && nestedInPDSContainer) {
				                		// Deleted resources are only expanded under a PDS
				                		// container; processDeleteResource leaves names without *
				                		// to the generic write.
				                		processDeleteResource(shiplistEventReader, eventFactory, shipListWriter, startElement);
				                	}

				                } else {
					                // Added PDS and sequential containers go to
					                // processAddContainer, which writes the start tag itself. Any
					                // other type turns off copying until the container ends, so
					                // such containers and their contents vanish from the manifest.
					                if (CONTAINER_NODE.equalsIgnoreCase(nodeName)) {
					                	log.debug("start of added container");
					                	containerType = getAttributeValue(startElement, CONTAINER_TYPE_KEY);
					                	if (containerType.equalsIgnoreCase(CONTAINER_TYPE_PDS_VALUE) || containerType.equalsIgnoreCase(CONTAINER_TYPE_SEQUENTIAL_VALUE)) {
					                		mvsContainer = true;
					                		processAddContainer(commandWriter, shipListWriter, shipListReaderEvent, startElement, eventFactory);
					                	} else {
					                		mvsContainer = false;
					                	}

					                } else if (RESOURCE_NODE.equalsIgnoreCase(nodeName) && nestedInPDSContainer) {
					                	// Added resources are handled only inside an added PDS
					                	// container. A name containing * is expanded against the
					                	// PDS directory by processAddResource; any other name is
					                	// treated as a single member.
					                	log.debug("start of added resource");
					                	resourceName = getAttributeValue(startElement, RESOURCE_NAME_KEY);
					                	resourceDeployType = getAttributeValue(startElement, RESOURCE_DEPLOY_TYPE_KEY);
					                	if (!resourceName.contains("*")) {

							                try {
							                	log.debug("start of add resource");
							                	// An exception from processAddPdsMember prints its
							                	// stack trace and ends the run with ERR_REC here,
							                	// instead of reaching the outer catch.
							                	processAddPdsMember(containerName, resourceName, commandWriter, eventFactory, shipListWriter, startElement, shiplistEventReader);
											} catch (Exception e) {
												e.printStackTrace();
												System.exit(ERR_REC);
											}
					                	} else {
					                		

					                		processAddResource( shiplistEventReader, eventFactory, commandWriter,
											shipListWriter,  startElement);
					                	}
					                }
				                }
			                }      
		                	break;
	                        
	            		// End tags drive the state resets. A resource end clears the resource
	            		// fields and may mark the end tag as already written. A container end
	            		// clears all container fields so the next container starts fresh.
	            		case XMLStreamConstants.END_ELEMENT:
	            			EndElement endElement = shipListReaderEvent.asEndElement();
	            			String endNodeName = endElement.getName().getLocalPart().trim();
			                if (RESOURCE_NODE.equalsIgnoreCase(endNodeName)) {
			                	resetResourceFlags();

			                } else if (CONTAINER_NODE.equalsIgnoreCase(endNodeName)) {

			                	resetContainerFlags();
			                		
			                } else if (DELETE_ACTION_NODE.equalsIgnoreCase(endNodeName)) {

			                	nestedInDeletedContainer = false;
			                	log.debug("End of delete tag");
			                } else if (MANIFEST_NODE.equalsIgnoreCase(endNodeName)) {
			                	log.debug("Manifest end node");
			                } 
			                
	            			break;
	            		
	            		default:
	            			break;
	            	}
	            	
	            	// This is the generic write: events no handler claimed are copied only while
	            	// inside a dataset container or outside any container.
	            	if (!isEventWritten) {
	                	if (mvsContainer) {
	                		writeEvent(shipListWriter, shipListReaderEvent);
	                	}

	            	}

	                
	                // mvsContainer is restored after the write check. The end tag of a non-dataset
	                // container is therefore dropped along with its contents, while everything
	                // after it is copied again.
	                if (shipListReaderEvent.getEventType() == XMLStreamConstants.END_ELEMENT) {
		        			EndElement endElement = shipListReaderEvent.asEndElement();
		        			String endNodeName = endElement.getName().getLocalPart().trim();

		    	            if (CONTAINER_NODE.equalsIgnoreCase(endNodeName)) {


			                		mvsContainer = true;
		                	}
	                }
	            }
	       
	            // Order matters here. The XML writer and the script must be flushed and closed
	            // before the script runs, and the streams must be closed before formatXML reopens
	            // the manifest file.
	            writeAndCloseFiles( commandWriter,  shipListWriter);    
	            shipListFileStream.close();
	            shipListOutFileStream.close();
	            executeCommands();

	        	
			} catch (Exception e) {
            	e.printStackTrace();
				System.exit(ERR_REC);
            }
  
        log.debug("formatting XML  ");

        // formatXML is reached only if the loop completed, because every exception inside the try
        // ends the JVM.
        formatXML();

    }

	/**
	 * Clears the resource state at the end of a resource element
	 */
	private void resetResourceFlags() {
		// When a handler has already written a replacement resource end tag, setting
		// isEventWritten here stops the main loop from writing the shiplist's own </resource> a
		// second time.
		resourceName = "";
		resourceDeployType= "";
		
		log.debug("Resource end node. Is the tag written already? "+resoureEndTagWritten);
		if (resoureEndTagWritten) {
			isEventWritten = true;
			resoureEndTagWritten = false;
		}
	}

	/**
	 * Clears the container state at the end of a container element
	 */
	private void resetContainerFlags() {

		// needToGetPDSInfo goes back to true so the next container's directory is read afresh
		// instead of reusing this container's member lists.
		needToGetPDSInfo = true;
        nestedInPDSContainer = false;
    	containerName = "";
    	containerType = "";
    	containerDeployType = "";
    	resourceName = "";
    	resourceDeployType = "";
    	copyDataType = "";
		log.debug("Container end node. is event written? "+isEventWritten);
	}

	/**
	 * enable debugging using the verbose setting
	 */
	private void setVerbose() {
		// With verbose on, the root logger and every logger already created are forced to DEBUG,
		// and each logger name is printed.
		if (verbose) {
        	Logger.getRootLogger().setLevel(Level.DEBUG);

        	@SuppressWarnings("rawtypes")
			Enumeration currentLoggers = LogManager.getLoggerRepository().getCurrentLoggers ();
        	while (currentLoggers.hasMoreElements ()) {
        		 Logger l = (Logger) currentLoggers.nextElement();
        		 System.out.println("next logger:" + l.getName());
        		 l.setLevel(Level.DEBUG);
        	}
        }
	}

	/**
	 * @param writer
	 * @param shipListReaderEvent
	 * @throws XMLStreamException 
	 */
	private void writeEvent(XMLEventWriter writer,  XMLEvent shipListReaderEvent) throws XMLStreamException {
		// Logs the element name for start and end events, then copies the event. An
		// IllegalStateException from the writer is logged at debug level and the event is skipped,
		// so the loop carries on.
		try {
			
	    	if (shipListReaderEvent.isStartElement()) {
	    		StartElement startElement = shipListReaderEvent.asStartElement();
	    		String startNodeName =startElement.getName().getLocalPart().trim();
	    		log.debug("start of  element "+ startNodeName);
	    	}
	    	if ( shipListReaderEvent.isEndElement()) {
	    		EndElement endElement = shipListReaderEvent.asEndElement();
	    		String endNodeName =endElement.getName().getLocalPart().trim();
	    		log.debug("end of  element "+ endNodeName);
	    	}
		writer.add(shipListReaderEvent);
	    	
		} catch (IllegalStateException e) {
			log.debug("IllegalStateException occured ");
		}
	}
	/**
	 * @param shiplistEventReader
	 * @param eventFactory
	 * @param commandWriter
	 * @param writer
	 * @param startElement
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	private void processAddResource(XMLEventReader shiplistEventReader, XMLEventFactory eventFactory, BufferedWriter commandWriter,
			XMLEventWriter writer,  StartElement startElement) throws XMLStreamException, IOException {
		// Expands a wildcard resource into one resource element and one cp command per matching
		// PDS member.
		List<String> addedResources = new ArrayList<String>();	
			
		// The directory is read once per container, at its first wildcard resource; later wildcard
		// resources in the same container reuse memberList.
		if (needToGetPDSInfo) {
	    	log.debug("start of add * container");


	    	needToGetPDSInfo = false;
	    	
			getPDSInfo(containerName);
		} 
		addedResources.clear();
		// resolveRegex returns matches taken from memberList in directory order, so each match has
		// an index into the parallel lists.
		addedResources = resolveRegex(containerName,resourceName);
		boolean newResource = true;

		// A wildcard that matches no member stops the whole run with ERR_REC.
		if (addedResources.isEmpty()) {
			System.out.println("Resource name " +resourceName+ " didnt match any member in "+containerName);
			System.exit(ERR_REC);		}
	
		// attrName and attrValue record the shiplist attributes other than name, and childNodes
		// records the shiplist child events. All are captured at the first match so later matches
		// can replay them, because by then the reader has already moved past those events.
		List<String> attrValue = new ArrayList< String>();
		List<QName> attrName = new ArrayList< QName>();
		int attrCount =0;
		boolean insideResourceTag = true;
		List<XMLEvent> childNodes = new ArrayList< XMLEvent>();
		childNodeCount = 0;
		Iterator i = addedResources.iterator(); 
		while(i.hasNext()) { 
			String addedMember =(String)i.next(); 
			log.debug("addedMember is "+addedMember);
			// The index links the member name to its statistics in memberModDate and
			// memberModUserid.
			int memberIndex  = memberList.indexOf(addedMember);
			if (memberIndex!=-1) {
				log.debug("memberIndex is "+memberIndex);
				log.debug("name is "+memberList.get(memberIndex));
				writer.add(eventFactory.createStartElement("", "", "resource"));
				writer.add(eventFactory.createAttribute("name", memberList.get(memberIndex)));
				
				// The timestamp attribute is written only when the directory had statistics for
				// the member; getPDSInfo stores null otherwise.
				if (memberModDate.get(memberIndex) != null) {
					log.debug("memberModDate is "+memberModDate.get(memberIndex));
					writer.add(eventFactory.createAttribute("lastModifiedTimestamp", DATE_FORMAT.format(memberModDate.get(memberIndex))));
				}
				// First match: copy the shiplist's attributes and consume its child events from
				// the reader, writing them as they are read. Later matches: replay the saved
				// attributes and events instead.
				if (newResource) {
					
					Iterator<Attribute> it = startElement.getAttributes();
					while (it.hasNext()) {
						Attribute nextAttr = it.next();
						if (!"name".equals(nextAttr.getName().toString())) {
							writer.add(eventFactory.createAttribute(nextAttr.getName(), nextAttr.getValue()));
							attrValue.add(nextAttr.getValue());
							attrName.add(nextAttr.getName());
							attrCount ++;
							log.debug("attrCount : "+attrCount);
						}
					}
					
					// The peek keeps the resource end tag unread. For an empty resource element
					// the next event is already </resource>, and collectProperties always reads at
					// least one event, so calling it then would swallow that end tag.
					Integer shiplistEventReaderPeek  = shiplistEventReader.peek().getEventType();	
					if (shiplistEventReaderPeek==XMLStreamConstants.END_ELEMENT) {
						if ("resource".equals(shiplistEventReader.peek().asEndElement().getName().getLocalPart().trim())) {
							insideResourceTag= false;
							log.debug("end of resource node ");
						}
					}
					if (insideResourceTag) {
						childNodes = collectProperties(shiplistEventReader, writer,childNodes);

					}

					newResource= false;
				} else {
					copyPropertiesAndAttributes(eventFactory, writer, attrValue, attrName, attrCount, childNodes);
				}

				
				// The userid becomes a lastModifiedUserid property child, written after the copied
				// children and before the replacement end tag.
				if (memberModUserid.get(memberIndex) != null) {
					log.debug("memberModUserid is "+memberModUserid.get(memberIndex));
					writer.add(eventFactory.createStartElement("", "", PROPERTY_NODE));
					writer.add(eventFactory.createAttribute("name","lastModifiedUserid" ));        
					writer.add(eventFactory.createAttribute("value", memberModUserid.get(memberIndex)));
					writer.add(eventFactory.createEndElement("", "", PROPERTY_NODE));				}
				writer.add(eventFactory.createEndElement("", "", RESOURCE_NODE));
				
				// These flags tell resetResourceFlags to suppress the shiplist's </resource>, and
				// tell the main loop not to copy the wildcard start tag.
				resoureEndTagWritten  = true;
				
				// Example: container HLQ.SRC, member MEM1, copy type TEXT and repository /repo
				// give cp -T '//'\''HLQ.SRC(MEM1)'\''' '/repo/HLQ.SRC/MEM1', which the shell
				// passes on as //'HLQ.SRC(MEM1)'.
				commandWriter.append(COPY_CMD + copyTypesAndOptions.get(copyDataType) + shellQuote(TWO_SLASHES_AND_SINGLE_QUOTE + containerName  + OPEN_PARANTHESIS + memberList.get(memberIndex) + CLOSE_PARANTHESIS + SINGLE_QUOTE) + SINGLE_SPACE  + shellQuote(versionRepositoryPath + File.separator + containerName + File.separator + memberList.get(memberIndex)));
				commandWriter.newLine();
				addCommandCheck(commandWriter);

				isEventWritten = true;
			}
		} 
	
	}

	/**
	 * @param commandWriter
	 * @param writer
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	private void writeAndCloseFiles( BufferedWriter commandWriter,  XMLEventWriter writer) throws XMLStreamException, IOException {


	    // The manifest writer is closed before the script is completed. Closing an XMLEventWriter
	    // leaves the underlying stream open, so packageMVS closes shipListOutFileStream itself.
	    writer.flush();
	    writer.close();


	    log.debug("tarCommand is  "+tarCommand);
	    log.debug("delCommand is  "+delCommand);
        // delCommand differs from RM_CMD only after processAddContainer has concatenated a
        // container name onto it, since concat returns a new String. The tar and rm lines are
        // therefore appended only when at least one dataset container was added, and tar comes
        // first so the copies are archived before they are removed.
        if (delCommand!= RM_CMD) {
    		commandWriter.append(tarCommand);
        	commandWriter.newLine();    
        	addCommandCheck(commandWriter);
            commandWriter.newLine();	
        	addCommandCheck(commandWriter);

        	commandWriter.append(delCommand);
        	commandWriter.newLine();	
        	addCommandCheck(commandWriter);
            commandWriter.newLine();	

        }

	    commandWriter.flush();
        commandWriter.close();	    
	}
	/**
	 * @throws IOException
	 * @throws RuntimeException
	 * @throws UnsupportedEncodingException
	 * @throws InterruptedException
	 */
	private void executeCommands() throws IOException, RuntimeException, UnsupportedEncodingException, InterruptedException {
		// Makes the generated script executable, then runs it with the version repository as its
		// working directory, so the relative mkdir, tar and rm paths resolve there.
		File workDir = new File(versionRepositoryPath);
		File tempFile = new File(versionRepositoryPath + File.separator + TEMP_FILE_NAME);

		String[] cmdArgs = { "chmod", "+x", tempFile.getAbsolutePath() };
        log.debug("chmod of tempFile ");
        
		ProcessBuilder pb = new ProcessBuilder(cmdArgs);
		pb.directory(workDir);
		pb.redirectErrorStream(true);
		// chmod's output, merged with its error stream, is echoed character by character until the
		// stream ends, and the method then waits for the process.
		Process chmod = pb.start();

		/* Spool chmod +x output */
		InputStream iStream = chmod.getInputStream();
		int c;
		while ((c = iStream.read()) != -1) {
		  System.out.print((char) c);
		}

		/* Wait for chmod call to complete*/
		chmod.getOutputStream().close();

		try {
		  chmod.waitFor();
		} catch ( InterruptedException ex) {
		  throw new RuntimeException( ex);
		}

        // The script is started by relative path from the working directory, which is why chmod
        // must finish first.
        int exitCode = -1;
        ProcessBuilder processBuilder = new ProcessBuilder();
        
        processBuilder.directory(workDir);
        processBuilder.command("./"+TEMP_FILE_NAME);
        Process process = processBuilder.start();

        // Output is decoded as IBM-1047. Standard output is printed only when debug logging is on,
        // and it is read to the end before standard error is read.
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(), "IBM-1047"));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream(), "IBM-1047"));
        String line;
        while ((line = stdInput.readLine()) != null) {
            if (log.isDebugEnabled()) {
            	System.out.println(line);
            }
        }
        stdInput.close();
        while ((line = stdError.readLine()) != null) {
	            System.out.println(line);
        }

        // A positive exit status, such as the 99 that addCommandCheck writes after a failing
        // command, ends the run with ERR_REC.
        process.waitFor();
        exitCode = process.exitValue();
        if (exitCode > 0) {
        	 System.out.println("Copy from Datasets failed with exit code " + exitCode);
        	 while ((line = stdError.readLine()) != null) {
    	            System.out.println(line);
    	     }
        	System.exit(ERR_REC);
        }
        stdError.close();
	}

	/**
	 * @param shiplistEventReader
	 * @param eventFactory
	 * @param writer
	 * @param startElement
	 * @throws XMLStreamException
	 */
	private void processDeleteResource(XMLEventReader shiplistEventReader, XMLEventFactory eventFactory,
			XMLEventWriter writer,  StartElement startElement) throws XMLStreamException {
		
    	// Only wildcard names are expanded here; a plain name leaves isEventWritten false, so the
    	// main loop copies the deleted resource as it is. No cp command or userid is produced. A
    	// pattern with no matching member writes nothing new, and the wildcard element itself is
    	// then copied unchanged.
    	log.debug("start of deleted resource");
    	resourceName = getAttributeValue(startElement, RESOURCE_NAME_KEY);
    	
    	if (resourceName.contains("*")) {
    		List<String> deletedResources = new ArrayList<String>();

    		deletedResources.clear();
    		boolean newResource = true;
    		
    		if (needToGetPDSInfo) {
    	    	log.debug("start of deleted * resource");

    	    	needToGetPDSInfo = false;
    	    	
    			// The deleted container's directory is read so its members can be matched; a
    			// wildcard expands only to members that still exist in the PDS.
    			getPDSInfo(containerName);

    		} 
    	

			deletedResources = resolveRegex(containerName,resourceName);
			List<String> attrValue = new ArrayList< String>();
			List<QName> attrName = new ArrayList< QName>();
			int attrCount =0;
			boolean insideResourceTag = true;
			List<XMLEvent> childNodes = new ArrayList< XMLEvent>();
			childNodeCount = 0;

			Iterator i = deletedResources.iterator(); 
			while(i.hasNext()) { 
				String deletedMember =(String)i.next(); 
				
				
				log.debug("deletedMember name is "+deletedMember);
				int memberIndex  = memberList.indexOf(deletedMember);
				if(memberIndex!= -1) {
					// This uses the same capture-then-replay scheme as processAddResource: the
					// first match consumes the shiplist children, and later matches reuse them.
					writer.add(eventFactory.createStartElement("", "", "resource"));
					log.debug("added resource node for a regular expression match");
					writer.add(eventFactory.createAttribute("name", memberList.get(memberIndex)));
					if (newResource) {
						
						Iterator<Attribute> it = startElement.getAttributes();
						while (it.hasNext()) {
							Attribute nextAttr = it.next();
							if (!"name".equals(nextAttr.getName().toString())) {
								writer.add(eventFactory.createAttribute(nextAttr.getName(), nextAttr.getValue()));
								attrValue.add(nextAttr.getValue());
								attrName.add(nextAttr.getName());
								attrCount ++;
								log.debug("attrCount : "+attrCount);
							}
						}
						
						Integer shiplistEventReaderPeek  = shiplistEventReader.peek().getEventType();	
						if (shiplistEventReaderPeek==XMLStreamConstants.END_ELEMENT) {
							if ("resource".equals(shiplistEventReader.peek().asEndElement().getName().getLocalPart().trim())) {
								insideResourceTag= false;
								log.debug("end of resource node ");
							}
						}
						if (insideResourceTag) {
							childNodes = collectProperties(shiplistEventReader, writer,childNodes);
						}

						newResource= false;
					} else {
						copyPropertiesAndAttributes(eventFactory, writer, attrValue, attrName, attrCount, childNodes);
					}
					
					writer.add(eventFactory.createEndElement("", "", "resource"));
					
					resoureEndTagWritten  = true;
					isEventWritten = true;
				}
			} 
    	}	
	}

	/**
	 * @param commandWriter
	 * @param writer
	 * @param shipListReaderEvent
	 * @param startElement
	 * @param eventFactory
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	private void processAddContainer(BufferedWriter commandWriter, XMLEventWriter writer, XMLEvent shipListReaderEvent,
			StartElement startElement, XMLEventFactory eventFactory) throws IOException, XMLStreamException {
		log.debug("start of added container");
		// Attributes are stored in shared fields so the later resource handlers and the tar, rm
		// and cp lines use this container's name and copy type. getAttributeValue yields null for
		// a missing attribute.
		containerType	=	getAttributeValue(startElement, CONTAINER_TYPE_KEY);
		containerDeployType	=	getAttributeValue(startElement, CONTAINER_DEPLOY_TYPE_KEY);
		containerName	=	getAttributeValue(startElement, CONTAINER_NAME_KEY);
		copyDataType	=	getAttributeValue(startElement, CONTAINER_COPY_TYPE_KEY);
		HashMap<String,String> catalogData = new HashMap<String,String>();

		try {
        	log.debug("CatalogSearchSample start for " +containerName);
       	// Catalog metadata is gathered before the start tag is written. An undefined record format
       	// leaves the map empty and carries on; any other failure exits.
       	catalogData  = CatalogSearchSample(containerName);
       	log.debug("CatalogSearchSample end for " +containerName);
        } catch (UndefinedRecordFormatException e) {
        	// undefined record format; nothing more to do in this case
                System.out.println("getRecfm is undefined");
        } catch(FileNotFoundException e) {
                System.out.println("PDS Member not found: "+ containerName +"(" + resourceName + ")");
                e.printStackTrace();
                System.exit(ERR_REC);
        } catch (Exception e) {
                System.out.println("Failed to get PDS metadata");
                e.printStackTrace();
                System.exit(ERR_REC);
        }

		// The container start tag is written here so the copyType attribute and the property
		// children can follow it directly.
		writer.add(shipListReaderEvent); 
		isEventWritten = true;



		if (containerType.equalsIgnoreCase(CONTAINER_TYPE_SEQUENTIAL_VALUE) || containerType.equalsIgnoreCase(CONTAINER_TYPE_PDS_VALUE)) {
			// Deploy type is required: a missing or empty deployType on a dataset container exits
			// with ERR_REC.
			if (null == containerDeployType || containerDeployType.isEmpty()) {
				System.out.println("ERROR: Deploy type not found for dataset container "+containerName);
				System.out.println("NOTE: For package format V2, deploy type is mandatory for dataset container");
				System.exit(ERR_REC);				
			}
			
			// copyType must not appear in the shiplist. Any value, even an empty one, exits,
			// because this method fills copyType in itself.
			if (null != copyDataType) {
				System.out.println("ERROR: Copy type attribute found for dataset container - "+containerName);
				System.out.println("INFO: Copy type is a reserved attribute of dataset container and cannot be used in shiplist.");
				System.exit(ERR_REC);				
			}
			
			// With a non-empty properties object, the upper-cased deploy type must be a key there
			// and map to TEXT, BINARY or EXEC, or the run stops; deployType cobol, for example,
			// looks up COBOL. With no properties, determineCopyOption derives the copy type from
			// the deploy type text.
			if (properties.size()>0) {
				if (properties.containsKey(containerDeployType.toUpperCase())) {
					copyDataType = properties.getProperty(containerDeployType.toUpperCase());
					if  (! copyTypesAndOptions.containsKey(copyDataType)) {
						System.out.println("ERROR: Invalid copy type - "+copyDataType+" is assigned to deployType - '"+containerDeployType+"' in property file - "+buztoolPropFilePath);
						System.out.println("NOTE: Copy type can be either TEXT / BINARY / EXEC ");
						System.exit(ERR_REC);	
					}
				} else {
					System.out.println("ERROR: No mapping found for dataset container - "+containerName + " with deploy type - '"+containerDeployType + "' in property file - "+buztoolPropFilePath);
					System.exit(ERR_REC);
				}
			} else {
				copyDataType = determineCopyOption(containerDeployType); 	
			}
			writer.add(eventFactory.createAttribute("copyType", copyDataType));
		}
		
		// Sequential containers always report LIBTYPE as sequential, replacing the PDS or PDSE
		// value that CatalogSearchSample derived.
		if (containerType.equalsIgnoreCase(CONTAINER_TYPE_SEQUENTIAL_VALUE)) {
			catalogData.put(DSNTYPE_PROPERTY, "sequential");
		}
		// Each catalog entry becomes a property child; HashMap iteration order decides their order
		// in the manifest.
		for (Map.Entry<String, String> entry : catalogData.entrySet()) {
		    writer.add(eventFactory.createStartElement("", "", "property"));
		    writer.add(eventFactory.createAttribute("name", entry.getKey()));        
			writer.add(eventFactory.createAttribute("value" , entry.getValue()));
			writer.add(eventFactory.createEndElement("", "", "property"));
		}
		
		
		// For a PDS, the container name joins the tar and rm lines and a directory of that name is
		// created in the working directory; the resource handlers copy members into it.
		// nestedInPDSContainer enables those handlers.
		if (containerType.equalsIgnoreCase(CONTAINER_TYPE_PDS_VALUE)) {
			tarCommand = tarCommand.concat(shellQuote(containerName) + " ");
			delCommand = delCommand.concat(shellQuote(containerName) + " ");
			nestedInPDSContainer = true;
			commandWriter.append("mkdir " + shellQuote(containerName));
			commandWriter.newLine();
			addCommandCheck(commandWriter);
			
		} else if (containerType.equalsIgnoreCase(CONTAINER_TYPE_SEQUENTIAL_VALUE)) {
	    	// A sequential dataset is copied whole to a file named after it, for example cp -B
	    	// '//'\''HLQ.DATA'\''' '/repo/HLQ.DATA' for copy type BINARY.
	    	log.debug("start of sequential container");

			tarCommand = tarCommand.concat(shellQuote(containerName) + " ");
			delCommand = delCommand.concat(shellQuote(containerName) + " ");
			commandWriter.append(COPY_CMD + copyTypesAndOptions.get(copyDataType) + shellQuote(TWO_SLASHES_AND_SINGLE_QUOTE + containerName  + SINGLE_QUOTE) + SINGLE_SPACE  + shellQuote(versionRepositoryPath + File.separator + containerName));
			commandWriter.newLine();
			addCommandCheck(commandWriter);
			
		}
	

	}

	/**
	 * @param containerName
	 * @param resourceName
	 * @param commandWriter
	 * @param eventFactory
	 * @param writer
	 * @param startElement
	 * @param shiplistEventReader 
	 * @throws Exception 
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	private void processAddPdsMember(String containerName, String resourceName, BufferedWriter commandWriter, XMLEventFactory eventFactory,
			XMLEventWriter writer, StartElement startElement, XMLEventReader shiplistEventReader) throws Exception, XMLStreamException, IOException  {
				// Reads the ISPF statistics for one member. With statistics, a replacement
				// resource element is written carrying lastModifiedTimestamp, the other shiplist
				// attributes, the shiplist children and a lastModifiedUserid property. Without
				// them, the original element is left to the main loop. The cp command is written
				// in both cases.
				String userID = "";
                String timestamp = "";
                try {
                        
                        ISPFStatistics addResourcestats = new ISPFStatistics(containerName,resourceName,false,verbose);
                        timestamp = DATE_FORMAT.format(addResourcestats.getModificationDate());
                        userID = addResourcestats.getUserId();
                } catch (UndefinedRecordFormatException e) {
                        // undefined record format; no statistics are available
                        userID = "";
                        timestamp = "";
                } catch (FileNotFoundException e) {
                        System.out.println("PDS Member not found: "+ containerName +"(" + resourceName + ")");
                        e.printStackTrace();
                        System.exit(ERR_REC);
                }

                // Both values must be non-empty. An undefined record format or an empty userid
                // falls back to copying the shiplist element unchanged.
                if (!timestamp.isEmpty() && !userID.isEmpty()) {
                	writer.add(eventFactory.createStartElement("", "", "resource"));
                	writer.add(eventFactory.createAttribute( "name", resourceName));        
                	writer.add(eventFactory.createAttribute( "lastModifiedTimestamp", timestamp));     
                	Iterator<Attribute> it = startElement.getAttributes();
                	while (it.hasNext()) {
                		Attribute attr = it.next();
                		if (!"name".equals(attr.getName().toString())) {
                			writer.add(eventFactory.createAttribute(attr.getName(), attr.getValue()));
                		}
                	}
                	boolean insideResourceTag = true;
            		List<XMLEvent> childNodes = new ArrayList< XMLEvent>();
    				
    				// This is the same end-tag guard as in processAddResource: collectProperties
    				// is skipped when the next event already closes the resource.
    				Integer shiplistEventReaderPeek  = shiplistEventReader.peek().getEventType();	
    				if (shiplistEventReaderPeek==XMLStreamConstants.END_ELEMENT) {
    					if ("resource".equals(shiplistEventReader.peek().asEndElement().getName().getLocalPart().trim())) {
    						insideResourceTag= false;
    						log.debug("end of resource node ");
    					}
    				}
    				if (insideResourceTag) {
    					childNodes = collectProperties(shiplistEventReader, writer,childNodes);

    				}
    				writer.add(eventFactory.createStartElement("", "", PROPERTY_NODE));
        			writer.add(eventFactory.createAttribute("name","lastModifiedUserid" ));        
        			writer.add(eventFactory.createAttribute("value", userID));
               	    writer.add(eventFactory.createEndElement("", "", PROPERTY_NODE));
                	writer.add(eventFactory.createEndElement("", "", RESOURCE_NODE));



                	resoureEndTagWritten  = true;				
					isEventWritten = true;
                }
                // The member is copied even when no statistics were found, into the directory
                // created by the container's mkdir line.
                commandWriter.append(COPY_CMD + copyTypesAndOptions.get(copyDataType) + shellQuote(TWO_SLASHES_AND_SINGLE_QUOTE + containerName  + OPEN_PARANTHESIS + resourceName + CLOSE_PARANTHESIS + SINGLE_QUOTE) + SINGLE_SPACE + shellQuote(versionRepositoryPath +  File.separator + containerName + File.separator + resourceName));
				commandWriter.newLine();
				addCommandCheck(commandWriter);	

		
	}

	/**
	 * @param deployType
	 * @return
	 */
	private String determineCopyOption(String deployType) {
		 
		    // Checks run in order on the upper-cased deploy type: a name containing LOAD gives
		    // EXEC, then DBRM or OBJ gives BINARY, and everything else gives TEXT. For example
		    // LOADLIB and DBRMLOAD both give EXEC, CICSOBJ gives BINARY, and COPYBOOK gives TEXT.
		    deployType = deployType.toUpperCase();
			String varCopyType;
			if (deployType.contains("LOAD")) {
				
				varCopyType = "EXEC";
			} else if (deployType.contains("DBRM") || deployType.contains("OBJ"))  { 
				
				varCopyType = "BINARY";
			} else {

				varCopyType = "TEXT";
			}

			return varCopyType;
		}
	 
	/**
	 * @param shiplistEventReader
	 * @param writer
	 * @param childNodes
	 * @return
	 * @throws XMLStreamException 
	 */

	private List<XMLEvent> collectProperties(XMLEventReader shiplistEventReader, XMLEventWriter writer, List<XMLEvent> childNodes) throws XMLStreamException {
		 // Recursively copies events from the reader to the writer, adding each to childNodes and
		 // counting it in childNodeCount, until the next event is a resource end tag, which stays
		 // unread for the main loop. Nested elements and whitespace text are captured too, so
		 // <resource><property name="p" value="v"/></resource> yields two events, the property
		 // start and end.
		 XMLEvent shipListChildEvent = shiplistEventReader.nextEvent();	
		 childNodes.add(shipListChildEvent);       
		 writer.add(shipListChildEvent);

		 Integer shiplistEventReaderPeek  = shiplistEventReader.peek().getEventType();	
		 log.debug("childNodeCount : "+childNodeCount);

		childNodeCount ++;

		 if (shiplistEventReaderPeek.equals( XMLStreamConstants.END_ELEMENT)) {
			 if ("resource".equals(shiplistEventReader.peek().asEndElement().getName().getLocalPart().trim())) {
				 log.debug("shiplistEventReaderPeek is "+shiplistEventReaderPeek);
				 log.debug("is it resource? "+shiplistEventReader.peek().asEndElement().getName().getLocalPart().trim());
			 
			 } else {
				 childNodes = collectProperties(shiplistEventReader, writer,childNodes);
			 } 
		 } else {
			 childNodes = collectProperties(shiplistEventReader, writer,childNodes);
		 } 		
		return childNodes;
	}
	
	private void copyPropertiesAndAttributes(XMLEventFactory eventFactory, XMLEventWriter writer,
			List< String> attrValue, List< QName> attrName, int attrCount, List<XMLEvent> childNodes) throws XMLStreamException {
		// Replays the captured attributes first and the child events after, because attributes
		// must be added before any child. The child count comes from childNodeCount, which
		// collectProperties set while filling childNodes.
		for (int attrWriteCount=0; attrWriteCount < attrCount; attrWriteCount++) {
			writer.add(eventFactory.createAttribute(attrName.get(attrWriteCount), attrValue.get(attrWriteCount)));
		}
		
		for (int childWriteCount=0; childWriteCount < childNodeCount; childWriteCount++) {
			writer.add(childNodes.get(childWriteCount));
		}
	}

	/**
	 * Reads the raw v2 manifest and sets the manifest element's type attribute to MANIFEST_LIST.
	 * It then removes whitespace-only text nodes and writes an indented IBM-1047 copy as
	 * packageManifest.xml. Any failure exits with ERR_REC.
	 */
	public void formatXML() throws TransformerConfigurationException, TransformerFactoryConfigurationError
	{
        File inputXML=  new File(versionRepositoryPath+ File.separator + NEW_PACAKGE_MANIFESTFILE_NAME);
		File outputManifest = new File(versionRepositoryPath+ File.separator + PACAKGE_MANIFESTFILE_NAME);
		DocumentBuilderFactory docBldrFactory = DocumentBuilderFactory.newInstance();
		try {
			// Do not resolve external entities or DTDs
			docBldrFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBldrFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBldrFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBldr= docBldrFactory.newDocumentBuilder();
			
			Document document = docBldr.parse(inputXML);
			
			document.normalize();

			// Only the first manifest element is changed. If it has no type attribute,
			// getNamedItem returns null and the next call throws, and the catch turns that into an
			// ERR_REC exit.
			Node manifestNode = document.getElementsByTagName(MANIFEST_NODE).item(0);
			NamedNodeMap attr = manifestNode.getAttributes();
			Node nodeAttr = attr.getNamedItem(CONTAINER_TYPE_KEY);
			nodeAttr.setTextContent("MANIFEST_LIST");
			
			XPath xPath =  XPathFactory.newInstance().newXPath();
			// Whitespace-only text is removed first so the indenting transformer lays out the tree
			// from scratch instead of mixing old and new whitespace.
			NodeList nodeList = (NodeList) xPath.evaluate("//text()[normalize-space()='']", document, XPathConstants.NODESET);

			for (int i = 0; i < nodeList.getLength(); ++i) {
			    Node node = nodeList.item(i);
			    node.getParentNode().removeChild(node);
			}
			
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer tFormer = tFactory.newTransformer();

			// indent-amount is an Apache-specific key that sets four spaces per level;
			// OutputKeys.INDENT turns indenting on.
			tFormer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","4");
			tFormer.setOutputProperty(OutputKeys.ENCODING, "IBM-1047");
			tFormer.setOutputProperty(OutputKeys.METHOD, "xml");
			tFormer.setOutputProperty(OutputKeys.INDENT, "yes");
			docBldrFactory.setIgnoringElementContentWhitespace(true);
			docBldrFactory.setIgnoringComments(true);
			
			Source source = new DOMSource(document);
			Result result  = new StreamResult(outputManifest);
			tFormer.transform(source, result);
		}
		catch(Exception e) {
			e.printStackTrace();
			System.exit(ERR_REC);
		}
	}
	
	 /**
	  * Matches the attribute's local part ignoring case and surrounding spaces, and returns its
	  * trimmed value. A missing attribute or a null argument gives null, so callers that call
	  * equalsIgnoreCase on the result need the attribute present.
	  */
	 private String getAttributeValue (StartElement startElement , String attributeName) {
			if (null != startElement && null != attributeName) {
				Iterator<Attribute> it = startElement.getAttributes();
				while (it.hasNext()) {
					Attribute attr = it.next();
					if (attr.getName().getLocalPart().trim().equalsIgnoreCase(attributeName)) {
						String value = attr.getValue();
						if (null != value){
							return value.trim();
						}
					}			
				}
				return null;
			} else {
				return null;			
			}
	 }
		
		
	/**
	 * Reads the directory of //'NAME' and rebuilds the three parallel member lists, skipping
	 * aliases. A member without statistics still gets an entry with a null date and userid, so the
	 * indexes stay aligned. Any failure exits with ERR_REC.
	 */
	private void getPDSInfo(String containerName) {
		try {
			PdsDirectory dir = null;
			PdsDirectory.MemberInfo memberInfo = null;
			PdsDirectory.MemberInfo.Statistics pdsStatistics = null;

			memberList.clear();
			memberModDate.clear();
			memberModUserid.clear();
			String dataSet = containerName; 
			
			dir = new PdsDirectory(TWO_SLASHES_AND_SINGLE_QUOTE + dataSet + SINGLE_QUOTE );

			Iterator i = dir.iterator();
			while (i.hasNext()) {
				memberInfo = (PdsDirectory.MemberInfo) i.next();
				String memberName = memberInfo.getName();
				pdsStatistics = memberInfo.getStatistics();

				if (!memberInfo.isAlias()) {
					memberList.add(memberName);
					if (pdsStatistics != null) {
						memberModDate.add(pdsStatistics.modificationDate);
						memberModUserid.add(pdsStatistics.userid);
					} else {
						memberModDate.add(null);
						memberModUserid.add(null);
					}
				}				
			}
			dir.close();
		} catch (IOException e) {
			log.error("...." + " IOException" + e.getMessage());
			e.printStackTrace();
			System.exit(ERR_REC);
		} catch (Exception e) {
			log.error("...." + " Exception :" + e.getMessage());
			e.printStackTrace();
			System.exit(ERR_REC);
		}

	}
	/**
	 * Returns every name in memberList that the wildcard pattern matches as a whole, keeping
	 * memberList order. Any exception while compiling or matching exits with ERR_REC.
	 */
	private List<String> resolveRegex(String containerName, String resourceName) {

		List<String> MemberRegex = new ArrayList<String>();
		try {

			// Only "*" is a wildcard; the rest of the name is quoted, so national characters such
			// as "$" match themselves. matches() needs the whole name to match: "ABC*" matches ABC
			// and ABC1 but not XABC.
			resourceName = Pattern.quote(resourceName).replace("*", "\\E.*\\Q"); 
			// For ABC* the quoted text \QABC*\E becomes \QABC\E.*\Q\E: ABC is literal, .* takes
			// any tail, and the trailing empty quote adds nothing.
			Pattern p = Pattern.compile(resourceName);
			Matcher m;


			ListIterator<String> memberli = memberList.listIterator();
			while (memberli.hasNext()) {
				String nextMember = memberli.next();
				m = p.matcher(nextMember);
				if (m.matches()) {
					MemberRegex.add(nextMember);
				}
		      }
		} catch (Exception e) {
			log.error("...." + " Exception :" + e.getMessage());
			e.printStackTrace();
			System.exit(ERR_REC);
		}
		return MemberRegex;
	}
	
	/**
	 * Wraps a value in single quotes so the shell passes it as one literal argument
	 */
	private static String shellQuote(String value) {
		// Example: A'B becomes 'A'\''B'. The first quote run closes, an escaped quote is added,
		// and quoting reopens. A null value becomes the text null through String.valueOf.
		return SINGLE_QUOTE + String.valueOf(value).replace(SINGLE_QUOTE, "'\\''") + SINGLE_QUOTE;
	}

	/**
	 * Appends a test of $? after the last command, making the script exit with 99 when that
	 * command failed; executeCommands turns that positive status into ERR_REC.
	 */
	private void addCommandCheck(BufferedWriter commandWriter) {
	    try {
			commandWriter.append("if [ $? != 0 ] ; then");
			commandWriter.newLine();
			commandWriter.append("exit 99");
			commandWriter.newLine();
			commandWriter.append("fi");
			commandWriter.newLine();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(ERR_REC);
		}
	}
	
	/**
	 * @param dsnName
	 * @throws Exception 
	 */
	
	public HashMap<String, String> CatalogSearchSample(String dsnName) throws Exception {
		    // Looks up the upper-cased name in the catalog. For each dataset entry with a volume
		    // serial, it reads the DSCB chain to fill five properties: record length, record
		    // format text, organization text, block size, and PDS or PDSE. When several entries
		    // match, later ones overwrite earlier values; when none is read, the map comes back
		    // empty.
		    String recFM = "";
		    String dsorg = "";
		    Integer intRecLength = 0;
		    Integer intRecFM = 0;
		    Integer intBlockSize =0;
		    int intDsorg = 0;
		    int intSMSFlg = 0;
		    byte[] byteDsorg =new byte[2];
		    String recLIBRARY ="";
		    // The catalog search filter key is used in upper case
		    String filterKey = dsnName.toUpperCase();
		    CatalogSearch catSearch = new CatalogSearch(filterKey, 64000);
		    HashMap<String,String> catalogData = new HashMap<String,String>(); 
		    
		    try {
		      log.debug("Performing Catalog Search with filter key: " + filterKey);
		      // Only ENTNAME and VOLSER are requested; the dataset attributes themselves come from
		      // the DSCB read on that volume.
		      catSearch.addFieldName("ENTNAME");
		      catSearch.addFieldName("VOLSER");
		      catSearch.search();
		      while (catSearch.hasNext()) {
		        CatalogSearch.Entry entry = (CatalogSearch.Entry) catSearch.next();
		        if (entry.isDatasetEntry()) {
		          CatalogSearchField field = entry.getField("ENTNAME");
		          String dsn = field.getFString().trim();
		          String qdsn = '\'' + dsn + '\'';

		          field = entry.getField("VOLSER");
		          String volser = field.getFString().trim();
		          if (volser == null || volser.length() == 0) {
		        	log.debug(qdsn + " has no VOLSER");
		          } else {
		            String resolvedName = volser;
		            // A VOLSER containing & is treated as a system symbol and substituted; if
		            // substitution fails, the entry is skipped with a message.
		            if (volser.indexOf('&') != -1) {
		              try {
		                resolvedName = ZUtil.substituteSystemSymbols(volser, true);
		              } catch (RcException rce) {
		        		System.out.println("Could not resolve symbolic VOLSER '" + volser + "'.  Skipping...");
		                continue;
		              }
		              log.debug("...Resolved '" + volser + "' as '" + resolvedName);
		            }
		            try {
		              DSCB dscb[] = ZFile.readDSCBChain(qdsn, resolvedName);
		        
			            // The first DSCB is read as a Format1DSCB and, if that cast or read
			            // throws, as a Format8DSCB. If both fail, the JVM exits with status 1.
			            try {

				              intRecFM= ( (Format1DSCB) dscb[0]).getDS1RECFM();
				              intDsorg= ( (Format1DSCB) dscb[0]).getDS1DSORG();
				              intSMSFlg= ( (Format1DSCB) dscb[0]).getDS1SMSFG(); //Bit 3 indicates PDSE 
	
				              intRecLength= ( (Format1DSCB) dscb[0]).getDS1LRECL();
				              intBlockSize= ( (Format1DSCB) dscb[0]).getDS1BLKL();
			            } catch (Exception e1) {
			            	try {
				             
				            	  intRecFM = ( (Format8DSCB) dscb[0]).getDS1RECFM();
				            	  intDsorg =  ( (Format8DSCB) dscb[0]).getDS1DSORG();
				            	  intSMSFlg =  ( (Format8DSCB) dscb[0]).getDS1SMSFG();	 //Bit 3 indicates PDSE 		           	  
					            		  
					              intRecLength =( (Format8DSCB) dscb[0]).getDS1LRECL();
					              intBlockSize =( (Format8DSCB) dscb[0]).getDS1BLKL();

			              } catch (Exception e2) {
				              System.out.println("DSCB found was neither of Format1DSCB nor Format8DSCB");
				              e2.printStackTrace();
				              System.exit(1);	    
			              }

			            }
			            
			            // byteDsorg[1] takes the high byte of the DSORG value. For example 0x0200
			            // gives 0x02, which equals PO, so dsorg becomes PO; a value matching none
			            // of the four constants leaves dsorg empty.
			            byteDsorg[0] = (byte) intDsorg;
			            byteDsorg[1] = (byte) (intDsorg>>>8);
			            byte byteSMSflg = (byte) intSMSFlg;
			          
			            log.debug("Library int flag is " +intSMSFlg);
			            log.debug("Library byte flag is " +byteSMSflg);
			            
				            // Example: an SMS flag of 0x08 shifts down to 1 and gives PDSE, while
				            // 0x00 gives PDS. The byte cast keeps only the low eight bits of the
				            // flag.
				            int intPDSE =( byteSMSflg >> 3 ) & 1;
				            log.debug("intPDSE value is " +intPDSE);
				            
			            	if (intPDSE==1) {
			            		recLIBRARY="PDSE";
			            	} else {
			            		recLIBRARY="PDS";

			            	}
			            
			            log.debug("recLIBRARY value is " +recLIBRARY);
			            log.debug(" byte values are " + intDsorg + " "+ byteDsorg[0] + " " +  byteDsorg[1]);

			            // An unrecognised record format leaves recFM empty, so SYS.id.RECFM is
			            // written with an empty value.
			            switch (intRecFM) {
						case FB:
							recFM = "F,B";
							break;
						case FBS:
							recFM = "F,B,S";
							break;
						case VB:
							recFM = "V,B";
							break;
						case VBS:
							recFM = "V,B,S";
							break;
						case U:
							recFM = "U";
						default:
							break;
						}
			            
					       
			            switch (byteDsorg[1]) {
						case IS:
							dsorg = "IS";
							break;
						case PS:
							dsorg = "PS";
							break;
						case DA:
							dsorg = "DA";
							break;
						case PO:
							dsorg = "PO";
							break;

						default:
							break;
						}
					        
			            // Length and block size are stored as decimal text, and all five keys are
			            // put for every DSCB read, replacing any earlier entry's values.
			            catalogData.put(RECLN_PROPERTY, intRecLength.toString());
			            catalogData.put(RECFM_PROPERTY, recFM);
			            catalogData.put(RECORG_PROPERTY, dsorg);
			            catalogData.put(BLKSZ_PROPERTY, intBlockSize.toString());
			            catalogData.put(DSNTYPE_PROPERTY, recLIBRARY);
		                log.debug(qdsn + " on " + resolvedName + " LRECL= " + intRecLength + " BLKSIZE= " + intBlockSize + "DSORG= " +dsorg + "RECFM= " +recFM + "recLIBRARY = " +recLIBRARY );
		                
		            } 
		              catch (RcException rce) {
		              String reason = "";
		              // Return codes 4 and 8 get a reason text; other codes print none. In every
		              // case this entry adds nothing to the map and the search moves on.
		              if (rce.getRc() == 4) {
		                reason = " Volume not mounted";
		              } else if (rce.getRc() == 8) {
		                reason = " Volume does not contain a format 1 DSCB for dataset";
		              }
		              System.out.println(qdsn + " on " + resolvedName + reason);
		            }
		          }
		        }
		      }
		    } catch (RcException rce) {
		      // After an RcException, rc 4 with catalog code INVALID_FILTER_KEY only prints the
		      // key and returns the map as it stands. Rc 4 with CATALOG_ERROR walks any remaining
		      // entries and prints each entry's error. Anything else is rethrown to
		      // processAddContainer, which exits.
		      if (rce.getRc() == 4 && catSearch.getRc() == INVALID_FILTER_KEY) {
		    	System.out.println("Invalid filter key provided: " + filterKey);
		      } else if (rce.getRc() == 4 && catSearch.getRc() == CATALOG_ERROR) {
		        try {
		          // Now iterate anyway and check for partial results
		          while (catSearch.hasNext()) {
		            CatalogSearch.Entry entry = (CatalogSearch.Entry) catSearch.next();
		            if (entry.hasError()) {
		              System.out.println("Entry Exception: ENTRY_RC=" + entry.getRc() +
		                  ", ENTRY_Reason=" + entry.getReason());
		            }
		          }
		        } catch (RcException rce2) {
		        	throw rce2;
		        }
		      } else {
		    	  throw rce;
		      }
		    }
	
		    return catalogData;
		  }
	

}
