// Stand-in for the ISPF gateway running the packaging exec BUZPKGZP (the original package format):
// packages the data sets of a pre-processed shiplist into a tar (entries DSN/MEMBER and DSN) and
// writes packageManifest.xml (IBM-1047) into the version folder. Data sets are reached only
// through the com.ibm.jzos and ISPFStatistics stand-ins.
//
// Arguments (positional, some may be empty): BUZPKGZP shiplist versionFolder packageFile NONE NONE
// sinceTimestamp(yyyyMMdd-HHmmss|NONE) FALSE trace sysoutClass unit volser timeZone. Exit code 0,
// or 8 after a message.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.ibm.jzos.CatalogSearch;
import com.ibm.jzos.DSCB;
import com.ibm.jzos.PdsDirectory;
import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;
import com.ibm.teamz.build.ant.jni.ISPFStatistics;

public class IspfPackager {
    private static final String EXEC = "BUZPKGZP";
    private static final int ERR = 8;
    private static final String MANIFEST_FILE = "packageManifest.xml";
    private static final String SHIPLIST_ENCODING = "CP037";
    private static final String MANIFEST_ENCODING = "IBM-1047";

    private final PrintStream out;
    private TimeZone zone;
    private Date since;
    private Document manifest;
    /** Files to stage: tar entry name -> z/OS source name. */
    private final List<String[]> staged = new ArrayList<String[]>();
    /** Top level names given to tar: PDS folders and sequential data sets. */
    private final Set<String> tarNames = new LinkedHashSet<String>();

    IspfPackager(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        // On z/OS the exec's console output is EBCDIC, and the caller reads it in its default
        // charset: print in the default charset whatever System.out was set up with.
        String cs = Charset.defaultCharset().name();
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, cs);
        int rc;
        try {
            rc = new IspfPackager(out).run(args);
        } catch (Stop e) {
            out.println(EXEC + " ERROR: " + e.getMessage());
            rc = ERR;
        } catch (Exception e) {
            out.println(EXEC + " ERROR: " + e);
            e.printStackTrace(out);
            rc = ERR;
        }
        out.flush();
        System.exit(rc);
    }

    /** Ends the run with a message and exit code 8. */
    private static class Stop extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Stop(String message) {
            super(message);
        }
    }

    private static String arg(String[] args, int i) {
        return i < args.length && args[i] != null ? args[i].trim() : "";
    }

    int run(String[] args) throws Exception {
        // Only the packaging exec is accepted in this stub; any other exec name stops the run with
        // exit code 8, unlike the real ISPF gateway, which runs whatever ISPF command or exec it
        // is handed.
        if (!EXEC.equalsIgnoreCase(arg(args, 0))) {
            throw new Stop("this ISPF gateway stand-in only runs " + EXEC + ", not '" + arg(args, 0) + "'");
        }
        String shiplist = arg(args, 1);
        String versionDir = arg(args, 2);
        String packageName = arg(args, 3).isEmpty() ? "package.zip" : arg(args, 3);
        String sinceArg = arg(args, 6);
        String zoneArg = arg(args, 12);
        if (shiplist.isEmpty() || versionDir.isEmpty()) {
            throw new Stop("usage: " + EXEC + " shiplist versionFolder packageFile NONE NONE since FALSE trace"
                    + " sysout unit volser timeZone");
        }
        File version = new File(versionDir);
        if (!version.isDirectory()) {
            throw new Stop("version folder " + versionDir + " does not exist");
        }
        zone = zoneArg.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneArg);
        since = sinceDate(sinceArg);
        File packageFile = new File(packageName).isAbsolute() ? new File(packageName) : new File(version, packageName);

        out.println(EXEC + ": packaging the data sets of " + shiplist);
        if (since != null) {
            out.println(EXEC + ": only members changed after " + sinceArg + " (" + zone.getID() + ")");
        }
        Element shiplistRoot = readShiplist(shiplist);
        manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = manifest.createElement("manifest");
        copyAttributes(shiplistRoot, root, null);
        root.setAttribute("type", "MANIFEST_LIST");
        root.setAttribute("timeZone", zone.getID());
        manifest.appendChild(root);

        List<Element> deleted = new ArrayList<Element>();
        for (Element child : elements(shiplistRoot)) {
            String tag = child.getTagName();
            if (tag.equalsIgnoreCase("container")) {
                String type = attribute(child, "type");
                if ("PDS".equalsIgnoreCase(type)) {
                    addPds(child, root);
                } else if ("sequential".equalsIgnoreCase(type)) {
                    addSequential(child, root);
                }
            } else if (tag.equalsIgnoreCase("deleted")) {
                deleted.add(child);
            }
        }
        // the deleted data set containers; USS directories are the toolkit's own HFS packaging's work
        for (Element d : deleted) {
            Element copy = (Element) manifest.importNode(d, false);
            for (Element c : elements(d)) {
                String type = attribute(c, "type");
                if ("PDS".equalsIgnoreCase(type) || "sequential".equalsIgnoreCase(type)) {
                    copy.appendChild(manifest.importNode(c, true));
                }
            }
            if (copy.hasChildNodes()) {
                root.appendChild(copy);
            }
        }

        stageAndTar(version, packageFile);
        File manifestFile = new File(version, MANIFEST_FILE);
        writeManifest(manifestFile);
        out.println(EXEC + ": package " + packageFile + " created with " + staged.size() + " data set file(s); manifest "
                + manifestFile);
        return 0;
    }

    private Date sinceDate(String s) {
        if (s.isEmpty() || s.equalsIgnoreCase("NONE")) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss");
        f.setLenient(false);
        f.setTimeZone(zone);
        try {
            return f.parse(s);
        } catch (ParseException e) {
            throw new Stop("since timestamp '" + s + "' is not yyyyMMdd-HHmmss");
        }
    }

    private Element readShiplist(String path) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder b = f.newDocumentBuilder();
        InputStream in;
        try {
            in = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            throw new Stop("shiplist " + path + " not found");
        }
        try {
            // The shiplist is EBCDIC; a character stream makes the parser ignore its declaration.
            Document d = b.parse(new InputSource(new InputStreamReader(in, SHIPLIST_ENCODING)));
            Element root = d.getDocumentElement();
            if (!root.getTagName().equalsIgnoreCase("manifest")) {
                throw new Stop("shiplist " + path + " has no <manifest> root");
            }
            return root;
        } finally {
            in.close();
        }
    }

    private void addPds(Element container, Element root) throws IOException {
        String name = attribute(container, "name");
        if (name == null || name.isEmpty()) {
            throw new Stop("a PDS container has no name");
        }
        DSCB dscb = dscb(name);
        if ((dscb.getDS1DSORG() & 0x0200) == 0) {
            throw new Stop(name + " is not a partitioned data set");
        }
        Element c = manifest.createElement("container");
        copyAttributes(container, c, null);
        List<String> directory = null;
        int packaged = 0;
        for (Element child : elements(container)) {
            if (!child.getTagName().equalsIgnoreCase("resource")) {
                c.appendChild(manifest.importNode(child, true));
                continue;
            }
            String resource = attribute(child, "name");
            if (resource == null || resource.isEmpty()) {
                throw new Stop("a resource of " + name + " has no name");
            }
            List<String> members = new ArrayList<String>();
            if (resource.contains("*")) {
                if (directory == null) {
                    directory = members(name);
                }
                Pattern p = Pattern.compile(Pattern.quote(resource).replace("*", "\\E.*\\Q"));
                for (String m : directory) {
                    if (p.matcher(m).matches()) {
                        members.add(m);
                    }
                }
                if (members.isEmpty()) {
                    throw new Stop("Resource name " + resource + " did not match any member in " + name);
                }
            } else {
                members.add(resource.toUpperCase());
            }
            for (String member : members) {
                if (addMember(name, member, child, c)) {
                    packaged++;
                }
            }
        }
        if (packaged == 0) {
            say(EXEC + ": no member of " + name + " to package; container left out");
            return;
        }
        root.appendChild(c);
        tarNames.add(name);
        say(EXEC + ": " + packaged + " member(s) of " + name + " selected");
    }

    private void say(String message) {
        out.println(message);
    }

    /** Adds one member; false when it is left out (not changed since). */
    private boolean addMember(String dsn, String member, Element resource, Element container) throws IOException {
        ISPFStatistics stats;
        try {
            stats = new ISPFStatistics(dsn, member, false, false);
        } catch (FileNotFoundException e) {
            throw new Stop("PDS member not found: " + dsn + "(" + member + ")");
        } catch (Exception e) {
            throw new Stop("no statistics for " + dsn + "(" + member + "): " + e.getMessage());
        }
        if (since != null && !stats.getModificationDate().after(since)) {
            return false;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        f.setTimeZone(zone);
        Element r = manifest.createElement("resource");
        r.setAttribute("name", member);
        r.setAttribute("lastModifiedTimestamp", f.format(stats.getModificationDate()));
        copyAttributes(resource, r, "name");
        for (Element child : elements(resource)) {
            r.appendChild(manifest.importNode(child, true));
        }
        Element userid = manifest.createElement("property");
        userid.setAttribute("name", "lastModifiedUserid");
        userid.setAttribute("value", stats.getUserId());
        r.appendChild(userid);
        container.appendChild(r);
        staged.add(new String[] { dsn + "/" + member, "//'" + dsn + "(" + member + ")'" });
        return true;
    }

    private void addSequential(Element container, Element root) {
        String name = attribute(container, "name");
        if (name == null || name.isEmpty()) {
            throw new Stop("a sequential container has no name");
        }
        DSCB dscb = dscb(name);
        if ((dscb.getDS1DSORG() & 0x4000) == 0) {
            throw new Stop(name + " is not a sequential data set");
        }
        Element c = manifest.createElement("container");
        copyAttributes(container, c, null);
        for (Element child : elements(container)) {
            c.appendChild(manifest.importNode(child, true));
        }
        root.appendChild(c);
        staged.add(new String[] { name, "//'" + name + "'" });
        tarNames.add(name);
        say(EXEC + ": sequential data set " + name + " selected");
    }

    /** The DSCB of a cataloged data set, found through the catalog and its volume. */
    private DSCB dscb(String name) {
        String dsn = name.trim().toUpperCase();
        CatalogSearch search = new CatalogSearch(dsn, 64000);
        search.addFieldName("ENTNAME");
        search.addFieldName("VOLSER");
        try {
            search.search();
        } catch (RcException e) {
            throw new Stop("catalog search for " + dsn + " failed: " + e.getMessage());
        }
        while (search.hasNext()) {
            CatalogSearch.Entry entry = search.next();
            if (entry.isDatasetEntry() && entry.getField("ENTNAME").getFString().trim().equals(dsn)) {
                String volser = entry.getField("VOLSER").getFString().trim();
                try {
                    return ZFile.readDSCBChain("'" + dsn + "'", volser)[0];
                } catch (RcException e) {
                    throw new Stop("cannot read the DSCB of " + dsn + " on " + volser + ": " + e.getMessage());
                }
            }
        }
        throw new Stop("data set " + dsn + " not found");
    }

    /** Non-alias member names, in directory order. */
    private List<String> members(String dsn) throws IOException {
        List<String> names = new ArrayList<String>();
        PdsDirectory dir;
        try {
            dir = new PdsDirectory("//'" + dsn + "'");
        } catch (FileNotFoundException e) {
            throw new Stop("data set " + dsn + " not found");
        }
        Iterator<PdsDirectory.MemberInfo> it = dir.iterator();
        while (it.hasNext()) {
            PdsDirectory.MemberInfo m = it.next();
            if (!m.isAlias()) {
                names.add(m.getName());
            }
        }
        return names;
    }

    /** Copies the staged files into the version folder, runs tar, and removes the copies. */
    private void stageAndTar(File version, File packageFile) throws Exception {
        List<File> created = new ArrayList<File>();
        try {
            for (String[] s : staged) {
                File target = new File(version, s[0]);
                File dir = target.getParentFile();
                if (!dir.equals(version) && !dir.isDirectory()) {
                    if (!dir.mkdir()) {
                        throw new Stop("cannot create " + dir);
                    }
                    created.add(dir);
                }
                created.add(target);
                copy(s[1], target);
            }
            tar(version, packageFile);
        } finally {
            for (int i = created.size() - 1; i >= 0; i--) {
                if (!created.get(i).delete() && created.get(i).exists()) {
                    say(EXEC + ": could not remove the staging copy " + created.get(i));
                }
            }
        }
    }

    private void copy(String source, File target) throws IOException {
        InputStream in;
        try {
            in = new ZFile(source, "rb", 0).getInputStream();
        } catch (FileNotFoundException e) {
            throw new Stop(source + " not found");
        }
        try {
            OutputStream o = new FileOutputStream(target);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    o.write(buf, 0, n);
                }
            } finally {
                o.close();
            }
        } finally {
            in.close();
        }
    }

    private void tar(File version, File packageFile) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add("tar");
        cmd.add("-cf");
        cmd.add(packageFile.getAbsolutePath());
        if (tarNames.isEmpty()) {
            // nothing but deletions: an empty archive
            cmd.add("-T");
            cmd.add("/dev/null");
        } else {
            cmd.add("--");
            cmd.addAll(tarNames);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(version);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        p.getOutputStream().close();
        // tar is a program of this host: its messages are in the host's own encoding
        String nativeEncoding = System.getProperty("native.encoding", "UTF-8");
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), nativeEncoding));
        String line;
        while ((line = r.readLine()) != null) {
            say(line);
        }
        r.close();
        int rc = p.waitFor();
        if (rc != 0) {
            throw new Stop("tar ended with exit code " + rc);
        }
    }

    private void writeManifest(File file) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.METHOD, "xml");
        t.setOutputProperty(OutputKeys.ENCODING, MANIFEST_ENCODING);
        OutputStream o = new FileOutputStream(file);
        try {
            t.transform(new DOMSource(manifest), new StreamResult(o));
        } finally {
            o.close();
        }
    }

    private static List<Element> elements(Element parent) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    /** The trimmed value of an attribute, its name matched ignoring case; null when absent. */
    private static String attribute(Element e, String name) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            if (attrs.item(i).getNodeName().equalsIgnoreCase(name)) {
                return attrs.item(i).getNodeValue().trim();
            }
        }
        return null;
    }

    private static void copyAttributes(Element from, Element to, String except) {
        NamedNodeMap attrs = from.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            if (except == null || !a.getNodeName().equalsIgnoreCase(except)) {
                to.setAttribute(a.getNodeName(), a.getNodeValue());
            }
        }
    }
}
