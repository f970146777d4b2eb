/*
 * Reads a z/OS dataset or member through JZOS ZFile in binary mode and returns the uppercase hex
 * SHA-256 digest of its bytes, or an empty string if opening, reading or digesting throws.
 */
package com.ibm.urbancode.zos.deploytoolkit;

import com.ibm.jzos.ZFile;

import java.io.BufferedInputStream;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

public class DatasetHashCalculator {
	private static final int bufferSize = 8192;
	private static final int ERR_REC = 8;
	private static final String hashType = "SHA-256";
	
	/**
		Compute SHA256 hash of a dataset
	 */
	
	public String getHashValue(String datasetName) {
		// Stays empty when any step throws, and HashBinderProcessor treats the empty result as a
		// failed hash.
		String hashStr = "";
		BufferedInputStream buffInputStream = null; 

		try {
			MessageDigest digester = MessageDigest.getInstance(hashType);
			// The quotes make the name fully qualified; for example, A.LOAD(MEM) is opened as
			// //'A.LOAD(MEM)'.
			ZFile zFile = new ZFile("//'" + datasetName + "'", "rb", 1);;
			  
			// Buffer the file for incremental reads
			buffInputStream = new BufferedInputStream(zFile.getInputStream());

			// Read and update hash generation of input file.
			byte[] buffer = new byte[bufferSize];
			int length = 0;

			while ((length = buffInputStream.read(buffer)) != -1) {
				// Only the bytes read this pass are hashed, so a short final read does not add
				// leftover bytes from the previous pass.
				digester.update(buffer, 0, length);
			}
			
			// Encoding digests into Hex string
			hashStr = Hex.encodeHexString(digester.digest(), false);
		} catch (Exception e) {
			closeInputFile(buffInputStream);		
			e.printStackTrace();
		} finally {
			closeInputFile(buffInputStream);
		}
		
		return hashStr; 
	}
	
	private void closeInputFile(BufferedInputStream buffInputStream) {
		if (buffInputStream == null) return;
		
		try {
			buffInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
