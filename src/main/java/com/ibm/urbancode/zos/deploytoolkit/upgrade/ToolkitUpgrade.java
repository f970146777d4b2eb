package com.ibm.urbancode.zos.deploytoolkit.upgrade;

import com.ibm.urbancode.zos.deploytoolkit.ToolkitConfig;

/**
 * One step of a toolkit config upgrade. ToolkitUpgrader runs the steps registered for the versions
 * between the config version and the binary version.
 */
public interface ToolkitUpgrade
{
    /**
     * @return true when the step changed something that needs an agent restart
     */
    boolean upgrade(ToolkitConfig config) throws Exception;
}
