// Stand-in for JZOS RecordReader: reads a sequential data set (or a member) of $ZOS_DATASETS as
// consecutive records of LRECL bytes, LRECL coming from its .attrs (80 when absent).
package com.ibm.jzos;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import standin.Datasets;

public class RecordReader {
    private final int lrecl;
    private InputStream in;

    private RecordReader(InputStream in, int lrecl) {
        this.in = in;
        this.lrecl = lrecl;
    }

    /** name is //'DSN' or //'DSN(MEM)'; the flags are accepted as given. */
    public static RecordReader newReader(String name, int flags) throws IOException {
        String[] parts;
        try {
            parts = Datasets.splitName(name);
        } catch (IllegalArgumentException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        File f;
        if (parts[1] != null) {
            f = Datasets.existingMember(parts[0], parts[1]);
        } else {
            f = Datasets.existingDataset(parts[0]);
            if (f.isDirectory()) {
                throw new IOException("Data set " + parts[0] + " is partitioned; name a member to read");
            }
        }
        int lrecl = Datasets.attributes(parts[0]).lrecl;
        if (lrecl <= 0) {
            throw new IOException("Data set " + parts[0] + " has no record length");
        }
        return new RecordReader(new BufferedInputStream(new FileInputStream(f)), lrecl);
    }

    public int getLrecl() {
        return lrecl;
    }

    /**
     * Reads the next record into buf (at most buf.length bytes of it) and returns its length; the
     * last record may be short. -1 at the end, when the file is also closed.
     */
    public int read(byte[] buf) throws IOException {
        if (in == null) {
            return -1;
        }
        // Records are cut every LRECL bytes whatever the RECFM; JZOS gives each record of a
        // variable-length data set its own length.
        int want = Math.min(lrecl, buf.length);
        int got = 0;
        while (got < lrecl) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            if (got < want) {
                buf[got] = (byte) b;
            }
            got++;
        }
        if (got == 0) {
            in.close();
            in = null;
            return -1;
        }
        return Math.min(got, want);
    }

    public void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }
}
