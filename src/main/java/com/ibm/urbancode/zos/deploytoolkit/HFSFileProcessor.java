package com.ibm.urbancode.zos.deploytoolkit;

import com.ibm.team.enterprise.automation.hfs.HFSUtil;
import com.ibm.team.enterprise.automation.manifest.Container;
import com.ibm.team.enterprise.automation.manifest.Manifest;
import com.ibm.team.enterprise.automation.manifest.ManifestReader;
import com.ibm.team.enterprise.automation.manifest.Resource;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Packages the USS files of the shiplist's directory containers: the files go into the package
 * file under HFS/<container name>/ and the containers into the package manifest.
 */
public class HFSFileProcessor {

    private static final Logger log = Logger.getLogger(HFSFileProcessor.class);

    private static final int ERR_REC = 8;
    private static final String PACKAGE_MANIFESTFILE_NAME = "packageManifest.xml";
    /**
     * The manifest is written in this encoding, the same one PackageManifestPostProcessor reads
     * manifests in.
     */
    private static final String PACKAGE_MANIFEST_ENCODING = "IBM-1047";
    private static final String SINCE_TIMESTAMP_FORMAT = "yyyyMMdd-HHmmss";

    /**
     * @param versionRepositoryPath the version folder
     * @param packageFileName the package file in the version folder; files are appended to the tar the
     *            data set packaging made, if there is one
     * @param shiplistPath the pre-processed shiplist
     * @param packageManifestPath the package manifest to extend; null for packageManifest.xml in the
     *            version folder
     * @param addIncludes "true" when the resources of a container name the files to package, else they
     *            name the files to leave out
     * @param sinceTimestamp yyyyMMdd-HHmmss; only files changed after it are packaged. null for all
     */
    public void packageHFSFiles(String versionRepositoryPath, String packageFileName, String shiplistPath,
        String packageManifestPath, String addIncludes, String sinceTimestamp) {
        try {
            Project project = ToolkitUtil.getAntProject();
            // Parsed in the JVM's default time zone, the zone a new manifest records as timeZone;
            // text not in the format throws and ends the run with ERR_REC.
            Date since = (sinceTimestamp == null) ? null : new SimpleDateFormat(SINCE_TIMESTAMP_FORMAT).parse(sinceTimestamp);
            File manifestFile = new File(packageManifestPath != null ? packageManifestPath
                : versionRepositoryPath + File.separator + PACKAGE_MANIFESTFILE_NAME);

            // The data set packaging may have made the manifest already; its content is kept as it is.
            Document manifest;
            Element root;
            if (manifestFile.exists()) {
                manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifestFile);
                root = manifest.getDocumentElement();
            }
            else {
                manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                root = manifest.createElement("manifest");
                root.setAttribute("type", "MANIFEST_LIST");
                root.setAttribute("version", "v2_0");
                root.setAttribute("timeZone", TimeZone.getDefault().getID());
                manifest.appendChild(root);
            }
            // Searches the whole document and takes the first deleted element; insertBefore below
            // needs it to be a direct child of root, and a null one means append at the end.
            NodeList deletedSections = root.getElementsByTagName("deleted");
            Node deleted = deletedSections.getLength() > 0 ? deletedSections.item(0) : null;

            Manifest shiplist = ManifestReader.getInstance().getManifest(new File(shiplistPath));
            for (Container container : HFSUtil.getHFSContainers(shiplist.getContainers())) {
                Container packaged = packageContainer(container, versionRepositoryPath, packageFileName,
                    Boolean.parseBoolean(addIncludes), since, project);
                // Containers with no packaged files are left out of the manifest; the rest go
                // before the deleted section so it stays last.
                if (packaged.getResourcesIterator().hasNext()) {
                    root.insertBefore(toElement(manifest, packaged), deleted);
                }
            }
            for (Container container : HFSUtil.getHFSContainers(shiplist.getDeletedContainers())) {
                if (deleted == null) {
                    deleted = root.appendChild(manifest.createElement("deleted"));
                }
                deleted.appendChild(toElement(manifest, container));
            }

            // Writing is the last step, so a failure before it leaves the manifest file as it was;
            // the file is overwritten in place.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, PACKAGE_MANIFEST_ENCODING);
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(manifest), new StreamResult(manifestFile));
        }
        catch (Exception e) {
            log.error("....Failed to package HFS files : " + e.getMessage());
            e.printStackTrace();
            System.exit(ERR_REC);
        }
    }

    /**
     * The manifest element of a directory container and its resources.
     */
    private Element toElement(Document manifest, Container container) {
        // Only these attributes are carried over; other fields, such as changeType or workItemId,
        // are not written.
        Element element = manifest.createElement("container");
        element.setAttribute("name", container.getName());
        element.setAttribute("type", container.getType());
        setAttribute(element, "rootDir", container.getRootDir());
        setAttribute(element, "deployType", container.getDeployType());
        addProperties(element, container.getProperties());
        Iterator<Resource> resources = container.getResourcesIterator();
        while (resources.hasNext()) {
            Resource resource = resources.next();
            Element resourceElement = manifest.createElement("resource");
            resourceElement.setAttribute("name", resource.getName());
            setAttribute(resourceElement, "type", resource.getType());
            setAttribute(resourceElement, "lastModifiedTimestamp", resource.getLastModifiedTimestamp());
            setAttribute(resourceElement, "deployType", resource.getDeployType());
            addProperties(resourceElement, resource.getProperties());
            element.appendChild(resourceElement);
        }
        return element;
    }

    private static void setAttribute(Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }

    private static void addProperties(Element element, Map<String, String> properties) {
        if (properties != null) {
            for (Map.Entry<String, String> property : properties.entrySet()) {
                Element propertyElement = element.getOwnerDocument().createElement("property");
                propertyElement.setAttribute("name", property.getKey());
                propertyElement.setAttribute("value", property.getValue());
                element.appendChild(propertyElement);
            }
        }
    }

    /**
     * Adds the container's files that changed after since to the package under HFS/<container name>/
     * and returns the container for the manifest, one resource per file.
     */
    private Container packageContainer(Container container, String versionRepositoryPath, String packageFileName,
        boolean addIncludes, Date since, Project project) throws Exception {
        // The include patterns are container name / resource name, relative to the root directory.
        // Each shiplist resource is scanned on its own and is the template of the files it matches
        // (none where the resources name the files to leave out); a file matched twice is taken once.
        List<Resource> templates = new ArrayList<Resource>();
        Iterator<Resource> shiplistResources = container.getResourcesIterator();
        while (addIncludes && shiplistResources.hasNext()) {
            templates.add(shiplistResources.next());
        }
        if (!addIncludes) {
            // With addIncludes false, a single null entry makes one scan of the whole container,
            // and the matched files get null as template.
            templates.add(null);
        }
        Path rootDir = Paths.get(container.getRootDir());
        // Normalised so a container name with .. points where it resolves to, e.g. root /u/build
        // and name bin/../lib give /u/build/lib.
        Path dir = Paths.get(container.getRootDir(), container.getName()).normalize();
        String containerDir = dir.toString();

        HashMap<String, HashSet<Resource>> directoryToResourceMapping = new HashMap<String, HashSet<Resource>>();
        // Shared across the scans: a file matched by several resources keeps the template of the
        // first of them in shiplist order.
        HashSet<Path> collected = new HashSet<Path>();
        for (Resource template : templates) {
            FileSet fileSet = new FileSet();
            fileSet.setProject(project);
            fileSet.setDir(new File(container.getRootDir()));
            if (template == null) {
                HFSUtil.addContainersToFileSet(fileSet, Collections.singletonList(container), false);
            }
            else {
                fileSet.createInclude().setName(HFSUtil.getNormalizedPath(container, template));
            }
            for (String file : fileSet.getDirectoryScanner(project).getIncludedFiles()) {
                Path path = rootDir.resolve(file).normalize();
                // Path.startsWith compares whole name elements: /u/build/lib2/a is not under
                // /u/build/lib, so files outside the container directory are skipped.
                if (path.startsWith(dir) && collected.add(path)) {
                    // The file name is passed relative to the container directory, e.g.
                    // /u/build/lib/a/b.so gives a/b.so.
                    HFSUtil.collectFileInformation(containerDir, dir.relativize(path).toString(), since,
                        directoryToResourceMapping, project, template);
                }
            }
        }

        Container packaged = new Container();
        packaged.setName(container.getName());
        packaged.setType(container.getType());
        packaged.setRootDir(container.getRootDir());
        packaged.setDeployType(container.getDeployType());
        packaged.setProperties(container.getProperties());
        // Only the entry keyed by containerDir is packaged; without it the container returns with
        // no resources and packageHFSFiles leaves it out.
        if (!directoryToResourceMapping.containsKey(containerDir)) {
            log.info("....No files to package in " + containerDir);
            return packaged;
        }

        List<Resource> resources = new ArrayList<Resource>(directoryToResourceMapping.get(containerDir));
        // The set has no order; sorting by name gives the tar and the manifest the same stable
        // file order. Every resource needs a name here.
        Collections.sort(resources, new Comparator<Resource>() {
            @Override
            public int compare(Resource r1, Resource r2) {
                return r1.getName().compareTo(r2.getName());
            }
        });
        FileSet tarFileSet = new FileSet();
        tarFileSet.setProject(project);
        tarFileSet.setDir(new File(containerDir));
        for (Resource resource : resources) {
            tarFileSet.createInclude().setName(resource.getName());
            packaged.addResource(resource);
        }
        // Entries are stored under HFS_SUBDIRECTORY/<container name>, so equal file names in two
        // containers stay apart.
        HFSUtil.createTar(Collections.singletonList(tarFileSet), new File(versionRepositoryPath, packageFileName),
            HFSUtil.HFS_SUBDIRECTORY + File.separator + container.getName(), project);
        log.info("...." + resources.size() + " files packaged from " + containerDir);
        return packaged;
    }
}
