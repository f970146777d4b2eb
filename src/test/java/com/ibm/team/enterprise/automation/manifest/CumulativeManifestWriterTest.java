/*
 * Checks how CumulativeManifestWriter merges a delta or rollback manifest into the current
 * cumulative manifest. The merge is written to a byte array and read back with ManifestReader.
 * Results are compared as compact strings built by describe, so both container order and resource
 * order are part of what is tested. Resources are built with their ibmi type cleared, and the
 * third test shows that this leaves the merge key as the name alone.
 */
package com.ibm.team.enterprise.automation.manifest;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import org.junit.Test;

public class CumulativeManifestWriterTest {

    @Test
    public void mergesADeltaDeployIntoTheCumulativeManifest() throws Exception {
        Manifest current = new Manifest();
        current.addCreatedContainer(container("C1", resource("r1", "1"), resource("r2", "1")));
        current.addUpdatedContainer(container("U1", resource("u1", "1")));
        Manifest delta = new Manifest();
        delta.addCreatedContainer(container("C2", resource("n1", "1")));
        delta.addUpdatedContainer(container("C1", resource("r1", "2")));
        delta.addUpdatedContainer(container("U1", resource("u1", "2"), resource("u2", "2")));

        Manifest cumulative = writeAndRead(delta, current, false);
        // C2 is new, so it comes first. C1 was created earlier and only updated in the delta, so
        // it stays among the created containers: r2 keeps size 1 and r1, now size 2, is listed
        // after it.
        assertEquals("[C2: n1/1, C1: r2/1 r1/2]", describe(cumulative.getCreatedContainersIterator()));
        // U1 stays an updated container: u1 takes the delta's size 2 and u2, new in the delta, is
        // appended.
        assertEquals("[U1: u1/2 u2/2]", describe(cumulative.getUpdatedContainersIterator()));
        // The result is typed MANIFEST_REPORT although the test set no type on either input.
        assertEquals("MANIFEST_REPORT", cumulative.getType());
    }

    @Test
    public void rollsBackUpdatesAndDropsWhatTheDeployCreated() throws Exception {
        Manifest current = new Manifest();
        current.addCreatedContainer(container("C1", resource("r1", "2"), resource("r2", "1")));
        current.addCreatedContainer(container("C2", resource("n1", "1")));
        current.addUpdatedContainer(container("U1", resource("u1", "2")));
        Manifest rollback = new Manifest();
        rollback.addUpdatedContainer(container("U1", resource("u1", "1")));
        rollback.addUpdatedContainer(container("C1", resource("r1", "1")));
        rollback.addDeletedContainer(container("C1", resource("r2", "1")));
        rollback.addDeletedContainer(container("C2", resource("n1", "1")));

        Manifest cumulative = writeAndRead(rollback, current, true);
        // With rollback true, r1 returns to size 1 and the deleted r2 leaves C1. C2 loses its only
        // resource n1 and drops out of the created list. U1 goes back to u1 at size 1.
        assertEquals("[C1: r1/1]", describe(cumulative.getCreatedContainersIterator()));
        assertEquals("[U1: u1/1]", describe(cumulative.getUpdatedContainersIterator()));
    }

    @Test
    public void resourcesMatchByNameAndIbmiType() {
        Resource program = resource("PGM1", "1");
        program.setIbmiType("*PGM");
        // The key joins the name and the ibmi type with a space, and is the name alone when the
        // type is null.
        assertEquals("PGM1 *PGM", CumulativeManifestWriter.getInstance().getHashMapNameFromResource(program));
        assertEquals("PGM1", CumulativeManifestWriter.getInstance().getHashMapNameFromResource(resource("PGM1", "1")));
    }

    private static Manifest writeAndRead(Manifest delta, Manifest current, boolean rollback) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CumulativeManifestWriter.getInstance().write(out, delta, current, rollback);
        return ManifestReader.getInstance().getManifest(new ByteArrayInputStream(out.toByteArray()));
    }

    /** Containers as "name: resource/size ...", the IBM i attribute checked on the way. */
    private static String describe(Iterator<Container> containers) {
        StringBuilder text = new StringBuilder("[");
        while (containers.hasNext()) {
            Container container = containers.next();
            // Every container except the first gets a leading comma, because the buffer holds only
            // the opening bracket until the first name is appended.
            text.append(text.length() > 1 ? ", " : "").append(container.getName()).append(":");
            Iterator<Resource> resources = container.getResourcesIterator();
            while (resources.hasNext()) {
                Resource resource = resources.next();
                assertEquals("CLE", resource.getIbmiAttrribute());
                text.append(" ").append(resource.getName()).append("/").append(resource.getSize());
            }
        }
        return text.append("]").toString();
    }

    private static Container container(String name, Resource... resources) {
        return ManifestTest.container(name, "directory", null, resources);
    }

    private static Resource resource(String name, String size) {
        Resource resource = ManifestTest.resource(name, "file");
        // The ibmi type set by ManifestTest.resource is cleared so that the writer matches these
        // resources by name only.
        resource.setIbmiType(null);
        resource.setSize(size);
        return resource;
    }
}
