package com.ibm.team.enterprise.deployment.common;

/**
 * Build property keys that are used in the transient store for the Deployment build.
 */
public interface IDeploymentBuildPropertyConstants {
	
	/** Prefix for transient properties specific to the deployment build */
	public static final String PACKAGING_PREFIX = "team.enterprise.deployment"; //$NON-NLS-1$

	/** Configuration item key for the deployment workorder UUID */ 
	public static final String SUMMARY_WORK_ITEM_UUID = PACKAGING_PREFIX + ".summaryWorkItemUUID"; //$NON-NLS-1$
	
	/** Configuration item key for the deployment workorder ID */
	public static final String SUMMARY_WORK_ITEM_ID = PACKAGING_PREFIX + ".summaryWorkItemId"; //$NON-NLS-1$

	/** Configuration item key for the deployment outputs directory for HFS deployments */ 
	public static final String TARGET_HFS_OUTPUTS_DIR = PACKAGING_PREFIX + ".hfs.runtimeRoot.dir"; //$NON-NLS-1$
	
	/** Configuration item key for the deployment outputs directory for HFS personal deployments */ 
	public static final String TARGET_HFS_OUTPUTS_PERSONAL_DIR = PACKAGING_PREFIX + ".hfs.runtimeRoot.personal.dir"; //$NON-NLS-1$

}
