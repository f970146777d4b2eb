/*
 * Refreshes the agent's toolkit files from the binary zostoolkit.zip in three ordered steps.
 * copyFiles() extracts conf, bin, zossamples and var over the existing files. tokenReplace() fills
 * install-specific tokens into the extracted files. fixPermissions() makes scripts executable and
 * key directories group-writable. Replacement must follow extraction, because extraction
 * overwrites already-filled files with the archive's copies.
 */
package com.ibm.urbancode.zos.deploytoolkit.upgrade;

import com.ibm.urbancode.zos.deploytoolkit.ToolkitConfig;
import com.ibm.urbancode.zos.deploytoolkit.ToolkitUtil;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Chmod;
import org.apache.tools.ant.taskdefs.ExecuteOn;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.Replace;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PatternSet;

public class RefreshConfigFilesUpgrade implements ToolkitUpgrade
{
    private static final Logger log = Logger.getLogger(RefreshConfigFilesUpgrade.class);
    Project project = ToolkitUtil.getAntProject();
    
    @Override
    public boolean upgrade(ToolkitConfig config) throws Exception
    {
        log.info("Refreshing config files.");
        copyFiles(config);
        tokenReplace(config);
        fixPermissions(config);
        // Returns false: refreshed files are not reported to ToolkitUpgrader as a change.
        return false;
    }
    
    private void fixPermissions(ToolkitConfig config)
    {
        Chmod chmod = (Chmod) project.createTask("chmod");
        chmod.setPerm("+x");
        // Type "file" limits the change to the regular files the fileset matches.
        chmod.setType((ExecuteOn.FileDirBoth) ExecuteOn.FileDirBoth.getInstance(ExecuteOn.FileDirBoth.class, "file"));
        FileSet fs = new FileSet();
        fs.setDir(new File(config.agentHome));
        fs.setIncludes("bin/*.sh,conf/toolkit/ISPZXENV");
        chmod.addFileset(fs);
        chmod.execute();
        
        chmod = (Chmod) project.createTask("chmod");
        chmod.setPerm("g+w");
        // This second pass, with type "dir", grants group write on the listed directories
        // themselves, not on their contents.
        chmod.setType((ExecuteOn.FileDirBoth) ExecuteOn.FileDirBoth.getInstance(ExecuteOn.FileDirBoth.class, "dir"));
        fs = new FileSet();
        fs.setDir(new File(config.agentHome));
        fs.setIncludes("conf/agent,var/deploy,var/repository,var/log/ispf,var/log/ispf/WORKAREA");
        chmod.addFileset(fs);
        chmod.execute();
    }
    
    private void tokenReplace(ToolkitConfig config)
    {
        Replace replace = (Replace) project.createTask("replace");
        replace.setDir(new File(config.agentHome));
        // Only the config, shell scripts and samples are filtered; var content extracted by
        // copyFiles gets no token replacement.
        replace.setIncludes("conf/toolkit/*,bin/*.sh,zossamples/**/*");
        
        org.apache.tools.ant.taskdefs.Replace.Replacefilter filter = replace.createReplacefilter();
        filter.setToken("@AGENT_HOME@");
        filter.setValue(ToolkitUtil.removeFileSeparator(config.agentHome));
        
        filter = replace.createReplacefilter();
        filter.setToken("@AGENT_BIN_HOME@");
        filter.setValue(ToolkitUtil.removeFileSeparator(config.agentBinaryHome));
        
        filter = replace.createReplacefilter();
        filter.setToken("@JAVA_HOME@");
        // JAVA_HOME comes from the environment of the process running the upgrade, not from
        // ToolkitConfig.
        filter.setValue(System.getenv("JAVA_HOME"));
        
        filter = replace.createReplacefilter();
        filter.setToken("@HLQ@");
        filter.setValue(config.toolkitDatasetHlq);
        
        replace.execute();
    }
    
    private void copyFiles(ToolkitConfig config)
    {
        Expand expand = (Expand) project.createTask("unzip");
        expand.setDest(new File(config.agentHome));
        expand.setSrc(new File(config.agentBinaryHome + "native/zostoolkit.zip"));
        expand.setOverwrite(true);
        PatternSet ps = new PatternSet();
        // Excluded entries keep their copies on disk; set_env and ISPF.conf are handled instead by
        // SetenvUpgrade and ISPFGatewayConfigUpgrade.
        ps.setExcludes("conf/toolkit/installed.binary.version,mvs/BUZEXPD,bin/set_env,conf/toolkit/ISPF.conf");
        ps.setIncludes("conf/**/*,bin/**/*,zossamples/**/*,var/**/*");
        expand.addPatternset(ps);
        expand.execute();
    }
    
}
