/*
 * Gathers version and build strings for the agent and the toolkit's config files, binary files and
 * MVS data sets, and can rewrite the toolkit config version file. readVersionProperties must run
 * first, since it stores the agent home, binary home and qualifier that every later path is built
 * from. Missing optional files fall back to "unknown" or to another version already read, while a
 * missing agent config version aborts with an exception. The public fields are read by the caller
 * after loading to compare versions.
 */
package com.ibm.urbancode.zos.deploytoolkit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ToolkitVersion {
    private static final Logger log = Logger.getLogger(ToolkitVersion.class);
    
    private String agentHome = null;
    private String agentBinHome = null;
    private String hlq = null;

    public String toolkitBinaryBuild = "";
    public String toolkitBinaryVersion = "";
    public String toolkitBinaryMvsBuild = "";
    public String toolkitBinaryMvsVersion = "";
    
    public String toolkitConfigBuild = "";
    public String toolkitConfigVersion = "";

    public String agentBinaryVersion = "";
    public String agentConfigVersion = "";
    
    /**
     * Set from the mere presence of conf/smpe.version under the binary home; its content is not
     * read.
     */
    public boolean isSMPE = false;
    
    /**
     * Package-private, so instances can only be created from this package.
     */
    ToolkitVersion() {
        
    }
    
    public void readVersionProperties(String agentHome, String agentBinHome, String hlq) throws Exception {
        this.agentHome = agentHome;
        this.agentBinHome = agentBinHome;
        this.hlq = hlq;
        
        // Agent version
        if (new File(this.agentBinHome + "conf/smpe.version").exists()) {
            isSMPE = true;
        }

        try {
            // Unlike the other reads, this one has no fallback: a failure aborts the whole version
            // load.
            agentConfigVersion = ToolkitUtil.readProperty(this.agentHome + "conf/installed.version", "installed.version", "UTF-8");
        }
        catch (IOException e) {
            throw new Exception("Fail to read agent version.", e);
        }
        
        try {
            agentBinaryVersion = ToolkitUtil.readProperty(this.agentBinHome + "conf/binary.version", "installed.version", "UTF-8");
        }
        catch (IOException e) {
            //ignore if binary.version does not exist, use config version instead
            agentBinaryVersion = agentConfigVersion;
        }
        
        // Toolkit files and scripts version
        if (new File(this.agentHome + "conf/toolkit/installed.version").exists()) {
            try {
                toolkitConfigVersion = ToolkitUtil.readProperty(this.agentHome + "conf/toolkit/installed.version", "installed.version", "IBM-037");
                toolkitConfigBuild = ToolkitUtil.readProperty(this.agentHome + "conf/toolkit/installed.version", "installed.build", "IBM-037");
            }
            catch (IOException e) {
                throw new Exception("Fail to read toolkit config version.", e);
            }
        }
        else {
            toolkitConfigVersion = "unknown";
            toolkitConfigBuild = "unknown";
        }

        // When the binary version file is absent, the binary version is taken to equal the config
        // version and the data set version is reported as unknown.
        if (new File(this.agentBinHome + "conf/toolkit/binary.version").exists()) {
            try {
                toolkitBinaryVersion = ToolkitUtil.readProperty(this.agentBinHome + "conf/toolkit/binary.version", "installed.version", "IBM-037");
                toolkitBinaryBuild = ToolkitUtil.readProperty(this.agentBinHome + "conf/toolkit/binary.version", "installed.build", "IBM-037");
            }
            catch (IOException e) {
                throw new Exception("Fail to read toolkit config version.", e);
            }
            
            try {
                // The qualifier is spliced into a data set member name, so a qualifier of "BUZ.V1"
                // reads "//'BUZ.V1.SBUZEXEC(BUZVER)'".
                toolkitBinaryMvsVersion = ToolkitUtil.readProperty("//'" + this.hlq + ".SBUZEXEC(BUZVER)" + "'", "installed.version", "IBM-037");
                toolkitBinaryMvsBuild = ToolkitUtil.readProperty("//'" + this.hlq + ".SBUZEXEC(BUZVER)" + "'", "installed.build", "IBM-037");
            }
            catch (IOException e) {
                toolkitBinaryMvsVersion = "unknown";
                toolkitBinaryMvsBuild = "unknown";
                // The data set read failure is only a debug message when config and binary
                // versions already differ; when they match, the warning points the user at
                // installing the data sets.
                if (!toolkitConfigVersion.equals(toolkitBinaryVersion)) {
                    log.debug(e);
                }
                else {
                    log.warn("Fail to read " + this.hlq + ".SBUZEXEC(BUZVER)" + ". Please verify the product data sets are correctly installed. If the agent is installed from zip file, please make sure the BUZEXPD job is submitted.");
                    log.warn(e.getMessage());
                }
            }
        }
        else {
            toolkitBinaryVersion = toolkitConfigVersion;
            toolkitBinaryBuild = toolkitConfigBuild;
            toolkitBinaryMvsVersion = "unknown";
            toolkitBinaryMvsBuild = "unknown";            
        }
        
        printVersion();
    }

    private void printVersion() {
        log.debug("Agent config version=" + agentConfigVersion);
        log.debug("Agent binary version=" + agentBinaryVersion);
        log.debug("Toolkit config version=" + toolkitConfigVersion + "," + toolkitConfigBuild);
        log.debug("Toolkit binary version=" + toolkitBinaryVersion + "," + toolkitBinaryBuild);
        log.debug("Toolkit data set version=" + toolkitBinaryMvsVersion + "," + toolkitBinaryMvsBuild);
        log.debug("Is SMP/E=" + isSMPE);
    }

    public String getVersion() {
        return toolkitConfigVersion;
    }
    
    /**
     * Updates the in-memory config version and build before writing the file, so a write failure
     * leaves memory and file out of step.
     */
    public void setVersion(String version, String build) throws IOException {
        toolkitConfigVersion = version;
        toolkitConfigBuild = build;
        writeVersionToFile(version, build);
    }
    
    private void writeVersionToFile(String version, String build) throws IOException {
        // Uses the agent home stored by readVersionProperties; before that call it is null and the
        // path would start with "null".
        File installedFile = new File(this.agentHome + "conf/toolkit/installed.version");

        // The FileWriter overwrites the file, replacing any existing keys with just
        // installed.version and installed.build.
        PrintWriter writer = new PrintWriter(new FileWriter(installedFile));
        Properties props = new Properties();
        props.setProperty("installed.version", version);
        props.setProperty("installed.build", build);
        try {
            props.store(writer, "Config updated at " + new SimpleDateFormat().format(new Date()));
        }
        finally {
            writer.flush();
            writer.close();
        }
        log.debug("Toolkit configuration version set to " + version + "," + build);
    }
}
