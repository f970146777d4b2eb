/*
 * Reads a shiplist XML manifest in EBCDIC code page 037 and copies its NOLOAD.-prefixed resource
 * properties into z/OS member metadata through MetadataUtils. updateInfo streams the events, and
 * for each added PDS container processAddContainer queries the catalog through
 * CatalogSearchSample, enabling processing only for RECFM U PDSE libraries. Each resource is then
 * handled directly by processAddPdsMember or, when its name contains '*', by processAddResource,
 * which lists the directory with getPDSInfo and matches names with resolveRegex. Both consume the
 * resource's child events with updateNoLoadProperties up to the closing resource tag. Instance
 * fields carry the current container's state between events until resetContainerFlags clears them,
 * and fatal errors end the JVM through System.exit.
 */
package com.ibm.urbancode.zos.deploytoolkit;

import com.hcl.metadata.MetadataUtils;
import com.ibm.jzos.CatalogSearch;
import com.ibm.jzos.CatalogSearchField;
import com.ibm.jzos.DSCB;
import com.ibm.jzos.Format1DSCB;
import com.ibm.jzos.Format8DSCB;
import com.ibm.jzos.PdsDirectory;
import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZUtil;
import com.ibm.teamz.build.ant.zos.exceptions.UndefinedRecordFormatException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The fields are mutable parse state shared by all methods during one updateInfo pass.
 */
public class NoLoadDataUpload {

	private final static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(NoLoadDataUpload.class);

    /**
     * Exit status passed to System.exit when processing fails; the 4 and 0 codes below are the
     * warning and normal levels.
     */
    public static final int ERR_REC = 8;
    public static final int WARN_REC = 4;
    public static final int NORMAL_REC = 0;
    
	/**
	 * Element local names are compared ignoring case after trimming, so <Container> and
	 * <container> both match.
	 */
	private static final String MANIFEST_NODE = "manifest";
	private static final String CONTAINER_NODE = "container";
	private static final String DELETE_ACTION_NODE = "deleted";
	private static final String RESOURCE_NODE = "resource";
	private static final String PROPERTY_NODE = "property";
	
	/**
	 * Attribute names, also matched ignoring case by getAttributeValue.
	 */
	private static final String PROPERTY_ELEMENT_NAME_ATTRIBUTE = "name";
	private static final String PROPERTY_ELEMENT_VALUE_ATTRIBUTE = "value";
	private static final String CONTAINER_TYPE_KEY = "type";
	private static final String CONTAINER_NAME_KEY = "name";
	private static final String RESOURCE_NAME_KEY = "name";
	
	/**
	 * Only containers whose type attribute equals this, ignoring case, are looked up in the
	 * catalog.
	 */
	private static final String CONTAINER_TYPE_PDS_VALUE = "PDS";
	
    /**
     * Encoding handed to the XML reader, so the shiplist bytes are decoded as EBCDIC code page
     * 037.
     */
    private static final String ENCODING_CP037 = "CP037";
    /**
     * Prefix and suffix that turn a data set name into the fully qualified //'NAME' form opened by
     * PdsDirectory.
     */
    private static final String TWO_SLASHES_AND_SINGLE_QUOTE = "//'";
    private static final String SINGLE_QUOTE = "'";
    /**
     * Keys of the map returned by CatalogSearchSample; processAddContainer reads the RECFM and
     * LIBTYPE entries.
     */
    private static final String RECLN_PROPERTY = "SYS.id.RECLN";
    private static final String RECFM_PROPERTY = "SYS.id.RECFM";
    private static final String RECORG_PROPERTY = "SYS.id.RECORG";
    private static final String BLKSZ_PROPERTY = "SYS.id.BLKSZ";
    private static final String DSNTYPE_PROPERTY = "SYS.id.LIBTYPE";
    private static final String DSNTYPE_PDSE = "PDSE";
    private static final String DSNTYPE_PDS = "PDS";
    
    /**
     * Return codes of CatalogSearch that are checked after a search fails with RcException rc 4.
     */
    private static final int INVALID_FILTER_KEY = 122;
    private static final int CATALOG_ERROR = 100;
    
    /**
     * Record-format byte values from the DSCB that CatalogSearchSample maps to text; adding the
     * 0x08 bit turns FB 0x90 into FBS 0x98 and VB 0x50 into VBS 0x58.
     */
    private static final int FB   = 0x90;
    private static final int VB   = 0x50;
    private static final int U    = 0xC0;
    private static final int FBS  = 0x98;
    private static final int VBS  = 0x58;
    /**
     * Compared with the high byte of the DSCB organization field; the casts keep them in byte
     * range, so IS is -128 as a byte.
     */
    private static final byte IS  = (byte)0x80;
    private static final byte PS  = (byte)0x40;
    private static final byte DA  = (byte)0x20;
    private static final byte PO  = (byte)0x02;
    
    private String shiplistPath;
    private Boolean verbose = false;
    /**
     * Non-alias member names of the current container, filled by getPDSInfo and searched by
     * resolveRegex and processAddResource.
     */
    List<String> memberList = new ArrayList<String>();
	/**
	 * True while inside a PDS container whose catalog data marked it RECFM U PDSE; resource
	 * elements are processed only then.
	 */
	boolean mvsExecContainer = false;
	boolean isEventWritten = false;
	/**
	 * Set between the <deleted> start and end tags, so every start element nested in it is
	 * ignored.
	 */
	boolean nestedInDeletedContainer = false;
	/**
	 * Current container and resource, set from attributes and catalog data and cleared at their
	 * end tags.
	 */
	String containerName = "";
	String containerType = "";
	String containerRecFM = "";
	String containerRecLIBRARY = "";
	String resourceName = "";
	/**
	 * Makes processAddResource read the PDS directory only once per container; resetContainerFlags
	 * sets it back to true.
	 */
	boolean needToGetPDSInfo = true;
	
    /**
     * Only stores the shiplist path and verbose flag; updateInfo does all the reading and writing.
     */
    NoLoadDataUpload(String inShiplistPath, Boolean inVerbose)
    {  
    	log.debug(" Initializing NoLoadDataUpload.....");
    	this.shiplistPath = inShiplistPath;
    	this.verbose = inVerbose;
    }
    
	/**
	 * Streams the shiplist once and writes metadata as each resource is met, so the handlers it
	 * calls find the reader positioned right after the resource start tag. A missing file exits
	 * with status 1, and any exception in the loop exits with ERR_REC.
	 */
	public void updateInfo() throws Exception{ 
		// Raised first so that debug logging covers the whole pass.
		setVerbose();
	    log.debug("Processing NOLOAD properties");
	    
 		// 1. Open input file
		FileInputStream shipListFileStream=null;
	    try {
			shipListFileStream=new FileInputStream(shiplistPath);
		} catch (FileNotFoundException e) {
			System.err.println("Shiplist pre-processing error: file not found "+shiplistPath);
			System.exit(1);
		}
 		
 		// 2. Open inputFactory
	    XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	    // External entity references in the shiplist are not resolved.
	    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
 		XMLEventReader shiplistEventReader=inputFactory.createXMLEventReader(shipListFileStream,ENCODING_CP037);
 		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
 		
 		try{
		while (shiplistEventReader.hasNext()){
				XMLEvent  shipListReaderEvent = shiplistEventReader.nextEvent();
	        	// The continue statements in these cases jump to the next event of the while loop,
	        	// not just out of the switch.
	        	switch(shipListReaderEvent.getEventType()){
					case XMLStreamConstants.START_ELEMENT:
						StartElement startElement = shipListReaderEvent.asStartElement();
						String nodeName = startElement.getName().getLocalPart().trim();
						if(MANIFEST_NODE.equalsIgnoreCase(nodeName)) {
							continue;
						}
						else if(DELETE_ACTION_NODE.equalsIgnoreCase(nodeName)) {
							log.debug("start of deleted tag");
							nestedInDeletedContainer = true;
							continue;
						}
						else if(nestedInDeletedContainer){
							continue;
						}
						else if(CONTAINER_NODE.equalsIgnoreCase(nodeName)) {
							log.debug("start of added container");
							containerType = getAttributeValue(startElement, CONTAINER_TYPE_KEY);
							// Other container types leave mvsExecContainer false, as it was set
							// initially or at the last container end, so their resources are
							// ignored.
							if(containerType.equalsIgnoreCase(CONTAINER_TYPE_PDS_VALUE)){
								mvsExecContainer = processAddContainer(shipListReaderEvent, startElement, eventFactory);
							}
						}
						else if(RESOURCE_NODE.equalsIgnoreCase(nodeName) && mvsExecContainer) {
							log.debug("start of added resource");
							resourceName = getAttributeValue(startElement, RESOURCE_NAME_KEY);
							// A name without '*' is a single member and is written directly; a
							// name such as AB* is expanded against the directory instead.
							if (!resourceName.contains("*")){ 
								log.debug("start of add resource");
								processAddPdsMember(containerName, resourceName, eventFactory, startElement, shiplistEventReader);
							}
							else {
								log.debug("start of add resource with *");
								processAddResource(shiplistEventReader, eventFactory, startElement);
							}
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						EndElement endElement = shipListReaderEvent.asEndElement();
						String endNodeName = endElement.getName().getLocalPart().trim();
						// Clearing at each resource and container end stops a later element from
						// reusing the previous name or library check.
						if(RESOURCE_NODE.equalsIgnoreCase(endNodeName)) {
							resetResourceFlags(); 
							continue;
						}	
						else if (CONTAINER_NODE.equalsIgnoreCase(endNodeName)){
							resetContainerFlags();
							continue;
						}
						else if(DELETE_ACTION_NODE.equalsIgnoreCase(endNodeName)) {
							nestedInDeletedContainer = false;
							log.debug("End of delete tag");
							continue;
						}
						else if(MANIFEST_NODE.equalsIgnoreCase(endNodeName)) {
							log.debug("Manifest end node");
						}
					}
				} //while	
			// Streams are closed only after the loop ends normally; on an exception the catch
			// exits the JVM instead.
			shiplistEventReader.close();
			shipListFileStream.close();
		} //try
	    catch(Exception e){
	        	e.printStackTrace();
	        	System.exit(ERR_REC);
	     }
	}

	
	private void resetResourceFlags(){
		resourceName="";
	}
	
	/**
	 * Returns every container field to its start state; needToGetPDSInfo goes back to true so the
	 * next wildcard resource re-reads the directory of the new container.
	 */
	private void resetContainerFlags(){
		needToGetPDSInfo=true;
		containerName = "";
		containerType = "";
		containerRecFM = "";
		containerRecLIBRARY = "";
		resourceName = "";
		mvsExecContainer = false;
		log.debug("Container end node. is event written? " + isEventWritten);
	}
	
	
	@SuppressWarnings("rawtypes")
	private void setVerbose(){
		if (verbose){
			Logger.getRootLogger().setLevel(Level.DEBUG);
			Enumeration currentLoggers = LogManager.getLoggerRepository().getCurrentLoggers();
			while(currentLoggers.hasMoreElements()){
				Logger l = (Logger)currentLoggers.nextElement();
				System.out.println("next logger:"+l.getName());
				l.setLevel(Level.DEBUG);
			}		
		}
	}

	/**
	 * Reads the name and type from the container element and asks the catalog for the data set's
	 * attributes. An UndefinedRecordFormatException is reported and processing goes on with an
	 * empty map, while a missing data set or any other exception exits with ERR_REC.
	 */
	private boolean processAddContainer(XMLEvent shipListReaderEvent, StartElement startElement, XMLEventFactory eventFactory) throws IOException, XMLStreamException{
		log.debug("start of added container");
		containerType = getAttributeValue(startElement, CONTAINER_TYPE_KEY);
		containerName = getAttributeValue(startElement, CONTAINER_NAME_KEY);
		HashMap<String, String> catalogData = new HashMap<String, String>();
		try {
			log.debug("CatalogSearchSample start for "+containerName);
			catalogData = CatalogSearchSample(containerName);
			log.debug("CatalogSearchSample end for "+containerName);
		} catch (UndefinedRecordFormatException e) {
			System.out.println ("getRecfm is undefined");
		} catch (FileNotFoundException e) {
			System.out.println ("PDS not found: " + containerName);
			e.printStackTrace();
			System.exit(ERR_REC);
		} catch (Exception e) {
				System.out.println ("Failed to get PDS metadata");
				e.printStackTrace();
				System.exit(ERR_REC);
		}
		// With an empty map both values are null, so the result is false.
		containerRecFM  = catalogData.get(RECFM_PROPERTY);
		containerRecLIBRARY = catalogData.get(DSNTYPE_PROPERTY);
        // True only when the catalog gave record format U and the SMS flag marked the data set as
        // PDSE; a RECFM U data set in a PDS gives false and its resources are skipped.
        if(containerRecFM == "U" && containerRecLIBRARY == "PDSE"){
        	return true;
        }
		return false;
	}
	
	 /**
	  * Expands a resource name with '*' to the matching directory members and writes the same
	  * NOLOAD properties to each of them. The properties are read from the shiplist once, on the
	  * first match, because child events can only be consumed once, and later members reuse that
	  * map.
	  */
	 private void processAddResource(XMLEventReader shiplistEventReader, XMLEventFactory eventFactory, StartElement startElement) throws Exception{
		List<String> addedResources = new ArrayList<String>(); 
		HashMap<String, String> noLoadData = new HashMap<String, String>();
		boolean newResource = true;
		// Reads the directory only for the first wildcard resource of a container; later ones
		// reuse memberList.
		if (needToGetPDSInfo){
			log.debug("start of add * container");
			needToGetPDSInfo = false;
			getPDSInfo(containerName);		
		}
		addedResources.clear();
		addedResources = resolveRegex(containerName,resourceName);
		// A pattern that matches no member ends the run with ERR_REC.
		if (addedResources.isEmpty()){
			System.out.println ("Resource name "+resourceName +" didnt match any member in "+containerName );
			System.exit(ERR_REC);
		}
		boolean insideResourceTag=true;
		for(Iterator i = addedResources.iterator();i.hasNext();)
		{
			String addedMember = (String) i.next();		
			log.debug("addedMember is " + addedMember);
			int memberIndex = memberList.indexOf(addedMember);
		
		if(memberIndex != -1){
			log.debug("memberIndex is "+ memberIndex);
			log.debug("name is "+ memberList.get(memberIndex));
		
			if (newResource){
				// A resource with no children has its end tag as the next event; reading
				// properties then would consume that tag, so the read is skipped and the map stays
				// empty.
				Integer shiplistEventReaderPeek = shiplistEventReader.peek().getEventType();
				if (shiplistEventReaderPeek == XMLStreamReader.END_ELEMENT && "resource".equals(shiplistEventReader.peek().asEndElement().getName().getLocalPart().trim())){
					insideResourceTag=false;
					log.debug("end of resource node ");
				} 
				if (insideResourceTag){
					noLoadData = updateNoLoadProperties(shiplistEventReader, noLoadData);
				}
				newResource=false;
			}
			
			// Each property is written separately; a failure prints a warning and moves on to the
			// next one, so one bad entry does not stop the others.
			for (Map.Entry<String, String> entry : noLoadData.entrySet())
			{
				Boolean isAdded;
				boolean debugMode = verbose;
				try {
					isAdded = MetadataUtils.addMetadata(containerName,addedMember,entry.getKey(), entry.getValue(), debugMode);
					log.debug("containerName is "+ containerName);
					log.debug("resourceName is "+ addedMember);
					log.debug("propertyName is "+ entry.getKey());
					log.debug("propertyValue is "+ entry.getValue());
					log.debug("addMetadata response  is "+ isAdded );
					// In verbose mode the value is read back so that what was stored can be
					// logged.
					if (debugMode ){
						 String addedValue = MetadataUtils.getMetadata(containerName,addedMember,entry.getKey(), debugMode);
						 log.debug("added metadata value is "+ addedValue );
					}
				} catch (Exception e) {
								System.out.println("WARNING: Adding NOLOAD information failed for . "+ containerName+"("+addedMember
										+")Enable -verbose true to capture more details about the error"+
										".Packaging will continue skipping this particular NOLOAD addition");
								if (debugMode){
									e.printStackTrace();
								}
				}
			}
		}
	 }		
  } 

/**
 * Collects one named member's NOLOAD properties from its child elements, then writes each one to
 * containerName(resourceName). The writes happen only when the resource end tag is next, which
 * updateNoLoadProperties ensures when it returns; a childless resource writes nothing because its
 * map is empty.
 */
private void processAddPdsMember(String containerName, String resourceName, XMLEventFactory eventFactory,
		 StartElement startElement, XMLEventReader shiplistEventReader) throws Exception, XMLStreamException, IOException {
	boolean insideResourceTag=true;
	HashMap<String, String> noLoadData = new HashMap<String, String>();
	
	// Peeks without consuming, so a childless resource keeps its end tag for updateInfo.
	Integer shiplistEventReaderPeek = shiplistEventReader.peek().getEventType();		
	if (shiplistEventReaderPeek == XMLStreamReader.END_ELEMENT && "resource".equals(shiplistEventReader.peek().asEndElement().getName().getLocalPart().trim())){
		insideResourceTag=false;
	}
	if (insideResourceTag){
		noLoadData = updateNoLoadProperties(shiplistEventReader, noLoadData);
	}
	shiplistEventReaderPeek = shiplistEventReader.peek().getEventType();	
	if (shiplistEventReaderPeek == XMLStreamReader.END_ELEMENT && "resource".equals(shiplistEventReader.peek().asEndElement().getName().getLocalPart().trim())){
		for (Map.Entry<String, String> entry : noLoadData.entrySet())
		{
			Boolean isAdded;
			boolean debugMode = verbose;
			try {
				isAdded = MetadataUtils.addMetadata(containerName,resourceName,entry.getKey(), entry.getValue(), debugMode);
				log.debug("containerName is "+ containerName);
				log.debug("resourceName is "+ resourceName);
				log.debug("propertyName is "+ entry.getKey());
				log.debug("propertyValue is "+ entry.getValue());
				log.debug("addMetadata response  is "+ isAdded );
				if (debugMode ){
					 String addedValue = MetadataUtils.getMetadata(containerName,resourceName,entry.getKey(), debugMode);
					 log.debug("added metadata value is "+ addedValue );
				}
			} catch (Exception e) {
							System.out.println("WARNING: Adding NOLOAD information failed for . "+ containerName+"("+resourceName
									+")Enable -verbose true to capture more details about the error"+
									".Packaging will continue skipping this particular NOLOAD addition");
							if (debugMode){
								e.printStackTrace();
							}
			}
		}
		insideResourceTag=false;
		log.debug("end of resource node ");
	} 
	 			
}

/**
 * Consumes one child event per call and recurses until the next event is the resource end tag, so
 * the depth grows with the number of child events, whitespace included. Only a property whose name
 * starts with NOLOAD. is kept, under the name without the prefix: name "NOLOAD.ABC" with value "Y"
 * stores key ABC with value Y. The caller must make sure the end tag is not already next, or this
 * call would consume it.
 */
private HashMap<String, String> updateNoLoadProperties (XMLEventReader shiplistEventReader, HashMap<String, String> noLoadData) throws XMLStreamException{
	    log.debug("inside updateNoLoadProperties");
		String NOLOAD_PREFIX = "NOLOAD.";
		XMLEvent  shipListChildEvent = shiplistEventReader.nextEvent();
		Integer shiplistEventReaderPeek = shiplistEventReader.peek().getEventType();
		log.debug("shipListChildEvent.getEventType() is "+ shipListChildEvent.getEventType());
		log.debug("shiplistEventReaderPeek is "+ shiplistEventReaderPeek);
		
		if (shipListChildEvent.getEventType() == XMLStreamReader.START_ELEMENT){
			log.debug("inside start element");
			StartElement startElement = shipListChildEvent.asStartElement();
			if (shipListChildEvent.getEventType() == XMLStreamReader.START_ELEMENT && PROPERTY_NODE.equalsIgnoreCase(startElement.getName().getLocalPart().trim())) {
				log.debug("inside property element");
				String propertyName = getAttributeValue(startElement, PROPERTY_ELEMENT_NAME_ATTRIBUTE);
				log.debug("propertyName element " + propertyName);
				if (propertyName.startsWith(NOLOAD_PREFIX)){
					String propertyValue = getAttributeValue(startElement, PROPERTY_ELEMENT_VALUE_ATTRIBUTE);
					log.debug(" propertyValue element " + propertyValue);
					noLoadData.put(propertyName.substring(NOLOAD_PREFIX.length()),propertyValue);			
				}
			}
		}
		
		// keep reading child events until the closing resource tag is next
		if (!shiplistEventReaderPeek.equals(XMLStreamReader.END_ELEMENT) || !"resource".equals(shiplistEventReader.peek().asEndElement().getName().getLocalPart().trim()) ){
			// The recursive call fills the same map object, so its return value is not needed
			// here.
			updateNoLoadProperties(shiplistEventReader, noLoadData);
		}
		else {
			log.debug("shiplistEventReaderPeek is "+ shiplistEventReaderPeek);
            log.debug("is it resource end? "+ shiplistEventReader.peek().asEndElement().getName().getLocalPart().trim());
		}

    return noLoadData;
}

/**
 * Returns the trimmed value of the first attribute whose local name matches ignoring case and
 * whose value is not null, or null when the element, the name or such an attribute is missing.
 */
private String getAttributeValue(StartElement startElement, String attributeName)
  {
    String value = null;
    if ((startElement != null) && (attributeName != null)) {
      Iterator<Attribute> it = startElement.getAttributes();
      while (it.hasNext()) {
        Attribute attr = it.next();
        if ((attr.getName().getLocalPart().trim()).equalsIgnoreCase(attributeName)) {
          value = attr.getValue();
          if (value != null) {
            return value.trim();
          }
        }
      }
    }
    return value;
 }

 /**
  * Lists the directory of the fully qualified data set and keeps only primary member names,
  * leaving alias entries out, so a wildcard writes metadata only to those names. Any error exits
  * with ERR_REC.
  */
 private void getPDSInfo(String containerName){
	 	PdsDirectory dir = null;
	    PdsDirectory.MemberInfo memberInfo = null;
	 	// Cleared first so that names from an earlier container do not remain.
	 	memberList.clear();
	 	try {
		 	String dataSet = containerName;
	        // For container USER.LOAD the path is //'USER.LOAD', where the quotes mark the name as
	        // fully qualified.
	        dir = new PdsDirectory(TWO_SLASHES_AND_SINGLE_QUOTE+dataSet+SINGLE_QUOTE);
	        for (Iterator i = dir.iterator(); i.hasNext();){
	        		memberInfo =(PdsDirectory.MemberInfo)i.next();
	        		String memberName = memberInfo.getName();
	        		if (memberInfo.isAlias()!=true){
	        			memberList.add(memberName);
	        		}
	        }	
	        dir.close();
	 	} catch (java.io.IOException e){
	 		log.error(".... IOException" + e.getMessage());
	 		e.printStackTrace();
	 		System.exit(ERR_REC);
	    } catch(Exception e){
    		log.error(".... Exception :" + e.getMessage());
	    	e.printStackTrace();
	    	System.exit(ERR_REC);
	    }
 }

 /**
  * Returns the directory members whose whole name matches the pattern, in memberList order; an
  * error exits with ERR_REC.
  */
 private List<String> resolveRegex(String containerName, String resourceName){
	List<String> MemberRegex=new ArrayList<String>();
	try
	{
		// Only '*' is a wildcard; the rest of the name is quoted, so national characters such as
		// '$' match themselves. For example, "AB*" matches "AB" and "ABXY". matches() requires the
		// whole member name to match.
		resourceName = Pattern.quote(resourceName).replace("*", "\\E.*\\Q");
		// For AB* the quoted form is \QAB\E.*\Q\E, where the empty trailing quote adds nothing to
		// the match.
		Pattern p = Pattern.compile(resourceName);
		ListIterator<String> memberli = memberList.listIterator();
		while(memberli.hasNext()){
			String nextMember = memberli.next();
			Matcher m = p.matcher(nextMember);
			if (m.matches()){
				MemberRegex.add(nextMember);
			}
		}                  
    } catch(Exception e){
    	log.error(".... Exception :" + e.getMessage());
    	e.printStackTrace();
    	System.exit(ERR_REC);
    }
	return MemberRegex;
}

 /**
  * Attempt a Catalog Search using the provided filter key:
  * filterKey
  * 
  *
  */
 public HashMap<String, String> CatalogSearchSample(String dsnName) throws Exception
 {
     // Looks up dsnName in the catalog and reads its DSCB from the volume to fill the map with
     // LRECL, RECFM, DSORG, BLKSIZE and library type. These locals live outside the entry loop, so
     // a format code that neither switch lists keeps the text of an earlier entry, or stays empty
     // for the first one.
     String recFM =       "";
     String dsorg =       "";
     Integer intRecLength = 0;
     Integer intRecFM = 0;
     Integer intBlockSize = 0;
     int intDsorg =0;
     int intSMSFlg = 0;
     byte byteSMSflg;
     int intPDSE = 0;
     byte[] byteDsorg = new byte[2];
     String recLIBRARY = "";
     
     // Create the CatalogSearch instance:
     String filterKey = dsnName.toUpperCase();
     CatalogSearch catSearch = new CatalogSearch(filterKey,  64000);
     HashMap<String, String> catalogData = new HashMap<String, String>();
     
     try
     {
         log.debug("Performing Catalog Search with filter key: " + filterKey);

         // Set up the Fields that we will retrieve:
         catSearch.addFieldName("ENTNAME");                                                   
         // ENTNAME gives the data set name, and VOLSER gives the volume whose VTOC holds the DSCB.
         catSearch.addFieldName("VOLSER");

         // Do the search
         catSearch.search();

         // Loop thru all of the returned entries:
         while (catSearch.hasNext())
         {
             CatalogSearch.Entry entry = (CatalogSearch.Entry)catSearch.next();

             // Only data set entries are read; other kinds of catalog entry are passed over.
             if (entry.isDatasetEntry())
             {
                 // get the data set name:       
                 CatalogSearchField field = entry.getField("ENTNAME");
                 String dsn = field.getFString().trim();
                 // Quoted so that readDSCBChain takes it as a fully qualified name.
                 String qdsn = SINGLE_QUOTE + dsn + SINGLE_QUOTE;
                 
                 // get the data set's volser:
                 field = entry.getField("VOLSER");
                 String volser = field.getFString().trim();
                 
                 // Is volser missing?
                 if ((volser == null) || (volser.length() == 0))
                 {
                     log.debug(qdsn + " has no VOLSER");
                     continue;
                 }
                 
                 // handle VOLSER &SYSR1 case...
                 String resolvedName = volser;
                 // A volser that holds a system symbol such as &SYSR1 is resolved to the actual
                 // volume; if that fails the entry is skipped.
                 if (volser.indexOf('&') != -1)
                 {
                     try {
                         resolvedName = ZUtil.substituteSystemSymbols(volser, true); 
                     }
                     catch (RcException rce)
                     {
                         System.out.println("Could not resolve symbolic VOLSER '" + volser + "'.  Skipping...");
                         continue;
                     }
                    log.debug("...Resolved '" + volser + "' as '" + resolvedName);
                 }

                 try
                 {
                	 	// The first DSCB in the chain carries the attributes. It is tried as
                	 	// Format1 and, if that access throws, as Format8; if both fail the JVM
                	 	// exits with status 1.
                	 	DSCB[] dscb = ZFile.readDSCBChain(qdsn, resolvedName);
                        try{
                        	intRecFM = ((Format1DSCB)dscb[0]).getDS1RECFM();
                        	intDsorg = ((Format1DSCB)dscb[0]).getDS1DSORG();
                        	intSMSFlg = ((Format1DSCB)dscb[0]).getDS1SMSFG();
                        	intRecLength = ((Format1DSCB)dscb[0]).getDS1LRECL();
                        	intBlockSize = ((Format1DSCB)dscb[0]).getDS1BLKL();
                        }	catch(Exception e1){
                        	try{
                                intRecFM = ((Format8DSCB)dscb[0]).getDS1RECFM();
                                intDsorg = ((Format8DSCB)dscb[0]).getDS1DSORG();
                                intSMSFlg = ((Format8DSCB)dscb[0]).getDS1SMSFG();
                                intRecLength = ((Format8DSCB)dscb[0]).getDS1LRECL();
                                intBlockSize = ((Format8DSCB)dscb[0]).getDS1BLKL();
                        	} catch (Exception e2){
        					    System.out.println("DSCB found was neither of Format1DSCB nor Format8DSCB");
        					    e2.printStackTrace();
        					    System.exit(1);
                        	}
    					}                        	
                        
                         // DS1DSORG is two bytes, and byteDsorg[1] takes the high byte that the
                         // DSORG switch tests; for 0x0200 it is 0x02, giving PO.
                         byteDsorg[0] = (byte)intDsorg;
                         byteDsorg[1] = (byte)(intDsorg >>> 8);
                         byteSMSflg = (byte)intSMSFlg;
                         log.debug("Library int flag is "+ intSMSFlg);
                         log.debug("Library byte flag is "+ byteSMSflg);
                         // Tests bit 0x08 of the SMS flag byte. For 0x88 the signed shift gives
                         // -15, whose low bit is 1, so PDSE; for 0x80 it gives -16, low bit 0, so
                         // PDS.
                         intPDSE = ((byteSMSflg >> 3) & 1);
                         log.debug("intPDSE value is "+ intPDSE);
                         if (intPDSE == 1){
                        	 	recLIBRARY = DSNTYPE_PDSE;
                         }
                         else {
                        	 	recLIBRARY = DSNTYPE_PDS;
                         }
                         log.debug("recLIBRARY value is "+ recLIBRARY);
                         log.debug(" byte values are "+ intDsorg+ " "+byteDsorg[0]+ " "+  byteDsorg[1] );
                         // Matches the whole RECFM byte, so a value not listed here, such as 0x94,
                         // falls through and keeps the previous text.
                         switch(intRecFM){
                         case VBS:
                             recFM = "V,B,S";
                             break;
                         case VB:
                             recFM = "V,B";
                             break;
                         case FBS:
                             recFM = "F,B,S";
                             break;
                         case FB:
                             recFM = "F,B";
                             break;
                         case U:
                             recFM = "U";
                             break;
                         }
                              switch(byteDsorg[1]){
                                 case IS :
                                    dsorg = "IS";
                                    break;
                                 case PS : 
                                    dsorg = "PS";
                                    break;
                                 case DA :
                                    dsorg = "DA";
                                    break;
                                 case PO : 
                                    dsorg = "PO";
                                    break;
                            }
                         // Each data set entry overwrites these keys, so if the filter matches
                         // several entries the last one read wins.
                         catalogData.put(RECLN_PROPERTY, intRecLength.toString());
                         catalogData.put(RECFM_PROPERTY, recFM);
                         catalogData.put(RECORG_PROPERTY, dsorg);
                         catalogData.put(BLKSZ_PROPERTY, intBlockSize.toString());
                         catalogData.put(DSNTYPE_PROPERTY, recLIBRARY);
                         log.debug(qdsn + " on " + resolvedName + " LRECL= " + intRecLength + " BLKSIZE= " + intBlockSize + "DSORG= " +  dsorg + "RECFM= " + recFM + "recLIBRARY = " + recLIBRARY);

                 }
                 catch (RcException rce)
                 {
                     // Now, sometimes we cannot read the DSCB chain, but for specific reasons
                     // which are good reasons.  We must NOT blow up in these cases:
                     String reason = "";
                     if (rce.getRc() == 4)
                         reason = " Volume not mounted";                                       
                     else if (rce.getRc() == 8)
                         reason = " Volume does not contain a format 1 DSCB for dataset";                      
                     // Either return code prints the reason, and the map gets no values from this
                     // entry.
                     System.out.println(qdsn + " on " + resolvedName + reason);
                 }
             }
         }
     }
     catch (RcException rce)
     {
         // Check for specific errors:
         if (rce.getRc() == 4 && catSearch.getRc() == INVALID_FILTER_KEY)
         {
             // The invalid filter key is reported and the method returns what was collected,
             // normally nothing, instead of throwing.
             System.out.println("Invalid filter key provided: " + filterKey);
         }
         else if (rce.getRc() == 4 && catSearch.getRc() == CATALOG_ERROR)
         {
             try
             {
                 // consuming all created entries for displaying exceptions.
                 while (catSearch.hasNext())
                 {
                     // Only entries marked with an error print their return and reason codes; the
                     // map is then returned as far as it was filled.
                     CatalogSearch.Entry entry = (CatalogSearch.Entry)catSearch.next();
                     if (entry.hasError()) 
                     {
                          System.out.println("Entry Exception: ENTRY_RC=" + entry.getRc() + ", ENTRY_Reason=" + entry.getReason());
                     }
                 }
             }
             catch(RcException rcException)
             {
                 throw rcException;
             }
         }
         else 
         {
             // otherwise just rethrow:
             throw rce;
         }
     }
    
    // Callers read RECFM and LIBTYPE from this map; the keys are absent when no DSCB was read.
    return catalogData;
 }
}
