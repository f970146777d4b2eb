/*
 * Lays out and drives a per-test host in one folder. The constructor creates the datasets, agent
 * and server folders and writes the agent properties, the version files and a DEMO component. run
 * starts a toolkit program through stubs/bin/zos-java in that folder, with environment variables
 * pointing at those folders, and returns the exit code with stdout and stderr combined.
 * startServer starts a server process from the stubs jar, reads its port from its first output
 * line and rewrites installed.properties to point at it, and stopServer ends that process. Static
 * helpers read and write UTF-8 and IBM-1047 files, count XPath matches, load properties and list
 * tar entries.
 */
package com.ibm.urbancode.zos.deploytoolkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.w3c.dom.Document;

/**
 * A stand-in host for one test, laid out as the README describes: data sets, an agent home and the
 * stand-in deploy server's data folder, in a temporary folder. Programs run through stubs/bin/zos-java.
 */
public class StandInHost {
    /**
     * The server is started with this token, and installed.properties carries the same one, so
     * programs can authenticate to it.
     */
    public static final String TOKEN = "secret-token";
    public static final Charset EBCDIC = Charset.forName("IBM1047");
    /**
     * Stub paths are resolved against the working directory, so the tests must run from the
     * project's top folder.
     */
    private static final File TOP = new File(System.getProperty("user.dir"));

    public final File dir;
    public final File datasets;
    public final File agent;
    public final File server;
    /**
     * Until startServer runs, server.url is written with port 1.
     */
    public int port = 1;
    /** More environment variables for the programs run. */
    public final Map<String, String> environment = new HashMap<String, String>();
    private Process serverProcess;

    public StandInHost(File dir) throws IOException {
        this.dir = dir;
        datasets = new File(dir, "datasets");
        agent = new File(dir, "agent");
        server = new File(dir, "server");
        new File(agent, "var/repository").mkdirs();
        new File(agent, "bin").mkdirs();
        new File(server, "components").mkdirs();
        // The port is still 1 at this point, so server.url names port 1 until startServer rewrites
        // the file.
        installedProperties("");
        write(new File(agent, "conf/installed.version"), "installed.version=7.3.0\n");
        setVersions("6.2.5", "6.2.5", "6.2.5");
        writeEbcdic(new File(agent, "mvs/dataset.properties"), "mvs.hlq=BUZ\n");
        // Files.copy without options throws if the target exists, so each host needs its own empty
        // folder.
        Files.copy(new File(TOP, "stubs/bin/startispf.sh").toPath(), new File(agent, "bin/startispf.sh").toPath());
        write(new File(server, "components/DEMO"), "ZOS");
    }

    /** The toolkit config, binary and data set versions (conf/toolkit, binary.version, BUZVER). */
    public void setVersions(String config, String binary, String datasets) throws IOException {
        writeEbcdic(new File(agent, "conf/toolkit/installed.version"), "installed.version=" + config + "\ninstalled.build=1\n");
        writeEbcdic(new File(agent, "conf/toolkit/binary.version"), "installed.version=" + binary + "\ninstalled.build=1\n");
        // The data set version is stored as member BUZVER of BUZ.SBUZEXEC, which is a folder under
        // datasets; every version file gets build 1.
        writeEbcdic(dataset("BUZ.SBUZEXEC/BUZVER"), "installed.version=" + datasets + "\ninstalled.build=1\n");
    }

    /**
     * The whole file is rewritten on each call, with the current port; extra is appended as is, so
     * it must supply its own line breaks. The file is written in UTF-8, not EBCDIC.
     */
    public void installedProperties(String extra) throws IOException {
        write(new File(agent, "conf/agent/installed.properties"), "server.url=http://127.0.0.1:" + port
            + "\nserver.token=" + TOKEN + "\nrepository.type=CODESTATION\nmvs.hlq=BUZ\nvendor.name=hcl\n" + extra);
    }

    public File dataset(String name) {
        return new File(datasets, name);
    }

    public File file(String name) {
        return new File(dir, name);
    }

    public void startServer() throws IOException {
        serverProcess = new ProcessBuilder("java", "-cp", new File(TOP, "stubs/target/zos-stubs.jar").getPath(),
            "standin.DeployServer", "0", TOKEN, server.getPath()).redirectErrorStream(true).start();
        StringBuilder line = new StringBuilder();
        // Reads single bytes up to the first newline or end of stream, leaving the rest of the
        // server's output unread.
        for (int c; (c = serverProcess.getInputStream().read()) != '\n' && c != -1;) {
            line.append((char) c);
        }
        port = Integer.parseInt(line.toString().replaceAll(".*127\\.0\\.0\\.1:(\\d+).*", "$1"));
        installedProperties("");
    }

    public void stopServer() {
        // Does nothing when no server was started.
        if (serverProcess != null) {
            serverProcess.destroy();
        }
    }

    /** Runs a toolkit program through stubs/bin/zos-java; the output holds stdout and stderr. */
    public Result run(String mainClass, String... args) throws Exception {
        // The command is zos-java, the class name, then the arguments, so run("X", "-s", "a")
        // builds four entries.
        String[] command = new String[args.length + 2];
        command[0] = new File(TOP, "stubs/bin/zos-java").getPath();
        command[1] = mainClass;
        System.arraycopy(args, 0, command, 2, args.length);
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        pb.environment().put("AGENT_HOME", agent.getPath());
        pb.environment().put("AGENT_BIN_HOME", agent.getPath());
        pb.environment().put("ZOS_DATASETS", datasets.getPath());
        // The extra variables go in last, so they can override the three set above.
        pb.environment().putAll(environment);
        Process process = pb.start();
        // All output is read before waitFor, so a program that writes a lot cannot block on a full
        // pipe; the bytes are decoded as UTF-8.
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    public Result packageTools(String... args) throws Exception {
        return run(PackageTools.class.getName(), args);
    }

    public static class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        @Override
        public String toString() {
            return "exit " + exitCode + ":\n" + output;
        }
    }

    public static void write(File file, String text) throws IOException {
        // The file name must have a parent folder: getParentFile returns null for a bare name, and
        // this line would then throw.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** EBCDIC as z/OS writes it: IBM-1047, lines ending in NL (0x15). */
    public static void writeEbcdic(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(EBCDIC));
    }

    public static String readEbcdic(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), EBCDIC);
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static int count(Document document, String xpath) throws Exception {
        // The expression is wrapped in count(), which XPath returns as a double, and intValue
        // turns it into an int.
        return ((Double) XPathFactory.newInstance().newXPath().evaluate("count(" + xpath + ")", document,
            XPathConstants.NUMBER)).intValue();
    }

    public static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            // Properties.load with a stream reads ISO-8859-1, so this suits the UTF-8 ASCII files,
            // not the EBCDIC ones.
            properties.load(in);
        }
        return properties;
    }

    /** The entry names of a tar, sorted. */
    public static List<String> tarEntries(File tar) throws IOException {
        List<String> names = new ArrayList<String>();
        try (TarInputStream in = new TarInputStream(new FileInputStream(tar))) {
            for (TarEntry entry; (entry = in.getNextEntry()) != null;) {
                names.add(entry.getName());
            }
        }
        // Sorting makes the list independent of the order of entries in the archive.
        Collections.sort(names);
        return names;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until end of stream, which for a process comes when it closes its output.
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
