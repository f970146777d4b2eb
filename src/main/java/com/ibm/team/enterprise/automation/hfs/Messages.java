/*
 * When the class loads, NLS fills each public static String field with the bundle entry of the
 * same name.
 */
package com.ibm.team.enterprise.automation.hfs;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.team.enterprise.automation.hfs.messages"; //$NON-NLS-1$
	public static String HFSUtil_INVALID_RELATIVE_PATH;
	public static String HFSUtil_FILE_NOT_FOUND_INFO_MSG;
	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
