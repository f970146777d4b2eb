/*
 * Tests the backup of USS files before a deployment. The Ant build file embedded in README.md is
 * run on a package manifest and a container mapper, and the test checks the tar it writes, the
 * deltaDeployed.xml report and the failure messages. Two further tests call HFSUtil.joinTarFiles
 * and BackUpHFSFilesTask.processFilesToDelete directly. They cover a failed tar write that
 * surfaces as an IOException, and deleted resources given as wildcards or naming files that do not
 * exist.
 */
package com.ibm.team.enterprise.deployment.hfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.enterprise.automation.hfs.HFSUtil;
import com.ibm.team.enterprise.automation.manifest.Container;
import com.ibm.team.enterprise.automation.manifest.Manifest;
import com.ibm.team.enterprise.automation.manifest.ManifestReader;
import com.ibm.team.enterprise.automation.manifest.Resource;
import com.ibm.urbancode.zos.deploytoolkit.StandInHost;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackUpHFSFilesTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void backsUpTheFilesADeploymentReplacesOrDeletes() throws Exception {
        // The target holds run.sh but not stop.sh, and old.properties but not never.properties, so
        // each manifest entry meets either an existing file or a missing one.
        File target = tmp.newFolder("target");
        StandInHost.write(new File(target, "bin/run.sh"), "old run");
        StandInHost.write(new File(target, "conf/old.properties"), "old");
        StandInHost.write(new File(target, "logs/x.log"), "x");
        File mapper = tmp.newFile("mapper.xml");
        // Each source container maps to a target directory by absolute path. The mapper is
        // rewritten later with only bin, to trigger the missing-container error.
        StandInHost.write(mapper, "<containerMapper>"
            + "<map><sourceContainer name=\"bin\"/><targetContainer name=\"" + target + "/bin\"/></map>"
            + "<map><sourceContainer name=\"logs\"/><targetContainer name=\"" + target + "/logs\"/></map>"
            + "<map><sourceContainer name=\"conf\"/><targetContainer name=\"" + target + "/conf\"/></map></containerMapper>");
        // bin is deployed, while conf and logs are deleted. The logs resource has no type
        // attribute.
        StandInHost.write(tmp.newFile("packageManifest.xml"), "<manifest type=\"MANIFEST_LIST\">"
            + "<container name=\"bin\" type=\"directory\"><resource name=\"run.sh\" type=\"file\"/>"
            + "<resource name=\"stop.sh\" type=\"file\"/></container>"
            + "<deleted><container name=\"conf\" type=\"directory\"><resource name=\"old.properties\" type=\"file\"/>"
            + "<resource name=\"never.properties\" type=\"file\"/></container>"
            + "<container name=\"logs\" type=\"directory\"><resource name=\"x.log\"/></container></deleted></manifest>");

        backUp("packageManifest.xml");
        // Only files that exist on the target go into the tar, under HFS/ and their source
        // container name; stop.sh and never.properties are not there.
        assertEquals(Arrays.asList("HFS/bin/run.sh", "HFS/conf/old.properties", "HFS/logs/x.log"),
            StandInHost.tarEntries(new File(tmp.getRoot(), "out/backup.tar")));
        Manifest delta = ManifestReader.getInstance().getManifest(new File(tmp.getRoot(), "deltaDeployed.xml"));
        assertEquals("MANIFEST_REPORT", delta.getType());
        // stop.sh had no file on the target, so it is reported as added. run.sh existed, so it is
        // reported as updated.
        assertEquals("bin ADD [stop.sh]", describe(delta.getCreatedContainers().get(0)));
        assertEquals("bin UPDATE [run.sh]", describe(delta.getUpdatedContainers().get(0)));
        // A deleted resource with no file on the target stays in the report and is flagged
        // missing.
        assertEquals("conf DELETE [old.properties, never.properties missing]", describe(delta.getDeletedContainers().get(0)));
        assertEquals("logs DELETE [x.log]", describe(delta.getDeletedContainers().get(1)));

        backUp("packageManifest.xml");
        delta = ManifestReader.getInstance().getManifest(new File(tmp.getRoot(), "deltaDeployed.xml"));
        assertEquals(2, delta.getUpdatedContainers().size());

        // A manifest that does not exist fails the build, and the message shows the path resolved
        // against basedir.
        try {
            backUp("missing.xml");
            fail();
        }
        catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("The package manifest " + tmp.getRoot() + "/missing.xml was not found."));
        }

        // The mapper no longer lists conf, which the manifest deletes from, so the task fails
        // instead of skipping that container.
        StandInHost.write(mapper, "<containerMapper><map><sourceContainer name=\"bin\"/><targetContainer name=\"" + target + "/bin\"/></map></containerMapper>");
        try {
            backUp("packageManifest.xml");
            fail();
        }
        catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("should contain container name conf"));
        }
    }

    @Test
    public void aJoinedTarThatCannotBeWrittenFails() throws Exception {
        // joined.tar on a full disk: the tar's records and trailer are written when it is closed
        Files.createSymbolicLink(new File(tmp.getRoot(), "joined.tar").toPath(), new File("/dev/full").toPath());
        try {
            // joinTarFiles must pass the IOException from the failed write on to its caller,
            // keeping the system's no-space message.
            HFSUtil.joinTarFiles(null, null, tmp.getRoot().getPath(), null, null, null, null);
            fail();
        }
        catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No space left on device"));
        }
    }

    @Test
    public void deletedFilesAreIncludedAndMissingOnesRecorded() throws Exception {
        File outputs = tmp.newFolder("outputs");
        StandInHost.write(new File(outputs, "a.txt"), "a");
        StandInHost.write(new File(outputs, "logs/x.log"), "x");
        Container deleted = new Container();
        deleted.setName("app");
        deleted.setType("directory");
        // One plain name, one wildcard pattern and one name with no file behind it.
        for (String name : new String[] { "a.txt", "logs/*.log", "gone.txt" }) {
            Resource resource = new Resource();
            resource.setName(name);
            deleted.addResource(resource);
        }
        Manifest packageManifest = new Manifest();
        packageManifest.addDeletedContainer(deleted);
        Manifest delta = new Manifest();
        StringWriter includes = new StringWriter();

        // For this input the method returns true. It writes the relative paths of existing matches
        // to the include writer and records the resources in the delta's deleted containers.
        assertTrue(BackUpHFSFilesTask.processFilesToDelete(Arrays.asList(deleted), outputs.getPath(),
            new PrintWriter(includes, true), delta, packageManifest, new Project()));
        assertEquals("[a.txt, logs/x.log]", Arrays.toString(includes.toString().trim().split("\\s+")));
        String recorded = "";
        for (Container container : delta.getDeletedContainers()) {
            recorded += describe(container) + ";";
        }
        assertTrue(recorded, recorded.contains("a.txt") && recorded.contains("logs/x.log") && recorded.contains("gone.txt missing"));
        // Only expanded names are recorded, never the pattern itself.
        assertTrue(recorded, !recorded.contains("*"));
    }

    /** Runs the README's Ant build file on the manifest. */
    private void backUp(String manifest) throws Exception {
        // The build file is the README text from the first <project up to the end of </project>;
        // the +10 is the length of that closing tag.
        String readme = new String(Files.readAllBytes(new File("README.md").toPath()), "UTF-8");
        File buildFile = new File(tmp.getRoot(), "backup.xml");
        StandInHost.write(buildFile, readme.substring(readme.indexOf("<project"), readme.indexOf("</project>") + 10));
        Project project = new Project();
        project.init();
        // These are user properties set before configureProject, so property definitions in the
        // build file cannot override them.
        project.setUserProperty("basedir", tmp.getRoot().getPath());
        // The build file finds the task classes through the test's own class path.
        project.setUserProperty("toolkit.classpath", System.getProperty("java.class.path"));
        project.setUserProperty("manifest", manifest);
        project.setUserProperty("outputDir", "out");
        project.setUserProperty("mapper", "mapper.xml");
        ProjectHelper.configureProject(project, buildFile);
        project.executeTarget(project.getDefaultTarget());
    }

    private static String describe(Container container) {
        String text = container.getName() + " " + container.getChangeType() + " [";
        Iterator<Resource> resources = container.getResourcesIterator();
        while (resources.hasNext()) {
            Resource resource = resources.next();
            // getMissing returns a string, and only the value true marks a resource as missing.
            text += resource.getName() + ("true".equals(resource.getMissing()) ? " missing" : "") + (resources.hasNext() ? ", " : "");
        }
        return text + "]";
    }
}
