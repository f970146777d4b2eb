/*
 * Round-trips manifests through ManifestWriter, HFSUtil.serializeManifest and ManifestReader and
 * compares every field. It also checks that reading follows the encoding a file declares, that a
 * schema violation surfaces as a SAXParseException, and how HFSUtil.getNormalizedPath resolves
 * relative resource paths. The package-private container and resource builders fill every
 * attribute with a non-default value and are shared with CumulativeManifestWriterTest. A field
 * that a writer or reader drops therefore shows up in assertSame.
 */
package com.ibm.team.enterprise.automation.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.enterprise.automation.hfs.HFSUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

public class ManifestTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aWrittenManifestReadsBackTheSame() throws Exception {
        Manifest manifest = new Manifest();
        manifest.setType("MANIFEST_REPORT");
        manifest.setVersion("v2_0");
        manifest.setTimeZone("Europe/Paris");
        // Each of the four lists (main, created, updated and deleted) gets one container, so a
        // reader that mixes up the sections fails the comparison.
        manifest.addContainer(container("APP.LOAD", "PDS", "LOAD", resource("PROG1", "PDSMember")));
        manifest.addCreatedContainer(container("bin", "directory", null, resource("run.sh", "file")));
        manifest.addUpdatedContainer(container("conf", "directory", null, resource("a.properties", "file")));
        manifest.addDeletedContainer(container("old", "directory", null, resource("gone.txt", "file")));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ManifestWriter.getInstance().write(out, manifest);
        // First the stream path; the file written by serializeManifest below must read back to the
        // same manifest.
        assertSame(manifest, ManifestReader.getInstance().getManifest(new java.io.ByteArrayInputStream(out.toByteArray())));

        File file = tmp.newFile("deltaDeployed.xml");
        HFSUtil.serializeManifest(manifest, file);
        assertSame(manifest, ManifestReader.getInstance().getManifest(file));
    }

    @Test
    public void aManifestIsReadInTheEncodingItDeclares() throws Exception {
        Manifest manifest = new Manifest();
        manifest.setType("MANIFEST_REPORT");
        // The name holds a non-ASCII character and square brackets, which must survive being
        // written in IBM-1047 and read back.
        manifest.addContainer(container("bin", "directory", null, resource("caf\u00e9[1].sh", "file")));
        File file = tmp.newFile("packageManifest.xml");
        ManifestWriter.getInstance().write(file, "IBM-1047", manifest);
        // Reading from the File and from a raw stream of the same bytes must both follow the
        // encoding named in the XML declaration.
        assertSame(manifest, ManifestReader.getInstance().getManifest(file));
        assertSame(manifest, ManifestReader.getInstance().getManifest(new java.io.FileInputStream(file)));
    }

    @Test
    public void aManifestThatBreaksTheSchemaIsRefused() throws Exception {
        try {
            // resources, in the plural, is not an allowed child of container, so the parser
            // rejects it and names the element in its message.
            ManifestReader.getInstance().getManifest(new java.io.ByteArrayInputStream(("<manifest type=\"MANIFEST_LIST\">"
                + "<container name=\"bin\" type=\"directory\"><resources name=\"run.sh\"/></container></manifest>").getBytes("UTF-8")));
            fail();
        }
        catch (SAXParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'resources'"));
        }
    }

    @Test
    public void normalizedPathsStayInsideTheirContainer() {
        Container bin = container("bin", "directory", null);
        // The dot, the x/.. pair and the doubled slash are all removed from ./x/../lib//a.so,
        // which leaves lib/a.so under bin.
        assertEquals("bin/lib/a.so", HFSUtil.getNormalizedPath(bin, resource("./x/../lib//a.so", "file")));
        // One .. may climb out of the container name itself: bin/../lib/a.so becomes lib/a.so.
        assertEquals("lib/a.so", HFSUtil.getNormalizedPath(bin, resource("../lib/a.so", "file")));
        try {
            // Two .. steps climb above the level of bin and are refused with a BuildException that
            // shows the joined path.
            HFSUtil.getNormalizedPath(bin, resource("../../a.so", "file"));
            fail();
        }
        catch (BuildException e) {
            assertEquals("The relative path bin/../../a.so leaves its container.", e.getMessage());
        }
    }

    static Container container(String name, String type, String deployType, Resource... resources) {
        Container container = new Container();
        container.setName(name);
        container.setType(type);
        container.setDeployType(deployType);
        // The owner value includes the container name, so each container's properties differ and a
        // swap between containers is caught.
        container.setProperties(Collections.singletonMap("owner", "team-" + name));
        for (Resource resource : resources) {
            container.addResource(resource);
        }
        return container;
    }

    static Resource resource(String name, String type) {
        Resource resource = new Resource();
        resource.setName(name);
        resource.setType(type);
        // Size, timestamp, ibmi fields and a property are all set, so assertSame compares a
        // non-null value for each of them.
        resource.setSize("12");
        resource.setLastModifiedTimestamp("1700000000000");
        resource.setIbmiType("*PGM");
        resource.setIbmiAttrribute("CLE");
        resource.setProperties(Collections.singletonMap("SYS.id.HashValue", "AB12"));
        return resource;
    }

    private static void assertSame(Manifest expected, Manifest actual) {
        assertEquals(expected.getType(), actual.getType());
        assertEquals(expected.getVersion(), actual.getVersion());
        assertEquals(expected.getTimeZone(), actual.getTimeZone());
        assertSameContainers(expected.getContainersIterator(), actual.getContainersIterator());
        assertSameContainers(expected.getCreatedContainersIterator(), actual.getCreatedContainersIterator());
        assertSameContainers(expected.getUpdatedContainersIterator(), actual.getUpdatedContainersIterator());
        assertSameContainers(expected.getDeletedContainersIterator(), actual.getDeletedContainersIterator());
    }

    private static void assertSameContainers(Iterator<Container> expected, Iterator<Container> actual) {
        while (expected.hasNext()) {
            Container e = expected.next();
            // next is called without hasNext, so an actual list shorter than expected fails here
            // with NoSuchElementException. The checks after each loop catch a longer one.
            Container a = actual.next();
            // The fields are joined into one string per object, so a single failure shows every
            // difference at once.
            assertEquals(e.getName() + e.getType() + e.getDeployType() + e.getProperties(),
                a.getName() + a.getType() + a.getDeployType() + a.getProperties());
            Iterator<Resource> er = e.getResourcesIterator();
            Iterator<Resource> ar = a.getResourcesIterator();
            while (er.hasNext()) {
                Resource r = er.next();
                Resource s = ar.next();
                assertEquals(r.getName() + r.getType() + r.getSize() + r.getLastModifiedTimestamp() + r.getIbmiType()
                    + r.getIbmiAttrribute() + r.getProperties(), s.getName() + s.getType() + s.getSize()
                    + s.getLastModifiedTimestamp() + s.getIbmiType() + s.getIbmiAttrribute() + s.getProperties());
            }
            assertEquals(false, ar.hasNext());
        }
        assertEquals(false, actual.hasNext());
    }
}
