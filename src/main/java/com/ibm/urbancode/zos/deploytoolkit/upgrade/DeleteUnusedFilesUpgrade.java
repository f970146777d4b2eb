/*
 * Removes three leftover files under conf/toolkit in the agent home. upgrade() hands off to
 * deleteUnusedFiles(), which calls deleteFile() once per path and swallows any failure, so a
 * missing file never aborts the upgrade.
 */
package com.ibm.urbancode.zos.deploytoolkit.upgrade;

import com.ibm.urbancode.zos.deploytoolkit.ToolkitConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

public class DeleteUnusedFilesUpgrade implements ToolkitUpgrade
{
    private static final Logger log = Logger.getLogger(DeleteUnusedFilesUpgrade.class);
    
    @Override
    public boolean upgrade(ToolkitConfig config) throws Exception
    {
        log.info("Deleting config files which are no longer needed.");
        deleteUnusedFiles(config);
        // Reports false whichever deletions succeeded.
        return false;
    }
    
    private void deleteUnusedFiles(ToolkitConfig config)
    {
        // ToolkitUpgrader queues ProfileUpgrade, which reads this installed.properties, ahead of
        // this class.
        deleteFile(Paths.get(config.agentHome, "conf/toolkit/installed.properties"));
        deleteFile(Paths.get(config.agentHome, "conf/toolkit/PROFILE"));
        deleteFile(Paths.get(config.agentHome, "conf/toolkit/BUZPROF"));
    }
    
    private void deleteFile(Path path)
    {
        try
        {
            Files.delete(path);
        }
        catch (IOException e)
        {
            //ignore if files don't delete.  They may already be deleted.
        }
    }
    
}
