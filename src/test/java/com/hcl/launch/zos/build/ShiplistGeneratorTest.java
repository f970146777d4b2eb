/*
 * Checks that ShiplistGenerator turns SCL move statements into a shiplist and resolves each
 * element's type to a data set through a JSON mapping. The statements are read either from a USS
 * file or from a data set of 80-character records. The SCL lines cover the parsing cases described
 * above the array. The second test covers the two ways a run ends with exit code 8.
 */
package com.hcl.launch.zos.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.urbancode.zos.deploytoolkit.StandInHost;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class ShiplistGeneratorTest {

    // a comment line, quoted names, a single quote inside double quotes, text past column 72, a name
    // quoted over two lines (its first part ends in column 72), an element moved twice
    static final String[] SCL = {
        "* MOVE ELEMENT 'COMMENTED' FROM TYPE COBOL STAGE 1 .",
        "MOVE ELEMENT 'PROG1'",
        String.format("%-72sTYPE BAD", "     FROM ENVIRONMENT 'DEV' TYPE COBOL STAGE 1"),
        "     OPTIONS COMMENT \"IT'S DONE\" .",
        "MOVE ELEMENT \"PROG2\" FROM TYPE COBOL STAGE 1 .",
        String.format("%-67s'LONG", "MOVE ELEMENT"),
        "NAME' FROM TYPE LOAD STAGE 1 .",
        "MOVE ELEMENT 'PROG1' FROM TYPE COBOL STAGE 2 ." };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    StandInHost host;

    @Before
    public void setUp() throws Exception {
        host = new StandInHost(tmp.getRoot());
        // Only COBOL and LOAD are mapped, so JCL, used in the second test, has no data set.
        StandInHost.writeEbcdic(host.file("mapping.json"),
            "[{\"TYPE\":\"COBOL\",\"DSNAME\":\"APP.COBOL\"},{\"TYPE\":\"LOAD\",\"DSNAME\":\"APP.LOAD\"}]");
    }

    @Test
    public void writesOneContainerPerDataSetFromAnSclFileOrDataSet() throws Exception {
        StandInHost.writeEbcdic(host.file("move.scl"), String.join("\n", SCL) + "\n");
        // Each line is padded or cut to exactly 80 characters and appended without a line end,
        // which gives fixed-length records. For example, the %-67s line is 72 characters long, so
        // LONG ends in column 72 and is followed by 8 blanks.
        StringBuilder records = new StringBuilder();
        for (String line : SCL) {
            records.append(String.format("%-80.80s", line));
        }
        StandInHost.writeEbcdic(host.dataset("APP.SCL"), records.toString());

        // The same content is run once from the file and once from the data set. The data set is
        // named app.scl in lowercase although it was created as APP.SCL, and both runs must give
        // the same shiplist.
        for (String[] source : new String[][] { { "-f", "move.scl" }, { "-d", "app.scl" } }) {
            StandInHost.Result result = host.run(ShiplistGenerator.class.getName(), source[0], source[1], "-m",
                "mapping.json", "-o", "shiplist.xml");
            assertEquals(result.toString(), 0, result.exitCode);
            Document shiplist = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new FileInputStream(host.file("shiplist.xml")));
            // Two containers result. COBOL holds PROG1 and PROG2, and LOAD holds LONGNAME, the
            // quoted name joined across two lines. PROG1 counts once although it is moved twice,
            // COMMENTED is absent, and TYPE BAD past column 72 does not replace COBOL.
            assertEquals(2, StandInHost.count(shiplist, "/manifest[@type='MANIFEST_LIST']/container[@type='PDS']"));
            assertEquals(2, StandInHost.count(shiplist, "/manifest/container[@name='APP.COBOL']/resource[@type='PDSMember']"));
            assertEquals(1, StandInHost.count(shiplist, "/manifest/container[@name='APP.COBOL']/resource[@name='PROG1']"));
            assertEquals(1, StandInHost.count(shiplist, "/manifest/container[@name='APP.COBOL']/resource[@name='PROG2']"));
            assertEquals(1, StandInHost.count(shiplist, "/manifest/container[@name='APP.LOAD']/resource[@name='LONGNAME']"));
        }
    }

    @Test
    public void aTypeMissingFromTheMappingOrAnotherVendorEndsTheRun() throws Exception {
        StandInHost.writeEbcdic(host.file("move.scl"), "MOVE ELEMENT 'JOB1' FROM TYPE JCL STAGE 1 .\n");
        // The run stops on the first element type that has no mapping entry and names both the
        // type and the input file.
        StandInHost.Result result = host.run(ShiplistGenerator.class.getName(), "-f", "move.scl", "-m", "mapping.json");
        assertEquals(8, result.exitCode);
        assertTrue(result.output, result.output.contains("Does not find type JCL in move.scl"));

        // With another vendor named, the tool refuses before writing anything, so no shiplist.xml
        // is left in the host directory.
        host.installedProperties("vendor.name=other\n");
        result = host.run(ShiplistGenerator.class.getName(), "-f", "move.scl", "-m", "mapping.json");
        assertEquals(8, result.exitCode);
        assertTrue(result.output, result.output.contains("conversion tool is not available"));
        assertTrue(!new File(host.dir, "shiplist.xml").exists());
    }
}
