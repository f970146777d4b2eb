// Stand-in for the NOLOAD metadata utilities: the metadata of a load module member DSN(MEMBER) is
// kept beside the data set in $ZOS_DATASETS/DSN.metadata/MEMBER.properties.
package com.hcl.metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Pattern;

import standin.Datasets;

public class MetadataUtils {
    private static final Pattern ID = Pattern.compile("[A-Z@#$_][A-Z0-9@#$_]{0,15}");

    /**
     * A metadata id is 1 to 16 characters of A-Z, 0-9, @, #, $ and _, not starting with a digit.
     * IllegalArgumentException otherwise.
     */
    public static void checkMetadataId(String id) {
        if (id == null || !ID.matcher(id).matches()) {
            throw new IllegalArgumentException("The metadataId '" + id + "' is not valid: it must be 1 to 16"
                    + " characters of A-Z, 0-9, @, #, $ or _ and must not start with a digit");
        }
    }

    /** Sets key=value in the metadata of DSN(MEMBER), which must exist. True when stored. */
    public static Boolean addMetadata(String dataset, String member, String key, String value, boolean debug)
            throws IOException {
        checkMetadataId(key);
        if (value == null) {
            throw new IllegalArgumentException("No value given for metadataId " + key);
        }
        File file = metadataFile(dataset, member);
        Properties p = load(file);
        p.setProperty(key, value);
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            p.store(out, "NOLOAD metadata of " + Datasets.splitName(dataset)[0] + "(" + file.getName().replace(".properties", "") + ")");
        } finally {
            out.close();
        }
        if (debug) {
            System.out.println("Metadata " + key + "=" + value + " stored in " + file);
        }
        return Boolean.TRUE;
    }

    /** The value of key in the metadata of DSN(MEMBER), which must exist; null when not set. */
    public static String getMetadata(String dataset, String member, String key, boolean debug) throws IOException {
        File file = metadataFile(dataset, member);
        String value = load(file).getProperty(key);
        if (debug) {
            System.out.println("Metadata " + key + " of " + dataset + "(" + member + ") is " + value);
        }
        return value;
    }

    private static File metadataFile(String dataset, String member) throws FileNotFoundException {
        String dsn;
        String mem;
        try {
            dsn = Datasets.splitName(dataset)[0];
            mem = Datasets.existingMember(dsn, member).getName();
        } catch (IllegalArgumentException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        File folder = new File(Datasets.root(), dsn + ".metadata");
        return new File(folder, mem + ".properties");
    }

    private static Properties load(File file) throws IOException {
        Properties p = new Properties();
        if (file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        }
        return p;
    }
}
