package com.ibm.team.enterprise.automation.hfs;

import com.ibm.team.enterprise.automation.manifest.Container;
import com.ibm.team.enterprise.automation.manifest.Manifest;
import com.ibm.team.enterprise.automation.manifest.ManifestWriter;
import com.ibm.team.enterprise.automation.manifest.Resource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Move;
import org.apache.tools.ant.taskdefs.Tar;
import org.apache.tools.ant.taskdefs.condition.AntVersion;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.apache.tools.tar.TarOutputStream;
import org.eclipse.osgi.util.NLS;

public class HFSUtil {
    
	/** name of the HFS subdirectory for archive staging */
	public static final String HFS_SUBDIRECTORY = "HFS"; //$NON-NLS-1$
	
	/** XML declaration, added to top of the manifest when created on z/OS, naming its encoding */
	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"IBM-1047\"?>\n"; //$NON-NLS-1$
	
	private static Boolean IS_Z_OS = null;
	private static Boolean POSIX_TAR_FORMAT = Boolean.FALSE;
	
	/** Constructor for TarOutputStream (Ant 1.9.x) which takes in an encoding. Null if not present. */ 
	private static final Constructor tarOutputStreamConstructorAnt19x;
	
	/** Constructor for TarInputStream (Ant 1.9.x) which takes in an encoding. Null if not present. */ 
	private static final Constructor tarInputStreamConstructorAnt19x;
	
	static {
		// The encoding-aware constructors are looked up once; if the lookup fails the field stays
		// null and the plain constructors are used.
		Constructor<TarOutputStream> temp;
		try {
			Class<?>[] paramTypes = {OutputStream.class, String.class};
			temp = TarOutputStream.class.getConstructor(paramTypes); 
		} catch(Exception e) {
			temp = null;
		}
		tarOutputStreamConstructorAnt19x = temp;
		
		Constructor<TarInputStream> inTemp;
		try {
			Class<?>[] paramTypes = {InputStream.class, String.class};
			inTemp = TarInputStream.class.getConstructor(paramTypes); 
		} catch(Exception e) {
			inTemp = null;
		}
		tarInputStreamConstructorAnt19x = inTemp;
	}

	public static boolean isZOS() {
		if (IS_Z_OS == null) {
			// The result is cached after the first call; only an exact "z/OS" os.name counts.
			IS_Z_OS = "z/OS".equals(System.getProperty("os.name")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return IS_Z_OS;
	}
	
	/**
	 * write a Manifest instance to a Manifest.xml file, using the standard encoding for archive annotations.
	 * @param manifest
	 * @param destFile
	 * @throws Exception
	 */
	public static void serializeManifest(Manifest manifest, File destFile) throws Exception {
		// The bytes go to memory first so the XML declaration can be written ahead of them in the
		// same encoding.
		if (isZOS()) { // on z/OS platform, write the manifest in EBCDIC (IBM-1047)
			String encoding = "IBM-1047"; //$NON-NLS-1$
			ByteArrayOutputStream os =  new ByteArrayOutputStream();
			ManifestWriter.getInstance().write(os, encoding, manifest, true);
			
			// prepend the XML declaration in the same encoding
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(destFile);
				// The declaration is written before the manifest body, so it is the first line of
				// the file.
				fos.write(XML_DECLARATION.getBytes(encoding));
				fos.write(os.toByteArray());
			} finally {
				if (fos != null) { fos.close(); }
			}			
		} else {
			ManifestWriter.getInstance().write(destFile, manifest);
		}
	}
	
	/**
	 * Creates a tar file.
	 * @param fileSets list of fileSets to include in the tar file.
	 * @param destFile the location where the HFS tar should be generated
	 * @param tarSubDirectory the name of the sub-directory within which the files in the tar file should be placed. 
	 * Can be <code>null</code>, in which case the files in the fileSets will be placed at the root of the tar file
	 * @param project ant project context
	 * @throws IOException if an I/O error occurs while generating the tar file
	 */
	public static void createTar(List<FileSet> fileSets, File destFile, String tarSubDirectory, Project project) throws IOException {
		// At least one FileSet is required; a null or empty list throws IllegalArgumentException.
		if (fileSets == null || fileSets.isEmpty()) {
			throw new IllegalArgumentException();
		}
		
		String destDir = destFile.getParent();
		// create the tar in a temporary spot
		File tempTar = new File(destDir, "tempHFS.tar"); //$NON-NLS-1$
		// A leftover tempHFS.tar is removed first so the tar task starts from an empty archive.
		tempTar.delete();
		
		Tar tarTask = (Tar) project.createTask("tar"); //$NON-NLS-1$
		tarTask.setDestFile(tempTar);
		Tar.TarLongFileMode mode = new Tar.TarLongFileMode();
		// This flag is false and set nowhere in this class, so GNU long-name mode is the one in
		// use.
		if (POSIX_TAR_FORMAT) {
			mode.setValue("posix"); //$NON-NLS-1$
		} else {
			// use GNU formatting 
			mode.setValue("gnu"); //$NON-NLS-1$
		}
	
		tarTask.setLongfile(mode);
			
		// add the fileSets
		for (FileSet fileSet : fileSets) {
			tarTask.add(fileSet);
		}
		
		tarTask.execute();
		
		//Ant 1.9.0 or later?
		AntVersion version190 = new AntVersion();
		version190.setAtLeast( "1.9.0" ); //$NON-NLS-1$
		// With Ant 1.9.0 or later the tar is treated as EBCDIC and always goes through
		// joinTarFiles, even without a sub-directory, so every entry is rewritten through the
		// UTF-8 output stream.
		boolean createdAsEBCDIC = version190.eval();
		
		// append the temporary tar to the existing tar, while prepending the sub-directory
		// to all paths in the added tar
		if (destFile.exists()) {
			File hfsTar = tempTar;
			// An existing destFile is read as UTF-8 and copied first, then the new entries follow
			// under tarSubDirectory; the result replaces destFile when moved.
			tempTar = joinTarFiles(destFile, tempTar, destDir, null, tarSubDirectory, "UTF-8", null); //$NON-NLS-1$
			// joinTarFiles returns joined.tar, so the original temporary tar is no longer needed
			// and is removed.
			hfsTar.delete();
		} else if (createdAsEBCDIC || (tarSubDirectory != null && tarSubDirectory.isEmpty() == false)) {
			// ensure the files are added to the subdirectory
			File hfsTar = tempTar;
			tempTar = joinTarFiles(null, tempTar, destDir, null, tarSubDirectory, null, null);
			hfsTar.delete();
		}
		
		// Overwrite is on in move, so destFile is replaced by the finished tar.
		move(tempTar, destFile, project);
	}
	
	/**
	 * Use a move ant task to move the given source file to the target file
	 * 
	 * @param sourceFile
	 * @param targetFile
	 * @param project
	 */
	public static void move(File sourceFile, File targetFile, Project project) {
		Move move = (Move) project.createTask("move"); //$NON-NLS-1$
		move.setFile(sourceFile);
		move.setTofile(targetFile);
		move.setOverwrite(true);
		move.execute();
	}
	
	/**
	 * Joins two tar files together, optionally prepending each tar file with an optional subdirectory.
	 * @param file1 the first tar file. Can be <code>null</code>.
	 * @param file2 the second tar file. Can be <code>null</code>.
	 * @param tempDir the location to place the joined tar file. The joined tar file will be called joined.tar
	 * @param file1TarSubDirectory if not <code>null</code>, all resources in file1 will be in this sub-directory in the new tar file
	 * @param file2TarSubDirectory if not <code>null</code>, all resources in file2 will be in this sub-directory in the new tar file
	 * @param tar1Encoding encoding for file1 type, can be <code>null</code>
	 * @param tar2Encoding encoding for file2 type, can be <code>null</code>
	 * @return the new tar file
	 * @throws IOException if an I/O error occurs while manipulating the tar files
	 */
	public static File joinTarFiles(File file1, File file2, String tempDir, 
			String file1TarSubDirectory, String file2TarSubDirectory, 
			String tar1Encoding, String tar2Encoding) throws IOException {
		File tempFile = new File(tempDir, "joined.tar"); //$NON-NLS-1$
		
		// joined.tar in tempDir is overwritten on each call, so two joins into the same directory
		// must not overlap.
		TarOutputStream tos = createTarOutputStream(tempFile, "UTF-8"); //$NON-NLS-1$
		
		if (POSIX_TAR_FORMAT) {
			tos.setLongFileMode(TarOutputStream.LONGFILE_POSIX);
		} else {
			tos.setLongFileMode(TarOutputStream.LONGFILE_GNU);			
		}
		
		try {
			if (file1 != null) {
				append(file1, tos, file1TarSubDirectory, tar1Encoding);
			}
			
			if (file2 != null) {
				append(file2, tos, file2TarSubDirectory, tar2Encoding);
			}
			// Closing writes the buffered records and the trailer, so a failure here reaches the
			// caller; the close below only releases the stream after an earlier failure.
			tos.close();
		} finally {
			if (tos != null)
				try {
					tos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		return tempFile;
	}
	
	/**
	 * Appends a tar file's contents to the tar file referred to by the output stream.
	 * @param tarFile the tar file to append. This tar file will be closed.
	 * @param out the output stream. This output stream will <em>not</em> be closed.
	 * @param tarSubDirectory the sub-directory in which all of the contents of the appending tar file should be placed.
	 * If <code>null</code>, the appending tar file's contents will be placed in the location specified by its
	 * own embedded paths.
	 * @param tarEncoding encoding for the tar file
	 * @throws IOException if an I/O error occurs while appending the tar files
	 */
	@SuppressWarnings("nls")
	public static void append(File tarFile, TarOutputStream out, String tarSubDirectory, String tarEncoding) throws IOException {
		if (tarSubDirectory != null) {
			// An empty sub-directory is treated like null, so entries keep their own paths instead
			// of gaining a leading separator.
			if (tarSubDirectory.isEmpty()) {
				tarSubDirectory = null;
			} else if (tarSubDirectory.endsWith(File.separator) == false) {
				// The separator is the local File.separator, so on Windows the prefix ends in a
				// backslash rather than the tar-style forward slash.
				tarSubDirectory = tarSubDirectory + File.separator;
			}
		}
		
		TarInputStream tis = createTarInputStream(tarFile, tarEncoding);
		
		byte[] buf;
		int count;
		try {
			TarEntry next = tis.getNextEntry();
			while (next != null) {
				if (tarSubDirectory != null) {
					// Renaming happens before putNextEntry, so the header written to out already
					// carries the prefixed path, e.g. "bin/" + "a.txt" gives "bin/a.txt".
					next.setName(tarSubDirectory + next.getName());
				}
				out.putNextEntry(next);
				buf = new byte[8192];
				count = 0;
				// The first pass writes zero bytes, so the read comes before the next write; a
				// read of -1 ends the entry without writing, and an empty entry gets only its
				// header.
				do {
					out.write(buf, 0, count);
					count = tis.read(buf, 0, buf.length);
				} while (count != -1);
				
				out.closeEntry();
				next = tis.getNextEntry();
			}
		} finally {
			if (tis != null)
				try {
					tis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Adds directory Containers to a FileSet.
 	 * @param fileSet
	 * @param containers the list of containers
	 * @param addIncludes
	 * @return true if at least one directory container was visited
	 */
	public static boolean addContainersToFileSet(FileSet fileSet, List<Container> containers, boolean addIncludes) {
		
		boolean visited = false;
		for (Container container : getHFSContainers(containers)) {
			Iterator<Resource> iter = container.getResourcesIterator();
			while (iter.hasNext()) {
				Resource resource = iter.next();
				String name = getNormalizedPath(container, resource);
				if (addIncludes) {
					fileSet.createInclude().setName(name);
				} else {
					fileSet.createExclude().setName(name);
				}
			}
			
			// A directory container counts as visited even if it adds no patterns.
			visited = true;
		}
		
		return visited;
	}
	
	/**
	 * Return the normalized path from the container name and resource name.
	 * 
	 * This will remove any occurrences of redundant path separators 
	 * and single dot (".") and double dot ("..") notation.
 	 * @param container
 	 * @param resource
	 * @return the normalized path
	 */
	public static String getNormalizedPath(Container container, Resource resource) {
		String path = container.getName() + File.separator + resource.getName();
		
		String delimiter = File.separator;
		
		// regex uses '\' as an escape character so escape it 
		if ("\\".equals(delimiter)) { //$NON-NLS-1$
			delimiter = "\\\\"; //$NON-NLS-1$
		}
		
		// Splitting is done on the local separator only; forward slashes on Windows stay inside a
		// part. Empty parts from doubled separators are kept and removed later while joining.
		String[] pathParts = path.split(delimiter);
		LinkedList<String> list = new LinkedList<String>();
		for (String part : pathParts) {
			if (".".equals(part)) { //$NON-NLS-1$
				// skip it
			} else if ("..".equals(part)) { //$NON-NLS-1$
				if (list.isEmpty()) {
					// A ".." with nothing left to remove would leave the container root, so it
					// fails the build.
					throw new BuildException(NLS.bind(Messages.HFSUtil_INVALID_RELATIVE_PATH, path));
				} else {
					list.removeLast();
				}
			} else {
				list.add(part);
			}
		}
		
		StringBuilder buf = new StringBuilder();
		for (String part : list) {
			// A separator is added only when the buffer is non-empty and does not already end in
			// one. For example, "a" + "" + "b" gives "a/b", since the empty part adds nothing.
			if (buf.length() > 0 && buf.charAt(buf.length()-1) != File.separatorChar) {
				buf.append(File.separatorChar);
			}
			buf.append(part);
		}
		
		return buf.toString();
	}
	
	/**
	 * Adds the given file to the directory-resource mapping if it was modified after the timestamp.
	 * 
	 * @param directory - parent directory string
	 * @param filename - file path relative to the parent directory
	 * @param timestamp - cut off timestamp to which it will put resources if changed after
	 * @param directoryToResourceMapping - directory-resource mapping
	 * @param template - Resource instance to be cloned for each resource added into mapping. If null, a new Resource instance will be created
	 */
	public static void collectFileInformation(String directory, String filename, Date timestamp, 
			HashMap<String, HashSet<Resource>> directoryToResourceMapping, Project project, Resource template) {
		
		File resourceFile = new File(directory + File.separator + filename);
		if (resourceFile.exists()) {
			// A directory that exists is skipped silently; only a missing path is logged.
			if (resourceFile.isFile()) {
				Date resourceTimeStamp = new Date(resourceFile.lastModified());
				// only collecting files with latest timestamp
				if (timestamp == null || timestamp.before(resourceTimeStamp)) {
					// Each resource gets its own copy of the template, so setting name and time
					// never changes the template.
					Resource resource = (template == null ? new Resource() : new Resource(template));
					resource.setName(filename);
					resource.setLastModifiedTimestamp(Long.toString(resourceTimeStamp.getTime()));
					resource.setType("file"); //$NON-NLS-1$
					
					HashSet<Resource> resources;
					if (directoryToResourceMapping.containsKey(directory)){
						resources = directoryToResourceMapping.get(directory);
					} else{
						resources = new HashSet<Resource>();
						directoryToResourceMapping.put(directory, resources);
					}
					resources.add(resource);
				}
			}
		} else {
			project.log(NLS.bind(
					Messages.HFSUtil_FILE_NOT_FOUND_INFO_MSG, 
					directory + File.separator + filename));			
		}
	}
	
	/**
	 * Get directory containers that have one or more files
	 * @param containers the list of containers
	 * @return list of directory containers that have one or more files
	 */
	public static List<Container> getHFSContainers(List<Container> containers){
		return getHFSContainers(containers, false);
	}
	
	/**
	 * Get directory containers optionally including containers that have no files
	 * @param containers the list of containers
	 * @param includeEmpty if true, empty directories will be included
	 * @return list of directory containers
	 */
	public static List<Container> getHFSContainers(List<Container> containers, boolean includeEmpty){
		List<Container> hfsContainers = new ArrayList<Container>();
		for (Container container : containers){
			if ("directory".equalsIgnoreCase(container.getType())) { //$NON-NLS-1$
				// Containers are matched on type "directory" ignoring case, and empty ones are
				// left out unless includeEmpty is set.
				if (includeEmpty || container.getResourcesIterator().hasNext()) {
					hfsContainers.add(container);	
				}
			}
		}
		return hfsContainers;
	}
	
	public static TarOutputStream createTarOutputStream(File file, String encoding) throws IOException {
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		
		if (tarOutputStreamConstructorAnt19x != null) {
			// Ant 1.9.x detected
			try {
				// If the reflective call fails, the plain constructor is used instead and the
				// encoding is ignored.
				return (TarOutputStream)tarOutputStreamConstructorAnt19x.newInstance(bos, encoding);
			} catch (Exception e) {
				// move on and use a non-Ant 1.9.0 construction
			} 
		}
		return new TarOutputStream(bos);
	}
	
	private static TarInputStream createTarInputStream(File file, String encoding) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		
		if (tarInputStreamConstructorAnt19x != null) {
			// Ant 1.9.x detected
			try {
				return (TarInputStream)tarInputStreamConstructorAnt19x.newInstance(bis, encoding);
			} catch (Exception e) {
				// move on and use a non-Ant 1.9.0 construction
			} 
		}
		return new TarInputStream(bis);
	}
}
