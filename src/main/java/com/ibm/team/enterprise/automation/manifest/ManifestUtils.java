package com.ibm.team.enterprise.automation.manifest;

import java.net.URL;

/**
 * Gives the manifest schema (manifest.xsd, beside this class) that ManifestReader validates with.
 */
public class ManifestUtils {

	private static ManifestUtils instance = null;

	private ManifestUtils() {}

	public static final ManifestUtils getInstance() {
		if (instance == null) {
			instance = new ManifestUtils();
		}
		return instance;
	}

	public URL getSchemaURL() {
		// Looked up beside this class in its package; null when manifest.xsd is not there.
		return ManifestUtils.class.getResource("manifest.xsd"); //$NON-NLS-1$
	}
}
