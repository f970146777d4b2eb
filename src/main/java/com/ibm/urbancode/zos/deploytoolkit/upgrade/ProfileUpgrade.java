/*
 * Migrates toolkit settings from the older conf/toolkit layout into the agent's
 * conf/agent/installed.properties. When the old conf/toolkit/installed.properties exists,
 * upgrade() reads it and merges in the MVS PROFILE data set it names, if that can be read. It then
 * copies the server URL, the encrypted access token and the repository type into the shared
 * ToolkitConfig, and links the new var directories to any old deploy, repository and ISPF log
 * directories. writeZosToolkitProperties() writes the three config values whether or not the old
 * file existed. createSymbolicLink() only logs its failures.
 */
package com.ibm.urbancode.zos.deploytoolkit.upgrade;

import com.ibm.urbancode.zos.deploytoolkit.ToolkitConfig;
import com.ibm.urbancode.zos.deploytoolkit.ToolkitUtil;
import com.urbancode.commons.util.crypto.CryptStringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.optional.PropertyFile;

public class ProfileUpgrade implements ToolkitUpgrade
{
    private static final Logger log = Logger.getLogger(ProfileUpgrade.class);
    /**
     * Ant project that creates the propertyfile task.
     */
    Project project = ToolkitUtil.getAntProject();
    
    @Override
    public boolean upgrade(ToolkitConfig config) throws Exception
    {
        // Old directory locations stay null unless the properties supply them, and a null tells
        // createSymbolicLink to skip that link; the PROFILE name is used only in log lines.
        String mvsprofileBefore623 = null;
        String repositoryDirBefore623 = null;
        String deployDirBefore623 = null;
        String ispfLogDirBefore623 = null;
        
        // check and read the old conf/toolkit/installed.properties
        File installedPropertiesFile = new File(config.agentHome + "conf/toolkit/installed.properties");
        if (installedPropertiesFile.exists())
        {
            // The old file is read in the IBM1047 (EBCDIC) code page.
            Properties props = ToolkitUtil.readProperties(installedPropertiesFile.getAbsolutePath(), ToolkitUtil.IBM1047);
            if (props.containsKey("mvs.profile"))
            {
                mvsprofileBefore623 = props.getProperty("mvs.profile");
                log.info("Upgrading PROFILE data set " + mvsprofileBefore623);
                try
                {
                    // read the PROFILE data set together with the installed.properties settings
                    props = ToolkitUtil.readProperties("//'" + mvsprofileBefore623 + "'", ToolkitUtil.IBM1047, props);
                }
                catch (IOException e)
                {
                    // A read failure is not fatal: props still holds the installed.properties
                    // values, and the migration goes on with those.
                    log.warn("Failed to read PROFILE data set, using settings in conf/toolkit/installed.properties to upgrade.");
                    log.warn(e.getMessage());
                    log.debug(e);
                }
            }
            
            // prefer the ucd. prefixed keys over the plain ones
            if (props.containsKey("ucd.server.url"))
            {
                config.serverUrl = props.getProperty("ucd.server.url");
            }
            else if (props.containsKey("server.url"))
            {
                config.serverUrl = props.getProperty("server.url");
            }
            
            if (props.containsKey("ucd.server.accesstoken"))
            {
                config.serverToken = props.getProperty("ucd.server.accesstoken");
            }
            else if (props.containsKey("server.token"))
            {
                config.serverToken = props.getProperty("server.token");
            }
            
            // The token is encrypted with CryptStringUtil before it is stored in config, so
            // writeZosToolkitProperties writes the encrypted form; an empty or missing token is
            // left as it is.
            if (!ToolkitUtil.emptyString(config.serverToken))
            {
                config.serverToken = CryptStringUtil.encrypt(config.serverToken);
            }
            
            if (props.containsKey("ucd.repository.type"))
            {
                config.repositoryType = props.getProperty("ucd.repository.type");
            }
            else if (props.containsKey("repository.type"))
            {
                config.repositoryType = props.getProperty("repository.type");
            }
            else
            {
                // Without either key, an old install is taken to use HFS. repositoryType can
                // therefore be null at write time only when the old file was absent, and only then
                // does the CODESTATION fallback apply.
                config.repositoryType = "HFS";
            }
            
            if (props.containsKey("ucd.repository"))
            {
                repositoryDirBefore623 = props.getProperty("ucd.repository");
            }
            else if (props.containsKey("repository.dir"))
            {
                repositoryDirBefore623 = props.getProperty("repository.dir");
            }
            
            if (props.containsKey("deploy.dir"))
            {
                deployDirBefore623 = props.getProperty("deploy.dir");
            }
            
            if (props.containsKey("ispf.log.dir"))
            {
                ispfLogDirBefore623 = props.getProperty("ispf.log.dir");
            }
            
            // Links are made only for old directories that were found.
            createSymbolicLink(config.agentHome + "var/deploy", deployDirBefore623);
            createSymbolicLink(config.agentHome + "var/repository", repositoryDirBefore623);
            createSymbolicLink(config.agentHome + "var/log/ispf", ispfLogDirBefore623);
        }
        
        // Runs whether or not the old file existed, so conf/agent/installed.properties receives
        // server.url, server.token and repository.type in both cases.
        writeZosToolkitProperties(config);
        log.info("The properties in PROFILE data set has been migrated to " + config.agentHome + "conf/agent/installed.properties");
        log.info("You can safely delete " + mvsprofileBefore623 +".");
        
        return false;
    }


    private void writeZosToolkitProperties(ToolkitConfig config)
    {
        // Ant's propertyfile task edits the file in place, setting these three keys and keeping
        // its other entries.
        PropertyFile propfile = (PropertyFile) project.createTask("propertyfile");
        propfile.setFile(new File(config.agentHome + "conf/agent/installed.properties"));
        
        PropertyFile.Entry entry = propfile.createEntry();
        entry.setKey("server.url");
        // Null URL and token values become empty strings, so each key is still written when unset.
        entry.setValue(config.serverUrl!=null?config.serverUrl:"");
        
        entry = propfile.createEntry();
        entry.setKey("server.token");
        entry.setValue(config.serverToken!=null?config.serverToken:"");
        
        entry = propfile.createEntry();
        entry.setKey("repository.type");
        entry.setValue(config.repositoryType!=null?config.repositoryType:"CODESTATION");
        
        propfile.execute();
    }
    
    private void createSymbolicLink(String link, String target)
    {
        // No link is created when no old directory was found, or when it equals the new location,
        // since a link to itself would be meaningless.
        if (target != null && !ToolkitUtil.strEqual(link, target))
        {
            try
            {
                log.info("Creating symbolic link " + link + " to " + target);
                // Paths.get(link) is the new location and target is the old directory; the call
                // fails, for example, when something already exists at link.
                Files.createSymbolicLink(Paths.get(link), Paths.get(target));
            }
            catch (IOException e)
            {
                // The failure is only logged, and the upgrade continues without that link.
                log.error("Failed to create symbolic link " + link + " to " + target);
            }

        }
    }
    
}
