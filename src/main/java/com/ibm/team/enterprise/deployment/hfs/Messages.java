/*
 * Holds five message texts. Each is filled from the same-named key of this package's messages
 * bundle when the class loads, and the private constructor leaves only the static fields for
 * callers to use.
 */
package com.ibm.team.enterprise.deployment.hfs;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.team.enterprise.deployment.hfs.messages"; //$NON-NLS-1$
	public static String BackUpHFSFilesTask_NOTHING_TO_BACK_UP_INFO_MSG;
	public static String BackUpHFSFilesTask_PACKAGE_MANIFEST_NOT_FOUND_ERROR_MSG;
	public static String BackUpHFSFilesTask_MISSING_HFS_OUTPUTS_DIR_PROPERTY;
	public static String BackUpHFSFilesTask_HFS_OUTPUTS_DIR_COULD_NOT_CREATE;
	public static String BackUpHFSFilesTask_HFS_OUTPUTS_DIR_NOT_A_DIR;
	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
