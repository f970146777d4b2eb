package com.ibm.team.enterprise.deployment.hfs;

import com.ibm.team.enterprise.automation.hfs.HFSUtil;
import com.ibm.team.enterprise.automation.manifest.Container;
import com.ibm.team.enterprise.automation.manifest.Manifest;
import com.ibm.team.enterprise.automation.manifest.ManifestReader;
import com.ibm.team.enterprise.automation.manifest.Resource;
import com.ibm.team.enterprise.deployment.common.IDeploymentBuildPropertyConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Ant task that collects deployment outputs for a deployment in a tar file.
 */
public class BackUpHFSFilesTask extends Task {

	private File manifestFile;						// package manifest documenting files and folders to deploy
	private File outputDir;							// output directory for the tar file
	private String outputFile;						// name for the tar file
	private String rootDir;							// directory on a local or shared filesystem that the HFS files are deployed into
	private File containerMapperFileBkp;			// containerMapper file
	private boolean oldVersionIdentifier;			// old version identifier

	public void execute() throws BuildException {
		if (manifestFile != null && manifestFile.exists()) {
			try {
				Manifest packageManifest = ManifestReader.getInstance().getManifest(manifestFile);

				// Check if a deployment manifest exists. If so, read the manifest.
				String manifestDir = manifestFile.getParent();
				boolean shouldSerializeManifest = false;
				// deltaDeployed.xml sits beside the package manifest and records what this
				// deployment backed up; an existing one is extended, otherwise a new
				// MANIFEST_REPORT is started and must be written out.
				File deltaManifestFile = new File(manifestDir + File.separator + "deltaDeployed.xml");  //$NON-NLS-1$
				Manifest deltaManifest;
				if (deltaManifestFile.exists()) {
					deltaManifest = ManifestReader.getInstance().getManifest(deltaManifestFile);
				} else {
					deltaManifest = new Manifest();
					deltaManifest.setType("MANIFEST_REPORT"); //$NON-NLS-1$
					shouldSerializeManifest = true;
				}

				List<Container> createOrUpdateContainers = HFSUtil.getHFSContainers(packageManifest.getContainers());
				List<Container> deletedContainers = HFSUtil.getHFSContainers(packageManifest.getDeletedContainers());
					

				// Bail out if there are no containers or no deleted containers
				if (createOrUpdateContainers.size() == 0 && deletedContainers.size() == 0) {
					// There is nothing to tar or delete
					getProject().log(Messages.BackUpHFSFilesTask_NOTHING_TO_BACK_UP_INFO_MSG, Project.MSG_INFO);
				} else {
					
					shouldSerializeManifest = true;
					if (createOrUpdateContainers.size() > 0 || deletedContainers.size() > 0) {
						File hfsTarDir = new File(outputDir, "HFS"); //$NON-NLS-1$
						try {
							// read the container mapper file
							
							File inputFile = new File(containerMapperFileBkp.toString());
							// The three feature flags stop the parser from loading external
							// entities or an external DTD named in the mapper file; removing them
							// makes parse reach out to whatever those declarations point at.
							DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
							dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
							dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
							dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
							DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
							Document doc = dBuilder.parse(inputFile);
							
							doc.getDocumentElement().normalize();
							NodeList nList = doc.getElementsByTagName("map");
							
							List<String> sourceList = new ArrayList<String>();
							List<String> targetList = new ArrayList<String>();
							for (int temp = 0; temp < nList.getLength(); temp++) {
							// check sourceContainer and targetContainer nodes and store their names in sourceList and targetList
								Node nNode = nList.item(temp);
										
								if (nNode.getNodeType() == Node.ELEMENT_NODE) {
								
									Element eElement = (Element) nNode;
								
									NodeList sourceContainerList = eElement.getElementsByTagName("sourceContainer");
									NodeList targetContainerList = eElement.getElementsByTagName("targetContainer");
								
									for(int count = 0; count < sourceContainerList.getLength(); count++){
										Node node1 = sourceContainerList.item(count);
										if(node1.getNodeType() == Node.ELEMENT_NODE) {
											Element element = (Element) node1;
											sourceList.add(element.getAttribute("name"));
										}
									}
											
									for(int count = 0; count < targetContainerList.getLength(); count++){
										Node node1 = targetContainerList.item(count);
										if(node1.getNodeType() == Node.ELEMENT_NODE) {
											Element element = (Element) node1;
											targetList.add(element.getAttribute("name"));
										}
									}
								}
							}
						
							// getting sourceContainer list
							for(Container container : createOrUpdateContainers) {
								// getting individual containers
							
								List<Container> createOrUpdateContainersList = new ArrayList<Container>();
							// create a sublist of containers whose container name is in sourceList
								int containerIndex = 0; 
								String containerName	= container.getName();
								// A mapper entry may be recorded with or without a leading
								// separator, e.g. "bin" or "/bin"; both forms match and the bare
								// name is looked up first.
								if(sourceList.contains(containerName) || sourceList.contains(File.separator + containerName)){
									 // fetch target dir from target list corresponding to source container
									containerIndex = sourceList.indexOf(containerName);
									if(containerIndex <0){
										containerIndex = sourceList.indexOf(File.separator + containerName);		
									}
									createOrUpdateContainersList.add(container);
									// sourceList and targetList are filled in the same pass per
									// map element, so an index into one is only meaningful in the
									// other when every map element holds equal numbers of
									// sourceContainer and targetContainer children. An empty
									// target name falls back to the HFS outputs directory
									// property.
									File targetOutputsDir = resolveTargetOutputsDir(getProject(),targetList.get(containerIndex).toString());
									setRootDir(targetOutputsDir.toString());
									String targetOutputsDirPath = targetOutputsDir.getCanonicalPath();
								
									// Add created and updated resources and folders to a fileset
									boolean addedIncludes = false;
									// The includes file has one fixed name, so it is rewritten for
									// each container and deleted after its tar step; containers
									// must be processed one at a time. It is written in the platform
									// default charset, which Ant reads an includes file with.
									File includesFile = new File(manifestDir + File.separator + "deltaDeployed.asHFSFileSet"); //$NON-NLS-1$
									PrintWriter includesFileOutput = new PrintWriter(
											new BufferedWriter(
													new OutputStreamWriter(
															new FileOutputStream(includesFile))));
								
									if (processFilesToCreateOrUpdate(createOrUpdateContainersList, targetOutputsDirPath, includesFileOutput, deltaManifest)) {
										addedIncludes = true;
									} 
									
									includesFileOutput.flush();
									includesFileOutput.close();
									if(addedIncludes){
										//  Set up the list of filesets for the backup tar
										FileSet fileSet = new FileSet();
										fileSet.setProject(getProject());
										fileSet.setDir(targetOutputsDir);
										fileSet.setIncludesfile(includesFile);
										// creating HFS folder and container inside tar
										String HFStargetOutputsDir = "HFS" + File.separator + container.getName(); //$NON-NLS-1$
										
										// The tar is appended to per container under
										// HFS/<container name>, so every container that had
										// existing files adds its own entries to the same output
										// file.
										HFSUtil.createTar(Arrays.asList(fileSet), new File(outputDir, outputFile), HFStargetOutputsDir, getProject());
									}
									// Delete the includes file
									includesFile.delete();
										
									// Save the deltaDeployed.xml changes along with tar file
									if (shouldSerializeManifest) {
										HFSUtil.serializeManifest(deltaManifest, deltaManifestFile);
									}	
								} else {
									// An unmapped container has no target directory to back up,
									// so the task fails rather than leave the backup incomplete.
									throw new BuildException("Error sourceList should contain container name " + containerName);
								}
							}
								
							for(Container container : deletedContainers){
								// getting individual container
								List<Container> deletedContainersList = new ArrayList<Container>();
							// create a sublist of deleted containers whose container name is in sourceList
								int containerIndex = 0; 
								String containerName	= container.getName();
								
								if(sourceList.contains(containerName) || sourceList.contains(File.separator + containerName)){
									// fetch target dir from target list corresponding to source container
									
									containerIndex = sourceList.indexOf(containerName);
									if(containerIndex <0){
										containerIndex = sourceList.indexOf(File.separator + containerName);		
									}
									deletedContainersList.add(container);
									File targetOutputsDir = resolveTargetOutputsDir(getProject(),targetList.get(containerIndex).toString());
									setRootDir(targetOutputsDir.toString());
									String targetOutputsDirPath = targetOutputsDir.getCanonicalPath();
									// With oldVersionIdentifier set, deleted files are looked up
									// under <target dir>/<container name> instead of directly
									// under the target dir; only deletions get this layout switch.
									if(oldVersionIdentifier){
										 targetOutputsDirPath = targetOutputsDir.getCanonicalPath() + File.separator + container.getName();
									}else{
										 targetOutputsDirPath = targetOutputsDir.getCanonicalPath();
									}
									
									// Add deleted resources and folders to a fileset
									boolean addedIncludes = false;
									File includesFile = new File(manifestDir + File.separator + "deltaDeployed.asHFSFileSet"); //$NON-NLS-1$
									// Like the create/update includes file, this writer uses the
									// platform default charset.
									PrintWriter includesFileOutput = new PrintWriter(new BufferedWriter(
											new OutputStreamWriter(
													new FileOutputStream(includesFile)))); 
										
									try {
										if (deletedContainers.size() > 0  && processFilesToDelete(deletedContainersList,targetOutputsDirPath, includesFileOutput, deltaManifest, packageManifest, getProject())) {
											addedIncludes = true;
										}
									} catch (RuntimeException e) {
										includesFileOutput.close();
										includesFile.delete();
										throw e;
									}
									
									includesFileOutput.flush();
									includesFileOutput.close();
									if(addedIncludes){
										File targetOutputsDirPathFile = new File(targetOutputsDirPath);
										//  Set up the list of filesets for the backup tar
										FileSet fileSet = new FileSet();
										fileSet.setProject(getProject());
										fileSet.setDir(targetOutputsDirPathFile);
										fileSet.setIncludesfile(includesFile);
										// creating HFS folder and container inside tar
										String HFStargetOutputsDir = "HFS" + File.separator + container.getName(); //$NON-NLS-1$
									
										HFSUtil.createTar(Arrays.asList(fileSet), new File(outputDir, outputFile), HFStargetOutputsDir, getProject());
										
									}
									// Delete the includes file
									includesFile.delete();
										
									// Save the deltaDeployed.xml changes along with tar file
									if (shouldSerializeManifest) {
										HFSUtil.serializeManifest(deltaManifest, deltaManifestFile);
									}
								} else {
									throw new BuildException("Error sourceList should contain container name " + containerName);
								}
							}
							
						} catch (Exception e) {
							e.printStackTrace();
							// Rethrown so the outer handler wraps it in a BuildException and the
							// Ant build fails.
							throw new Exception(e);
					  	}
					} 	
				} 
			} catch (Exception e) {
				throw new BuildException(e);
			}
		} else {
			// A null manifest is reported with an empty path in the message.
			throw new BuildException(NLS.bind(Messages.BackUpHFSFilesTask_PACKAGE_MANIFEST_NOT_FOUND_ERROR_MSG, manifestFile == null ? "" : manifestFile.getAbsolutePath())); //$NON-NLS-1$
		}
	}

	/**
	 * 
	 * @param containers
	 *            the list of containers to scan for files to delete
	 * @param outputsDirPath
	 *            the path of the outputs directory
	 * @param includesFileOutput
	 *            the writer to add the paths to when scanning
	 * @param deltaManifest
	 *            the deployment manifest
	 * @param packageManifest
	 *            the cummulative package manifest
	 * @param project
	 *            the ant project
	 * @return a flag indicating whether anything was successfully added to
	 *         includesFileOutput
	 */
	public static boolean processFilesToDelete(List<Container> containers, String outputsDirPath,
			PrintWriter includesFileOutput, Manifest deltaManifest, Manifest packageManifest, Project project) {
		if (containers.isEmpty()) {
			return false;
		}

		// Keyed by container name so a container already recorded as deleted in deltaDeployed.xml
		// is extended rather than duplicated.
		Map<String, Container> deltaContainerMapping = new HashMap<String, Container>();
		if (deltaManifest != null) {
			for (Container deltaContainer : HFSUtil.getHFSContainers(deltaManifest.getDeletedContainers(), true)) {
				deltaContainerMapping.put(deltaContainer.getName(), deltaContainer);
			}
		}

		boolean addedIncludes = false;
		for (Container container : containers) {
			// For existing deleted files
			// Check if the file to be deleted exists.
			// If so, add the target to an includes file.
			// For missing files, check if the resource is recorded in
			// the deltaDeployed.xml, if a corresponding recording is
			// not found, we treat the occurrence as a re-delete.
			Iterator<Resource> resources = container.getResourcesIterator();
			List<String> deletedFiles = new ArrayList<String>();
			while (resources.hasNext()) {
				Resource resource = resources.next();
				String relativePath = resource.getName();

				FileSet fileSet = new FileSet();
				fileSet.setProject(project);
				fileSet.setDir(new File(outputsDirPath));
				// A resource name may be a pattern; the scanner expands it to the files that
				// actually exist under the outputs directory.
				fileSet.createInclude().setName(relativePath);

				HashMap<String, HashSet<Resource>> directoryToResourceMapping = new HashMap<String, HashSet<Resource>>();
				scanFiles(fileSet, outputsDirPath, directoryToResourceMapping, project, resource);

				if (directoryToResourceMapping.size() > 0) {
					Set<String> containerNames = directoryToResourceMapping.keySet();
					for (String containerName : containerNames) {
						boolean containerIsOutputsDir = false;
						if (containerName.startsWith(outputsDirPath + File.separator)
								|| containerName.equals(outputsDirPath)) {
							// When the container is the outputs directory itself, its delta entry
							// is named "." so it matches the relative layout of the manifest.
							containerIsOutputsDir = container.getName().equals(outputsDirPath);
							String deltaContainerName;
							if (containerIsOutputsDir) {
								// Special case - the outputs directory
								// container
								deltaContainerName = "."; //$NON-NLS-1$
							} else {
								deltaContainerName = container.getName();
							}

							boolean isNewContainer = false;
							Container deltaContainer = deltaContainerMapping.get(deltaContainerName);
							if (deltaContainer == null) {
								isNewContainer = true;
								deltaContainer = new Container();
								deltaContainer.setType("directory"); //$NON-NLS-1$
								deltaContainer.setChangeType("DELETE"); //$NON-NLS-1$
								deltaContainer.setName(deltaContainerName);
							}

							for (Resource newResource : directoryToResourceMapping.get(containerName)) {
								// A file in a subfolder is named by its path below the outputs
								// directory, as the package manifest and the tar step name it.
								if (!containerName.equals(outputsDirPath)) {
									newResource.setName(containerName.substring(outputsDirPath.length() + 1) + File.separator + newResource.getName());
								}
								if (deltaManifest != null) {
									deltaContainer.addResource(newResource);
								}
								String includePath = newResource.getName();
								if (deltaManifest != null) {
									deletedFiles.add(container.getName() + File.separator + includePath);
								}
								includesFileOutput.println(includePath);
								addedIncludes = true;
							}
							if (deltaManifest != null) {
								// A new delta container is added only once it holds a resource, so
								// empty DELETE entries never reach the manifest.
								if (isNewContainer && deltaContainer.getResourcesIterator().hasNext()) {
									deltaManifest.addDeletedContainer(deltaContainer);
									deltaContainerMapping.put(deltaContainer.getName(), deltaContainer);
								}
							}
						}
					}
				}
			}

			// Package resources that were not found on disk are recorded as missing; these are
			// treated as re-deletes of files already removed.
			if (deltaManifest != null) {
				// For missing deleted resources
				// Check if the resource is recorded in the
				// deltaDeployed.xml, if a corresponding recording is not
				// found, we treat the occurrence as a re-delete.
				for (Container pkgContainer : HFSUtil.getHFSContainers(packageManifest.getDeletedContainers())) {
					// deletedFiles holds only this container's files, so only its resources are
					// compared with them.
					if (!pkgContainer.getName().equals(container.getName())) {
						continue;
					}
					boolean isNewContainer = false;
					Container deltaContainer = deltaContainerMapping.get(pkgContainer.getName());
					if (deltaContainer == null) {
						isNewContainer = true;
						deltaContainer = new Container();
						deltaContainer.setType("directory"); //$NON-NLS-1$
						deltaContainer.setChangeType("DELETE"); //$NON-NLS-1$
						deltaContainer.setName(pkgContainer.getName());
					}
					Iterator<Resource> pkgResources = pkgContainer.getResourcesIterator();
					while (pkgResources.hasNext()) {
						Resource pkgResource = pkgResources.next();
						// Wildcard names are skipped because they cannot be compared with the
						// concrete paths collected in deletedFiles.
						if (!pkgResource.getName().contains("*") && !pkgResource.getName().contains("?")) { //$NON-NLS-1$ //$NON-NLS-2$
							String path = HFSUtil.getNormalizedPath(pkgContainer, pkgResource);
							// file has not been deleted yet...add it to the
							// missing file report
							if (!deletedFiles.contains(path) && !deletedFiles.contains(File.separator + path)) {
								Resource newResource = new Resource(pkgResource);
								newResource.setMissing("true"); //$NON-NLS-1$
								deltaContainer.addResource(newResource);
							}
						}
					}
					if (isNewContainer && deltaContainer.getResourcesIterator().hasNext()) {
						deltaManifest.addDeletedContainer(deltaContainer);
						deltaContainerMapping.put(deltaContainer.getName(), deltaContainer);
					}
				}
			}
		}
		return addedIncludes;
	}

	/**
	 * Only resources whose file already exists are written to the includes file and backed up;
	 * absent ones are recorded under an ADD container since there is nothing to save.
	 */
	private boolean processFilesToCreateOrUpdate(List<Container> containers, String outputsDirPath, PrintWriter includesFileOutput, Manifest deltaManifest) {
		if (containers.isEmpty()) {
			return false;
		}

		boolean addedIncludes = false;

		// These maps contain the containers which will be added to the manifest
		// as created and updated containers.
		Map<String, Container> createdContainers = new HashMap<String, Container>();
		Map<String, Container> updatedContainers = new HashMap<String, Container>();
		for (Container container : containers) {
			// For existing resources
			// Check if the file to be created or updated exists.
			// If so, add the target to an includes file.
			Iterator<Resource> resources = container.getResourcesIterator();
			while (resources.hasNext()) {
				Resource resource = resources.next();

				String relativePath = resource.getName();

				File file = new File(outputsDirPath + File.separator + relativePath);
				Container newContainer;
				if (file.exists()) {
					// At most one UPDATE and one ADD container is kept per container name, and
					// every resource is copied into one of them.
					newContainer = updatedContainers.get(container.getName());
					if (newContainer == null) {
						newContainer = new Container();
						newContainer.setName(container.getName());
						newContainer.setType("directory"); //$NON-NLS-1$
						newContainer.setChangeType("UPDATE"); //$NON-NLS-1$
						updatedContainers.put(newContainer.getName(), newContainer);
					}
					includesFileOutput.println(relativePath);
					addedIncludes = true;
				} else {
					newContainer = createdContainers.get(container.getName());
					if (newContainer == null) {
						newContainer = new Container();
						newContainer.setName(container.getName());
						newContainer.setType("directory"); //$NON-NLS-1$
						newContainer.setChangeType("ADD"); //$NON-NLS-1$
						createdContainers.put(newContainer.getName(), newContainer);
					}
				}
				Resource newResource = new Resource(resource);
				newContainer.addResource(newResource);
			}
		}

		// The new containers are appended, so repeated runs against the same deltaDeployed.xml can
		// add further entries with the same names.
		deltaManifest.getCreatedContainers().addAll(createdContainers.values());
		deltaManifest.getUpdatedContainers().addAll(updatedContainers.values());

		return addedIncludes;
	}

	/**
	 * Splits each scanned path into directory and file name so results are grouped by absolute
	 * directory, e.g. "lib/a.so" under /out becomes directory /out/lib, file a.so.
	 */
	private static void scanFiles(FileSet fileSet, String outputsDirPath,
			HashMap<String, HashSet<Resource>> directoryToResourceMapping, Project project, Resource originalResource) {
		DirectoryScanner scanner = fileSet.getDirectoryScanner(project);
		String[] resolvedFiles = scanner.getIncludedFiles();
		for (String resolvedFile : resolvedFiles) {
			int lastIndexOfSlash = resolvedFile.lastIndexOf(File.separator);
			if (lastIndexOfSlash != -1) {
				HFSUtil.collectFileInformation(
						outputsDirPath + File.separator + resolvedFile.substring(0, lastIndexOfSlash),
						resolvedFile.substring(lastIndexOfSlash + 1), null, directoryToResourceMapping, project,
						originalResource);
			} else {
				HFSUtil.collectFileInformation(outputsDirPath, resolvedFile, null, directoryToResourceMapping, project,
						originalResource);
			}
		}
	}

	/**
	 * Resolves the outputs directory path and checks that it is valid
	 * 
	 * @param targetDirParameter
	 *            the specified target dir parameter
	 * @return the File object for the verified target outputs dir.
	 */
	public static File resolveTargetOutputsDir(Project project, String targetDirParameter) {
		File outputsDir;
		// Use the target dir parameter if given, otherwise fall back to the
		// HFS outputs directory property.
		if (targetDirParameter != null && !targetDirParameter.isEmpty()) {
			outputsDir = new File(targetDirParameter);
		} else {
			String outputsDirProperty = project.getProperty(IDeploymentBuildPropertyConstants.TARGET_HFS_OUTPUTS_DIR);
			if (outputsDirProperty == null || outputsDirProperty.trim().isEmpty()) {
				throw new BuildException(NLS.bind(Messages.BackUpHFSFilesTask_MISSING_HFS_OUTPUTS_DIR_PROPERTY,
						IDeploymentBuildPropertyConstants.TARGET_HFS_OUTPUTS_DIR));
			}
			outputsDir = new File(outputsDirProperty);
		}
		// validate that the dir is a directory
		if (!outputsDir.exists()) {
			project.log("HFS target directory " + outputsDir.getPath() + " does not exist - attempting to create it", Project.MSG_DEBUG); //$NON-NLS-1$ //$NON-NLS-2$
			if (!outputsDir.mkdirs()) {
				throw new BuildException(NLS.bind(Messages.BackUpHFSFilesTask_HFS_OUTPUTS_DIR_COULD_NOT_CREATE,
						outputsDir.getAbsolutePath()));
			}
		}
		if (!outputsDir.isDirectory()) {
			throw new BuildException(NLS.bind(Messages.BackUpHFSFilesTask_HFS_OUTPUTS_DIR_NOT_A_DIR,
					outputsDir.getAbsolutePath()));
		}

		return outputsDir;
	}

	public void setManifest(File manifest) {
		this.manifestFile = manifest;
	}

	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	public File getContainerMapperFileBkp() {
		return containerMapperFileBkp;
	}

	public void setContainerMapperFileBkp(File containerMapperFileBkp) {
		this.containerMapperFileBkp = containerMapperFileBkp;
	}
	
	public boolean isoldVersionIdentifier() {
		return oldVersionIdentifier;
	}

	public void setoldVersionIdentifier(boolean oldVersionIdentifier) {
		this.oldVersionIdentifier = oldVersionIdentifier;
	}	
}
