// Stand-in for the z/OS catalog and VTOC: data set A.B.C is $ZOS_DATASETS/A.B.C (a folder is a
// PDS whose files are its members, a regular file is a sequential data set), with optional
// attributes in $ZOS_DATASETS/A.B.C.attrs. The com.ibm.* stand-ins share this one mapping.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public final class Datasets {

    public static final String DEFAULT_RECFM = "FB";
    public static final int DEFAULT_LRECL = 80;
    public static final int DEFAULT_BLKSIZE = 27920;
    public static final String DEFAULT_DSNTYPE = "PDS";
    /** The one volume every data set is on unless its .attrs names another. */
    public static final String DEFAULT_VOLSER = "VOL001";

    /** Helper entries beside the data sets, which are not data sets themselves. */
    private static final String[] HELPER_SUFFIXES = { ".attrs", ".metadata" };

    private Datasets() {
    }

    /** The catalog folder named by ZOS_DATASETS. */
    public static File root() {
        String dir = System.getenv("ZOS_DATASETS");
        if (dir == null || dir.trim().isEmpty()) {
            throw new IllegalStateException("ZOS_DATASETS is not set; it must name the data set folder");
        }
        File root = new File(dir.trim());
        if (!root.isDirectory()) {
            throw new IllegalStateException("ZOS_DATASETS=" + dir + " is not a folder");
        }
        return root;
    }

    /**
     * Splits //'A.B(MEM)', //'A.B', 'A.B', A.B(MEM) or A.B into { "A.B", "MEM" or null }, upper
     * case.
     */
    public static String[] splitName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("No data set name given");
        }
        String s = name.trim();
        if (s.startsWith("//")) {
            s = s.substring(2);
        }
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
            s = s.substring(1, s.length() - 1);
        }
        String member = null;
        int open = s.indexOf('(');
        if (open >= 0) {
            if (!s.endsWith(")")) {
                throw new IllegalArgumentException("Bad data set name: " + name);
            }
            member = checkPart(s.substring(open + 1, s.length() - 1).trim(), name);
            s = s.substring(0, open);
        }
        return new String[] { checkPart(s.trim(), name), member };
    }

    private static String checkPart(String part, String whole) {
        if (part.isEmpty() || part.equals(".") || part.equals("..") || part.indexOf('/') >= 0
                || part.indexOf('\'') >= 0 || part.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Bad data set name: " + whole);
        }
        return part.toUpperCase();
    }

    /** True for names of the .attrs / .metadata helper entries. */
    public static boolean isHelperEntry(String fileName) {
        for (String suffix : HELPER_SUFFIXES) {
            if (fileName.endsWith(suffix)) {
                return true;
            }
        }
        return fileName.startsWith(".");
    }

    /** The file or folder of a data set; it need not exist. */
    public static File dataset(String dsn) {
        return new File(root(), splitName(dsn)[0]);
    }

    /** The data set, which must exist (a folder or a regular file, links followed). */
    public static File existingDataset(String dsn) throws FileNotFoundException {
        File f = dataset(dsn);
        if (!f.isDirectory() && !f.isFile()) {
            throw new FileNotFoundException("Data set " + splitName(dsn)[0] + " not found");
        }
        return f;
    }

    /** The member file of a PDS, which must exist; an alias link resolves to its member. */
    public static File existingMember(String dsn, String member) throws FileNotFoundException {
        File pds = existingDataset(dsn);
        String dsName = splitName(dsn)[0];
        if (!pds.isDirectory()) {
            throw new FileNotFoundException("Data set " + dsName + " is sequential and has no member " + member);
        }
        String mem = checkPart(member.trim(), member);
        File f = new File(pds, mem);
        if (!f.isFile()) {
            throw new FileNotFoundException("Member " + dsName + "(" + mem + ") not found");
        }
        return f;
    }

    /** Member files of a PDS (regular files and links to them), sorted by name. */
    public static List<File> memberFiles(String dsn) throws IOException {
        File pds = existingDataset(dsn);
        if (!pds.isDirectory()) {
            throw new IOException("Data set " + splitName(dsn)[0] + " is not partitioned");
        }
        File[] files = pds.listFiles();
        if (files == null) {
            throw new IOException("Cannot list " + pds);
        }
        Arrays.sort(files);
        List<File> members = new ArrayList<File>();
        for (File f : files) {
            if (f.getName().startsWith(".") || f.isDirectory()) {
                continue;
            }
            // a dangling link is still listed (as an alias of nothing)
            if (f.isFile() || Files.isSymbolicLink(f.toPath())) {
                members.add(f);
            }
        }
        return members;
    }

    /** ISPF statistics time of a member file: its last-modified time in whole seconds. */
    public static Date modificationDate(File member) {
        return new Date(member.lastModified() / 1000 * 1000);
    }

    /** ISPF statistics user id of a member file: the file's owner. */
    public static String userid(File member) throws IOException {
        return Files.getOwner(member.toPath()).getName();
    }

    /** All data set names in the catalog, sorted. */
    public static List<String> names() {
        String[] all = root().list();
        List<String> names = new ArrayList<String>();
        if (all != null) {
            Arrays.sort(all);
            for (String n : all) {
                File f = new File(root(), n);
                if (!isHelperEntry(n) && (f.isDirectory() || f.isFile())) {
                    names.add(n);
                }
            }
        }
        return names;
    }

    /** Attributes of an existing data set: its .attrs values, or the defaults. */
    public static Attributes attributes(String dsn) throws IOException {
        File ds = existingDataset(dsn);
        File attrsFile = new File(ds.getParentFile(), ds.getName() + ".attrs");
        Properties p = new Properties();
        if (attrsFile.isFile()) {
            InputStream in = new FileInputStream(attrsFile);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        }
        Attributes a = new Attributes();
        a.partitioned = ds.isDirectory();
        a.recfm = value(p, "recfm", DEFAULT_RECFM).replace(",", "").toUpperCase();
        a.lrecl = number(p, "lrecl", DEFAULT_LRECL, attrsFile);
        a.blksize = number(p, "blksize", DEFAULT_BLKSIZE, attrsFile);
        a.dsntype = value(p, "dsntype", DEFAULT_DSNTYPE).toUpperCase();
        a.volser = value(p, "volser", DEFAULT_VOLSER).toUpperCase();
        if (!a.dsntype.equals("PDS") && !a.dsntype.equals("PDSE")) {
            throw new IOException(attrsFile + ": dsntype must be PDS or PDSE, not " + a.dsntype);
        }
        return a;
    }

    private static String value(Properties p, String key, String dflt) {
        String v = p.getProperty(key);
        return v == null || v.trim().isEmpty() ? dflt : v.trim();
    }

    private static int number(Properties p, String key, int dflt, File from) throws IOException {
        String v = p.getProperty(key);
        if (v == null || v.trim().isEmpty()) {
            return dflt;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new IOException(from + ": " + key + " is not a number: " + v);
        }
    }

    /** What the catalog and the DSCB know of a data set. */
    public static final class Attributes {
        public boolean partitioned;
        public String recfm;
        public int lrecl;
        public int blksize;
        public String dsntype;
        public String volser;
    }
}
