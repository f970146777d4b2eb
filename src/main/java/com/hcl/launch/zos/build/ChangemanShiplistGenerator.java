/*
 * Builds a ship list XML file for the z/OS datasets of a package, driven by command-line arguments
 * and a properties mapping file. main switches logging to DEBUG when a verbose flag is present,
 * then executeGenerateProcess runs fixed steps in order: vendor check, argument parsing into
 * argsMap and the name fields, file checks, a package-name check against the HLQ, two catalog
 * searches that fill changemanDatasets, classification of each dataset into
 * changemanDatasetTypeMapping, writing the XML, and reformatting it in place. Each step reads
 * instance fields that earlier steps filled, so the order matters. Failures end the JVM with exit
 * code 8 rather than returning; success exits with 0.
 */
package com.hcl.launch.zos.build;

import com.ibm.jzos.CatalogSearch;
import com.ibm.jzos.CatalogSearchField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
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

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * main creates one instance per run, and its fields are filled step by step by
 * executeGenerateProcess.
 */
public class ChangemanShiplistGenerator {

	private static final Logger log = Logger.getLogger(ChangemanShiplistGenerator.class);

	/**
	 * Exit code for failures, used by printErrorMessageAndExit, the catch blocks and main.
	 */
	private static final int ERR_REC = 8;

	private static final int NORMAL_REC = 0;

	/**
	 * EBCDIC code page for the first StAX pass of the shiplist; formatXML rewrites the same file
	 * as IBM-1047.
	 */
	private static final String ENCODING_CP037 = "CP037";

	/**
	 * Resolved against the AGENT_HOME environment variable in validateVendor.
	 */
	private static final String AGENT_INSTALL_PROPS_FILE = "conf/agent/installed.properties";
	
	private static final String VENDOR_NAME = "vendor.name";

	/**
	 * Output path from -o/-output, or shiplist.xml in the working directory; generateShiplist
	 * writes it, then formatXML reads it back and overwrites it.
	 */
	private String shiplistName = "";

	private String mappingFile = "";

	/**
	 * Must equal one whole qualifier of the HLQ, ignoring case, or the run stops.
	 */
	private String changemanPackageName = "";

	/**
	 * The -hlq value, used both as the catalog search prefix and for the package-name check.
	 */
	private String changemanPackageDataset = "";

	/**
	 * Set from the -verb/-verbose value but only logged; the DEBUG switch itself happens in main
	 * from the raw arguments.
	 */
	private boolean verbose = false;

	private HashMap<String, String> changemanMapping = new HashMap<String, String>();

	/**
	 * Option values keyed by the lowercased flag; a flag given twice keeps its last value.
	 */
	private Map<String, String> argsMap = new HashMap<String, String>();

	private HashMap<String, Set<String>> dsMap = new HashMap<String, Set<String>>();

	/**
	 * Union of both catalog searches; as a Set it holds a name matched by both patterns once.
	 */
	private Set<String> changemanDatasets;

	/**
	 * Uppercased values of the mapping file's exec, text and binary keys; each stays null when its
	 * key is absent.
	 */
	private Set<String> exec;

	private Set<String> text;

	private Set<String> binary;

	private String type;

	private String deployType;

	/**
	 * Dataset name to EXEC, TEXT or BINARY; generateShiplist writes one container per entry, in
	 * HashMap iteration order.
	 */
	private HashMap<String, String> changemanDatasetTypeMapping = new HashMap<String, String>();

	/**
	 * Accepted flags, matched after lowercasing and trimming, so -M or -HLQ are accepted as well.
	 */
	private static final Set<String> allowParameter = new HashSet<String>() {
		{
			add("-o");
			add("-output");
			add("-m");
			add("-mapping");
			add("-p");
			add("-package");
			add("-hlq");
			add("-verb");
			add("-verbose");
		}
	};

	/**
	 * No arguments at all exits with code 8 and usage; otherwise the raw arguments are scanned for
	 * a verbose flag before parsing, so DEBUG logging covers the whole run.
	 */
	public static void main(String[] args) {
		try {
			System.out.println("**************************************");
			System.out.println("***  Changeman Shiplist Generator  ***");
			System.out.println("**************************************");
			if (args.length < 1) {
				printErrorMessageAndExit("Incorrect command syntax", true);
			}

			List<String> argList = Arrays.asList(args);
			if (argList.contains("-verbose") || argList.contains("-verb")) {

				// Both the root and each already registered logger are raised, since a logger with
				// its own level would not follow the root's level.
				Logger.getRootLogger().setLevel(Level.DEBUG);
				Enumeration<?> currentLoggers = LogManager.getLoggerRepository().getCurrentLoggers();
				while (currentLoggers.hasMoreElements()) {
					Logger l = (Logger) currentLoggers.nextElement();
					System.out.println("next logger:" + l.getName());
					l.setLevel(Level.DEBUG);
				}
			}
			new ChangemanShiplistGenerator().executeGenerateProcess(args);
			// Reached only when executeGenerateProcess returns, which happens only after a
			// successful run.
			System.exit(NORMAL_REC);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(ERR_REC);
		}
	}

	/**
	 * Order matters: validateTypesForChangeman needs the datasets from the searches,
	 * generateShiplist needs its type mapping, and formatXML needs the written file.
	 */
	private void executeGenerateProcess(String[] args) {
		try {
			changemanDatasets = new HashSet<String>();
			
			// Validate vendor
			validateVendor();

			long starttime = System.currentTimeMillis();
			parseParameters(args);
			validateFilePermissions();
            // Example: -hlq PROJ.PKG1.STG with -p pkg1 passes; -p PKG fails because whole
            // qualifiers are compared.
            if(!checkPackageNameinHLQ()) {
    			printErrorMessageAndExit("Package name not found as a qualifier in Changeman datasets", false);
            	
            }
            
			String searchString = changemanPackageDataset;
			log.debug("--------------------------------------------------- ");
			log.debug("--------------------------------------------------- ");
			
			// Search for datasets matching pattern hlq* and add it to
			// changemanDatasets list
			searchString = changemanPackageDataset + "*";
			Set<String> changemanDs = FindChangemanDatasets(searchString);

			log.debug("Changeman dataset found in search with wild card * : " + changemanDs.size());

			
			if (changemanDs.size() != 0) {
				log.debug("Printing Datasets that are found  with * ");
				
				for (String ds : changemanDs) {
					log.debug(ds);
				}
				changemanDatasets.addAll(changemanDs);
			}
			log.debug("--------------------------------------------------- ");
			log.debug("--------------------------------------------------- ");
			
			// Search for datasets matching pattern hlq.* and add it to
			// changemanDatasets list
			searchString = changemanPackageDataset + ".*";
			changemanDs = FindChangemanDatasets(searchString);

			log.debug("Changeman datasets found in search with wild card .* : " + changemanDs.size());

			if (changemanDs.size() != 0) {
				log.debug("Printing Datasets that are found  with .* ");
				
				for (String ds : changemanDs) {
					log.debug(ds);
				}

				changemanDatasets.addAll(changemanDs);

			}
			
			log.debug("--------------------------------------------------- ");
			log.debug("--------------------------------------------------- ");

			// When neither search finds anything the run stops here, before the mapping file is
			// read.
			if (changemanDatasets.size() == 0) {
				printErrorMessageAndExit("The changeman datasets provided in HLQ parameter couldn't be found in system ",
						true);

			}

			validateTypesForChangeman();
			generateShiplist();
			formatXML();
			System.out.println("\nXML file created => " + shiplistName + "\n");

			// The timer starts after vendor validation, so it covers parsing through reformatting.
			float seconds = (System.currentTimeMillis() - starttime) / 1000f;
			System.out.println("Elapsed time: " + String.valueOf(seconds) + " seconds.");
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(ERR_REC);
		}
	}

	
	/**
	 * Continues only when vendor.name in AGENT_HOME/conf/agent/installed.properties equals a fixed
	 * value ignoring case; a missing variable, a missing, unreadable or non-regular file, or a
	 * missing, blank or different value all exit with code 8.
	 */
	private void validateVendor() throws Exception {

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
		
		// Validate if vendor name is present in installed.properties file
		if(properties.containsKey(VENDOR_NAME) && !emptyString(properties.getProperty(VENDOR_NAME)) 
				&& properties.getProperty(VENDOR_NAME).equalsIgnoreCase("hcl")) {
			log.debug("Vendor validation successful");
		} else {
			System.out.println("================================================================\n"
					+ "==> Changeman shiplist generation is not available for UCD <==\n"
					+ "================================================================\n");			
			System.exit(8);
		}

	}

	/**
	 * Reads flag/value pairs: when a flag is followed by another token starting with '-', it is
	 * treated as value-less and the index moves by one, otherwise by two. Example: '-verb -m
	 * map.props' stores -verb=-m, then -m=map.props. The loop stops before the final token, so a
	 * trailing lone flag is only recognised if it is -verb/-verbose.
	 */
	private void parseParameters(String[] args) {
		System.out.println("Reading parameters:");
		for (int i = 0; i < args.length - 1;) {
			String key = args[i].toLowerCase();
			if (null != key) {
				key = key.trim();
			}
			if (!allowParameter.contains(key)) {
				printErrorMessageAndExit("Unknown parameter:" + key, true);
			}
			// The loop bound keeps i + 1 inside the array.
			String value = args[i + 1];
			if (null != value) {
				value = value.trim();
			}

			argsMap.put(key, value);

			/**
			 * @note: Syntax check
			 */
			if (key.startsWith("-") && value.startsWith("-")) {
				i++;
			} else {
				i = i + 2;
			}

			/**
			 * @note: optional param for verbose, Deal boolean flag. If user
			 *        forget the value in last param
			 */
			if (((i == (args.length - 1)))
					&& (args[i].equalsIgnoreCase("-verbose") || args[i].equalsIgnoreCase("-verb"))) {
				argsMap.put("-verb", "true");
			}
		}

		// The short form is used when non-blank, otherwise the long form.
		mappingFile = emptyString(argsMap.get("-m")) ? argsMap.get("-mapping") : argsMap.get("-m");

		if (emptyString(mappingFile)) {
			printErrorMessageAndExit("Mapping file is required.", true);
		} else {
			System.out.println("Mapping file : " + mappingFile);
			if (!Files.exists(Paths.get(mappingFile))) {
				printErrorMessageAndExit("Mapping file " + mappingFile + " does not exist.", true);
			}

		}

		changemanPackageName = emptyString(argsMap.get("-p")) ? argsMap.get("-package") : argsMap.get("-p");
		if (emptyString(changemanPackageName)) {
			printErrorMessageAndExit("Package Name is required", true);

		}

		changemanPackageDataset = emptyString(argsMap.get("-hlq")) ? argsMap.get("-hlq") : argsMap.get("-hlq");
		if (emptyString(changemanPackageDataset)) {
			printErrorMessageAndExit("Package dataset is required", true);

		}

		shiplistName = emptyString(argsMap.get("-o")) ? argsMap.get("-output") : argsMap.get("-o");

		if (emptyString(shiplistName)) {
			// Default output is shiplist.xml in the current working directory.
			shiplistName = Paths.get("").toAbsolutePath().toString() + File.separatorChar + "shiplist.xml";
		}

		log.debug("Shiplist File : " + shiplistName);

		// Any value other than 'false' (ignoring case), including another flag captured as a
		// value, turns verbose on.
		String verb = emptyString(argsMap.get("-verb")) ? argsMap.get("-verbose") : argsMap.get("-verb");

		if (argsMap.containsKey("-verb") || argsMap.containsKey("-verbose")) {
			
			if("false".equalsIgnoreCase(verb)) {
				verbose = false;
			}
			else {
				verbose = true;
			}

			log.debug("verbose : " + verbose);
		}

	}

	/**
	 * Splits the HLQ on dots and compares each whole qualifier with the package name, ignoring
	 * case; an HLQ without dots is compared as one qualifier.
	 */
	private boolean checkPackageNameinHLQ() {
		String[] qualifiers = changemanPackageDataset.split("\\.");
		for (String qualifier : qualifiers) {
			if (changemanPackageName.equalsIgnoreCase(qualifier)) {
				return true;
			}
		}

		return false;
	}

	// Search for all datasets that matches "searchDataset" specified and returns
	// the list of all
	// datasets found
	private Set<String> FindChangemanDatasets(String searchDataset) {
		Set<String> datasets = new HashSet<String>();
		CatalogSearch catSearch = new CatalogSearch(searchDataset);
		catSearch.setEntryTypes("A");
		catSearch.addFieldName("ENTNAME");
		catSearch.search();

		while (catSearch.hasNext()) {
			CatalogSearch.Entry entry = (CatalogSearch.Entry) catSearch.next();
			if (entry.isDatasetEntry()) {

				CatalogSearchField field = entry.getField("ENTNAME");
				String dsn = field.getFString().trim();

				log.debug("dataset found is " + dsn);
				datasets.add(dsn);
			}
		}

		return datasets;

	}

	/**
	 * The mapping file must be a readable regular file; the output file is only checked when it
	 * already exists, so a new path passes here and write failures surface in generateShiplist.
	 */
	private void validateFilePermissions() {
		if (!(new File(mappingFile)).isFile()) {
			printErrorMessageAndExit("Invalid file name for mapping file : " + mappingFile, false);
		}

		if (!(new File(mappingFile)).canRead()) {
			printErrorMessageAndExit("Can not read from mapping file : " + mappingFile, false);
		}

		if (((new File(shiplistName)).exists()) && !(new File(shiplistName)).canWrite()) {
			printErrorMessageAndExit("Can not write to shiplist file : " + shiplistName, false);
		}
	}

	/**
	 * Mapping keys are matched ignoring case and their values split on commas and uppercased but
	 * not trimmed, so 'load, obj' yields LOAD and ' OBJ'. Each dataset's type is its uppercased
	 * last qualifier and must appear in exactly one list. Example: PROJ.PKG1.LOAD with
	 * exec=load,lod maps to EXEC.
	 */
	private void validateTypesForChangeman() throws Exception {
		
		//Load the properties file and read exec,text and binary values into respective list objects
		File propMapping = new File(mappingFile);
		FileReader reader = new FileReader(propMapping);
		Properties prop = new Properties();
		prop.load(reader);
		reader.close();
		Set<String> propertyKeys = prop.stringPropertyNames();
		for (String key : propertyKeys) {
			if (key.equalsIgnoreCase("exec")) {
				final ArrayList<String> execArray = (prop.getProperty(key) != null) ? new ArrayList<>(Arrays.asList(prop.getProperty(key).toUpperCase().split(","))) : null;				
				exec = new HashSet<String>(execArray);
			}
			else if (key.equalsIgnoreCase("text")) {
				final ArrayList<String> textArray = (prop.getProperty(key) != null) ? new ArrayList<>(Arrays.asList(prop.getProperty(key).toUpperCase().split(","))) : null;
				text = new HashSet<String>(textArray);
			}
			else if (key.equalsIgnoreCase("binary")) {
				final ArrayList<String> binaryArray = (prop.getProperty(key) != null) ? new ArrayList<>(Arrays.asList(prop.getProperty(key).toUpperCase().split(","))) : null;
				binary = new HashSet<String>(binaryArray);
			}
		}
		
		
		//Parse through the datasets found for changeman to identify type and update the map
		for (String dsn : changemanDatasets) {

			String[] qualifiers = dsn.split("\\.");
			log.debug("Dataset is :- " + dsn);
			log.debug("Total number of qualifiers " + qualifiers.length);

			log.debug("Printing all qualifiers ..");
			for (String qual : qualifiers) {
				log.debug("--- " + qual + "  ----");
			}

			// A name without dots uses the whole name as its type.
			String type = qualifiers[qualifiers.length - 1].toUpperCase();
			boolean typeFound = false;

			//Check if the type is present in the exec array
			if( (null!=exec) && (exec.size() > 0) && exec.contains(type)) {
				deployType = "EXEC";
				changemanDatasetTypeMapping.put(dsn, deployType);
				typeFound = true;
			}
			
			System.out.println("Finding a deploytype in mapping file for : " + type);

			//Check if the type is present in text array
			if((null!=text) && (text.size() > 0) && (text.contains(type)) ) {
				
				// Lists are checked in exec, text, binary order and typeFound carries over, so a
				// type present in two lists exits at the second match.
				if (typeFound) {
					printErrorMessageAndExit("Values provided in the property file against exec/text/binary are exclusive of each other", true);

				}
				
				deployType = "TEXT";
				changemanDatasetTypeMapping.put(dsn, deployType);
				typeFound = true;
			} 

			//Check if the type is present in binary array
			if( (null!=binary) && (binary.size() > 0) && (binary.contains(type)) ) {
				
				if (typeFound) {
					printErrorMessageAndExit("Values provided in the property file against exec/text/binary are exclusive of each other", true);

				}
				
				deployType = "BINARY";
				changemanDatasetTypeMapping.put(dsn, deployType);
				typeFound = true;
			} 

			// One unmapped type stops the whole run before any XML is written.
			if (!typeFound) {
				printErrorMessageAndExit("Unable to Find type for dataset - " + dsn + " , check mapping file", true);

			}
		}
	}

	// Generate shiplist.xml from the valid datasets
	private void generateShiplist() throws Exception {

		XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();

		try {

			FileOutputStream shiplistStream = new FileOutputStream(shiplistName);
			XMLEventWriter xmlEventWriter = xmlOutputFactory
					.createXMLEventWriter(shiplistStream, ENCODING_CP037);

			XMLEventFactory xmlEventFactory = XMLEventFactory.newInstance();

			XMLEvent xmlEvent = xmlEventFactory.createStartDocument();
			xmlEventWriter.add(xmlEvent);

			xmlEvent = xmlEventFactory.createStartElement("", "", "manifest");
			xmlEventWriter.add(xmlEvent);

			xmlEvent = xmlEventFactory.createAttribute("type", "MANIFEST_SHIPLIST");
			xmlEventWriter.add(xmlEvent);

			for (Map.Entry<String, String> ds : changemanDatasetTypeMapping.entrySet()) {

				xmlEvent = xmlEventFactory.createStartElement("", "", "container");
				xmlEventWriter.add(xmlEvent);

				xmlEvent = xmlEventFactory.createAttribute("deployType", ds.getValue());
				xmlEventWriter.add(xmlEvent);

				xmlEvent = xmlEventFactory.createAttribute("type", "PDS");
				xmlEventWriter.add(xmlEvent);

				xmlEvent = xmlEventFactory.createAttribute("name", ds.getKey());
				xmlEventWriter.add(xmlEvent);

				xmlEvent = xmlEventFactory.createStartElement("", "", "resource");
				xmlEventWriter.add(xmlEvent);

				xmlEvent = xmlEventFactory.createAttribute("type", "PDSMember");
				xmlEventWriter.add(xmlEvent);

				xmlEvent = xmlEventFactory.createAttribute("name", "*");
				xmlEventWriter.add(xmlEvent);

				xmlEvent = xmlEventFactory.createEndElement("", "", "resource");
				xmlEventWriter.add(xmlEvent);

				xmlEvent = xmlEventFactory.createEndElement("", "", "container");
				xmlEventWriter.add(xmlEvent);
			}

			xmlEvent = xmlEventFactory.createEndElement("", "", "manifest");
			xmlEventWriter.add(xmlEvent);

			// The writer is flushed and closed before the stream, so formatXML later reads a
			// complete document.
			xmlEventWriter.flush();
			xmlEventWriter.close();
			shiplistStream.close();

		} catch (Exception e) {
			// Permission denied exits with its own message; any other failure is passed on.
			if (e.getMessage() != null && e.getMessage().contains("EDC5111I Permission denied.")) {
				printErrorMessageAndExit("No Permission to create/write shiplist in the specified path", false);

			}
			throw e;
		}

	}

	// Reformat the shiplist: set the manifest type to MANIFEST_LIST and indent the output
	private void formatXML() throws TransformerConfigurationException, TransformerFactoryConfigurationError {
		// Parses the file just written, changes the root type from MANIFEST_SHIPLIST to
		// MANIFEST_LIST, strips whitespace-only text so the new indentation is not mixed with old
		// whitespace, and overwrites the same file in IBM-1047 with four-space indentation. Any
		// failure exits with code 8 here.
		File inputXML = new File(shiplistName);

		DocumentBuilderFactory docBldrFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder docBldr = docBldrFactory.newDocumentBuilder();
			Document document = docBldr.parse(inputXML);
			document.normalize();

			// get the type attr of the root element
			// and set its value to MANIFEST_LIST
			Node manifestNode = document.getElementsByTagName("manifest").item(0);
			NamedNodeMap attr = manifestNode.getAttributes();
			Node nodeAttr = attr.getNamedItem("type");
			nodeAttr.setTextContent("MANIFEST_LIST");

			// remove whitespace-only text nodes before re-indenting
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodeList = (NodeList) xPath.evaluate("//text()[normalize-space()='']", document,
					XPathConstants.NODESET);

			for (int i = 0; i < nodeList.getLength(); ++i) {
				Node node = nodeList.item(i);
				node.getParentNode().removeChild(node);
			}

			// configure and transform
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer tFormer = tFactory.newTransformer();
			// Sets the indent width; the INDENT property below is what switches indentation on.
			tFormer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			tFormer.setOutputProperty(OutputKeys.ENCODING, "IBM-1047");
			tFormer.setOutputProperty(OutputKeys.METHOD, "xml");
			tFormer.setOutputProperty(OutputKeys.INDENT, "yes");

			docBldrFactory.setIgnoringElementContentWhitespace(true);
			docBldrFactory.setIgnoringComments(true);
			Source source = new DOMSource(document);

			File outputManifest = new File(shiplistName);
			Result result = new StreamResult(outputManifest);
			// Source and result name the same file; the document is already parsed into memory, so
			// the overwrite does not disturb the input.
			tFormer.transform(source, result);

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(ERR_REC);
		}

	}

	/**
	 * Never returns, since System.exit ends the JVM; callers rely on that and add no return after
	 * it.
	 */
	private static void printErrorMessageAndExit(String message, boolean showUsage) {
		System.out.println(" [ERROR] " + message);
		if (showUsage) {
			printUsage();
		}
		System.exit(ERR_REC);
	}

	private static void printUsage() {
		StringBuffer sb = new StringBuffer();
		sb.append("========================================================================\n");
		sb.append("changemanshiplistgen\n");
		sb.append("\n");
		sb.append(
				"   This command creates a ship list file using Changeman package and datasets based on mapping passed.\n");

		sb.append("\n");

		sb.append("SYNOPSIS\n");
		sb.append("   shiplistgen args...\n");

		sb.append("\n");

		sb.append("ARGUMENTS:\n");

		sb.append("   -o,-output\n");
		sb.append("       Optional. Shiplist file name to be written to.\n");
		sb.append("       By default a file 'shiplist.xml' is created in current working directory\n");

		sb.append("   -m,-mapping\n");
		sb.append("       Mapping file for Changeman\n");

		sb.append("   -p,-package\n");
		sb.append("       Name of the Changeman package\n");

		sb.append("   -hlq\n");
		sb.append("       Datasets of the changeman package\n");

		sb.append("   -verb,-verbose\n");
		sb.append("       Optional. Set to true to display trace log\n");

		System.out.println(sb.toString());
	}

	/**
	 * True for null or whitespace-only input; the argument lookups use it to fall back from the
	 * short to the long flag.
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
