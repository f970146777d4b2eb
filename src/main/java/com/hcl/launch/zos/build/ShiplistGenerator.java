/*
 * Converts an Endeavor SCL text, read from either an HFS file or an MVS dataset, into an XML ship
 * list that names PDS members grouped by dataset. main sets logger levels and hands the arguments
 * to executeGenerateProcess, which runs a fixed sequence of steps. The steps are: vendor check,
 * argument parsing, permission checks, loading the TYPE-to-DSNAME mapping JSON, reading the SCL
 * into sclString, tokenizing it and filling dsMap, writing the XML with StAX, then reparsing and
 * rewriting it indented. The steps hand data to each other only through instance fields, so each
 * one depends on the fields set by the steps before it. Detected errors and caught exceptions end
 * the JVM with exit code 8, and success ends it with 0.
 */
package com.hcl.launch.zos.build;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.jzos.RecordReader;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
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

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("restriction")
public class ShiplistGenerator {

	private final static Logger log = Logger.getLogger(ShiplistGenerator.class);
	
	/**
	 * Exit code used by every error path: printErrorMessageAndExit, the vendor check and the catch
	 * blocks; NORMAL_REC is used only after a full successful run.
	 */
	private static final int ERR_REC =8;
	private static final int NORMAL_REC=0;

	private static final String ENCODING_CP037 = "CP037";

	/**
	 * Resolved against the AGENT_HOME environment variable by validateVendor.
	 */
	private static final String AGENT_INSTALL_PROPS_FILE = "conf/agent/installed.properties";
	private static final String VENDOR_NAME = "vendor.name";
	
	/* variables for command line argument */
	private String mvsFileName = "";
	/**
	 * Set by parseParameters from the short or long option; after parsing, exactly one of
	 * mvsFileName and hfsFileName is non-blank.
	 */
	private String hfsFileName = "";
	private String shiplistName = "";
	private String mappingFile = "";
	
	/**
	 * sclString holds the whole SCL as newline-separated lines for processScl; sourceFile is
	 * assigned only on the HFS path, so it stays empty when the SCL comes from a dataset.
	 */
	private String sclString = "";
	private String sourceFile = "";
	
	/**
	 * Set by parseParameters; when true, processScl dumps the parsed words and the resulting
	 * dsMap.
	 */
	private boolean verbose = false;

	//Reads Endeavor Mapping
	private HashMap<String, String> endeavorMapping = new HashMap<String, String>();
	
	// Program arguments map
	private Map<String, String> argsMap = new HashMap<String, String>();

	// Hashtable of Dataset contain any member that will be shipped.
	HashMap<String, Set<String>> dsMap = new HashMap<String, Set<String>>();

	// List of correct parameter
	private static final Set<String> allowParameter = new HashSet<String>() {
		{
			// Keys are compared after lower-casing and trimming, so "-FILE" is accepted as
			// "-file"; any other key ends the run with the usage text.
			add("-d");
			add("-dataset");
			add("-f");
			add("-file");
			add("-o");
			add("-output");
			add("-m");
			add("-mapping");
			add("-verb");
			add("-verbose");
		}
	};

	/**
	 * executeGenerateProcess exits by itself on failure, so the exit with NORMAL_REC is reached
	 * only after every step has completed.
	 */
	public static void main(String[] args) {
		
		try {

			System.out.println("***********************************");
			System.out.println("***  SCL to Shiplist Converter  ***");
			System.out.println("***********************************");

			if (args.length < 1) {
				printErrorMessageAndExit("Incorrect command syntax", true);
			}
			//Check for verbose probable value for Logger Level
			List<String> argList = Arrays.asList(args);			
			// This is an exact-case check made before parsing, and only the presence of the flag
			// counts, so "-verbose false" still raises the root logger and every existing logger
			// to DEBUG.
			if (argList.contains("-verbose") || argList.contains("-verb")) {			
				Logger.getRootLogger().setLevel(Level.DEBUG);
				Enumeration<?> currentLoggers = LogManager.getLoggerRepository().getCurrentLoggers();
				while (currentLoggers.hasMoreElements()) {
				    Logger l = (Logger) currentLoggers.nextElement();
				    System.out.println("next logger:"+l.getName());
				    l.setLevel(Level.DEBUG);
				}				
			}
			new ShiplistGenerator().executeGenerateProcess(args);
			System.exit(NORMAL_REC);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(ERR_REC);
		}
	
	}

	/**
	 * The order matters: the mapping must be loaded before processScl looks up types, and
	 * formatXML rereads the file that generateShiplistFromDsMap has just written.
	 */
	private void executeGenerateProcess(String[] args) {
		
		try {
			validateVendor();
			long starttime = System.currentTimeMillis();
			parseParameters(args);
			validateFilePermissions();
			processEndeavorJson();
			if(!emptyString(hfsFileName)) {
				readFileIntoString();
			}else {
				readDatasetIntoString();
			}
			processScl();
			generateShiplistFromDsMap();
			formatXML();
			System.out.println("\nXML file created => " + shiplistName + "\n");
			// The long difference is divided as an integer before the float conversion, so 2999 ms
			// prints as 2.0 seconds.
			float seconds = (System.currentTimeMillis() - starttime) / (1000);
			System.out.println("Elapsed time: " + String.valueOf(seconds) + " seconds.");
		}catch(Exception e) {
			e.printStackTrace();
			System.exit(ERR_REC);
		}
	}
	
	/**
	 * Check if tool is run against vendor HCL only
	 * @throws Exception
	 */
	private void validateVendor() throws Exception {
		// Passes only when installed.properties under AGENT_HOME has vendor.name equal to "hcl",
		// ignoring case; any other value prints a banner and exits with code 8.
		String agentHome = System.getenv("AGENT_HOME");
		if (emptyString(agentHome)) {
			printErrorMessageAndExit("ERROR: Cannot locate AGENT_HOME. Please verify the agent is correctly installed.", false);
		}
		File installProperties = new File(agentHome + File.separatorChar + AGENT_INSTALL_PROPS_FILE);
		if (!installProperties.exists()) {
			printErrorMessageAndExit("Agent Installed Properties file does not exist : " + installProperties, false);
		}
		if (!installProperties.isFile()) {
			printErrorMessageAndExit("Agent Installed Properties is not a file : " + installProperties, false);
		}
		if (!installProperties.canRead()) {
			printErrorMessageAndExit("Cannot read Agent Installed Properties file : " + installProperties, false);
		}
		FileInputStream fileInputStream = new FileInputStream(installProperties);
		Properties properties = new Properties();
		properties.load(fileInputStream);
		fileInputStream.close();
		// The containsKey and blank checks ensure getProperty is not null before equalsIgnoreCase
		// is called.
		if(properties.containsKey(VENDOR_NAME) && !emptyString(properties.getProperty(VENDOR_NAME))
				&& properties.getProperty(VENDOR_NAME).equalsIgnoreCase("hcl")) {
			log.debug("Vendor validation successful");
		}else {
			System.out.println("================================================================"
					+ "\n==> SCL to Shiplist conversion tool is not available for UCD <==\n"
					+ "================================================================\n");
			System.exit(ERR_REC);
		}
	}
	
	/**
	 * Parse the parameters passed in args
	 * 
	 * @param args
	 */
	private void parseParameters(String[] args) {
		
		System.out.println("Reading parameters:");
		// The loop stops one short of the end so that args[i + 1] always exists; a lone trailing
		// argument is never read as a key and is handled only by the verbose check below.
		for (int i = 0; i < args.length - 1; ) {
			
			String key = args[i].toLowerCase();
			if (null != key) {
				key = key.trim();
			}
			if (!allowParameter.contains(key)) {
				printErrorMessageAndExit("Unknown parameter:" + key, true);
			}

			String value = args[i + 1];
			if (null != value) {
				value = value.trim();
			}

			argsMap.put(key, value);

			// When the value itself starts with "-", it is treated as the next key and the step is
			// only 1. For "-verb -f a.scl", "-verb" is stored with value "-f", and then "-f" is
			// read with "a.scl".
			if (key.startsWith("-") && value.startsWith("-")) {
				i++;
			} else {
				i = i + 2;
			}
			
			// Handles a bare trailing flag. For "-f a.scl -verb" (length 3), i becomes 2 after the
			// first pair, args[2] is "-verb", so "-verb" is stored as "true" and the loop then
			// ends.
			if ((i==args.length-1) && (args[i].equalsIgnoreCase("-verbose") || args[i].equalsIgnoreCase("-verb"))) {
				argsMap.put("-verb", "true");
			}
		}

		// The short option wins when it is non-blank; otherwise the long one is used, which may be
		// null.
		mvsFileName = emptyString(argsMap.get("-d")) ? argsMap.get("-dataset") : argsMap.get("-d");
		hfsFileName = emptyString(argsMap.get("-f")) ? argsMap.get("-file") : argsMap.get("-f");

		// Both sources present, or neither, is rejected, so later steps can test hfsFileName alone
		// to choose between file and dataset.
		if((emptyString(mvsFileName) && emptyString(hfsFileName)) 
				|| ((!emptyString(mvsFileName) && !emptyString(hfsFileName)))) {
			printErrorMessageAndExit("Either Dataset or HFS file containing Endeavor SCL is required.", true);
		} else {
			if(!emptyString(hfsFileName)) {
				System.out.println("SCL file : "+ hfsFileName);
			}else {
				System.out.println("SCL Dataset : "+ mvsFileName);
			}
		}

		mappingFile = emptyString(argsMap.get("-m")) ? argsMap.get("-mapping") : argsMap.get("-m");
		if (emptyString(mappingFile)) {
			printErrorMessageAndExit("Mapping file is required.", true);
		} else {
			System.out.println("Mapping file : " + mappingFile);
			if(!Files.exists(Paths.get(mappingFile))) {
				printErrorMessageAndExit("Mapping file "+mappingFile + " does not exist.", true);
			}
		}

		shiplistName = emptyString(argsMap.get("-o")) ? argsMap.get("-output") : argsMap.get("-o");
		if (emptyString(shiplistName)) {
			// The default output is shiplist.xml in the current working directory.
			shiplistName = Paths.get("").toAbsolutePath().toString() + File.separatorChar + "shiplist.xml";
		}

		log.debug("Shiplist File : " + shiplistName);
		
		// Any value other than "false", including another option name taken as a value, turns
		// verbose on.
		String verb = emptyString(argsMap.get("-verb")) ? argsMap.get("-verbose") : argsMap.get("-verb");
		if ((argsMap.containsKey("-verb") || argsMap.containsKey("-verbose"))) {
			if("false".equalsIgnoreCase(verb)) {
				verbose = false;
			}else {
				verbose = true;
			}
			
			log.debug("verbose : " + verbose);
		}			
		
	}

	/**
	 * Validate file permissions
	 */
	private void validateFilePermissions() {

		if (!new File(mappingFile).isFile()) {
			printErrorMessageAndExit("Invalid file name for mapping file : " + mappingFile, false);
		}

		if (!new File(mappingFile).canRead()) {
			printErrorMessageAndExit("Can not read from mapping file : " + mappingFile, false);
		}
		
		if(!emptyString(hfsFileName)) {
			if(!Files.exists(Paths.get(hfsFileName))) {
				printErrorMessageAndExit("SCL file "+hfsFileName + " does not exist.", false);
			}
			
			if (!new File(hfsFileName).isFile()) {
				printErrorMessageAndExit("Invalid file name for SCL file : " + hfsFileName, false);
			}

			if (!new File(hfsFileName).canRead()) {
				printErrorMessageAndExit("Can not read from SCL file : " + hfsFileName, false);
			}
		}

		// The output is checked only when it already exists; a missing path is created later by
		// FileOutputStream.
		if (new File(shiplistName).exists()) {
			if (!new File(shiplistName).canWrite()) {
				printErrorMessageAndExit("Can not write to shiplist file : " + shiplistName, false);
			}
		}
	}

	/**
	 * Read the Endeavor mapping JSON into the TYPE to DSNAME map
	 * 
	 * @throws Exception
	 */
	private void processEndeavorJson() throws Exception {
		// Expects a top-level JSON array of objects such as [{"TYPE":"X","DSNAME":"A.B"}], decoded
		// in the platform default encoding. Elements that are not objects are skipped, a later
		// entry with the same TYPE replaces an earlier one, and a non-array root throws.
		File jsonFile = new File(mappingFile);
		FileInputStream fis = new FileInputStream(jsonFile);
		String endeavorJson = IOUtils.toString(fis,ZUtil.getDefaultPlatformEncoding());
		fis.close();
		Gson gson = new Gson();
		JsonElement tree = gson.fromJson(endeavorJson, JsonElement.class);
		JsonArray array = tree.getAsJsonArray();
		for(JsonElement element:array) {
			if(element.isJsonObject()) {
				JsonObject sclProp = element.getAsJsonObject();
				// printErrorMessageAndExit never returns, which is what keeps getAsString below
				// from running on a missing key.
				if(sclProp.get("TYPE") == null) {
					printErrorMessageAndExit("NULL value found in TYPE", false);
				}
				if(sclProp.get("DSNAME") == null) {
					printErrorMessageAndExit("NULL value found in DSNAME", false);
				}
				endeavorMapping.put(sclProp.get("TYPE").getAsString(), sclProp.get("DSNAME").getAsString());
			}
		}
	}

	/**
	 * Read File contents into a string
	 * 
	 * @throws Exception
	 */
	private void readFileIntoString() throws Exception {
		// Recorded so that type-lookup errors in processScl can name the source file.
		sourceFile = hfsFileName;
		File sclFile = new File(hfsFileName);
		if(sclFile.exists() && sclFile.isFile()) {
			InputStream is = new FileInputStream(sclFile);
			sclString = IOUtils.toString(is,ZUtil.getDefaultPlatformEncoding());
			is.close();
		}else {
			printErrorMessageAndExit("File "+ hfsFileName + " does not exit.", false);
		}
	}

	/**
	 * Read Dataset contents into a string
	 *
	 * @throws Exception
	 */
	@SuppressWarnings("static-access")
	private void readDatasetIntoString() throws Exception {
		StringBuilder fileDataBuilder = new StringBuilder();
		RecordReader reader = null;
		int bytesRead = 0;
		// Puts the name into the //'DSN' form that RecordReader accepts.
		mvsFileName = ZFile.getSlashSlashQuotedDSN(mvsFileName, true);
		reader = RecordReader.newReader(mvsFileName, 1);
		// The buffer is one logical record long; each record is decoded and given a trailing "\n"
		// so that processScl can split the text back into lines with readLine.
		byte[] recordBuf = new byte[reader.getLrecl()];
		String myRec = "";
		while ((bytesRead = reader.read(recordBuf)) > 0) {
			myRec = new String(recordBuf, 0, bytesRead,ZUtil.getDefaultPlatformEncoding());
			fileDataBuilder.append(myRec).append("\n");
		}
		reader.close();
		sclString = fileDataBuilder.toString();
	}

	/**
	 * Split the SCL into words and collect the members per dataset
	 * 
	 * @throws Exception
	 */
	private void processScl() throws Exception {

		// Implemented using BufferedReader
		// getting the String
		String line;
		// First pass splits the text into words tagged by how they were delimited; second pass
		// walks those words to find MOVE ELEMENT statements. Quote state carries across lines, so
		// text inside quotes may span lines.
		BufferedReader br = new BufferedReader(new StringReader(sclString));
		String word = "";		
		int lineNo = 0; 
		boolean insideSingleQuote = false, insideDoubleQuote = false;
		
		SclInfo sclInfo = new SclInfo();
		
		while ((line = br.readLine()) != null) {					
			lineNo++;
			
			// Remove comments from scls
			if(line.startsWith("*") && !insideSingleQuote && !insideDoubleQuote) {
				log.debug("Ignoring comment at line no " + lineNo + " in file " + hfsFileName);
				continue;
			}
			
			// Only collect data before column 72
			if(line.length()>72) {
				log.debug("Ignoring content after column 72 for line no " + lineNo + " in file " + hfsFileName);
				line = line.substring(0, 72);
			}			
			
			// startIndex..endIndex is the current word. Spaces inside quotes fall through to the
			// else branch and stay in the word. Example: "MOVE ELEMENT 'PGM1'" gives MOVE and
			// ELEMENT tagged Outside Quote at the spaces at indexes 4 and 12, then PGM1 tagged
			// Single Quotes from substring(14,18) at the closing quote.
			int index = -1, endIndex = 0, startIndex = 0;
			for(char c : line.toCharArray()) {
				++index;				
				if(c=='"' && !insideSingleQuote) {
					insideDoubleQuote = !insideDoubleQuote;
					if(!insideDoubleQuote) {
						if(endIndex>startIndex) {
							word = line.substring(startIndex, endIndex);
							if(!word.trim().isEmpty())
								sclInfo.addParsedWord(word, "Double Quotes");
						}						
					}
					// An opening or closing quote restarts the word just after itself, so the
					// quote characters are never part of a word.
					startIndex = index + 1;
					endIndex = startIndex;
				}else if(c=='\'' && !insideDoubleQuote) {
					insideSingleQuote = !insideSingleQuote;
					if(!insideSingleQuote) {
						word = line.substring(startIndex, endIndex);
						if(!word.trim().isEmpty())
							sclInfo.addParsedWord(word, "Single Quotes");
					}
					startIndex = index + 1;
					endIndex = startIndex;
				}else if(c==' ' && !insideSingleQuote && !insideDoubleQuote) {
					word = line.substring(startIndex, endIndex);
					if(!word.trim().isEmpty())
						sclInfo.addParsedWord(word, "Outside Quote");
					startIndex = index + 1;
					endIndex = startIndex;
				}else{
					++endIndex;
				}			
			}
			
			// Whatever remains at the end of the line is emitted. It is tagged Multi Line and left
			// untrimmed when a quote is still open; otherwise it is trimmed and tagged Outside
			// Quote.
			word = line.substring(startIndex, endIndex);
			if(!word.trim().isEmpty()) {
				if(insideDoubleQuote || insideSingleQuote) {
					sclInfo.addParsedWord(word, "Multi Line");
				}else {
					sclInfo.addParsedWord(word.trim(), "Outside Quote");
				}
			}				
		}
		
		if(verbose)
			sclInfo.printElements();
		
		// memberName, dsName and type are not reset between statements, so a statement without
		// TYPE files its member under the previous statement's dataset, or under "" for the first
		// statement.
		String memberName = "";
		String dsName = "";
		String type = "";
		
		// Each hasNext() call is used as a step to the following word, so the condition matches an
		// unquoted MOVE directly followed by an unquoted ELEMENT; the word after that is taken as
		// the member, whatever its tag.
		while(sclInfo.hasNext()) {
			if(sclInfo.getSclAttrDesc().equals("Outside Quote") && sclInfo.getSclAttrValue().equals("MOVE") 
					&& sclInfo.hasNext() && sclInfo.getSclAttrDesc().equals("Outside Quote") 
					&& sclInfo.getSclAttrValue().equals("ELEMENT")) {
				
				if(sclInfo.hasNext())  {
					memberName = sclInfo.getSclAttrValue();
					log.debug("memberName =>" + memberName + "<=");
				}
				
				while(sclInfo.hasNext()){
					
					// The '.' test comes before the TYPE test, so the first unquoted word ending
					// in "." closes the statement and records the member under the current dsName.
					if(sclInfo.getSclAttrDesc().equals("Outside Quote") && sclInfo.getSclAttrValue().endsWith(".")) {
                        log.debug("End of SCL Statement");
                        Set<String> memList = new HashSet<String>();
                        if(dsMap.containsKey(dsName)) {
                            memList = dsMap.get(dsName);
                        }
                         if (!memList.contains(memberName)) {
                             memList.add(memberName);
                         }
                        
                         dsMap.put(dsName,memList);
                         break;
					}else if(sclInfo.getSclAttrDesc().equals("Outside Quote") && sclInfo.getSclAttrValue().equals("TYPE")
							&& sclInfo.hasNext()) {
                        type = sclInfo.getSclAttrValue();
                        if (endeavorMapping.containsKey(type)) {                    
                                dsName = endeavorMapping.get(type);
                                log.debug("dsName =>" + dsName + "<=");
                        } else {                    
                            printErrorMessageAndExit("Does not find type "+type + " in " + sourceFile, false);
	                    }
	                }				
				}
	         }
		}

		if(verbose)
			printDsMap();
	}
	
	private void printDsMap() {
		// printing
		Iterator<Map.Entry<String, Set<String>>> hmIterator = dsMap.entrySet().iterator();

		while (hmIterator.hasNext()) {
			Map.Entry<String, Set<String>> mapElement = hmIterator.next();
			Set<String> memberList = mapElement.getValue();			
			log.debug("[Debug] Data set is " + mapElement.getKey());
			log.debug("[Debug] Member List is " + memberList);
		}
	    
		
	}


	/**
	 * Writes manifest type=MANIFEST_SHIPLIST, then one container type=PDS per dsMap key, then one
	 * resource type=PDSMember per member. The attribute events must follow their start element
	 * before any child is added. HashMap and HashSet iteration leaves the order of containers and
	 * members unspecified.
	 */
	private void generateShiplistFromDsMap() throws Exception{
        Iterator<Map.Entry<String, Set<String>>> hmIterator = dsMap.entrySet().iterator();

		XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
		FileOutputStream shiplistStream = new FileOutputStream(shiplistName);
		// The output is encoded as CP037 and written without indentation; formatXML rewrites it
		// afterwards.
		XMLEventWriter xmlEventWriter = xmlOutputFactory.createXMLEventWriter(shiplistStream,"CP037");
		XMLEventFactory xmlEventFactory = XMLEventFactory.newInstance();
		
		XMLEvent xmlEvent = xmlEventFactory.createStartDocument();
	    xmlEventWriter.add(xmlEvent);

	    xmlEvent = xmlEventFactory.createStartElement("","","manifest");
	    xmlEventWriter.add(xmlEvent);	
	    xmlEvent = xmlEventFactory.createAttribute("type", "MANIFEST_SHIPLIST");
	    xmlEventWriter.add(xmlEvent);
	    // An empty dsMap still yields a manifest element with no containers.
	    while (hmIterator.hasNext()) {
	    
	    	xmlEvent = xmlEventFactory.createStartElement("","","container");
		    xmlEventWriter.add(xmlEvent);	
		    xmlEvent = xmlEventFactory.createAttribute("type", "PDS");
		    xmlEventWriter.add(xmlEvent);
	    	
		    
	        Map.Entry<String, Set<String>> mapElement = hmIterator.next();
	        xmlEvent = xmlEventFactory.createAttribute("name", mapElement.getKey());
	 	    xmlEventWriter.add(xmlEvent);	 	    	        
	    	
	        Set<String> memberList = mapElement.getValue();	        

	        for (String member:memberList) {

	        	xmlEvent = xmlEventFactory.createStartElement("","","resource");
	    	    xmlEventWriter.add(xmlEvent);	
	    	    xmlEvent = xmlEventFactory.createAttribute("type", "PDSMember");
	    	    xmlEventWriter.add(xmlEvent);
	    	    xmlEvent = xmlEventFactory.createAttribute("name", member);
	    	    xmlEventWriter.add(xmlEvent);
	    	    xmlEvent = xmlEventFactory.createEndElement("", "", "resource");
	    	    xmlEventWriter.add(xmlEvent);
	        }	 
	        xmlEvent = xmlEventFactory.createEndElement("", "", "container");
    	    xmlEventWriter.add(xmlEvent);
	    }
	    
	    xmlEvent = xmlEventFactory.createEndElement("", "", "manifest");
 	    xmlEventWriter.add(xmlEvent);

 	    xmlEventWriter.flush();
 	    xmlEventWriter.close();        
 	    shiplistStream.close();
    }
	
	
	/**
	 * Rereads the written file, changes the manifest type to MANIFEST_LIST, strips whitespace-only
	 * text nodes, and writes the result back over the same path indented by 4, encoded as
	 * IBM-1047. Any failure exits with code 8.
	 */
	private void formatXML() throws TransformerConfigurationException, TransformerFactoryConfigurationError {

		File inputXML = new File(shiplistName);
		DocumentBuilderFactory docBldrFactory = DocumentBuilderFactory.newInstance();

		try {
			// The generated manifest never carries a DOCTYPE
			docBldrFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			// Using factory get an instance of document builder
			DocumentBuilder docBldr = docBldrFactory.newDocumentBuilder();

			// using DocumentBuilder parse the XML input
			Document document = docBldr.parse(inputXML);

			// normalize merges adjacent text nodes before the XPath query looks for
			// whitespace-only ones.
			document.normalize();

			Node manifestNode = document.getElementsByTagName("manifest").item(0);

			NamedNodeMap attr = manifestNode.getAttributes();
			Node nodeAttr = attr.getNamedItem("type");
			// This replaces the MANIFEST_SHIPLIST value written by generateShiplistFromDsMap, so
			// only MANIFEST_LIST reaches the final file.
			nodeAttr.setTextContent("MANIFEST_LIST");
			XPath xPath = XPathFactory.newInstance().newXPath();

			// Whitespace-only text nodes are removed so that the transformer's own indentation is
			// not mixed with existing blank text.
			String expression = "//text()[normalize-space()='']";
			NodeList nodeList = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);

			for (int i = 0; i < nodeList.getLength(); ++i) {
				Node node = nodeList.item(i);
				node.getParentNode().removeChild(node);
			}

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer tFormer = tFactory.newTransformer();
			tFormer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			tFormer.setOutputProperty(OutputKeys.ENCODING, "IBM-1047");
			tFormer.setOutputProperty(OutputKeys.METHOD, "xml");
			tFormer.setOutputProperty(OutputKeys.INDENT, "yes");
			docBldrFactory.setIgnoringElementContentWhitespace(true);
			docBldrFactory.setIgnoringComments(true);

			Source source = new DOMSource(document);
			File outputManifest = new File(shiplistName);
			Result result = new StreamResult(outputManifest);

			tFormer.transform(source, result);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(ERR_REC);
		}
	}


	
	/**
	 * Print Error Message on the internal console
	 * @param message
	 * @param showUsage
	 */
	private static void printErrorMessageAndExit(String message, boolean showUsage) {
		System.out.println(" [ERROR] " + message);

		if (showUsage) {
			printUsage();
		}
		System.exit(ERR_REC);
	}

	/**
	 * Print program usage on the console
	 */
	private static void printUsage() {

		StringBuffer sb = new StringBuffer();
		sb.append("========================================================================\n");
		sb.append("shiplistgen\n");
		sb.append("\n");
		sb.append("   This command creates a ship list file from an Endeavor SCL based on mapping passed.\n");
		sb.append("\n");

		sb.append("SYNOPSIS\n");
		sb.append("   shiplistgen args...\n");
		sb.append("\n");

		sb.append("ARGUMENTS:\n");
		sb.append("   -d,-dataset\n");
		sb.append("       MVS Dataset that contains Endeavor SCL (or) use '-f' option\n");
		sb.append("   -f,-file\n");
		sb.append("       HFS File that contains Endeavor SCL (or) use '-d' option\n");
		sb.append("   -o,-output\n");
		sb.append("       Optional. Shiplist file name to be written to.\n");
		sb.append("       By default a file 'shiplist.xml' is created in current working directory\n");
		sb.append("   -m,-mapping\n");
		sb.append("       Mapping file for Endeavor\n");
		sb.append("   -verb,-verbose\n");
		sb.append("       Optional. Set to true to display trace log\n");
		System.out.println(sb.toString());
	}

	/**
	 * Check if a String is empty or not
	 * 
	 * @param str
	 * @return
	 */
	private static boolean emptyString(String str) {
		if (null == str) {
			return true;
		}
		if (str.trim().length() == 0) {
			return true;
		}
		return false;
	}

}
