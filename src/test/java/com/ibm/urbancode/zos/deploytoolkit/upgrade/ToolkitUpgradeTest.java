/*
 * Tests the toolkit config upgrade. One test runs packageTools upgradeconfig on a host that holds
 * 6.2.3-era config. It checks the migrated agent properties, the repository symlink, the tokens
 * replaced in files unpacked from native/zostoolkit.zip and the executable bits, then runs the
 * upgrade again and expects nothing to change. Other tests call ProfileUpgrade, ToolkitUpgrader
 * and ISPFGatewayConfigUpgrade directly, and check that a version mismatch between data sets and
 * binaries stops other commands unless an environment variable allows it.
 */
package com.ibm.urbancode.zos.deploytoolkit.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.urbancode.zos.deploytoolkit.StandInHost;
import com.ibm.urbancode.zos.deploytoolkit.ToolkitConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolkitUpgradeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void upgradeconfigRunsThe624And625StepsOnce() throws Exception {
        StandInHost host = new StandInHost(tmp.getRoot());
        // The config at 6.2.3 is behind the binaries at 6.2.5, so upgrade steps are due; the data
        // sets match the binaries.
        host.setVersions("6.2.3", "6.2.5", "6.2.5");
        File agent = host.agent;
        // Removes the empty repository folder the host created, so the upgrade can put a symbolic
        // link there.
        new File(agent, "var/repository").delete();
        new File(agent, "var/log").mkdirs();
        new File(agent, "native").mkdirs();
        File oldRepository = tmp.newFolder("oldrepo");
        // The old properties name a profile data set through mvs.profile; that member holds the
        // server URL and an access token.
        StandInHost.writeEbcdic(new File(agent, "conf/toolkit/installed.properties"), "mvs.profile=OLD.PROFILE\n"
            + "ucd.repository.type=HFS\nrepository.dir=" + oldRepository + "\ndeploy.dir=" + tmp.newFolder("olddeploy")
            + "\nispf.log.dir=" + tmp.newFolder("oldispf") + "\n");
        StandInHost.writeEbcdic(host.dataset("OLD.PROFILE"), "ucd.server.url=http://127.0.0.1:9\nucd.server.accesstoken=tok123\n");
        // The entries are EBCDIC text holding the @HLQ@, @AGENT_HOME@ and @AGENT_BIN_HOME@ tokens
        // the upgrade is expected to replace.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(agent, "native/zostoolkit.zip")))) {
            add(zip, "conf/toolkit/ISPF.conf", "sysproc=ISP.SISPCLIB,@HLQ@.SBUZEXEC\nCGI_ISPHOME=@AGENT_HOME@\n");
            add(zip, "conf/toolkit/ISPZXENV", "CGI_ISPWORK=@AGENT_HOME@/var/log/ispf\n");
            add(zip, "bin/buztool.sh", "#!/bin/sh\nBIN=@AGENT_BIN_HOME@\n");
            add(zip, "zossamples/jcl/BUZEXPD", "//JOB HLQ=@HLQ@\n");
        }

        StandInHost.Result result = host.packageTools("upgradeconfig");
        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.output, result.output.contains("Toolkit config upgraded to (6.2.5,1)"));
        String installed = StandInHost.read(new File(agent, "conf/agent/installed.properties"));
        // The colons appear as \: because the file is written in Properties format; the URL comes
        // from the profile data set, and repository.type is HFS.
        assertTrue(installed, installed.contains("server.url=http\\://127.0.0.1\\:9") && installed.contains("repository.type=HFS"));
        assertFalse(installed, installed.contains("tok123"));
        assertEquals(oldRepository.toPath(), Files.readSymbolicLink(new File(agent, "var/repository").toPath()));
        // run sets AGENT_HOME and AGENT_BIN_HOME to the same path, so both tokens expand to this
        // root, and @HLQ@ becomes BUZ, the mvs.hlq value.
        String root = agent.getPath().replaceAll("/$", "");
        assertEquals("sysproc=ISP.SISPCLIB,BUZ.SBUZEXEC\nCGI_ISPHOME=" + root + "\n",
            StandInHost.readEbcdic(new File(agent, "conf/toolkit/ISPF.conf")));
        assertEquals("#!/bin/sh\nBIN=" + root + "\n", StandInHost.readEbcdic(new File(agent, "bin/buztool.sh")));
        assertEquals("//JOB HLQ=BUZ\n", StandInHost.readEbcdic(new File(agent, "zossamples/jcl/BUZEXPD")));
        assertTrue(new File(agent, "bin/buztool.sh").canExecute() && new File(agent, "conf/toolkit/ISPZXENV").canExecute());
        assertTrue(StandInHost.readEbcdic(new File(agent, "bin/set_env")).contains("setenv-zos.sh"));
        assertFalse(new File(agent, "conf/toolkit/installed.properties").exists());
        assertTrue(StandInHost.readEbcdic(new File(agent, "conf/toolkit/installed.version")).contains("installed.version=6.2.5"));

        // The file's modification time and the missing "Upgrading toolkit config" line show that
        // the second run skips the steps already done.
        long modified = new File(agent, "conf/toolkit/ISPF.conf").lastModified();
        result = host.packageTools("upgradeconfig");
        assertEquals(result.toString(), 0, result.exitCode);
        assertFalse(result.output, result.output.contains("Upgrading toolkit config"));
        assertEquals(modified, new File(agent, "conf/toolkit/ISPF.conf").lastModified());
    }

    @Test
    public void anOldInstalledPropertiesWithoutOldDirectoriesIsStillMigrated() throws Exception {
        // The agent home is given with a trailing separator. None of the old repository, deploy or
        // log folders exist, yet repository.type=HFS must still be written.
        String agent = tmp.getRoot() + File.separator;
        StandInHost.writeEbcdic(new File(agent, "conf/toolkit/installed.properties"), "server.url=http://127.0.0.1:9\n");
        new File(agent, "conf/agent").mkdirs();
        ToolkitConfig config = new ToolkitConfig();
        config.agentHome = agent;
        new ProfileUpgrade().upgrade(config);
        String installed = StandInHost.read(new File(agent, "conf/agent/installed.properties"));
        assertTrue(installed, installed.contains("server.url=http\\://127.0.0.1\\:9") && installed.contains("repository.type=HFS"));
    }

    @Test
    public void otherCommandsStopWhenDataSetsAndBinariesDifferInVersionUnlessAllowed() throws Exception {
        StandInHost host = new StandInHost(tmp.getRoot());
        // The data sets at 6.2.4 differ from the binaries at 6.2.5, so createzosversion2 is
        // expected to stop with exit code 8.
        host.setVersions("6.2.5", "6.2.5", "6.2.4");
        StandInHost.writeEbcdic(host.file("shiplist.xml"), "<manifest type=\"MANIFEST_SHIPLIST\"></manifest>");
        StandInHost.Result result = host.packageTools("createzosversion2", "-c", "DEMO", "-s", "shiplist.xml");
        assertEquals(result.toString(), 8, result.exitCode);
        assertTrue(result.output, result.output.contains("Invalid version."));

        // Only the variable's presence is needed; an empty value is enough to let the command go
        // past the version check.
        host.environment.put("BUZ_ALLOW_VERSION_DIFFERENCE", "");
        result = host.packageTools("createzosversion2", "-c", "DEMO", "-s", "shiplist.xml");
        assertFalse(result.output, result.output.contains("Invalid version."));
    }

    @Test
    public void stepsRunInVersionOrderUpToTheBinaryVersion() throws Exception {
        String agent = tmp.getRoot() + File.separator;
        StandInHost.write(new File(agent, "conf/installed.version"), "installed.version=7.3.0\n");
        StandInHost.writeEbcdic(new File(agent, "conf/toolkit/installed.version"), "installed.version=6.2.5\ninstalled.build=1\n");
        StandInHost.writeEbcdic(new File(agent, "conf/toolkit/binary.version"), "installed.version=6.2.10\ninstalled.build=2\n");
        // ZOS_DATASETS must be set in the test's own environment; if it is not, getenv returns
        // null and new File throws.
        new File(System.getenv("ZOS_DATASETS")).mkdirs();
        ToolkitConfig config = new ToolkitConfig();
        config.version.readVersionProperties(agent, agent, "BUZ");
        ToolkitUpgrader upgrader = new ToolkitUpgrader(config);
        final List<String> ran = new ArrayList<String>();
        // The steps are added out of order. With the config at 6.2.5 and the binaries at 6.2.10,
        // only 6.2.6, 6.2.9 and 6.2.10 are due: 6.2.5 is already done, and 6.2.11 and 6.3 are
        // beyond the binaries. 6.2.10 runs after 6.2.9, so the versions are compared by number,
        // not as text.
        for (final String version : new String[] { "6.2.10", "6.3", "6.2.5", "6.2.9", "6.2.11", "6.2.6" }) {
            upgrader.addUpgrade(version, c -> ran.add(version));
        }
        upgrader.upgrade();
        assertEquals("[6.2.6, 6.2.9, 6.2.10]", ran.toString());
        assertEquals("6.2.10", config.version.getVersion());
    }

    @Test
    public void concatenationsPointAtTheToolkitDataSets() {
        ISPFGatewayConfigUpgrade upgrade = new ISPFGatewayConfigUpgrade();
        // Entries are trimmed and upper-cased, and the one ending in the given last qualifier has
        // its prefix replaced by the HLQ, so old.hlq.sbuzmenu becomes BUZ.SBUZMENU; a line without
        // = or with nothing after it comes back unchanged.
        assertEquals("ispmlib=ISP.SISPMENU,BUZ.SBUZMENU,SYS1.X",
            upgrade.updateConcatenations("ispmlib= isp.sispmenu , old.hlq.sbuzmenu,sys1.x", "buz", "SBUZMENU"));
        assertEquals("sysproc", upgrade.updateConcatenations("sysproc", "BUZ", "SBUZEXEC"));
        assertEquals("sysproc=", upgrade.updateConcatenations("sysproc=", "BUZ", "SBUZEXEC"));
    }

    private static void add(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        // Entries are written in EBCDIC, as the files are expected to look once unpacked on the
        // agent.
        zip.write(text.getBytes(StandInHost.EBCDIC));
        zip.closeEntry();
    }
}
