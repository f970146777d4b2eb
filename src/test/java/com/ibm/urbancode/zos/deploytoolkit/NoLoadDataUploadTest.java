/*
 * Runs NoLoadDataUpload.updateInfo on a shiplist written in EBCDIC. It checks which member
 * property files are written in the metadata directory beside each data set under the ZOS_DATASETS
 * directory. That directory comes from the environment rather than the temporary folder, so each
 * test first deletes the files it asserts on, in case an earlier run left them there.
 */
package com.ibm.urbancode.zos.deploytoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NoLoadDataUploadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aMemberWithoutChildElementsTakesNoPropertiesOfTheNextMember() throws Exception {
        File datasets = new File(System.getenv("ZOS_DATASETS"));
        StandInHost.write(new File(datasets, "NOLOAD.LOAD/A"), "module a");
        StandInHost.write(new File(datasets, "NOLOAD.LOAD/B"), "module b");
        // The attributes make the data set a PDSE with record format U.
        StandInHost.write(new File(datasets, "NOLOAD.LOAD.attrs"), "recfm=U\ndsntype=PDSE\n");
        File metadata = new File(datasets, "NOLOAD.LOAD.metadata");
        new File(metadata, "A.properties").delete();
        File shiplist = tmp.newFile("shiplist.xml");
        // A, an element with no children, comes right before B. B's NOLOAD.X property must not
        // carry over to A.
        StandInHost.writeEbcdic(shiplist, "<manifest><container name=\"NOLOAD.LOAD\" type=\"PDS\"><resource name=\"A\"/>"
            + "<resource name=\"B\"><property name=\"NOLOAD.X\" value=\"1\"/></resource></container></manifest>");

        new NoLoadDataUpload(shiplist.getPath(), false).updateInfo();

        assertFalse(new File(metadata, "A.properties").exists());
        // The NOLOAD. prefix is removed, so the member's file stores the key X.
        assertEquals("1", StandInHost.load(new File(metadata, "B.properties")).getProperty("X"));
    }

    @Test
    public void aWildcardMatchesMemberNamesWithNationalCharacters() throws Exception {
        File datasets = new File(System.getenv("ZOS_DATASETS"));
        StandInHost.write(new File(datasets, "NOLOAD.NATL/PROG"), "module");
        StandInHost.write(new File(datasets, "NOLOAD.NATL/PROG$A"), "module $a");
        StandInHost.write(new File(datasets, "NOLOAD.NATL.attrs"), "recfm=U\ndsntype=PDSE\n");
        File metadata = new File(datasets, "NOLOAD.NATL.metadata");
        new File(metadata, "PROG.properties").delete();
        new File(metadata, "PROG$A.properties").delete();
        File shiplist = tmp.newFile("shiplist.xml");
        // PROG$* must match PROG$A, so the $ in a member name is treated as an ordinary character.
        // PROG has no $ and gets no properties.
        StandInHost.writeEbcdic(shiplist, "<manifest><container name=\"NOLOAD.NATL\" type=\"PDS\">"
            + "<resource name=\"PROG$*\"><property name=\"NOLOAD.X\" value=\"1\"/></resource></container></manifest>");

        new NoLoadDataUpload(shiplist.getPath(), false).updateInfo();

        assertEquals("1", StandInHost.load(new File(metadata, "PROG$A.properties")).getProperty("X"));
        assertFalse(new File(metadata, "PROG.properties").exists());
    }
}
