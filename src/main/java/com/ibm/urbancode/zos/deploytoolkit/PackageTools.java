/*
 * Creates a deployment-server component version from a ship list, driven from the command line. It
 * loads and upgrades the toolkit configuration, parses the arguments, checks file access and the
 * server, then builds a per-version working directory. It packages data sets and USS files into
 * that directory, converts and merges the manifest, registers the version, and uploads the package
 * to the server's own artifact store or to an external repository. executePackageProcess fixes the
 * call order, and each step reads instance fields that earlier steps set. Every failure leaves
 * through printErrorMessageAndExit or System.exit, so a step that returns has succeeded.
 */
package com.ibm.urbancode.zos.deploytoolkit;

import com.ibm.urbancode.zos.deploytoolkit.upgrade.ToolkitUpgrader;
import com.urbancode.commons.fileutils.FileUtils;
import com.urbancode.commons.httpcomponentsutil.HttpClientBuilder2;
import com.urbancode.commons.util.crypto.CryptStringUtil;
import com.urbancode.ud.client.ComponentClient;
import com.urbancode.ud.client.VersionClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.events.XMLEvent;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Package MVS and HFS files in buztool. Then upload the new created version.
 *
 */
public class PackageTools {
    /**
     * Logger.
     */
    private static final Logger log = Logger.getLogger(PackageTools.class);
    /**
     * Exit code for almost every failure. Old-format data set packaging can instead exit with the
     * external exec's own nonzero code.
     */
    public static final int ERR_REC = 8;
    /**
     * Exit code used by main once executePackageProcess returns.
     */
    public static final int NORMAL_REC = 0;

    /**
     * Message fragments matched with contains() against exception messages from the server client,
     * to pick a clearer error text. INVALID_MANIFEST_TIMEZONE is checked in createUCDVersion and
     * the other four in validateServer.
     */
    public static final String INVALID_MANIFEST_TIMEZONE = "Invalid manifest time zone";
    public static final String UCD_SERVER_TOKEN_NOT_VALID_MSG = "Authentication failure";
    public static final String UCD_SERVER_VERSION_NOT_FOUND_MSG = "The value given for \"version\"";
    public static final String UCD_SERVER_URL_INVALID_MSG = "Connection refused";
    public static final String UCD_COMPONENT_NOT_FOUND_MSG = "The value given for \"component\"";

    // Package parameter.
    public static final String PACAKGE_MANIFESTFILE_NAME = "packageManifest.xml";
    /**
     * This class only deletes this file during cleanup.
     */
    public static final String NEW_PACAKGE_MANIFESTFILE_NAME = "packageManifestv2.xml";
    /**
     * UTF-8 copy of the manifest written by convertEncoding4PackageManifest; createUCDVersion
     * sends it to the server.
     */
    public static final String UTF8_PACAKGE_MANIFESTFILE_NAME = "packageManifest.xml.utf8";
    /**
     * Backup of the user's ship list, made by preProcessShiplist before conversion.
     */
    public static final String ORIGINAL_SHIPLIST_FILE_NAME = "originalshiplist.xml";
    public static final String SHIPLIST_FILE_NAME = "shiplist.xml";
    /**
     * The GENERIC ship list is read by postProcessManifest. The MVS and HFS variants are only
     * deleted here.
     */
    public static final String GENERIC_SHIPLIST_FILE_NAME = "shiplist.xml.GENERIC";
    public static final String HFS_SHIPLIST_FILE_NAME = "shiplist.xml.HFS";
    public static final String MVS_SHIPLIST_FILE_NAME = "shiplist.xml.MVS";
    /**
     * Only deleted during cleanup.
     */
    private static final String HASHED_PACKAGE_MANIFESTFILE_NAME = "packageManifest_hashed.xml";
    /**
     * Both validates and normalises the -st value. The generated version name uses the same
     * pattern, written inline.
     */
    private static final String SINCE_TIMSTAMP_FORMAT = "yyyyMMdd-HHmmss";
    // UCD server parameter.
    private static final String UCD_SERVER_USER = "PasswordIsAuthToken";
    /**
     * Name every packager writes to. It is the only file uploaded to the server's own store, and
     * one of the two entries in the external-repository zip.
     */
    private static final String PACKAGE_ZIP_FILENAME = "package.zip";
    /**
     * Exec name passed as the second argument after config.startispf when packaging data sets in
     * the old format.
     */
    private static final String PACAKGE_COMMAND_REXX = "BUZPKGZP";

    /**
     * The three accepted commands, compared against args[0] after lower-casing, so any mixed-case
     * spelling works.
     */
    private static final String COMMAND_CREATEZOSVERSION = "createzosversion";
    private static final String COMMAND_UPGRADECONFIG = "upgradeconfig";
    private static final String COMMAND_CREATEZOSVERSION2 = "createzosversion2";
    /**
     * Default version type. -t can only switch it to FULL.
     */
    private static final String VERSION_TYPE = "INCREMENTAL";
    private static final String VERSION_TYPE_FULL = "FULL";
    /**
     * Marker meaning "no since-timestamp filter". packageHFS turns it into null, and the
     * old-format exec receives it as is.
     */
    private static final String DEFAULT_SINCETIMESTAMP = "NONE";
    /**
     * Suffixes of EXTREPO.* keys in the properties file, after loadProperties upper-cases and
     * strips the prefix.
     */
    private static final String EXTERNAL_REPOSITORY_URL = "URL";
    private static final String EXTERNAL_REPOSITORY_USERNAME = "USERNAME";
    private static final String EXTERNAL_REPOSITORY_APIKEY = "APIKEY";
    private static final String EXTERNAL_REPOSITORY_PASSWORD = "PASSWORD";
    private static final String EXTERNAL_REPOSITORY_TYPE = "REPOSITORY_TYPE";
    private static final String EXTERNAL_REPOSITORY_NAME = "REPOSITORY";
    private static final String NEXUS_RAW_DIRECTORY = "RAWDIRECTORY";
    private static final String EXTERNAL_HTTP_PROXY_HOST = "HTTPPROXYHOST";
    private static final String EXTERNAL_HTTP_PROXY_PORT = "HTTPPROXYPORT";
    /**
     * Values of EXTREPO.REPOSITORY_TYPE, compared ignoring case in createVersionAndUploadFiles to
     * pick the uploader.
     */
    private static final String EXTERNAL_REPOSITORY_NEXUS = "nexus";
    private static final String EXTERNAL_REPOSITORY_ARTIFACTORY = "artifactory";
    /**
     * Platform path separator. It is also used to join the URL segments for external repositories.
     */
    protected static final String FILE_SEPERATOR = System.getProperty("file.separator");
    /**
     * Only deleted during cleanup.
     */
    private static final String TEMP_FILE_NAME = "buztool_temp.sh";
    /**
     * Appended to the configured repository URL, followed by the repository name, to form the
     * multipart upload target.
     */
    private static final String NEXUS_REST_END_POINT = "/service/rest/v1/components?repository=";
    private static final String ZIP_EXTENSION = ".zip";

    /**
     * Working directory of this version, set by prepareRepositoryFolder. Every get*Path helper
     * prefixes it, so they give rooted-at-separator paths before that call.
     */
    String versionRepositoryPath = "";
    /**
     * Loaded by upgradeToolkitConfig. It supplies the repository root, the default server URL and
     * token, and the ISPF packaging settings.
     */
    ToolkitConfig config;

    /**
     * @return true if the repository Type is HFS
     */
    private boolean isHFSRepositoryType() {
        // When true, package files are kept on disk after the run and no package.zip is uploaded
        // to the server's store.
        return "HFS".equalsIgnoreCase(config.repositoryType);
    }

    // Parameter names are compared after lower-casing the user input.
    private static final Set<String> allowParameter = new HashSet<String>() {
        {
            // Keys are trimmed and lower-cased before lookup, so "-Component" is accepted. Short
            // and long forms are stored separately and merged later.
            add("-c");
            add("-component");
            add("-s");
            add("-shiplist");
            add("-v");
            add("-version");
            add("-st");
            add("-sincetimestamp");
            add("-t");
            add("-type");
            add("-verb");
            add("-verbose");
            add("-a");
            add("-agent");
            add("-o");
            add("-output");
            add("-to");
            add("-token");
            add("-ar");
            add("-artifactrepository");
            add("-zpv");
            add("-zospackageversion");
            add("-prop");
            add("-propertiesfilepath");

        }
    };
    /**
     * Commands accepted by parseParameters.
     */
    private static final Set<String> allowCommandSet = new HashSet<String>() {
        {
            add(COMMAND_CREATEZOSVERSION);
            add(COMMAND_UPGRADECONFIG);
            add(COMMAND_CREATEZOSVERSION2);
        }
    };

    /**
     * Owner read-write-execute, and read-execute for group and others (mode 755). Applied to the
     * freshly created version directory.
     */
    private static Set<PosixFilePermission> permissionSetWhenWithCreating = new HashSet<PosixFilePermission>() {
        {
            add(PosixFilePermission.OWNER_EXECUTE);
            add(PosixFilePermission.OWNER_WRITE);
            add(PosixFilePermission.OWNER_READ);
            add(PosixFilePermission.GROUP_EXECUTE);
            add(PosixFilePermission.GROUP_READ);
            add(PosixFilePermission.OTHERS_EXECUTE);
            add(PosixFilePermission.OTHERS_READ);
        }
    };

    /**
     * Parsed command-line state. Most of these fields stay empty strings when not given.
     */
    private String command = "";
    private String componentName = "";
    private String versionType = VERSION_TYPE;
    private String shiplistPath = "";
    private String versionName = "";
    private String outputFilePath = "";
    /**
     * Stays NONE unless -st supplies a timestamp that parses.
     */
    private String sincetimestamp = DEFAULT_SINCETIMESTAMP;
    private String token = "";
    /**
     * whichToken and whichURL record where the token and server URL came from, so error messages
     * can point the user to the right file or argument.
     */
    private String whichToken = "";
    private String whichURL = "";
    /**
     * Set from SERVER.URL in the properties file. When it is still empty, the client getters copy
     * config.serverUrl into it.
     */
    private String serverUrl ="";
    private String artifactrepository = "";
    /**
     * Null when neither -prop nor -propertiesfilepath was given. validatePriviliges and
     * loadProperties test for null.
     */
    private String propertiesFilePath = "";
    /**
     * DEPLOYTYPE.* entries with upper-cased keys and values, handed to the new-format packager.
     */
    private Properties deployTypeProperties = new Properties();
    /**
     * EXTREPO.* entries with decrypted password and API key, read by the two external uploaders.
     */
    private Properties extRepoProperties = new Properties();
    /**
     * Turned on by createzosversion2 or by -zpv v2. A -zpv with any other value turns it back off.
     */
    private Boolean newPackageFormat = false;

    private boolean verbose = false;
    /**
     * Set by preProcessShiplist from the converted ship list. If all three are false, the run
     * stops.
     */
    private boolean hasDatasets = false;
    private boolean hasGeneric = false;
    private boolean hasHFS = false;

    /**
     * Cleared by RUNTIME.DELTADEPLOY=FALSE. When set, doPackage computes hash values for data
     * sets.
     */
    private boolean enabledRuntimeDeltaDeploy = true;
    /**
     * Set by NOLOAD.DATA=TRUE. Only then does preProcessNoLoadInfo run.
     */
    private boolean noLoadData = false;
    /**
     * Cleared as soon as any EXTREPO.* key is read. The package then goes to the external
     * repository instead of the server's store.
     */
    private boolean uploadCodestation = true;
    /**
     * Filled by preProcessShiplist. Null means no properties are set on the version.
     */
    private Map<String, String> versionPropertiesMap = null;
    /**
     * Input entries from the ship list, later merged into the manifest by postProcessManifest.
     */
    private Map<String, LinkedList<XMLEvent>> shiplistInputsHashMap = null;

    /**
     * Built on first use by getVersionClient and getComponentClient, then reused for the rest of
     * the run.
     */
    private VersionClient ucdVersionClient;
    private ComponentClient ucdComponentClient;

    public static void main(String[] args) {

        List<String> argList = Arrays.asList(args);
        // Exact, case-sensitive match anywhere in args, checked before parsing so DEBUG logging
        // also covers config loading. Other spellings still turn on verbose in parseParameters,
        // but not DEBUG logging.
        if (argList.contains("-verbose") || argList.contains("-verb")) {
            Logger.getRootLogger().setLevel(Level.DEBUG);
            // Raises every logger that exists at this point and prints each name to stdout.
            final Enumeration currentLoggers = LogManager.getLoggerRepository().getCurrentLoggers();
            while (currentLoggers.hasMoreElements()) {
                Logger l = (Logger) currentLoggers.nextElement();
                System.out.println("next logger:" + l.getName());
                l.setLevel(Level.DEBUG);
            }
        }

        // Returns only after every step has succeeded.
        new PackageTools().executePackageProcess(args);

        // The exit code is always 0 on this path. Every failure exits earlier through
        // printErrorMessageAndExit or System.exit(ERR_REC).
        System.exit(NORMAL_REC);
    }

    /**
     * Runs the whole job in a fixed order, because each step reads the fields or files the
     * previous one produced.
     */
    private void executePackageProcess(String[] args) {
        long starttime = System.currentTimeMillis();

        // Runs first for every command so that config exists before anything else. For the
        // upgradeconfig command it is the whole job.
        upgradeToolkitConfig();
        parseParameters(args);
        if (COMMAND_UPGRADECONFIG.equals(command)) {
            return;
        }
        // validatePriviliges needs the paths from parseParameters. validateServer needs the URL
        // and token that loadProperties may supply, so it comes after loading.
        validateToolkitVersion();
        validatePriviliges();
        loadProperties();
        validateServer();

        // Package
        prepareRepositoryFolder();
        // Preprocess
        preProcessShiplist();
        // Reads the converted ship list and hasDatasets from preProcessShiplist. It runs before
        // doPackage, which reads the same ship list file.
        preProcessNoLoadInfo();

        // Every later step reads files that packaging wrote into versionRepositoryPath: the chmod,
        // the manifest post-processing and the upload.
        doPackage();
        // Change file permission
        addReadAccess4PackageFiles();

        // Postprocess
        postProcessManifest();

        // Upload
        createVersionAndUploadFiles();

        // Delete all temporary file.
        cleanNotUsedFilesInVersionPathRepository();

        // For example, 2500 ms gives 2.5.
        float seconds = (System.currentTimeMillis() - starttime) / 1000f;
        // For example, 2500 ms prints 2.5.
        printSystemInfomation("Elapsed time: " + String.valueOf(seconds) + " seconds.");
    }

    private void validateToolkitVersion() {
        // A false result ends the run with code 8 and no usage text.
        if (!config.verifyVersion()) {
            printErrorMessageAndExit("Invalid version.", ERR_REC, false);
        }
    }

    /**
     * Parse the user input parameters.
     * 
     * @param args arguments
     */
    private void parseParameters(String[] args) {
        printTitle("Reading parameters");
        Map<String, String> argsMap = new HashMap<String, String>();
        // With no arguments at all, usage is printed and the run ends with code 8.
        if (args.length < 1) {
            printErrorMessageAndExit("Incorrect command syntax", ERR_REC, true);
        }
        else {
            // Lower-cased, so this.command always holds the lower-case form.
            String command = args[0].toLowerCase();
            if (!allowCommandSet.contains(command)) {
                printErrorMessageAndExit("Unknown command:" + command, ERR_REC, true);
            }
            else {
                this.command = command;
            }
        }

        printLogMessage("Command : " + this.command);

        // upgradeconfig reads no further arguments; any that follow are ignored.
        if (COMMAND_UPGRADECONFIG.equalsIgnoreCase(this.command)) {
            return;
        }
        if (COMMAND_CREATEZOSVERSION.equalsIgnoreCase(this.command) || COMMAND_CREATEZOSVERSION2.equalsIgnoreCase(command)) {
            // Walks key/value pairs from index 1. The loop stops while a token still has a
            // successor, so a lone trailing token is only looked at by the trailing-verbose check
            // below.
            int i = 1;
            while (i < args.length - 1) {
                String key = args[i].toLowerCase();
                if (null != key) {
                    key = key.trim();
                }
                if (!allowParameter.contains(key)) {
                    printErrorMessageAndExit("Unknown parameter:" + key, ERR_REC, true);
                }
                String value = args[i + 1];
                if (null != value) {
                    value = value.trim();
                }
                argsMap.put(key, value);
                // A value that starts with '-' means the key is a valueless flag. The next token
                // is then read as a key, but the map briefly holds that token as the flag's value.
                // For example, "-verb -c APP" stores -verb=-c and then -c=APP, and since "-c" is
                // not "false", verbose becomes true.
                if (key.startsWith("-") && value.startsWith("-")) { // verbose does not need any value
                    i++;
                }
                else {
                    i = i + 2;
                }

                // For example, args {createzosversion, -c, APP, -verb}: after -c=APP, i becomes 3,
                // which equals length-1 and names -verb, so -verb=true is stored and the loop
                // ends.
                if ((i == args.length - 1) // last item -verbose does not need next argument
                    && (args[i].equalsIgnoreCase("-verbose") || args[i].equalsIgnoreCase("-verb"))) {
                    argsMap.put("-verb", "true");
                }

                // Set on every pass. A later -zpv value can still override it.
                if (COMMAND_CREATEZOSVERSION2.equalsIgnoreCase(this.command)) {
                    this.newPackageFormat = true;
                }
            }

            // Mandatory parameter.
            componentName = emptyString(argsMap.get("-c")) ? argsMap.get("-component") : argsMap.get("-c");
            // Each lookup prefers the short form when it is non-blank and otherwise takes the long
            // form, which may be null.
            if (emptyString(componentName)) {
                printErrorMessageAndExit("Component name is required.", ERR_REC, true);
            }
            else {
                printLogMessage("Component : " + componentName);
            }

            // Optional parameter; generated from the current time if not set.
            versionName = emptyString(argsMap.get("-v")) ? argsMap.get("-version") : argsMap.get("-v");
            // A missing version name becomes the current local time in yyyyMMdd-HHmmss form.
            if (emptyString(versionName)) {
                DateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                Date date = new Date();
                versionName = sdf.format(date);
                printLogMessage("Generate version name : " + versionName);
            }
            else {
                versionName = versionName.trim();
                printLogMessage("Version : " + versionName);
            }

            // Mandatory parameter.
            shiplistPath = emptyString(argsMap.get("-s")) ? argsMap.get("-shiplist") : argsMap.get("-s");
            if (emptyString(shiplistPath)) {
                printErrorMessageAndExit("Ship list file is required.", ERR_REC, true);
            }
            else {
                printLogMessage("Shiplist file : " + shiplistPath);
                // Only checks existence; readability is checked in validatePriviliges.
                if (!Files.exists(Paths.get(shiplistPath))) {
                    printErrorMessageAndExit("Ship list file does not exist." + shiplistPath, ERR_REC, true);
                }
            }

            propertiesFilePath =
                emptyString(argsMap.get("-prop")) ? argsMap.get("-propertiesfilepath") : argsMap.get("-prop");
            // When both forms are absent the path stays null and no properties file is used.
            if (!emptyString(propertiesFilePath)) {
                printLogMessage("Buztool Properties File : " + propertiesFilePath);
                if (!Files.exists(Paths.get(propertiesFilePath))) {
                    printErrorMessageAndExit("Buztool properties file does not exist - " + propertiesFilePath
                        + "\n" + "INFO: A sample file is available in agents 'zossamples' directory"
                        + " and can be used as a reference to create a property file in USS.", ERR_REC, true);
                }
            }

            artifactrepository =
                emptyString(argsMap.get("-ar")) ? argsMap.get("-artifactrepository") : argsMap.get("-ar");
            // Any non-blank -ar ends the run. External repository details now come only from
            // EXTREPO.* keys in the properties file.
            if (!emptyString(artifactrepository)) {
                printErrorMessageAndExit("From UCD 7.1.1.0 " + "External Artifact Repository details should be provided in -prop argument. "
                    + "Please refer to the documentation and change accordingly", ERR_REC, true);

            }

            // Optional parameter.
            String sinceTimestamp =
                emptyString(argsMap.get("-st")) ? argsMap.get("-sincetimestamp") : argsMap.get("-st");
            // NONE in any case means no filter, and sincetimestamp keeps its default.
            if (!emptyString(sinceTimestamp) && !DEFAULT_SINCETIMESTAMP.equalsIgnoreCase(sinceTimestamp)) // NONE
            {
                // SimpleDateFormat is lenient by default: out-of-range fields roll over instead of
                // failing, and text after a parsable prefix is ignored. Formatting the parsed date
                // back gives the normalised value that is stored.
                DateFormat sdf = new SimpleDateFormat(SINCE_TIMSTAMP_FORMAT);
                try {
                    Date date = sdf.parse(sinceTimestamp);
                    sinceTimestamp = sdf.format(date);
                }
                catch (ParseException e) {
                    printErrorMessageAndExit("Illegal timestamp format " + sinceTimestamp, ERR_REC, true);
                }
                sincetimestamp = sinceTimestamp;
                printLogMessage("Since timestamp : " + sincetimestamp);
            }

            // Optional parameter; incremental is the default value.
            String versiontype =
                emptyString(argsMap.get("-t")) ? argsMap.get("-type") : argsMap.get("-t");
            // Presence test: -t full in any case gives FULL, and any other value leaves
            // INCREMENTAL.
            if (argsMap.containsKey("-t") || argsMap.containsKey("-type")) {
                if (VERSION_TYPE_FULL.equalsIgnoreCase(versiontype)) {
                    this.versionType = VERSION_TYPE_FULL;
                }
                printLogMessage("Version type : " + versionType);
            }

            // Optional parameter
            String verb =
                emptyString(argsMap.get("-verb")) ? argsMap.get("-verbose") : argsMap.get("-verb");
            // Any value other than "false" turns verbose on, including a following flag read as
            // the value.
            if (argsMap.containsKey("-verb") || argsMap.containsKey("-verbose")) {
                if ("false".equalsIgnoreCase(verb)) {
                    this.verbose = false;
                }
                else {
                    this.verbose = true;
                }
                printLogMessage("verbose : " + this.verbose);
            }

            // Optional parameter to specify the file name where the output of version creation process is
            // written to.
            outputFilePath =
                emptyString(argsMap.get("-o")) ? argsMap.get("-output") : argsMap.get("-o");
            if (!emptyString(outputFilePath)) {
                printLogMessage("Output File:" + outputFilePath);
            }

            // Optional parameter of server access token.
            token =
                emptyString(argsMap.get("-to")) ? argsMap.get("-token") : argsMap.get("-to");
            // A command-line token wins. loadProperties reads SERVER.TOKEN only while token is
            // blank, and the client getters fall back to config.serverToken last.
            if (!emptyString(token)) {
                printLogMessage("Input token was provided");
                whichToken = "token passed as command line parameter";
            }
            // Optional parameter.
            String zOSVersionPackage =
                emptyString(argsMap.get("-zpv")) ? argsMap.get("-zospackageversion") : argsMap.get("-zpv");
            // Only a given -zpv changes the format: "v2" in any case turns it on, and anything
            // else turns it off.
            if (argsMap.containsKey("-zpv") || argsMap.containsKey("-zospackageversion")) {

                if ("v2".equalsIgnoreCase(zOSVersionPackage)) {
                    this.newPackageFormat = true;
                    printLogMessage("Packging in new package format ");
                }
                else {
                    this.newPackageFormat = false;
                }

            }
        }
    }

    private void validatePriviliges() {
        // check write permission of repo path
        if (!new File(config.repository).canWrite()) {
            printErrorMessageAndExit("Can not write to repository : " + config.repository, ERR_REC, true);
        }
        // check readability of shiplist
        if (!new File(shiplistPath).canRead()) {
            printErrorMessageAndExit("Can not read shiplist file : " + shiplistPath, ERR_REC, true);
        }
        // check readability of property file
        if (propertiesFilePath != null && !new File(propertiesFilePath).canRead()) {
            printErrorMessageAndExit("Can not read properties file : " + propertiesFilePath, ERR_REC, true);
        }

        // check for ISPF Gateway permissions
        String agentHome = System.getenv("AGENT_HOME");
        if (emptyString(agentHome)) {
            printErrorMessageAndExit(
                "ERROR: Cannot locate AGENT_HOME. Please verify the agent is correctly installed.", ERR_REC, false);
        }

        // Reads $AGENT_HOME/conf/toolkit/ISPZXENV to find the ISPF gateway work directory.
        File ispfEnvFile = new File(agentHome + File.separator + "conf" + File.separator + "toolkit" +
            File.separator + "ISPZXENV");
        File ispfDir = null;
        if (ispfEnvFile.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(ispfEnvFile));
                String line = "";
                // Matches a trimmed line of the form CGI_ISPWORK = value. For CGI_ISPWORK =
                // '/var/ispf', the text after '=' is stripped of spaces and quotes to give
                // /var/ispf. The first matching line wins.
                String pattern = "CGI_ISPWORK(\\s)*(=).*";
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.matches(pattern)) {
                        int equalsToIndex = line.indexOf("=");
                        String remLine = line.substring(equalsToIndex + 1);
                        ispfDir = new File(StringUtils.strip(remLine, " \'\""));
                        break;
                    }
                }
            }
            catch (Exception e) {
                printLogMessage("WARNING: Exception while reading file " + ispfEnvFile);
            }
            finally {
                try {
                    if (reader != null)
                        reader.close();
                }
                catch (Exception e) {
                    printLogMessage("WARNING: Exception while closing file " + ispfEnvFile);
                }
            }
        }
        else {
            printLogMessage("WARNING: " + ispfEnvFile + " does not exist for ISPF Gateway");
        }

        // None of these checks stop the run.
        if (ispfDir == null) {
            printLogMessage("WARNING: Couldnt able to determine ISPF path from file " + ispfEnvFile +
                " for permissions check");
        }
        else {
            // Checks <ispfDir>/WORKAREA/<user>.last first. If that file is missing, it checks the
            // work area directory, then the ISPF directory, each only when it exists.
            File ispfWorkDir = new File(ispfDir + File.separator + "WORKAREA");
            String userName = System.getProperty("user.name");
            File ispfLastFile = new File(ispfWorkDir + File.separator + userName + ".last");
            if (ispfLastFile.exists()) {
                if (!ispfLastFile.canWrite()) {
                    printLogMessage("WARNING: User '" + userName + "' do not have write permission to file " +
                        ispfLastFile);
                }
            }
            else if (ispfWorkDir.exists() && !ispfWorkDir.canWrite()) {
                printLogMessage("WARNING : User '" + userName + "' do not have write permission to directory " +
                    ispfWorkDir);
            }
            else if (ispfDir.exists() && !ispfDir.canWrite()) {
                printLogMessage("WARNING : User '" + userName + "' do not have write permission to directory " +
                    ispfDir);
            }
        }
    }

    private void loadProperties() {
        if (propertiesFilePath != null) {

            File propFile = new File(propertiesFilePath);
            try {
                // Loading through a layout keeps comments and key order, so saving the file back
                // after encrypting a value keeps its shape.
                PropertiesConfiguration config =
                                new PropertiesConfiguration();
                PropertiesConfigurationLayout buztoolProps = new PropertiesConfigurationLayout();
                InputStreamReader in = new InputStreamReader(new FileInputStream(propFile));
                buztoolProps.load(config, in);
                in.close();

                Set<String> keys = buztoolProps.getKeys();
                for (String key : keys) {
                    String val = config.getString(key);
                    String originalKey = key;
                    // Key matching ignores case. originalKey keeps the user's spelling so the
                    // rewrite updates the same entry.
                    key = key.toUpperCase();
                    // Only TRUE for NOLOAD.DATA and FALSE for RUNTIME.DELTADEPLOY, in any case,
                    // change the defaults. Other values leave them as they are.
                    if (key.equals("NOLOAD.DATA") && val.equalsIgnoreCase("TRUE")) {
                        noLoadData = true;
                    }
                    else if (key.equals("RUNTIME.DELTADEPLOY") && val.equalsIgnoreCase("FALSE")) {
                        enabledRuntimeDeltaDeploy = false;
                    }
                    else if (key.equals("SERVER.URL") && !emptyString(val)) {
                        log.debug("server url loaded from " + propertiesFilePath);
                        serverUrl = val;
                        log.debug("server to hit : " + serverUrl);
                    }
                    else if (key.equals("SERVER.TOKEN") && emptyString(token) && !emptyString(val)) {
                        log.debug("server token loaded from " + propertiesFilePath);
                        token = val;
                        // An encrypted value is decrypted for use. A plain value is used as is,
                        // encrypted in the configuration and written back to the whole file, so
                        // later runs read the encrypted form.
                        if (CryptStringUtil.isEncrypted(token)) {
                            token = CryptStringUtil.decrypt(token);
                        }
                        else {
                            config.setProperty(originalKey, CryptStringUtil.encrypt(token)); // encrypt token string
                            FileWriter out = new FileWriter(propertiesFilePath);
                            buztoolProps.save(config, out);
                            out.close();
                        }
                        whichToken = "token passed in buztool properties file " + propertiesFilePath;
                    }
                    else if (key.startsWith("DEPLOYTYPE.")) {
                        // "DEPLOYTYPE." is 11 characters, so deployType.jcl becomes JCL. Keys are
                        // already upper-cased, so entries differing only in case count as
                        // duplicates and stop the run.
                        String deployTypeKey = key.substring(11);
                        val = val.toUpperCase();
                        if (!deployTypeProperties.containsKey(deployTypeKey)) {
                            deployTypeProperties.setProperty(deployTypeKey, val);
                        }
                        else {
                            printErrorMessageAndExit(
                                "ERROR: Property file - " + propertiesFilePath
                                    + " contains duplicate deployType - " + deployTypeKey, ERR_REC,
                                false);
                        }
                    }
                    else if (key.startsWith("EXTREPO.")) {
                        // Any EXTREPO.* key at all moves the upload from the server's store to an
                        // external repository.
                        uploadCodestation = false;
                        // "EXTREPO." is 8 characters, so extRepo.url becomes URL.
                        String extRepoTypeKey = key.substring(8);
                        // PASSWORD and APIKEY get the same decrypt-or-encrypt-and-rewrite handling
                        // as the server token.
                        if (extRepoTypeKey.equals(EXTERNAL_REPOSITORY_PASSWORD) ||
                            extRepoTypeKey.equals(EXTERNAL_REPOSITORY_APIKEY)) {
                            if (CryptStringUtil.isEncrypted(val)) {
                                val = CryptStringUtil.decrypt(val);
                            }
                            else {
                                config.setProperty(originalKey, CryptStringUtil.encrypt(val)); // encrypt stored secret
                                FileWriter out = new FileWriter(propertiesFilePath);
                                buztoolProps.save(config, out);
                                out.close();
                            }
                        }
                        extRepoProperties.setProperty(extRepoTypeKey, val);
                    }
                }
            }
            catch (Exception e) {
                // Any failure, including a failed rewrite of the file, ends the run with usage.
                printErrorMessageAndExit("Failed to load properties from file " + propertiesFilePath,
                    ERR_REC,
                    true);
            }
        }
    }

    /**
     * Get the UCD VersionClient
     * 
     * @return VersionClient
     */
    private VersionClient getVersionClient() {
        URI url = null;

        // Built once. Later calls return the cached client even if serverUrl or token change
        // afterwards.
        if (null == ucdVersionClient) {


            try {
                log.debug("determining server url");

                // With no SERVER.URL, the installed configuration's URL is used and copied into
                // serverUrl, so error messages and writeOutputFile show it.
                if (emptyString(serverUrl)) {
                    log.debug("server url loaded from installed properties file");
                    whichURL = "installed.properties file";
                    // load from installed.properties
                    url = new URI(config.serverUrl);
                    serverUrl = config.serverUrl;
                }
                else {
                    whichURL = "buztool properties file " + propertiesFilePath;
                    url = new URI(serverUrl);
                    log.debug("server url loaded from buztool properties file");
                }

                // Last fallback for the token. By this point neither the command line nor the
                // properties file supplied one.
                if (emptyString(token)) {
                    token = config.serverToken;
                    whichToken = "token passed in installed.properties file";
                }

                // Both getters apply the same rules and write the same fields. Whichever runs
                // first fixes serverUrl, token and the which* labels for the other.
                ucdVersionClient = new VersionClient(url, UCD_SERVER_USER, token);
            }
            catch (URISyntaxException e) {
                // Only a malformed URI is caught here. Network problems surface later, when the
                // client is used.
                printErrorMessageAndExit("Invalid server url mentioned in " + whichURL, ERR_REC, false);
            }
        }

        return ucdVersionClient;
    }

    /**
     * Get the UCD ComponentClient
     * 
     * @return ComponentClient
     */
    private ComponentClient getComponentClient() {
        URI url = null;

        // First called from validateServer, so whichURL and whichToken are set before any server
        // error message uses them.
        if (null == ucdComponentClient) {
            log.debug("determining server url");
            try {
                if (emptyString(serverUrl)) {
                    log.debug("server url loaded from installed properties file" + config.serverUrl);
                    whichURL = "installed.properties file";
                    // load from installed.properties
                    url = new URI(config.serverUrl);
                    serverUrl = config.serverUrl;
                }
                else {
                    log.debug("server url from props file " + serverUrl);
                    whichURL = "buztool properties file " + propertiesFilePath;
                    url = new URI(serverUrl);
                    log.debug("server url loaded from buztool properties file");
                    printLogMessage("server url " + serverUrl + " loaded from properties file");
                }

                if (emptyString(token)) {
                    token = config.serverToken;
                    whichToken = "token passed in installed.properties file";
                }

                ucdComponentClient = new ComponentClient(url, UCD_SERVER_USER, token);

            }
            catch (URISyntaxException e) {
                printErrorMessageAndExit("Invalid server url mentioned in " + whichURL, ERR_REC, false);
            }
        }

        return ucdComponentClient;
    }

    /**
     * Checks that the server can be reached and the given component and version are valid.
     */
    private void validateServer() {
        // Check the component
        try {
            // The component lookup checks reachability, credentials and the component's existence
            // in one call.
            JSONObject componentJSONObject = getComponentClient().getComponent(componentName);
            String componentType = componentJSONObject.get("componentType").toString();
            // Exact, case-sensitive comparison with ZOS.
            if (!componentType.equals("ZOS")) {
                printErrorMessageAndExit(
                    "ERROR: Expected Component Type to be 'ZOS' but instead found '" + componentType + "'.\n"
                        + "INFO: Change component Type from '" + componentType + "' to 'ZOS' for component '"
                        + componentName + "' in UCD server and try again.", ERR_REC, false);
            }
        }
        catch (UnknownHostException e) {
            // Caught before the generic handler so that DNS failures get their own message.
            log.debug(e);
            printErrorMessageAndExit("Unknown hostname, please verify server.url in " + whichURL, ERR_REC, false);
        }
        catch (Exception e) {
            // The handling depends on the message text. The authentication fragment is tested
            // before the status-code prefixes, so a message with both is reported as an
            // authentication failure.
            String message = e.getMessage();

            log.debug("Validating server connection failed", e);

            if (message.contains(UCD_SERVER_TOKEN_NOT_VALID_MSG)) {
                printErrorMessageAndExit("Server authentication failed, please verify the " + whichToken,
                    ERR_REC,
                    false);
            }
            else if (message.startsWith("404")) {
                printErrorMessageAndExit("Component '" + componentName + "'" +
                    " not found on server " + serverUrl +
                    ", please verify server.url in " + whichURL, ERR_REC, false);
            }
            else if (message.contains(UCD_SERVER_URL_INVALID_MSG)) {
                printErrorMessageAndExit("Server can't be accessed : " + serverUrl
                    + ", please verify server.url in " + whichURL, ERR_REC, false);
            }
            else if (message.startsWith("401")) {
                printErrorMessageAndExit("Server authentication failed, please verify the " + whichToken,
                    ERR_REC, false);
            }

            else {
                printErrorMessageAndExit(message, ERR_REC, true);
            }
        }

        // Check for existing version
        try {
            // Any non-null id means the version name is taken; the run stops without usage.
            UUID uuid = getVersionClient().getVersionId(componentName, versionName);
            if (null != uuid && !emptyString(uuid.toString())) {
                printErrorMessageAndExit("Version " + versionName + " already exists in component " +
                    componentName, ERR_REC, false);
            }
        }
        catch (UnknownHostException e) {
            log.debug(e);
            printErrorMessageAndExit("Unknown hostname, please verify server.url in " + whichURL, ERR_REC, false);
        }
        catch (Exception e) {
            String message = e.getMessage();

            log.debug("Validating server connection failed", e);

            if (message.contains(UCD_SERVER_TOKEN_NOT_VALID_MSG)) {
                printErrorMessageAndExit("Server authentication failed, please verify the " + whichToken,
                    ERR_REC,
                    false);
            }
            else if (message.contains(UCD_COMPONENT_NOT_FOUND_MSG)) {
                printErrorMessageAndExit("Component not found on server " + whichURL +
                    ", please verify the parameter.", ERR_REC, true);
            }
            else if (message.contains(UCD_SERVER_URL_INVALID_MSG)) {
                printErrorMessageAndExit("Server can't be accessed : " + serverUrl + ", please verify server.url in " +
                    whichURL, ERR_REC, false);
            }
            else if (message.startsWith("404")) {
                // Version was not found so we will create it
                log.debug(message);
            }
            else if (message.startsWith("400")) {
                // check that error is not about invalid package version type
                if (!message.contains(UCD_SERVER_VERSION_NOT_FOUND_MSG)) {
                    printErrorMessageAndExit(message, ERR_REC, true);
                }
            }
            else if (message.startsWith("401")) {
                printErrorMessageAndExit("Server authentication failed, please verify the " + whichToken,
                    ERR_REC,
                    false);
            }
            else {
                printErrorMessageAndExit(message, ERR_REC, true);
            }
        }
    }

    /**
     * Preparation before packaging.
     */
    private void prepareRepositoryFolder() {
        // For example, repository /u/repo, component APP and version V1 give /u/repo/APP/V1.
        versionRepositoryPath = config.repository + FILE_SEPERATOR + componentName + File.separator + versionName;
        // Removes leftovers from an earlier run with the same version name. Later Files.copy calls
        // with no options would fail on existing targets.
        clearVersionRepositoryPathIfExists();

        Path repositoryPath = Paths.get(versionRepositoryPath);
        try {
            if (!Files.exists(repositoryPath)) {
                Files.createDirectories(repositoryPath);
            }

            // A failure here, such as a filesystem without POSIX attributes, is only logged.
            Files.setPosixFilePermissions(repositoryPath, permissionSetWhenWithCreating);
        }
        catch (Exception e) {
            printLogMessage(e.getMessage());
            printLogMessage("chmod failed or createDirectories failed. Continuing with default permissiosns");
        }

        // This existence check is what decides whether directory creation failed.
        if (!Files.exists(repositoryPath)) {
            printErrorMessageAndExit("Error createDirectories failed : " + versionRepositoryPath, ERR_REC, false);
        }
        else {
            printLogMessage("Repository location : " + versionRepositoryPath);
        }
    }

    /**
     * These path helpers all depend on prepareRepositoryFolder having set versionRepositoryPath.
     */
    private String getNewShiplistPath() {
        return versionRepositoryPath + FILE_SEPERATOR + SHIPLIST_FILE_NAME;
    } // shiplist.xml

    /**
     * Returns the same path as getGenericShiplistFilePath.
     */
    private String getGenericShiplistPath() {
        return versionRepositoryPath + FILE_SEPERATOR + GENERIC_SHIPLIST_FILE_NAME;
    } // shiplist.xml.GENERIC

    /**
     * For example, version V1 gives V1.zip. It is built only for external repositories.
     */
    private String getVersionZipPath() {
        return versionRepositoryPath + FILE_SEPERATOR + versionName + ZIP_EXTENSION;
    } // <versionName>.zip

    private String getPackageManifestPath() {
        return versionRepositoryPath + FILE_SEPERATOR + PACAKGE_MANIFESTFILE_NAME;
    } // packageManifest.xml

    private String getNewPackageManifestPath() {
        return versionRepositoryPath + FILE_SEPERATOR + NEW_PACAKGE_MANIFESTFILE_NAME;
    } // packageManifestv2.xml

    private String getTempScriptPath() {
        return versionRepositoryPath + FILE_SEPERATOR + TEMP_FILE_NAME;
    } // buztool_temp.sh

    private String getUTF8PackageManifestPath() {
        return versionRepositoryPath + FILE_SEPERATOR + UTF8_PACAKGE_MANIFESTFILE_NAME;
    } // packageManifest.xml.utf8

    private String getGenericShiplistFilePath() {
        return versionRepositoryPath + FILE_SEPERATOR + GENERIC_SHIPLIST_FILE_NAME;
    } // shiplist.xml.GENERIC

    private String getPackageZipFilePath() {
        return versionRepositoryPath + FILE_SEPERATOR + PACKAGE_ZIP_FILENAME;
    } // package.zip

    private String getBackUpOriginShiplistPath() {
        return versionRepositoryPath + FILE_SEPERATOR + ORIGINAL_SHIPLIST_FILE_NAME;
    }

    private String getTmpMvsShiplistPath() {
        return versionRepositoryPath + FILE_SEPERATOR + MVS_SHIPLIST_FILE_NAME;
    }

    private String getTmpHFSShiplistPath() {
        return versionRepositoryPath + FILE_SEPERATOR + HFS_SHIPLIST_FILE_NAME;
    }

    private String getTmpHashShiplistPath() {
        // Uses File.separator, which holds the same value as FILE_SEPERATOR.
        return versionRepositoryPath + File.separator + HASHED_PACKAGE_MANIFESTFILE_NAME;
    }

    /**
     * Preprocess shiplist file.
     */
    private void preProcessShiplist() {
        try {
            // Files.copy with no options throws if the target exists. This works because the
            // version directory was just cleared and recreated.
            Files.copy(Paths.get(shiplistPath),
                Paths.get(getBackUpOriginShiplistPath()));
        }
        catch (IOException e) {
            printErrorMessageAndExit("Error backup shiplist file : " + shiplistPath, ERR_REC, false);
        }

        printTitle("Pre-processing shiplist");
        try {
            ShipListPreprocessor sp = new ShipListPreprocessor();
            // Reads the user's ship list and writes the converted one into the working directory.
            // The flags, properties and inputs read below come from that conversion.
            sp.convertXmlForZos(shiplistPath, getNewShiplistPath());
            hasDatasets = sp.isWithDataset();
            hasGeneric = sp.isWithGeneric();
            hasHFS = sp.isWithUSSFile();
            versionPropertiesMap = sp.getManifestPropertiesMap();
            shiplistInputsHashMap = sp.getInputsHashMap();

            // A ship list with no data sets, generic resources or USS files leaves nothing to
            // package.
            if (!hasDatasets && !hasGeneric && !hasHFS) {
                printErrorMessageAndExit("Error creating version for empty shiplist file", ERR_REC, false);
            }

            printLogMessage("Shiplist after processing :" + getNewShiplistPath());
        }
        catch (Exception e) {
            printTitle("Fail to preprocess shiplist");
            // Shows the preprocessor's own message without usage.
            printErrorMessageAndExit(e.getMessage(), ERR_REC, false);
        }
    }

    /**
     * Preprocess to find out the NoLoad data and add them into new shiplist with updated new shiplist
     */
    private void preProcessNoLoadInfo() {
        // Runs only when NOLOAD.DATA was set and the ship list has data sets.
        if (this.noLoadData && hasDatasets) {

            printTitle("Pre-processing LOADLIBs for NOLOAD data update");
            try {
                NoLoadDataUpload noLoadData = new NoLoadDataUpload(getNewShiplistPath(), this.verbose);
                noLoadData.updateInfo();
            }
            catch (Exception e) {
                printTitle("Fail to add NOLOAD data to LOAD modules");
                printErrorMessageAndExit(e.getMessage(), ERR_REC, false);
            }
        }
    }

    /**
     * According to the user input to package MVS and HFS files.
     */
    private void doPackage() {
        // MVS packaging runs first because the hash step works on data sets it has packaged. USS
        // files follow.
        packgeMVS();

        // Hash problems only print a warning; they never stop the run.
        if (this.enabledRuntimeDeltaDeploy && this.hasDatasets) {
            HashBinderProcessor hashObj = new HashBinderProcessor(this.versionRepositoryPath);
            boolean foundErroredHashVal = hashObj.addHashValues();
            if (foundErroredHashVal) {
                System.out.println("\nWARNING: Found problems with Hash calculation. ");
                System.out.println("Please ignore this warning if runtime delta deploy is not being used. ");
                System.out.println("NOTE: Hash Calculations can be turned off by adding RUNTIME.DELTADEPLOY=FALSE "
                    + "in buztool properties file which can be passed through the -prop argument. "
                    + "Please refer documentation for more details.\n");
            }
        }
        packageHFS();
    }

    private void clearVersionRepositoryPathIfExists() {
        if (Files.exists(Paths.get(versionRepositoryPath))
            && Files.isDirectory(Paths.get(versionRepositoryPath))) {
            try {
                // Deletes files as they are visited and directories after their contents, so each
                // directory is empty when deleted. The root is removed too, and
                // prepareRepositoryFolder recreates it.
                Files.walkFileTree(Paths.get(versionRepositoryPath),
                    new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file,
                            BasicFileAttributes attrs) throws IOException {
                            Files.deleteIfExists(file);
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult postVisitDirectory(Path dir,
                            IOException exc) throws IOException {
                            // try to delete the empty directory
                            Files.deleteIfExists(dir);
                            return FileVisitResult.CONTINUE;
                        }
                    });
            }
            catch (IOException e) {
                // A failed delete ends the run.
                printErrorMessageAndExit(e.getMessage(), ERR_REC, false);
            }
        }
    }

    /**
     * chmod -R a+r versionrepositorypath
     */
    private void addReadAccess4PackageFiles() {
        // An external chmod makes everything in the directory world-readable, including files
        // written by external packagers.
        String[] commands = { "chmod", "-R", "a+r", versionRepositoryPath };

        try {
            Process process = Runtime.getRuntime().exec(commands);
            process.waitFor();
            // exitValue is valid only after waitFor. Any nonzero status ends the run.
            if (process.exitValue() > 0) {
                printErrorMessageAndExit("Error modify attribute :", ERR_REC, false);
            }
        }
        catch (Exception e) {
            printErrorMessageAndExit("Error modify attribute :", ERR_REC, false);
        }
    }

    /**
     * Package MVS files.
     */
    private void packgeMVS() {

        Long packageDatasetStartTime = System.currentTimeMillis();
        if (hasDatasets) {
            printTitle("Packaging data sets");
        }

        // New-format packaging handles data sets and USS files alike, so it runs when either
        // exists. It does not set any fields here.
        if (this.newPackageFormat && (hasDatasets || hasHFS)) { // package in new packaging logic
            try {
                PackageFilesNewFormat mvsPackage =
                    new PackageFilesNewFormat(getNewShiplistPath(), versionRepositoryPath,
                        PACKAGE_ZIP_FILENAME, verbose, sincetimestamp, deployTypeProperties, propertiesFilePath);
                mvsPackage.packageMVS();

                if (this.hasDatasets)
                    printLogMessage("Datasets copied succesfully");
            }
            catch (Exception e) {
                printLogMessage(e.getMessage());
                printErrorMessageAndExit("Fail to new package ", ERR_REC, false);
            }
        }

        if (hasDatasets) {

            // Old-format packaging covers data sets only and runs through the ISPF exec.
            if (!this.newPackageFormat) {
                String timeZone = "";
                try {
                    // The JVM default zone id is passed as the last argument of the exec.
                    timeZone = TimeZone.getDefault().getID();
                }
                catch (Exception e) {
                    printLogMessage(e.getMessage());
                    printErrorMessageAndExit("Fail to get Time Zone ", ERR_REC, false);
                }

                String[] commands;
                if (this.verbose) {

                    // Fourteen positional arguments: launcher, exec, ship list, directory, zip
                    // name, two NONE, since-timestamp, FALSE, trace option, sysout class, temp
                    // unit, temp volume and time zone. Verbose changes only the trace option.
                    commands =
                        new String[] { config.startispf, PACAKGE_COMMAND_REXX, getNewShiplistPath(),
                            versionRepositoryPath,
                            PACKAGE_ZIP_FILENAME, "NONE", "NONE", sincetimestamp, "FALSE", "TRACEA(ALL)",
                            config.sysoutClass,
                            config.tempUnit, config.tempVolSer, timeZone };
                }
                else {
                    commands =
                        new String[] { config.startispf, PACAKGE_COMMAND_REXX, getNewShiplistPath(),
                            versionRepositoryPath,
                            PACKAGE_ZIP_FILENAME, "NONE", "NONE", sincetimestamp, "FALSE", "",
                            config.sysoutClass,
                            config.tempUnit, config.tempVolSer, timeZone };
                }

                Process process = null;
                // Starts at ERR_REC, so an exception before exitValue is read still exits with 8.
                int packageResult = ERR_REC;
                try {
                    process = Runtime.getRuntime().exec(commands);
                    // Both streams are drained on separate threads before waitFor, so the exec's
                    // output keeps flowing while this thread blocks.
                    printProcessMessage(process.getInputStream(), System.out);
                    printProcessMessage(process.getErrorStream(), System.err);

                    process.waitFor();

                    packageResult = process.exitValue();
                    if (packageResult > 0) {
                        // The exec's exit code becomes this program's exit code; for example, 12
                        // exits with 12.
                        printErrorMessageAndExit("Creating package returns a non-zero code:" +
                            String.valueOf(packageResult), packageResult, false);
                    }
                }
                catch (Exception e) {
                    printSystemInfomation(e.getMessage());
                    if (null != process) {
                        printProcessMessage(process.getInputStream(), System.out);
                        printProcessMessage(process.getErrorStream(), System.err);
                    }

                    printErrorMessageAndExit("Creating package returns a non-zero code:" +
                        String.valueOf(packageResult), packageResult, false);
                }
            }
            if (this.verbose) {
                float seconds = (System.currentTimeMillis() - packageDatasetStartTime) / 1000f;
                printLogMessage(
                    "Elapsed time for MVS file package operation " + String.valueOf(seconds) + " seconds.");
            }
        }
    }

    /**
     * Copy the lines of a stream to a print stream on a separate thread.
     * 
     * @param src The inputstream of the process.
     * @param dest The print stream the lines are written to.
     */
    private void printProcessMessage(InputStream src, PrintStream dest) {
        // One thread per stream; the caller never joins it, so output may still be printing after
        // the caller moves on.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Closing the Scanner also closes the process stream once the lines are exhausted.
                Scanner sc = new Scanner(src);
                while (sc.hasNextLine()) {
                    dest.println(sc.nextLine());
                }
                sc.close();
            }
        });
        thread.start();
    }

    /**
     * Package HFS files.
     */
    private void packageHFS() {
        if (hasHFS) {

            printTitle("Packaging HFS files");
            Long packageDatasetStartTime = System.currentTimeMillis();
            // NONE in any case becomes null, meaning no timestamp filter for USS files.
            String st = sincetimestamp.equalsIgnoreCase("NONE") ? null : sincetimestamp;
            new HFSFileProcessor()
                .packageHFSFiles(this.versionRepositoryPath, PACKAGE_ZIP_FILENAME,
                    getNewShiplistPath(), null, "true", st);

            if (this.verbose) {
                float seconds = (System.currentTimeMillis() - packageDatasetStartTime) / 1000f;
                printLogMessage("Elapsed time for HFS file package operation " + String.valueOf(seconds) +
                    " seconds.");
            }
        }
    }

    /**
     * Postprocess the manifest and the generic shiplist.
     */
    private void postProcessManifest() {
        if (hasGeneric) {
            // With only generic resources, no packager ran, so the generic ship list is copied in
            // as the manifest.
            if (!hasDatasets && !hasHFS) { // Generic resources
                Path genericPath = Paths.get(getGenericShiplistPath());
                Path manifestPath = Paths.get(getPackageManifestPath());

                try {
                    Files.copy(genericPath, manifestPath);
                }
                catch (IOException e) {
                    printErrorMessageAndExit("Error creating generic packageManifest.xml", ERR_REC, false);
                }
            }
            else { // Generic and other types
                printTitle("Post-processing package");
                try {
                    // The manifest is read and overwritten in place, with the generic entries and
                    // ship list inputs merged in.
                    new PackageManifestPostProcessor().merge4GenericResource(
                        getPackageManifestPath(), getGenericShiplistPath(), getPackageManifestPath(),
                        this.shiplistInputsHashMap);
                }
                catch (Exception e) {
                    printLogMessage(e.getMessage());
                    printErrorMessageAndExit("Fail to postprocess packageManifest.xml", ERR_REC, false);
                }
            }
        }
        else if (null != this.shiplistInputsHashMap && this.shiplistInputsHashMap.size() > 0) {
            // Other resource types
            printTitle("Post-processing package");
            try {
                // With no generic resources, only the ship list inputs are merged into the
                // manifest, again in place.
                new PackageManifestPostProcessor().merge4Inputs(
                    getPackageManifestPath(), getPackageManifestPath(), this.shiplistInputsHashMap);
            }
            catch (Exception e) {
                printLogMessage(e.getMessage());
                printErrorMessageAndExit("Fail to postprocess packageManifest.xml", ERR_REC, false);

            }
        }
    }

    /**
     * Create new version in UCD.
     */
    private void createVersionAndUploadFiles() {

        printTitle("Create version and store package");
        Long packageDatasetStartTime = System.currentTimeMillis();
        // This must precede createUCDVersion, which sends the UTF-8 copy to the server.
        convertEncoding4PackageManifest();

        UUID versionId = null;
        String repositoryType = null;

        log.debug("createUCDVersion is called");
        // The version is created in the importing state, so files and properties can be attached
        // before markImportFinished closes it.
        versionId = createUCDVersion(versionId);

        if (!this.uploadCodestation) {
            try {
                // A missing REPOSITORY_TYPE makes getProperty return null. The
                // NullPointerException from trim is caught and ends the run.
                repositoryType = extRepoProperties.getProperty(EXTERNAL_REPOSITORY_TYPE).trim();
                printLogMessage("Uploading to " + repositoryType + " using details from prop file");
            }
            catch (NullPointerException e) {
                printErrorMessageAndExit("Repository type is not given in input ", ERR_REC, false);

            }
            // The type is trimmed and compared ignoring case. Any other value stops the run.
            if (repositoryType.equalsIgnoreCase(EXTERNAL_REPOSITORY_ARTIFACTORY)) {
                uploadToArtifactory();
            }
            else if (repositoryType.equalsIgnoreCase(EXTERNAL_REPOSITORY_NEXUS)) {
                uploadToNexus();
            }
            else {
                printErrorMessageAndExit("External Repository name " + repositoryType + " mentioned in " +
                    propertiesFilePath + " file is not Nexus or Artifactory. Error creating version.",
                    ERR_REC, false);
            }

        }

        // Upload version to Local repository
        if (!isHFSRepositoryType() && Files.exists(Paths.get(getPackageZipFilePath()))) {
            if (this.uploadCodestation) {
                uploadToCodestationRepo();
            }
        }

        if (null != this.versionPropertiesMap) {
            setVersionProperties();
        }
        if (isHFSRepositoryType()) {
            printLogMessage("Version files stored to HFS directory");
        }
        else {
            printLogMessage("Version created in UCD server");
        }
        try {

            // versionId is non-null here, because createUCDVersion exits on failure.
            getVersionClient().markImportFinished(componentName, versionId.toString());
            log.debug("After calling markImportFinished");
        }
        catch (Exception e) {
            printErrorMessageAndExit(String.format("[Error] Creating New Version: %s", e.getMessage()), ERR_REC,
                false);
        }

        // The output file is written only after the import is marked finished.
        if (!emptyString(outputFilePath)) {
            writeOutputFile(versionId);
        }

        printLogMessage("Version:" + versionName + " created");
        if (this.verbose) {
            float seconds = (System.currentTimeMillis() - packageDatasetStartTime) / 1000f;
            printLogMessage("Elapsed time for creating version and store package " + String.valueOf(seconds) +
                " seconds.");
        }

    }

    /**
     * Create the z/OS version in the UCD server from the UTF-8 package manifest.
     * 
     * @param versionId initial version id
     * @return the id of the created version
     */
    private UUID createUCDVersion(UUID versionId) {
        // Passed as the string "true" so the version stays open for uploads until
        // markImportFinished.
        String importing = "true";
        log.debug("creating version in UCD server");
        try {

            versionId =
                getVersionClient().createZosVersion(componentName, versionName, versionType,
                    getUTF8PackageManifestPath(), config.repositoryType, importing);
        }
        catch (Exception e) {
            // Only a time-zone complaint gets the JVM time-zone hint. Every other failure prints a
            // stack trace and a generic message.
            if (e.getMessage().contains(INVALID_MANIFEST_TIMEZONE)) {
                printErrorMessageAndExit(e.getMessage() +
                    "\n\nFix:\n" + "Timezone set in the TZ variable is not in correct format.\n" +
                    "Please edit buztool.sh in <AGENT_HOME>/bin/ directory and\n" +
                    "add -Duser.timezone=time_zone in JAVA_OPTS variable.\n" +
                    "For example, if zOS System Time Zone is Europe/Paris,\n" +
                    "add '-Duser.timezone=Europe/Paris' in JAVA_OPTS as below\n" +
                    "JAVA_OPTS=\"-Xmx50m -Xms50m -Duser.timezone=Europe/Paris\"\n", ERR_REC, false);
            }
            else {
                e.printStackTrace();
                printErrorMessageAndExit("Error creating version in UrbanCode Deploy server.", ERR_REC,
                    false);
            }
        }
        return versionId;
    }

    /**
     * Write output parameters to user input file.
     * 
     * @param versionId id of the created version
     */
    private void writeOutputFile(UUID versionId) {
        // Written as UTF-8. version.url is serverUrl + "/#version/" + the id, with serverUrl as
        // resolved by the client getters.
        Properties outputProperties = new Properties();

        outputProperties.setProperty("version.name", this.versionName);
        outputProperties.setProperty("version.id", versionId.toString());
        outputProperties.setProperty("version.url", serverUrl + "/#version/" + versionId.toString());
        outputProperties.setProperty("version.shiplist", this.shiplistPath);
        outputProperties.setProperty("version.repository.type", this.config.repositoryType);
        outputProperties.setProperty("component.name", this.componentName);
        ToolkitUtil.writeProperties(this.outputFilePath, outputProperties,
            "UCDz toolkit output properties for creating version ", "UTF-8");
    }

    /**
     * Set the manifest properties on the version; values starting with http are also added as links.
     */
    private void setVersionProperties() {
        for (Map.Entry<String, String> property : this.versionPropertiesMap.entrySet()) {
            // Entries with a null key or value are skipped.
            if (null != property.getValue() && null != property.getKey()) {

                try {
                    // The prefix test ignores case and also matches https. Such values become a
                    // version link and are also stored as a property.
                    if (property.getValue().toLowerCase().startsWith("http")) {
                        getVersionClient().addVersionLink(versionName, componentName, property.getKey(),
                            property.getValue());
                        getVersionClient().setVersionProperty(versionName, componentName, property.getKey(),
                            property.getValue(), false);
                    }
                    else {
                        getVersionClient().setVersionProperty(versionName, componentName, property.getKey(),
                            property.getValue(), false);
                    }
                }
                catch (IOException e) {
                    // The first failure ends the run. Properties set before it stay on the
                    // version.
                    printErrorMessageAndExit("Error adding properties to version in UrbanCode Deploy server",
                        ERR_REC, false);
                }
            }
        }
    }

    /**
     * Upload package.zip to the CodeStation repository.
     */
    private void uploadToCodestationRepo() {
        // The include filter limits the upload to package.zip; other files in the directory are
        // not sent.
        Set<String> includeFileSet = new HashSet<String>();
        includeFileSet.add(PACKAGE_ZIP_FILENAME);
        try {

            getVersionClient()
                .addVersionFiles(componentName, versionName,
                    java.nio.file.Paths.get(versionRepositoryPath).toFile(), null,
                    includeFileSet.toArray(new String[includeFileSet.size()]), new String[0], false, false,
                    null, new String[0]);
        }
        catch (Exception e) {
            printErrorMessageAndExit("Error uploading version artifacts to CodeStation", ERR_REC, false);
        }
    }

    /**
     * Upload the version zip to an Artifactory repository.
     */
    private void uploadToArtifactory() {
        try {
            // Builder
            HttpClientBuilder2 builder = new HttpClientBuilder2();

            // Missing keys default to "", so the blank checks below cover absent entries.
            String httpProxyHost = extRepoProperties.getProperty(EXTERNAL_HTTP_PROXY_HOST, "");
            String httpProxyPort = extRepoProperties.getProperty(EXTERNAL_HTTP_PROXY_PORT, "");
            String username = extRepoProperties.getProperty(EXTERNAL_REPOSITORY_USERNAME, "");
            String password = extRepoProperties.getProperty(EXTERNAL_REPOSITORY_PASSWORD, "");
            String url = extRepoProperties.getProperty(EXTERNAL_REPOSITORY_URL, "");
            String repositoryname = extRepoProperties.getProperty(EXTERNAL_REPOSITORY_NAME, "");
            // For example, URL base and repository libs give base/libs, joined with the platform
            // separator.
            String posturl = url + FILE_SEPERATOR + repositoryname;
            String apiKey = extRepoProperties.getProperty(EXTERNAL_REPOSITORY_APIKEY, "");

            // These exceptions reach the outer catch, which prints a trace and exits with code 8.
            // That path bypasses printErrorMessageAndExit, so no usage or cleanup runs.
            if (emptyString(username)) {
                throw new IllegalArgumentException(
                    "User name was not provided for Artifactory in properties file. Username is mandatory. ");
            }
            if (emptyString(url)) {
                throw new IllegalArgumentException("url was not provided for Artifactory in properties file");
            }
            if (emptyString(apiKey) && emptyString(password)) {
                throw new IllegalArgumentException(
                    "Password or APIKey is mandatory for Artifactory in properties file");
            }
            // When both are set, the API key is sent in place of the password.
            if (!emptyString(apiKey)) {
                password = apiKey;
            }

            // The download address recorded on the version equals the PUT target.
            String urlToDownloadZip =
                url + FILE_SEPERATOR + repositoryname + FILE_SEPERATOR + versionName + ZIP_EXTENSION;

            // The zip must exist before the request, because FileEntity reads it while sending.
            createExtRepoZip();
            CloseableHttpClient client;
            try {
                // Construct the builder
                builder.setPreemptiveAuthentication(true);
                builder.setUsername(username);
                builder.setPassword(password);

                if (!emptyString(httpProxyHost)) {
                    printLogMessage("Using Proxy Host : " + httpProxyHost);
                    builder.setProxyHost(httpProxyHost);
                }
                if (!emptyString(httpProxyPort)) {
                    printLogMessage("Using Proxy Port : " + httpProxyPort);
                    // A non-numeric port throws NumberFormatException, which the catch below turns
                    // into exit 8.
                    int httpProxyPortNumber = Integer.parseInt(httpProxyPort);
                    builder.setProxyPort(httpProxyPortNumber);
                }
                // Build new HttpClient from the builer
                client = builder.buildClient();

                String mimeType = "application/octet-stream";
                ContentType contentType = ContentType.create(mimeType);
                File uploadZip = new File(versionRepositoryPath + FILE_SEPERATOR + versionName + ZIP_EXTENSION);

                FileEntity fileEntity = new FileEntity(uploadZip, contentType);

                // Uploads the raw zip bytes with PUT to <url>/<repository>/<version>.zip.
                HttpPut put = new HttpPut(posturl + FILE_SEPERATOR + versionName + ZIP_EXTENSION);
                put.addHeader("Content-Encoding", mimeType);
                put.setEntity(fileEntity);

                printLogMessage("Executing request " + put.getRequestLine());

                // On success records the download URL on the version and returns the response body

                ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

                    @Override
                    public String handleResponse(final HttpResponse response) throws ClientProtocolException,
                                    IOException {
                        // Any 2xx counts as success, and 201 also logs the stored message. The
                        // download URL is then recorded as the extRepoURL property. Other statuses
                        // throw an IOException, which exits with 8.
                        int status = response.getStatusLine().getStatusCode();

                        if (status >= 200 && status < 300) {

                            if (status == 201) {
                                printLogMessage("Version artifacts stored to ARTIFACTORY server");
                            }
                            getVersionClient().setVersionProperty(versionName, componentName, "extRepoURL",
                                urlToDownloadZip, false);
                            HttpEntity entity = response.getEntity();
                            return entity != null ? EntityUtils.toString(entity) : null;
                        }
                        else {
                            System.out.println("HTTP response error code =" +
                                response.getStatusLine().getStatusCode());
                            throw new IOException("Bad request status code" +
                                response.getStatusLine().getStatusCode() +
                                response.toString().replace("\n", ""));
                        }
                    }
                };

                try {

                    String responseBody = client.execute(put, responseHandler);

                    log.debug("[DEBUG] Response Body is \n" + responseBody);

                }
                catch (Exception e) {
                    e.printStackTrace();
                    System.exit(ERR_REC);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                System.exit(ERR_REC);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(ERR_REC);
        }
    }

    /**
     * Upload the version zip to a Nexus raw repository.
     */
    private void uploadToNexus() {
        try {
            // Default client with no proxy; proxy keys apply only to the other uploader.
            CloseableHttpClient httpClient = HttpClients.createDefault();
            String username = extRepoProperties.getProperty(EXTERNAL_REPOSITORY_USERNAME, "");
            // The password is trimmed but the user name is not.
            String password = extRepoProperties.getProperty(EXTERNAL_REPOSITORY_PASSWORD, "").trim();
            String url = extRepoProperties.getProperty(EXTERNAL_REPOSITORY_URL, "");
            String repositoryname = extRepoProperties.getProperty(EXTERNAL_REPOSITORY_NAME, "");
            String posturl = url + NEXUS_REST_END_POINT + repositoryname;
            String auth = username + ":" + password;
            String raw_directory = extRepoProperties.getProperty(NEXUS_RAW_DIRECTORY, "");

            if (null == username || emptyString(username)) {
                throw new IllegalArgumentException(
                    "User name was not provided for Nexus in properties file. Username is mandatory. ");
            }
            if (null == url || emptyString(url)) {
                throw new IllegalArgumentException("url was not provided for Nexus in properties file");
            }
            if (null == password || emptyString(password)) {
                throw new IllegalArgumentException("Password is mandatory for Nexus in properties file");
            }
            // For example: <url>/repository/<repository>/<RAWDIRECTORY>/<version>.zip, the address
            // where the asset lands.
            String urlToDownloadZip = url +
                FILE_SEPERATOR + "repository" + FILE_SEPERATOR + repositoryname + FILE_SEPERATOR +
                raw_directory + FILE_SEPERATOR + versionName + ZIP_EXTENSION;

            createExtRepoZip();

            File versionZip = new File(getVersionZipPath());

            // Building the post request

            String encodedAuth;
            try {
                // Basic authentication header built by hand from user:password, encoded as UTF-8
                // and Base64.
                encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes("UTF-8"));
                String authHeader = "Basic " + encodedAuth;

                // Multipart form with the zip as raw.assetN, its target file name and the target
                // directory.
                HttpEntity data = MultipartEntityBuilder
                    .create()
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                    .addBinaryBody("raw.assetN", versionZip, ContentType.DEFAULT_BINARY, versionZip.getName())
                    .addTextBody("raw.assetN.filename", versionName + ZIP_EXTENSION, ContentType.DEFAULT_TEXT)
                    .addTextBody("raw.directory", raw_directory, ContentType.DEFAULT_TEXT).build();

                HttpUriRequest request = RequestBuilder.post(posturl).setEntity(data)
                    .addHeader("Authorization", authHeader).build();

                printLogMessage("Executing request " + request.getRequestLine());

                // On success records the download URL on the version and returns the response body

                ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

                    @Override
                    public String handleResponse(final HttpResponse response) throws ClientProtocolException,
                                    IOException {
                        int status = response.getStatusLine().getStatusCode();

                        // Any 2xx is success, and 204 also logs the stored message. The download
                        // URL is then recorded on the version as extRepoURL.
                        if (status >= 200 && status < 300) {

                            if (status == 204) {
                                printLogMessage("Version artifacts stored to NEXUS server");
                            }

                            getVersionClient().setVersionProperty(versionName, componentName, "extRepoURL",
                                urlToDownloadZip, false);
                            HttpEntity entity = response.getEntity();
                            return entity != null ? EntityUtils.toString(entity) : null;
                        }
                        else {
                            System.out.println("HTTP response error code =" +
                                response.getStatusLine().getStatusCode());
                            throw new IOException("Bad request status code" +
                                response.getStatusLine().getStatusCode() +
                                response.toString().replace("\n", ""));
                        }
                    }
                };

                try {

                    String responseBody = httpClient.execute(request, responseHandler);

                    log.debug("[DEBUG] Response Body is \n" + responseBody);

                }
                catch (ClientProtocolException e) {
                    e.printStackTrace();
                    System.exit(ERR_REC);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    System.exit(ERR_REC);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    System.exit(ERR_REC);
                }
            }
            catch (UnsupportedEncodingException e) {

                e.printStackTrace();
                System.exit(ERR_REC);
            }
            catch (Exception e) {
                e.printStackTrace();
                System.exit(ERR_REC);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(ERR_REC);
        }
    }

    /**
     * Create the version zip holding package.zip and packageManifest.xml for external repositories.
     */
    private void createExtRepoZip() {
        try {
            // Builds <version>.zip with package.zip and packageManifest.xml as flat entries named
            // by file name only.
            FileOutputStream fos = new FileOutputStream(getVersionZipPath());
            ZipOutputStream zipOS = new ZipOutputStream(fos);
            // A missing package.zip is skipped inside writeToZipFile, so the zip may hold only the
            // manifest.
            zipOS = writeToZipFile(getPackageZipFilePath(), zipOS);
            zipOS = writeToZipFile(getPackageManifestPath(), zipOS);
            zipOS.close();
            fos.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            printErrorMessageAndExit("Failed to create version zip : " + getVersionZipPath(), ERR_REC, false);
        }
        catch (IOException e) {
            e.printStackTrace();
            printErrorMessageAndExit("Failed to create version zip : " + getVersionZipPath(), ERR_REC, false);
        }

    }

    /**
     * Helper method for extRepositories to put into a zip
     * 
     * @param path file to add; skipped if it does not exist
     * @param zipStream target zip stream
     * @return the zip stream
     * @throws FileNotFoundException
     * @throws IOException
     */
    private ZipOutputStream writeToZipFile(String path, ZipOutputStream zipStream)
                    throws FileNotFoundException, IOException {

        // Only FileNotFoundException is handled here; other I/O errors go to the caller, which
        // ends the run.
        try {
            File tempFile = new File(path);

            FileInputStream fis = new FileInputStream(tempFile);

            // The entry name drops the directory, so the archive has no folders.
            ZipEntry zipEntry = new ZipEntry(tempFile.getName());

            zipStream.putNextEntry(zipEntry);

            byte[] bytes = new byte[1024];

            int length;

            // Copies in 1024-byte chunks until read returns -1.
            while ((length = fis.read(bytes)) >= 0) {
                zipStream.write(bytes, 0, length);
            }

            zipStream.closeEntry();

            // close the InputStream
            fis.close();
        }
        catch (FileNotFoundException e) {
            System.out.println("Uploading empty package.zip to external artifact repo");
        }
        return zipStream;
    }

    /**
     * Delete the temporary files; unless the repository type is HFS, also delete the package files and the
     * working directory.
     */
    private void cleanNotUsedFilesInVersionPathRepository() {

        try {

            // These two are always removed. The manifest, zip and ship list copies stay only for
            // the HFS repository type, where they are the stored version.
            Files.deleteIfExists(Paths.get(getGenericShiplistFilePath()));
            Files.deleteIfExists(Paths.get(getUTF8PackageManifestPath()));

            if (!isHFSRepositoryType()) {
                Files.deleteIfExists(Paths.get(getPackageZipFilePath()));
                Files.deleteIfExists(Paths.get(getPackageManifestPath()));
                Files.deleteIfExists(Paths.get(getBackUpOriginShiplistPath()));
                Files.deleteIfExists(Paths.get(getTmpMvsShiplistPath()));
                Files.deleteIfExists(Paths.get(getTmpHFSShiplistPath()));
                Files.deleteIfExists(Paths.get(getVersionZipPath()));
                Files.deleteIfExists(Paths.get(getNewPackageManifestPath()));
                Files.deleteIfExists(Paths.get(getTempScriptPath()));
                Files.deleteIfExists(Paths.get(getTmpHashShiplistPath()));

                // Empties the working directory. deleteOnExit then removes the directory itself
                // when the JVM ends, which happens right after main finishes.
                File workingDir = new File(versionRepositoryPath);
                FileUtils.deleteDirectoryFiles(workingDir);
                workingDir.deleteOnExit();

            }
        }
        catch (IOException e) {
            e.printStackTrace();
            printErrorMessageAndExit("Failed to clean up working directory", ERR_REC, false);
        }
    }

    /**
     * Clean all the files in the repository if failed. manifest included
     */
    private void cleanVersionPathRepositoryIfFailed() {
        try {
            // Removes the known working files but leaves the directory and any other files. An I/O
            // error is only printed, so the caller still exits.
            Files.deleteIfExists(Paths.get(getGenericShiplistFilePath()));
            Files.deleteIfExists(Paths.get(getUTF8PackageManifestPath()));
            Files.deleteIfExists(Paths.get(getPackageZipFilePath()));
            Files.deleteIfExists(Paths.get(getPackageManifestPath()));
            Files.deleteIfExists(Paths.get(getBackUpOriginShiplistPath()));
            Files.deleteIfExists(Paths.get(getTmpMvsShiplistPath()));
            Files.deleteIfExists(Paths.get(getTmpHFSShiplistPath()));
            Files.deleteIfExists(Paths.get(getVersionZipPath()));
            Files.deleteIfExists(Paths.get(getNewPackageManifestPath()));
            Files.deleteIfExists(Paths.get(getTempScriptPath()));
            Files.deleteIfExists(Paths.get(getTmpHashShiplistPath()));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Convert the IBM-1047 encoding to UTF-8 for the packageManifest.xml file.
     */
    private void convertEncoding4PackageManifest() {

        BufferedReader br = null;
        BufferedWriter bw = null;

        try {
            // Reads the manifest as EBCDIC (the charset named here) and writes a UTF-8 copy
            // alongside it.
            br = Files.newBufferedReader(Paths.get(getPackageManifestPath()), Charset.forName("IBM-1047"));
            bw = Files.newBufferedWriter(Paths.get(getUTF8PackageManifestPath()), Charset.forName("UTF-8"));

            String line;

            while ((line = br.readLine()) != null) {
                // Drops the old encoding attribute so the UTF-8 copy does not declare the wrong
                // encoding.
                if (line.contains("encoding=\"IBM-1047\"")) {
                    line = line.replace("encoding=\"IBM-1047\"", "");
                }

                bw.write(line);
                // Each line ends with LF, whatever the original line endings.
                bw.write("\n");
            }
            bw.flush();
        }
        catch (IOException e1) {
            printErrorMessageAndExit("Failed to convert Manifest file Encoding :", ERR_REC, false);
        }

        finally {
            try {
                if (null != br) {
                    br.close();
                }
                if (null != bw) {
                    bw.close();
                }
            }
            catch (IOException e) {
                // A failed close also ends the run.
                printErrorMessageAndExit("Failed to convert Manifest file :", ERR_REC, false);
            }
        }
    }

    /**
     * Print log file, clean the repository, print usage at the end If error occurs.
     * 
     * @param message The error message to be shown.
     */
    private void printErrorMessageAndExit(String message, int exitCode, boolean showUsage) {
        // Logs first, then shows usage, then removes the working files, and finally exits with the
        // given code.
        log.error("...." + message);
        if (showUsage) {
            printUsage();
        }
        cleanVersionPathRepositoryIfFailed();
        System.exit(exitCode);
    }

    /**
     * Print the info message.
     * 
     * @param message The message to be shown.
     */
    private void printLogMessage(String message) {
        log.info("...." + message);
    }

    /**
     * Print package title.
     * 
     * @param message The message to be shown.
     */
    private static void printTitle(String message) {
        log.info(message + ":");
    }

    /**
     * Print the system information.
     * 
     * @param message The message to be shown.
     */
    private static void printSystemInfomation(String message) {
        log.info(message);
    }

    /**
     * The input string is null or blank or not.
     * 
     * @param str The input string.
     * @return The result of the semantic judgement.
     */
    private static boolean emptyString(String str) {
        // Null and whitespace-only strings both count as empty.
        if (null == str)
            return true;
        if (str.trim().length() == 0)
            return true;
        else
            return false;
    }

    /**
     * Print the help information.
     */
    private static void printUsage() {
        // Logged at info level as one block.
        StringBuffer sb = new StringBuffer();
        sb.append("========================================================================\n");
        sb.append("buztool createZOSVersion\n");
        sb.append("\n");
        sb.append("   This command creates a version based on the provided ship list file\n");
        sb.append("\n");
        sb.append("SYNOPSIS\n");
        sb.append("   buztool createZOSVersion args...\n");
        sb.append("\n");
        sb.append("ARGUMENTS:\n");
        sb.append("   -c,-component\n");
        sb.append("       Required. Name of the UrbanCode Deploy component. Component name\n");
        sb.append("       can only contain letters, numbers and blanks.\n");
        sb.append("   -s,-shiplist\n");
        sb.append("       Required. The location of the ship list XML file. \n");
        sb.append("   -v,-version\n");
        sb.append("       Optional. Name of the version to be created. If not set, \n");
        sb.append("       the toolkit will generate a version name using the current \n");
        sb.append("       timestamp. Version name can only contain letters, numbers \n");
        sb.append("       and blanks. Leading and trailing blanks are removed.\n");
        sb.append("   -st,-sincetimestamp\n");
        sb.append("       Optional. Add a time stamp in the YYYYMMDD-HHmmss format to\n");
        sb.append("       select PDS members changed since this time, or leave this argument\n");
        sb.append("       unset to ignore the time stamp criterion. The last changed time \n");
        sb.append("       of a data set member is retrieved from its ISPF status\n");
        sb.append("   -t,-type\n");
        sb.append("       Optional. Set to full to create a full version. Default is incremental\n");
        sb.append("   -verb,-verbose\n");
        sb.append("       Optional. Set to true to display trace log.\n");
        sb.append("   -o,-output\n");
        sb.append("       Optional. Full pathname of a file where the output of version creation is written to.\n");
        sb.append("   -to,-token\n");
        sb.append("       Optional. Token to be used to authenticate UCD server while creating this version..\n");
        sb.append("   -ar,-artifactrepository  \n");
        sb.append("       Deprecated. Migrate properties to -prop option properties file\n");
        sb.append("   -prop,-propertiesFilePath  \n");
        sb.append("       Optional. The location of buztool properties file.\n");

        log.info(sb.toString());
    }

    public void upgradeToolkitConfig() {
        try {
            // Creating and reading the configuration here is what sets config for every later
            // step.
            config = new ToolkitConfig();
            config.readToolkitConfig();
            config.printVersion();

            ToolkitUpgrader upgrader = new ToolkitUpgrader(config);
            boolean restart = upgrader.upgrade();
            // When the upgrade asks for a restart, an empty marker file bin/restart is created
            // under the agent home. An IOException, such as the file already existing, is ignored.
            if (restart) {
                try {
                    Files.createFile(Paths.get(config.agentHome, "bin/restart"));
                }
                catch (IOException e) {
                }
            }
        }
        catch (Exception e) {
            log.debug(e.getMessage(), e);
            // Any configuration or upgrade failure ends the run with code 8.
            printErrorMessageAndExit(e.getMessage(), ERR_REC, false);
        }
    }

}
