// Stand-in for JZOS DSCB: the data set control block fields the toolkit reads, built from the
// data set's attributes in the $ZOS_DATASETS folder (see standin.Datasets).
package com.ibm.jzos;

import standin.Datasets;

public abstract class DSCB {
    static final int DSORG_PO = 0x0200;
    static final int DSORG_PS = 0x4000;
    static final int SMS_PDSE = 0x08;

    private final int recfm;
    private final int dsorg;
    private final int smsFlags;
    private final int lrecl;
    private final int blksize;

    DSCB(Datasets.Attributes a) {
        recfm = recfmByte(a.recfm);
        dsorg = a.partitioned ? DSORG_PO : DSORG_PS;
        smsFlags = a.partitioned && "PDSE".equals(a.dsntype) ? SMS_PDSE : 0;
        lrecl = a.lrecl;
        blksize = a.blksize;
    }

    /**
     * The RECFM byte, built from the letters of the format (F 0x80, V 0x40, U 0xC0, T 0x20, B 0x10,
     * S 0x08, A 0x04, M 0x02): FB is 0x90, FBS 0x98.
     */
    static int recfmByte(String recfm) {
        int b = 0;
        for (char c : recfm.toCharArray()) {
            switch (c) {
                case 'F': b |= 0x80; break;
                case 'V': b |= 0x40; break;
                case 'U': b |= 0xC0; break;
                case 'T': b |= 0x20; break;
                case 'B': b |= 0x10; break;
                case 'S': b |= 0x08; break;
                case 'A': b |= 0x04; break;
                case 'M': b |= 0x02; break;
                default: throw new IllegalArgumentException("Unknown record format " + recfm);
            }
        }
        return b;
    }

    public int getDS1RECFM() {
        return recfm;
    }

    public int getDS1DSORG() {
        return dsorg;
    }

    public int getDS1SMSFG() {
        return smsFlags;
    }

    public int getDS1LRECL() {
        return lrecl;
    }

    public int getDS1BLKL() {
        return blksize;
    }
}
