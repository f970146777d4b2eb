/*
 * Runs ChangemanShiplistGenerator through StandInHost on the data sets of a package and a type
 * mapping. It then checks either the shiplist XML the generator writes or the exit code 8 and
 * message it gives when it refuses. setUp rebuilds the data sets and the mapping in a fresh
 * temporary folder before each test, so every run sees the same inputs until a test adds to them.
 */
package com.hcl.launch.zos.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.urbancode.zos.deploytoolkit.StandInHost;

import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class ChangemanShiplistGeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    StandInHost host;

    @Before
    public void setUp() throws Exception {
        host = new StandInHost(tmp.getRoot());
        // Four of these data sets start with CMN.PKG1, counting CMN.PKG1X, whose next character is
        // X rather than a dot. CMN.PKG2.SRC belongs to another package and must be left out.
        for (String dataset : new String[] { "CMN.PKG1.LOAD", "CMN.PKG1.SRC", "CMN.PKG1.OBJ", "CMN.PKG1X", "CMN.PKG2.SRC" }) {
            host.dataset(dataset).mkdirs();
        }
        // Each deploy type lists lowercase last qualifiers. text names both src and pkg1x, so one
        // type covers two data sets.
        StandInHost.writeEbcdic(host.file("mapping.properties"), "exec=load\ntext=src,pkg1x\nbinary=obj\n");
    }

    @Test
    public void writesTheDataSetsOfThePackageWithTheirDeployTypes() throws Exception {
        StandInHost.Result result = changeman("PKG1", "CMN.PKG1");
        assertEquals(result.toString(), 0, result.exitCode);
        Document shiplist = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new FileInputStream(host.file("shiplist.xml")));
        // Four containers, not five, because CMN.PKG2.SRC is excluded. Each container holds a
        // single resource named *.
        assertEquals(4, StandInHost.count(shiplist, "/manifest/container[@type='PDS']/resource[@name='*']"));
        assertEquals(1, StandInHost.count(shiplist, "//container[@name='CMN.PKG1.LOAD' and @deployType='EXEC']"));
        assertEquals(1, StandInHost.count(shiplist, "//container[@name='CMN.PKG1.SRC' and @deployType='TEXT']"));
        assertEquals(1, StandInHost.count(shiplist, "//container[@name='CMN.PKG1.OBJ' and @deployType='BINARY']"));
        assertEquals(1, StandInHost.count(shiplist, "//container[@name='CMN.PKG1X' and @deployType='TEXT']"));
    }

    @Test
    public void refusesAForeignPackageAnUnmappedTypeAndAnotherVendor() throws Exception {
        assertRefused("Package name not found as a qualifier", changeman("PKG3", "CMN.PKG1"));
        // A data set whose last qualifier, JCL, appears on no mapping line makes an otherwise
        // valid run fail.
        host.dataset("CMN.PKG1.JCL").mkdirs();
        assertRefused("Unable to Find type for dataset - CMN.PKG1.JCL", changeman("PKG1", "CMN.PKG1"));
        // With another vendor in installed properties, the vendor message is reported even though
        // the unmapped JCL data set is still present.
        host.installedProperties("vendor.name=other\n");
        assertRefused("Changeman shiplist generation is not available", changeman("PKG1", "CMN.PKG1"));
    }

    private void assertRefused(String message, StandInHost.Result result) {
        assertEquals(result.toString(), 8, result.exitCode);
        assertTrue(result.output, result.output.contains(message));
    }

    /**
     * Every run uses the same mapping file and output file; only the package name and the
     * high-level qualifier change.
     */
    private StandInHost.Result changeman(String pkg, String hlq) throws Exception {
        return host.run(ChangemanShiplistGenerator.class.getName(), "-p", pkg, "-hlq", hlq, "-m", "mapping.properties",
            "-o", "shiplist.xml");
    }
}
