/*
 * Drives the PackageTools commands end to end through StandInHost. setUp fills the host with data
 * sets, load module attributes, USS files and the SHIPLIST below, and starts the server that
 * versions are uploaded to; tearDown stops it. Tests read the results from the server's versions
 * directory, the agent repository or the external repository folders, together with the tool's
 * exit code and output. They cover both package formats, USS-only and generic-only shiplists,
 * NOLOAD properties, external repositories and the message each failure ends with.
 */
package com.ibm.urbancode.zos.deploytoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * PackageTools createzosversion2 / createzosversion on the stand-in host, against the stand-in
 * deploy server.
 */
public class PackageToolsTest {

    /**
     * The XML declares IBM-1047 and is written with writeEbcdic, and setUp replaces ROOT with the
     * USS directory. The shiplist combines several cases: PDS containers with named and wildcard
     * members, a sequential data set, directories with pattern resources, and a GENERIC container.
     * It also has inputs at container and resource level, and deletions of both a directory file
     * and a PDS member.
     */
    static final String SHIPLIST = "<?xml version=\"1.0\" encoding=\"IBM-1047\"?>\n"
        + "<manifest type=\"MANIFEST_SHIPLIST\">\n"
        + "  <property name=\"release\" value=\"R1\"/>\n"
        + "  <property name=\"buildUrl\" value=\"http://ci.example/build/7\"/>\n"
        + "  <container name=\"APP.COBOL\" type=\"PDS\" deployType=\"CBL\">\n"
        + "    <inputs url=\"http://scm.example/app\"><input name=\"src/app.cbl\"/></inputs>\n"
        + "    <resource name=\"PROG1\" type=\"PDSMember\">\n"
        + "      <inputs url=\"http://scm.example/app\"><input name=\"src/PROG1.cpy\"/></inputs>\n"
        + "    </resource>\n"
        + "    <resource name=\"UTIL$*\" type=\"PDSMember\"/>\n"
        + "  </container>\n"
        + "  <container name=\"APP.LOAD\" type=\"PDS\" deployType=\"LOAD\">\n"
        + "    <resource name=\"*\" type=\"PDSMember\"/>\n"
        + "  </container>\n"
        + "  <container name=\"APP.PARM\" type=\"sequential\" deployType=\"PARM\"/>\n"
        + "  <container name=\"bin\" type=\"directory\" rootDir=\"ROOT\">\n"
        + "    <resource name=\"*.sh\" deployType=\"SHX\"><property name=\"mode\" value=\"755\"/></resource>\n"
        + "    <resource name=\"README\"/>\n"
        + "  </container>\n"
        + "  <container name=\"conf\" type=\"directory\" rootDir=\"ROOT\">\n"
        + "    <resource name=\"app.properties\"/>\n"
        + "  </container>\n"
        + "  <container name=\"docs\" type=\"GENERIC\" deployType=\"DOC\">\n"
        + "    <resource name=\"guide.txt\"/>\n"
        + "  </container>\n"
        + "  <deleted>\n"
        + "    <container name=\"old\" type=\"directory\" rootDir=\"ROOT\"><resource name=\"gone.txt\"/></container>\n"
        + "    <container name=\"APP.COBOL\" type=\"PDS\"><resource name=\"OLDPROG\"/></container>\n"
        + "  </deleted>\n"
        + "</manifest>\n";

    /**
     * Each PDS is a folder entry followed by its members, the sequential data set is one entry,
     * and USS files sit under HFS/ by container. UTIL$* matched only UTIL$1, the LOAD wildcard
     * matched both modules, and *.sh matched run.sh and stop.sh. docs and the deleted entries add
     * no files.
     */
    static final List<String> PACKAGE_ENTRIES = Arrays.asList("APP.COBOL/", "APP.COBOL/PROG1", "APP.COBOL/UTIL$1",
        "APP.LOAD/", "APP.LOAD/PROG1", "APP.LOAD/PROG2", "APP.PARM", "HFS/bin/README", "HFS/bin/run.sh", "HFS/bin/stop.sh",
        "HFS/conf/app.properties");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    StandInHost host;

    @Before
    public void setUp() throws Exception {
        host = new StandInHost(tmp.getRoot());
        // Every test calls packageTools against this server, so it must be running first. tearDown
        // runs after a failed test too.
        host.startServer();
        StandInHost.writeEbcdic(host.dataset("APP.COBOL/PROG1"), "PROGRAM-ID. PROG1.\n");
        StandInHost.writeEbcdic(host.dataset("APP.COBOL/UTIL$1"), "PROGRAM-ID. UTIL$1.\n");
        StandInHost.write(host.dataset("APP.LOAD/PROG1"), "load module one");
        StandInHost.write(host.dataset("APP.LOAD/PROG2"), "load module two");
        // These attributes describe APP.LOAD as a PDSE with record format U. The manifest later
        // reports this as SYS.id.RECFM U, with bound-module properties on each member.
        StandInHost.write(host.dataset("APP.LOAD.attrs"), "recfm=U\nlrecl=0\nblksize=32760\ndsntype=PDSE\n");
        // The sequential data set is a single 80-character record.
        StandInHost.writeEbcdic(host.dataset("APP.PARM"), String.format("%-80s", "PARM=1"));
        StandInHost.write(host.file("uss/bin/run.sh"), "echo run\n");
        StandInHost.write(host.file("uss/bin/stop.sh"), "echo stop\n");
        StandInHost.write(host.file("uss/bin/README"), "bin\n");
        StandInHost.write(host.file("uss/conf/app.properties"), "a=1\n");
        // ROOT becomes the absolute USS directory, so the directory containers find their files
        // there.
        StandInHost.writeEbcdic(host.file("shiplist.xml"), SHIPLIST.replace("ROOT", host.file("uss").getPath()));
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    @Test
    public void createsVersionFromDataSetsUssFilesGenericResourcesAndInputs() throws Exception {
        // -o names a properties file that receives the new version's name and id.
        StandInHost.Result result = host.packageTools("createzosversion2", "-c", "DEMO", "-s", "shiplist.xml", "-v",
            "1.0", "-o", "out.properties");
        assertEquals(result.toString(), 0, result.exitCode);

        File version = new File(host.server, "versions/DEMO/1.0");
        assertEquals("true", StandInHost.load(new File(version, "version.properties")).getProperty("importFinished"));
        assertEquals(PACKAGE_ENTRIES,
            StandInHost.tarEntries(new File(version, "files/package.zip")));

        Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(version, "manifest.xml"));
        assertEquals(1, StandInHost.count(manifest, "//container[@name='APP.COBOL']/resource[@name='PROG1']/property[@name='SYS.id.HashValue']"));
        // A member found through a wildcard gets a timestamp and a lastModifiedUserid property
        // just as a named one does.
        assertEquals(1, StandInHost.count(manifest, "//container[@name='APP.COBOL']/resource[@name='UTIL$1' and @lastModifiedTimestamp]/property[@name='lastModifiedUserid']"));
        // The count is two: the RECFM property sits on the container, and each of the two load
        // members carries SYS.id.ModuleBound under it.
        assertEquals(2, StandInHost.count(manifest, "//container[@name='APP.LOAD']/property[@name='SYS.id.RECFM' and @value='U']/../resource/property[@name='SYS.id.ModuleBound']"));
        assertEquals(1, StandInHost.count(manifest, "//container[@name='APP.PARM']/property[@name='SYS.id.LIBTYPE' and @value='sequential']"));
        // USS resources keep the directory container of the shiplist and come out with type file
        // and a lastModifiedTimestamp.
        assertEquals(1, StandInHost.count(manifest, "/manifest/container[@name='bin' and @type='directory']/resource[@name='run.sh' and @type='file' and @lastModifiedTimestamp]"));
        // USS files carry the deployType and properties of the shiplist resource that matched them
        assertEquals(2, StandInHost.count(manifest, "//container[@name='bin']/resource[@deployType='SHX']/property[@name='mode' and @value='755']"));
        // README matched a resource with neither deployType nor properties, so the manifest gives
        // it neither.
        assertEquals(1, StandInHost.count(manifest, "//container[@name='bin']/resource[@name='README' and not(@deployType) and not(property)]"));
        assertEquals(1, StandInHost.count(manifest, "/manifest/container[@name='conf']/resource[@name='app.properties']"));
        assertEquals(1, StandInHost.count(manifest, "/manifest/container[@name='docs' and @type='GENERIC']/resource[@name='guide.txt']"));
        assertEquals(1, StandInHost.count(manifest, "/manifest/deleted/container[@name='old']/resource[@name='gone.txt']"));
        assertEquals(1, StandInHost.count(manifest, "/manifest/deleted/container[@name='APP.COBOL']/resource[@name='OLDPROG']"));
        // each inputs block once, where the shiplist had it
        assertEquals(2, StandInHost.count(manifest, "//inputs"));
        // The container-level inputs stay on APP.COBOL, and the resource-level inputs stay on
        // PROG1.
        assertEquals(1, StandInHost.count(manifest, "/manifest/container[@name='APP.COBOL']/inputs/input[@name='src/app.cbl']"));
        assertEquals(1, StandInHost.count(manifest, "//resource[@name='PROG1']/inputs/input[@name='src/PROG1.cpy']"));

        // Top-level shiplist properties become version properties, but buildUrl is stored among
        // the links.
        assertEquals("R1", StandInHost.load(new File(version, "properties.properties")).getProperty("release"));
        assertEquals("http://ci.example/build/7", StandInHost.load(new File(version, "links.properties")).getProperty("buildUrl"));
        java.util.Properties output = StandInHost.load(host.file("out.properties"));
        assertEquals("1.0", output.getProperty("version.name"));
        // The id written to the -o file must equal the one in the server's version.properties.
        assertEquals(StandInHost.load(new File(version, "version.properties")).getProperty("id"), output.getProperty("version.id"));
        // the plain token in installed.properties is stored encrypted
        assertFalse(StandInHost.read(new File(host.agent, "conf/agent/installed.properties")).contains(StandInHost.TOKEN));
    }

    @Test
    public void originalPackageFormatPackagesDataSetsThroughTheIspfGateway() throws Exception {
        // No -o is given here. The original format must still produce the same tar entries as
        // createzosversion2.
        StandInHost.Result result = host.packageTools("createzosversion", "-c", "DEMO", "-s", "shiplist.xml", "-v", "1.0");
        assertEquals(result.toString(), 0, result.exitCode);
        File version = new File(host.server, "versions/DEMO/1.0");
        assertEquals(PACKAGE_ENTRIES,
            StandInHost.tarEntries(new File(version, "files/package.zip")));
        Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(version, "manifest.xml"));
        // In this format every APP.COBOL member gets a hash and every load module a ModuleSize.
        // Deleted containers are checked by name only.
        assertEquals(2, StandInHost.count(manifest, "//container[@name='APP.COBOL']/resource/property[@name='SYS.id.HashValue']"));
        assertEquals(2, StandInHost.count(manifest, "//container[@name='APP.LOAD']/resource/property[@name='SYS.id.ModuleSize']"));
        assertEquals(1, StandInHost.count(manifest, "/manifest/deleted/container[@name='old']"));
        assertEquals(1, StandInHost.count(manifest, "/manifest/deleted/container[@name='APP.COBOL']"));

        // NONE* matches no member of APP.COBOL.
        StandInHost.writeEbcdic(host.file("shiplist.xml"), SHIPLIST.replace("UTIL$*", "NONE*"));
        result = host.packageTools("createzosversion", "-c", "DEMO", "-s", "shiplist.xml", "-v", "2.0");
        // The original command only reports the packaging step's return code 8 in its output; its
        // exit code is not checked here.
        assertTrue(result.output, result.output.contains("Creating package returns a non-zero code:8"));
        result = host.packageTools("createzosversion2", "-c", "DEMO", "-s", "shiplist.xml", "-v", "2.0");
        // createzosversion2 exits with 8 and names the pattern, and no 2.0 version reaches the
        // server.
        assertEquals(result.toString(), 8, result.exitCode);
        assertTrue(result.output, result.output.contains("NONE* didnt match"));
        assertFalse(new File(host.server, "versions/DEMO/2.0").exists());

        // -zpv v1 keeps the original format, and a gateway that cannot be started fails the run
        StandInHost.writeEbcdic(host.file("shiplist.xml"), SHIPLIST.replace("ROOT", host.file("uss").getPath()));
        // Deleting startispf.sh makes the gateway start fail. assertTrue confirms the script
        // existed before.
        assertTrue(new File(host.agent, "bin/startispf.sh").delete());
        result = host.packageTools("createzosversion", "-c", "DEMO", "-s", "shiplist.xml", "-v", "3.0", "-zpv", "v1");
        // The failure yields ERR_REC and leaves no 3.0 version on the server.
        assertEquals(result.toString(), PackageTools.ERR_REC, result.exitCode);
        assertFalse(new File(host.server, "versions/DEMO/3.0").exists());
    }

    @Test
    public void ussFilesAloneAndGenericResourcesAlone() throws Exception {
        String root = host.file("uss").getPath();
        // Only a directory container and a deleted directory container, with no data sets.
        StandInHost.writeEbcdic(host.file("uss.xml"), "<manifest type=\"MANIFEST_SHIPLIST\">"
            + "<container name=\"bin\" type=\"directory\" rootDir=\"" + root + "\"><resource name=\"*.sh\"/></container>"
            + "<deleted><container name=\"old\" type=\"directory\" rootDir=\"" + root + "\"><resource name=\"x\"/></container>"
            + "</deleted></manifest>");
        // With repository.type HFS, the package stays in the agent's var/repository directory. The
        // server version gets a manifest but no files directory.
        host.installedProperties("repository.type=HFS\n");
        // stop.sh is given a modification time one second after the epoch, older than the -st
        // start time, so only run.sh is packaged.
        host.file("uss/bin/stop.sh").setLastModified(1000L);
        StandInHost.Result result = host.packageTools("createzosversion", "-c", "DEMO", "-s", "uss.xml", "-v", "1.0",
            "-st", "20200101-000000");
        assertEquals(result.toString(), 0, result.exitCode);
        File version = new File(host.agent, "var/repository/DEMO/1.0");
        assertEquals(Arrays.asList("HFS/bin/run.sh"), StandInHost.tarEntries(new File(version, "package.zip")));
        Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(host.server, "versions/DEMO/1.0/manifest.xml"));
        // The original command still writes a manifest typed MANIFEST_LIST with version v2_0 and a
        // timeZone.
        assertEquals(1, StandInHost.count(manifest, "/manifest[@type='MANIFEST_LIST' and @version='v2_0' and @timeZone]"));
        assertEquals(1, StandInHost.count(manifest, "/manifest/container[@name='bin']/resource"));
        assertEquals(1, StandInHost.count(manifest, "/manifest/deleted/container[@name='old']/resource[@name='x']"));
        assertFalse(new File(host.server, "versions/DEMO/1.0/files").exists());

        StandInHost.writeEbcdic(host.file("generic.xml"), "<manifest type=\"MANIFEST_SHIPLIST\">"
            + "<container name=\"docs\" type=\"GENERIC\"><resource name=\"guide.txt\"/></container></manifest>");
        // A shiplist with only a GENERIC container succeeds as well.
        result = host.packageTools("createzosversion2", "-c", "DEMO", "-s", "generic.xml", "-v", "2.0");
        assertEquals(result.toString(), 0, result.exitCode);
        manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(host.server, "versions/DEMO/2.0/manifest.xml"));
        assertEquals(1, StandInHost.count(manifest, "/manifest/container[@name='docs' and @type='GENERIC']/resource[@name='guide.txt']"));
    }

    @Test
    public void noLoadPropertiesAreWrittenIntoTheirOwnLoadModules() throws Exception {
        // XMOD1 exists to be matched by the X* pattern.
        StandInHost.write(host.dataset("APP.LOAD/XMOD1"), "load module three");
        StandInHost.writeEbcdic(host.file("noload.xml"), "<manifest type=\"MANIFEST_SHIPLIST\">\n"
            + "<container name=\"APP.LOAD\" type=\"PDS\" deployType=\"LOAD\">\n"
            + "<resource name=\"PROG1\"/>\n"
            + "<resource name=\"PROG2\"><property name=\"NOLOAD.OWNER\" value=\"TEAM-A\"/></resource>\n"
            + "<resource name=\"X*\"><property name=\"NOLOAD.LEVEL\" value=\"3\"/></resource>\n"
            + "</container>\n"
            + "<container name=\"APP.COBOL\" type=\"PDS\" deployType=\"CBL\">\n"
            + "<resource name=\"PROG1\"><property name=\"NOLOAD.OWNER\" value=\"TEAM-B\"/></resource>\n"
            + "</container>\n</manifest>\n");
        // The -prop file sets NOLOAD.DATA to TRUE, and the run gives no -v.
        StandInHost.writeEbcdic(host.file("buztool.properties"), "NOLOAD.DATA=TRUE\n");
        StandInHost.Result result = host.packageTools("createzosversion2", "-c", "DEMO", "-s", "noload.xml", "-prop",
            "buztool.properties");
        assertEquals(result.toString(), 0, result.exitCode);
        File metadata = host.dataset("APP.LOAD.metadata");
        // PROG1 has no NOLOAD property, so no file is written for it. Names lose their NOLOAD.
        // prefix. APP.COBOL gets no metadata even though its member has a NOLOAD property.
        assertFalse(new File(metadata, "PROG1.properties").exists());
        assertEquals("TEAM-A", StandInHost.load(new File(metadata, "PROG2.properties")).getProperty("OWNER"));
        assertEquals("3", StandInHost.load(new File(metadata, "XMOD1.properties")).getProperty("LEVEL"));
        assertFalse(host.dataset("APP.COBOL.metadata").exists());

        StandInHost.writeEbcdic(host.file("noload.xml"), "<manifest type=\"MANIFEST_SHIPLIST\">\n"
            + "<container name=\"APP.LOAD\" type=\"PDS\" deployType=\"LOAD\">\n"
            + "<resource name=\"PROG1\"><property name=\"NOLOAD.9BAD\" value=\"1\"/></resource>\n"
            + "</container>\n</manifest>\n");
        // A name that starts with a digit after the prefix, 9BAD, is rejected with a non-zero exit
        // and a message about the NOLOAD property name.
        result = host.packageTools("createzosversion2", "-c", "DEMO", "-s", "noload.xml", "-prop", "buztool.properties");
        assertTrue(result.toString(), result.exitCode != 0 && result.output.contains("NOLOAD property name"));
    }

    @Test
    public void versionZipGoesToTheExternalRepositoryWithItsSecretStoredEncrypted() throws Exception {
        // The password and the server token are written in plain text. Each run must rewrite the
        // file so the token no longer appears in it.
        String artifactory = "EXTREPO.REPOSITORY_TYPE=artifactory\nEXTREPO.URL=http://127.0.0.1:" + host.port
            + "/artifactory\nEXTREPO.REPOSITORY=zos-local\nEXTREPO.USERNAME=deployer\nEXTREPO.PASSWORD="
            + StandInHost.TOKEN + "\nSERVER.TOKEN=" + StandInHost.TOKEN + "\n";
        StandInHost.writeEbcdic(host.file("artifactory.properties"), artifactory);
        // Two versions go in a row to the same repository, each stored as the version name plus
        // .zip at the repository root.
        for (String version : new String[] { "1.0", "1.1" }) {
            StandInHost.Result result = host.packageTools("createzosversion2", "-c", "DEMO", "-s", "shiplist.xml",
                "-v", version, "-prop", "artifactory.properties");
            assertEquals(result.toString(), 0, result.exitCode);
            assertFalse(StandInHost.readEbcdic(host.file("artifactory.properties")).contains(StandInHost.TOKEN));
            assertEquals(VERSION_ZIP_ENTRIES, zipEntries(new File(host.server, "artifactory/zos-local/" + version + ".zip")));
            // The server records the zip's download address in the version's extRepoURL property.
            assertEquals("http://127.0.0.1:" + host.port + "/artifactory/zos-local/" + version + ".zip",
                StandInHost.load(new File(host.server, "versions/DEMO/" + version + "/properties.properties")).getProperty("extRepoURL"));
        }

        // The nexus type adds a raw directory to the upload path.
        StandInHost.writeEbcdic(host.file("nexus.properties"), "EXTREPO.REPOSITORY_TYPE=nexus\nEXTREPO.URL=http://127.0.0.1:"
            + host.port + "/nexus\nEXTREPO.REPOSITORY=raw-hosted\nEXTREPO.RAWDIRECTORY=zos\nEXTREPO.USERNAME=deployer\n"
            + "EXTREPO.PASSWORD=" + StandInHost.TOKEN + "\n");
        StandInHost.Result result = host.packageTools("createzosversion2", "-c", "DEMO", "-s", "shiplist.xml", "-v",
            "2.0", "-prop", "nexus.properties");
        assertEquals(result.toString(), 0, result.exitCode);
        assertEquals(VERSION_ZIP_ENTRIES, zipEntries(new File(host.server, "nexus/raw-hosted/zos/2.0.zip")));
        // The recorded address has a repository segment before the repository name, which the
        // upload path on disk does not.
        assertEquals("http://127.0.0.1:" + host.port + "/nexus/repository/raw-hosted/zos/2.0.zip",
            StandInHost.load(new File(host.server, "versions/DEMO/2.0/properties.properties")).getProperty("extRepoURL"));
    }

    /**
     * The data-holding entries of every version zip: the package and its manifest.
     */
    static final List<String> VERSION_ZIP_ENTRIES = Arrays.asList("package.zip", "packageManifest.xml");

    /** The names of the entries of a zip that hold data. */
    private static List<String> zipEntries(File zip) throws Exception {
        List<String> names = new ArrayList<String>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                // Entries of size zero, such as directory entries, are left out.
                if (entry.getSize() > 0) {
                    names.add(entry.getName());
                }
            }
        }
        return names;
    }

    @Test
    public void errorPathsEndWithTheirMessages() throws Exception {
        // Each failing call must exit with ERR_REC and print its message. The order matters,
        // because 1.0 is created in between and the server is stopped last.
        assertFails("Component 'NOPE' not found", "createzosversion2", "-c", "NOPE", "-s", "shiplist.xml");
        assertEquals(0, host.packageTools("createzosversion2", "-c", "DEMO", "-s", "shiplist.xml", "-v", "1.0").exitCode);
        assertFails("Version 1.0 already exists", "createzosversion2", "-c", "DEMO", "-s", "shiplist.xml", "-v", "1.0");
        // -to passes a token the server rejects.
        assertFails("Server authentication failed", "createzosversion2", "-c", "DEMO", "-s", "shiplist.xml", "-to", "wrong");
        assertFails("Ship list file does not exist", "createzosversion2", "-c", "DEMO", "-s", "missing.xml");
        StandInHost.writeEbcdic(host.file("empty.xml"), "<manifest type=\"MANIFEST_SHIPLIST\"></manifest>\n");
        StandInHost.Result empty = host.packageTools("createzosversion2", "-c", "DEMO", "-s", "empty.xml");
        // An empty shiplist must fail, but its exit code is only required to be non-zero.
        assertTrue(empty.toString(), empty.exitCode != 0 && empty.output.contains("Shiplist content can't be empty"));
        host.stopServer();
        // With the server stopped, the run fails when it tries to reach it.
        assertFails("Server can't be accessed", "createzosversion2", "-c", "DEMO", "-s", "shiplist.xml");
    }

    private void assertFails(String message, String... args) throws Exception {
        StandInHost.Result result = host.packageTools(args);
        assertEquals(result.toString(), PackageTools.ERR_REC, result.exitCode);
        assertTrue(result.toString(), result.output.contains(message));
    }
}
