/*
 * Tests the ship-list preprocessor by running it as its own program against a fresh StandInHost
 * that setUp builds in the temporary folder before each test, so no files carry over between
 * tests. Each case writes an IBM-1047 ship list to shiplist.xml and runs the preprocessor with -s
 * and -ns. The success case reads new.xml and new.xml.GENERIC back and checks their structure with
 * XPath counts. The refusal cases expect exit code 1 and a message fragment in the combined
 * output.
 */
package com.ibm.urbancode.zos.deploytoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class ShipListPreprocessorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    StandInHost host;

    @Before
    public void setUp() throws Exception {
        host = new StandInHost(tmp.getRoot());
    }

    @Test
    public void splitsMergesAndGathersTheShiplist() throws Exception {
        // The two APP.COBOL containers differ only in the letter case of the name, deployType and
        // property name, and each has one property with value 1, so the assertions below expect
        // one merged container that also holds B; two separate deleted sections and two GENERIC
        // containers are mixed in.
        StandInHost.Result result = preprocess("<manifest type=\"MANIFEST_SHIPLIST\">"
            + "<deleted><container name=\"APP.COBOL\" type=\"pds\"><resource name=\"OLD1\"/></container></deleted>"
            + "<container name=\"APP.COBOL\" type=\"PDS\" deployType=\"CBL\"><property name=\"p\" value=\"1\"/><resource name=\"A\"/></container>"
            + "<container name=\"bin\" type=\"directory\" rootDir=\"/u/app\"><resource name=\"*.sh\"/></container>"
            + "<container name=\"docs\" type=\"GENERIC\"><resource name=\"guide.txt\"/></container>"
            + "<container name=\"app.cobol\" type=\"PDS\" deployType=\"cbl\"><property name=\"P\" value=\"1\"/><resource name=\"B\"/></container>"
            + "<container name=\"APP.PARM\" type=\"sequential\" deployType=\"PARM\"/>"
            + "<deleted><container name=\"old\" type=\"directory\" rootDir=\"/u/app\"><resource name=\"x.sh\"/></container>"
            + "<container name=\"olddocs\" type=\"GENERIC\"><resource name=\"a.txt\"/></container></deleted>"
            + "</manifest>");
        // The result's text is the failure message, so a failing run shows its exit code and full
        // output.
        assertEquals(result.toString(), 0, result.exitCode);

        Document shiplist = parse(host.file("new.xml"));
        assertEquals(1, StandInHost.count(shiplist, "/manifest/container[@name='APP.COBOL']"));
        assertEquals(1, StandInHost.count(shiplist, "/manifest/container[@name='APP.COBOL']/resource[@name='B']"));
        assertEquals(1, StandInHost.count(shiplist, "/manifest/container[@name='bin']"));
        assertEquals(1, StandInHost.count(shiplist, "/manifest/container[@name='APP.PARM' and @type='sequential']"));
        // The leading // searches the whole document, so GENERIC containers must be gone from the
        // deleted part as well as the added part.
        assertEquals(0, StandInHost.count(shiplist, "//container[@type='GENERIC']"));
        // one deleted section, after the added containers
        assertEquals(1, StandInHost.count(shiplist, "/manifest/deleted"));
        // Of the three deleted containers, the GENERIC one moves out, which leaves two; the first
        // one's lowercase type pds is expected back as PDS.
        assertEquals(2, StandInHost.count(shiplist, "/manifest/deleted/container"));
        assertEquals(1, StandInHost.count(shiplist, "/manifest/deleted/container[@name='APP.COBOL' and @type='PDS']"));
        // Any added container after the deleted section would match here, so a count of zero means
        // deleted comes last.
        assertEquals(0, StandInHost.count(shiplist, "/manifest/deleted/following-sibling::container"));

        Document generic = parse(host.file("new.xml.GENERIC"));
        // Both GENERIC containers, docs and the deleted olddocs, are expected directly under
        // manifest in this file.
        assertEquals(2, StandInHost.count(generic, "/manifest/container[@type='GENERIC']"));
        assertTrue(host.file("new.xml.MVS").isFile());
        assertTrue(host.file("new.xml.HFS").isFile());
    }

    @Test
    public void refusesWhatCannotBeMergedOrNested() throws Exception {
        // Each case is one small ship list paired with the fragment its error output must contain.
        assertRefused("Different deployTypes", "<manifest><container name=\"A.B\" type=\"PDS\" deployType=\"X\"/>"
            + "<container name=\"A.B\" type=\"PDS\" deployType=\"Y\"/></manifest>");
        assertRefused("Only containers with the same number of properties", "<manifest>"
            + "<container name=\"A.B\" type=\"PDS\"><property name=\"p\" value=\"1\"/></container>"
            + "<container name=\"A.B\" type=\"PDS\"><property name=\"p\" value=\"2\"/></container></manifest>");
        assertRefused("resource tag is not a valid child of manifest tag", "<manifest><resource name=\"A\"/></manifest>");
        // Resources A and a count as the same member.
        assertRefused("duplicated member 'A' of A.B", "<manifest><container name=\"A.B\" type=\"PDS\">"
            + "<resource name=\"A\"/><resource name=\"a\"/></container></manifest>");
        assertRefused("Inputs can't nested in <deleted>", "<manifest><deleted><container name=\"A.B\" type=\"PDS\">"
            + "<inputs url=\"u\"/></container></deleted></manifest>");
    }

    private void assertRefused(String message, String shiplist) throws Exception {
        StandInHost.Result result = preprocess(shiplist);
        // Exit code 1 is required as well as the message, so a run that printed the text and still
        // succeeded fails the test.
        assertEquals(result.toString(), 1, result.exitCode);
        assertTrue(result.toString(), result.output.contains(message));
    }

    private StandInHost.Result preprocess(String shiplist) throws Exception {
        // The declaration names IBM-1047 and the bytes are encoded in it, as a ship list on z/OS
        // would be; the program runs in the host folder, so the relative names resolve there.
        StandInHost.writeEbcdic(host.file("shiplist.xml"), "<?xml version=\"1.0\" encoding=\"IBM-1047\"?>\n" + shiplist);
        return host.run(ShipListPreprocessor.class.getName(), "-s", "shiplist.xml", "-ns", "new.xml");
    }

    /** The outputs are written in the JVM's default charset, EBCDIC. */
    static Document parse(File file) throws Exception {
        // The text is re-encoded as UTF-8, so the declaration naming IBM-1047 has to be removed,
        // or the parser would decode the new bytes with the declared charset.
        byte[] utf8 = StandInHost.readEbcdic(file).replaceAll("<\\?xml[^>]*>", "").getBytes("UTF-8");
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(utf8));
    }
}
