// Stand-in for JZOS ZFile: opens data sets and members (//'DSN' or //'DSN(MEM)') for reading from
// the $ZOS_DATASETS folder, and reads DSCBs from the data sets' attributes (see standin.Datasets).
package com.ibm.jzos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import standin.Datasets;

public class ZFile {
    private final File file;

    /**
     * Opens a data set or member. The mode and options are accepted as given; the content is
     * always returned as stored. FileNotFoundException when the data set or member does not
     * exist, IOException for a PDS named without a member.
     */
    public ZFile(String name, String mode, int options) throws IOException {
        // The mode is ignored: with "wb" the data set must still exist and can only be read,
        // whereas JZOS opens it for writing.
        String[] parts;
        try {
            parts = Datasets.splitName(name);
        } catch (IllegalArgumentException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        if (parts[1] != null) {
            file = Datasets.existingMember(parts[0], parts[1]);
        } else {
            file = Datasets.existingDataset(parts[0]);
            if (file.isDirectory()) {
                throw new IOException("Data set " + parts[0] + " is partitioned; name a member to open");
            }
        }
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    /**
     * The DSCB chain of a data set ('A.B' or A.B) on a volume: one Format1DSCB. RcException rc 8
     * when the data set is not on that volume.
     */
    public static DSCB[] readDSCBChain(String quotedDsn, String volser) {
        String dsn = Datasets.splitName(quotedDsn)[0];
        Datasets.Attributes a;
        try {
            a = Datasets.attributes(dsn);
        } catch (FileNotFoundException e) {
            throw new RcException("No format 1 DSCB for " + dsn + " on " + volser, 8);
        } catch (IOException e) {
            throw new RcException("Cannot read the DSCB of " + dsn + ": " + e.getMessage(), 12);
        }
        if (volser == null || !a.volser.equalsIgnoreCase(volser.trim())) {
            throw new RcException("No format 1 DSCB for " + dsn + " on " + volser, 8);
        }
        return new DSCB[] { new Format1DSCB(a) };
    }

    /** //'DSN' for DSN, 'DSN' or //'DSN'. */
    public static String getSlashSlashQuotedDSN(String dsn, boolean fullyQualified) {
        String s = dsn.trim();
        if (s.startsWith("//")) {
            s = s.substring(2);
        }
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
            s = s.substring(1, s.length() - 1);
        }
        return "//'" + s + "'";
    }
}
