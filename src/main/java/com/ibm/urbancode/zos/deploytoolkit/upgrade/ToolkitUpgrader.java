/*
 * Runs the steps needed to move the toolkit configuration from its recorded version to the
 * installed binary version. Steps are registered per version in a TreeMap ordered by
 * versionIsAtLeast(). upgrade() compares the two versions, uses getUpgrades() to collect every
 * step whose version is above the config version and no higher than the binary version, and runs
 * them in ascending version and registration order. It then records the binary version in config
 * and returns the OR of the step results.
 */
package com.ibm.urbancode.zos.deploytoolkit.upgrade;

import com.ibm.urbancode.zos.deploytoolkit.ToolkitConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ToolkitUpgrader
{
    private static boolean versionIsAtLeast(String currentVersion, String targetVersion) throws NumberFormatException
    {
        boolean result = false;
        
        String[] parts = targetVersion.split("\\.");
        Integer[] versionParts = new Integer[parts.length];
        for (int i=0; i<parts.length; i++)
        {
            Integer piece = Integer.valueOf(parts[i]);
            versionParts[i] = piece;
        }
        
        result = true;
        
        String[] currentVersionParts = currentVersion.split("\\.");
        
        for (int i=0; i<versionParts.length; i++)
        {
            if (currentVersionParts.length >= (i+1))
            {
                int thisVersionPart = 0;
                try
                {
                    thisVersionPart = Integer.valueOf(currentVersionParts[i]);
                }
                catch (NumberFormatException e)
                {
                    //the current version isn't numeric, thus it is later than the given one.
                    result = true;
                    break;
                }
                
                //If this version part is > target, the cur version is greater than the target
                if (thisVersionPart > versionParts[i])
                {
                    result = true;
                    break;
                }
                
                // If this version part is < target, the cur ver is less than the target.
                else if (thisVersionPart < versionParts[i])
                {
                    result = false;
                    break;
                }
            }
            else
            {
                break;
            }
        }
        
        return result;
    }
    
    private static final Logger log = Logger.getLogger(ToolkitUpgrader.class);   
    
    /**
     * Maps a version string to the steps registered for it; keys sort by versionIsAtLeast, so
     * 6.2.10 sorts after 6.2.9 rather than in text order.
     */
    private TreeMap<String, List<ToolkitUpgrade>> upgrades;
    
    private ToolkitConfig config; 
    
    public ToolkitUpgrader(ToolkitConfig config)
    {
        this.config = config;
        
        upgrades = new TreeMap<String, List<ToolkitUpgrade>>(new Comparator<String>()
        {
            @Override
            public int compare(String o1, String o2)
            {
                // Equal strings are the only case reported as 0; otherwise the result is 1 when o1
                // is at least o2, else -1.
                if (o1.equals(o2))
                {
                    return 0;
                }
                
                //Return 1 if version 1 is greater than version 2
                //else return -1
                if (versionIsAtLeast(o1, o2))
                {
                    return 1;
                }
                
                return -1;
            }
        });
        
        setupUpgrader();
    }
    
    private void setupUpgrader()
    {
        // Steps under one version run in the order they were added, and 6.2.4 sorts first, so
        // ProfileUpgrade reads conf/toolkit/installed.properties before DeleteUnusedFilesUpgrade
        // removes it.
        addUpgrade("6.2.4", new ProfileUpgrade());
        addUpgrade("6.2.4", new ISPFGatewayConfigUpgrade());
        addUpgrade("6.2.5", new RefreshConfigFilesUpgrade());
        addUpgrade("6.2.5", new SetenvUpgrade());
        addUpgrade("6.2.5", new DeleteUnusedFilesUpgrade());
    }
    
    public boolean upgrade() throws Exception
    {
        boolean result = false;
        try
        {
            // Nothing runs when the config version is already at or past the binary version, which
            // keeps the lower bound of the subMap range in getUpgrades below its upper bound.
            if (versionIsAtLeast(config.version.toolkitConfigVersion, config.version.toolkitBinaryVersion ) == false)
            {
                log.info("Upgrading toolkit config from " + config.version.toolkitConfigVersion + " to " + config.version.toolkitBinaryVersion );
                List<ToolkitUpgrade> upgrades = getUpgrades();
                
                if (upgrades.size() > 0)
                {
                    for (ToolkitUpgrade runner : upgrades)
                    {
                        log.debug("Running upgrade : " + runner.getClass().getName());
                        result |= runner.upgrade(config);
                    }
                }

                // The new version is recorded only after every step has returned; an exception
                // from a step skips this line.
                config.version.setVersion(config.version.toolkitBinaryVersion , config.version.toolkitBinaryBuild);
                log.info("Toolkit config upgraded to (" + config.version.toolkitBinaryVersion + "," + config.version.toolkitBinaryBuild + ")");
            }
        }
        catch (NumberFormatException e)
        {
            // Raised by versionIsAtLeast, including through the TreeMap comparator during
            // getUpgrades; the version is not updated, and result is returned as it stands.
            log.error("Error decoding toolkit version. Skipping upgrade.", e);
        }
        
        return result;
    }
    
    public void addUpgrade(String version, ToolkitUpgrade upgrade)
    {
        // The first upgrade for a version creates that version's list, and later ones under the
        // same key are appended after it.
        List<ToolkitUpgrade> upgradeList = upgrades.get(version);
        if (upgradeList == null)
        {
            upgradeList = new ArrayList<ToolkitUpgrade>();
            upgrades.put(version, upgradeList);
        }
        
        upgradeList.add(upgrade);
    }
    
    
    private List<ToolkitUpgrade> getUpgrades()
    {
        List<ToolkitUpgrade> result = new ArrayList<ToolkitUpgrade>();
        
        // The lower bound is exclusive and the upper bound inclusive: with config 6.2.3 and binary
        // 6.2.5, keys 6.2.4 and 6.2.5 are chosen; with config 6.2.4, only 6.2.5 is.
        NavigableMap<String, List<ToolkitUpgrade>> runnableMap = 
                upgrades.subMap(config.version.toolkitConfigVersion, false, config.version.toolkitBinaryVersion, true);
        
        // Keys iterate in ascending version order, so steps for older versions run first.
        Iterator<String> iter = runnableMap.keySet().iterator();
        while (iter.hasNext())
        {
            String key = iter.next();
            result.addAll(runnableMap.get(key));
        }
        
        return result;
    }
}
