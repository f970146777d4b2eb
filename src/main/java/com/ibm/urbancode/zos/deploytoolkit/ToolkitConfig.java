/*
 * Loads the z/OS toolkit agent's settings from environment variables and property files, and
 * checks that its config, binary and data set versions agree. readToolkitConfig must run first: it
 * fixes the agent home paths, reads the data set high-level qualifier (first from
 * dataset.properties, else from installed.properties plus a catalog lookup of the volume), and
 * hands both paths and the qualifier to ToolkitVersion. It then reads the remaining
 * installed.properties values and encrypts a plain server token in place. printVersion and
 * verifyVersion only read the fields this sequence fills.
 */
package com.ibm.urbancode.zos.deploytoolkit;

import com.ibm.jzos.CatalogSearch;
import com.ibm.jzos.CatalogSearchField;
import com.urbancode.commons.util.SortedProperties;
import com.urbancode.commons.util.crypto.CryptStringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class ToolkitConfig {
    private static final Logger log = Logger.getLogger(ToolkitConfig.class);
    
    public static final String REPOSITORY_TYPE_HFS = "HFS";
    public static final String REPOSITORY_TYPE_CODESTATION = "CODESTATION";
    
    public String agentHome = "";
    
    public String agentBinaryHome = "";
    
    public String startispf = "";
    public String repository = "";
    public String serverUrl = "";
    public String serverToken = "";
    /**
     * Defaults to CODESTATION, and readToolkitProperties also falls back to it when
     * repository.type is absent.
     */
    public String repositoryType = REPOSITORY_TYPE_CODESTATION;
    public String toolkitDatasetHlq = "";
    public String toolkitDatasetVolume = "";
    public String sysoutClass = "";
    public String tempUnit = "";
    public String tempVolSer = "";

    /**
     * Filled by readVersionProperties during readToolkitConfig; printVersion and verifyVersion
     * read its fields.
     */
    public ToolkitVersion version = new ToolkitVersion();
    
    /**
     * Set only when the BUZ_ALLOW_VERSION_DIFFERENCE variable exists, whatever its value; it turns
     * verifyVersion's mismatches into warnings only.
     */
    private boolean allowVersionDiffernece = false;
    
    public void readToolkitConfig() throws Exception {
        if (System.getenv("BUZ_ALLOW_VERSION_DIFFERENCE") != null) {
            allowVersionDiffernece = true;
            log.debug("BUZ_ALLOW_VERSION_DIFFERENCE is set");
        }
        
        agentHome = System.getenv("AGENT_HOME");
        if (emptyString(agentHome)) {
            throw new Exception("Can not locate AGENT_HOME. Please verify the agent is correctly installed.");
        }
        // Appending the separator lets later paths be built by plain concatenation: "/opt/agent"
        // becomes "/opt/agent/" and startispf becomes "/opt/agent/bin/startispf.sh".
        if (!agentHome.endsWith(File.separator)) {
            agentHome += File.separator;
        }
        startispf = agentHome + "bin/startispf.sh";
        repository = agentHome + "var/repository";
        
        agentBinaryHome = System.getenv("AGENT_BIN_HOME");
        if (emptyString(agentBinaryHome)) {
            throw new Exception("Can not locate AGENT_BIN_HOME. Please verify the agent is correctly installed.");
        }
        if (!agentBinaryHome.endsWith(File.separator)) {
            agentBinaryHome += File.separator;
        }

        // The order matters: the data set qualifier must be known before the version read, which
        // uses it to locate the SBUZEXEC(BUZVER) member.
        readDataSetProperties();
        
        version.readVersionProperties(agentHome, agentBinaryHome, toolkitDatasetHlq);
        
        readToolkitProperties();
        
        printConfiguration();        
    }

    private void printConfiguration() {
        log.debug("agent home=" + agentHome);
        log.debug("agent binary home=" + agentBinaryHome);
        log.debug("mvs.hlq=" + toolkitDatasetHlq);
        log.debug("mvs.volume=" + toolkitDatasetVolume);
        log.debug("server.url=" + serverUrl);
        log.debug("repository.type=" + repositoryType);
        log.debug("mvs.sysoutClass=" + sysoutClass);
        log.debug("mvs.tempUnit=" + tempUnit);
        log.debug("mvs.tempVolSer=" + tempVolSer);
    }

    /**
     * Looks for the qualifier in dataset.properties under the binary home first, and uses
     * installed.properties only when that file is absent.
     */
    private void readDataSetProperties() throws Exception {
        try {
            // Determine DATASET properties
            if (new File(agentBinaryHome + "mvs/dataset.properties").exists()) {
                toolkitDatasetHlq = ToolkitUtil.readProperty(agentBinaryHome + "mvs/dataset.properties", "mvs.hlq", "IBM-037");
                toolkitDatasetVolume = ToolkitUtil.readProperty(agentBinaryHome + "mvs/dataset.properties", "mvs.volume", "IBM-037");
            }
            // If dataset.properties does not exist, try to find the DATASET property from installed.properties
            else if (new File(agentHome + "conf/agent/installed.properties").exists()) {
                toolkitDatasetHlq = ToolkitUtil.readProperty(agentHome + "conf/agent/installed.properties", "mvs.hlq", "UTF-8");
                if (toolkitDatasetHlq != null) {
                    // The volume is looked up in the catalog here only; on the dataset.properties
                    // path it comes from the file's mvs.volume key.
                    toolkitDatasetVolume = findVolume(toolkitDatasetHlq);
                }
            }
            
            // If neither file exists, the qualifier keeps its initial empty string and no
            // exception is thrown; only a null result from readProperty reaches this branch.
            if (toolkitDatasetHlq == null) {
                throw new Exception("Data set HLQ not found.");
            }
        }
        catch (IOException e) {
            throw new Exception("Fail to read properties.", e);
        }
    }

    /**
     * Load failures are printed or logged and not rethrown, so every field read here keeps its
     * prior value or default when installed.properties cannot be loaded.
     */
    private void readToolkitProperties() throws Exception {
        final String propFileName = agentHome + "conf/agent/installed.properties";
        FileInputStream fisInstalledProps = null;
        SortedProperties installedProps = null;

        try {
            File propFile = new File(propFileName);
            //Read installed.properties file
            installedProps = new SortedProperties();
            fisInstalledProps = new FileInputStream(propFile);
            installedProps.load(fisInstalledProps);

            // Each getProperty default means a missing key yields an empty string, not null.
            sysoutClass = installedProps.getProperty("mvs.sysoutclass", "");
            
            tempUnit = installedProps.getProperty("mvs.tempunit", "");
            
            tempVolSer = installedProps.getProperty("mvs.tempvolser", "");

            serverUrl = installedProps.getProperty("server.url", "");
            
            repositoryType = installedProps.getProperty("repository.type", REPOSITORY_TYPE_CODESTATION);

            serverToken = installedProps.getProperty("server.token", "");
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            System.out.println("Failed to load properties from file " + propFileName);
        } finally {
            // Closing in finally releases the input stream even when load throws, before the file
            // may be rewritten below.
            if (fisInstalledProps != null) {
                fisInstalledProps.close();
            }
        }

        try {
            // An already encrypted token is replaced by its decrypted form in memory only; the
            // file is rewritten only for a non-empty plain token.
            if (serverToken != null) {
                if (CryptStringUtil.isEncrypted(serverToken)) {
                    serverToken = CryptStringUtil.decrypt(serverToken);
                }
                else {
                    // Store a plain token back to the file in encrypted form
                    String token = serverToken;
                    if (!emptyString(token) && !CryptStringUtil.isEncrypted(token)) {
                        token = CryptStringUtil.encrypt(token);
                        // The whole loaded property set is stored back, so every other key in
                        // installed.properties is rewritten along with the encrypted token, in
                        // sorted order.
                        installedProps.setProperty("server.token", token);
                        FileOutputStream out = new FileOutputStream(propFileName);
                        try {
                            installedProps.store(out, null);
                        }
                        finally {
                            out.close();
                        }
                        log.debug("Token encrypted.");
                    }
                }
            }
        }
        catch (Exception ignore) {
            log.warn("Failed to encrypt token.");
        }
    }
    
    /**
     * Treats null and whitespace-only text alike, so "  " returns true and " x " returns false.
     */
    private static boolean emptyString(String str) {
        if (null == str) {
            return true;
        }
        else {
            if (str.trim().length() == 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Each missing or blank version or build part prints as "unknown", so a blank
     * toolkitConfigBuild shows as "(6.0,unknown)".
     */
    public void printVersion() {
        log.info("zOS toolkit config   : " + agentHome + " (" + (emptyString(version.toolkitConfigVersion) ? "unknown" : version.toolkitConfigVersion) + "," + (emptyString(version.toolkitConfigBuild) ? "unknown" : version.toolkitConfigBuild) + ")");
        log.info("zOS toolkit binary   : " + agentBinaryHome + " (" + (emptyString(version.toolkitBinaryVersion) ? "unknown" : version.toolkitBinaryVersion) + "," + (emptyString(version.toolkitBinaryBuild) ? "unknown" : version.toolkitBinaryBuild) + ")");
        log.info("zOS toolkit data set : " + toolkitDatasetHlq + " (" + (emptyString(version.toolkitBinaryMvsVersion) ? "unknown" : version.toolkitBinaryMvsVersion) + "," + (emptyString(version.toolkitBinaryMvsBuild) ? "unknown" : version.toolkitBinaryMvsBuild) + ")");
    }

    /**
     * Both checks compare against the toolkit binary version: for example binary "6.0" with data
     * set "unknown" logs a warning and returns false, unless version differences are allowed, in
     * which case it returns true after the warning.
     */
    public boolean verifyVersion() {
        log.info("Verifying version");
        boolean valid = true;
        if (emptyString(version.toolkitBinaryMvsVersion) || !version.toolkitBinaryMvsVersion.equals(version.toolkitBinaryVersion)) {
            log.warn("zOS toolkit binary files and and data sets are not at the same version.");
            if (!allowVersionDiffernece) {
                valid = false;
            }
        }
        if (emptyString(version.toolkitConfigVersion) || !version.toolkitConfigVersion.equals(version.toolkitBinaryVersion)) {
            log.warn("zOS toolkit config and binary are not at the same version.");
            if (!allowVersionDiffernece) {
                valid = false;
            }
        }
        return valid;
    }    
    
    /**
     * Returns the trimmed VOLSER of the first catalog entry that is a data set, skipping other
     * entry kinds, or null when the search yields none.
     */
    private String findVolume(String pattern) {
        CatalogSearch catSearch = new CatalogSearch(pattern);
        catSearch.setEntryTypes(new String("A"));
        catSearch.addFieldName("ENTNAME");
        catSearch.addFieldName("VOLSER");
        catSearch.search();
        while (catSearch.hasNext()) {
            CatalogSearch.Entry entry = (CatalogSearch.Entry) catSearch.next();
            if (entry.isDatasetEntry()) {
                CatalogSearchField volume = entry.getField("VOLSER");
                log.debug("Volume serial for " + pattern + " is " + volume);
                return volume.getFString().trim();
            }
        }
        return null;
    }

}
