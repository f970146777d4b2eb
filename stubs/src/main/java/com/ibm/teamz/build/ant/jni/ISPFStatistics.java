// Stand-in for the build toolkit's ISPFStatistics: the ISPF statistics of a PDS member in the
// $ZOS_DATASETS folder (modification time of the member's file to the second, user id = the
// file's owner; an alias gives the statistics of its member).
package com.ibm.teamz.build.ant.jni;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import com.ibm.teamz.build.ant.zos.exceptions.UndefinedRecordFormatException;

import standin.Datasets;

public class ISPFStatistics {
    private final Date modificationDate;
    private final String userId;

    /**
     * FileNotFoundException when the data set or the member does not exist (or the data set is
     * sequential). The two flags are accepted as given; the second (verbose) prints the result.
     */
    public ISPFStatistics(String dataset, String member, boolean flag, boolean verbose)
            throws FileNotFoundException, UndefinedRecordFormatException {
        try {
            File f = Datasets.existingMember(dataset, member);
            modificationDate = Datasets.modificationDate(f);
            userId = Datasets.userid(f);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException("No statistics for " + dataset + "(" + member + "): " + e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        if (verbose) {
            System.out.println("ISPF statistics of " + dataset + "(" + member + "): " + modificationDate + " " + userId);
        }
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public String getUserId() {
        return userId;
    }
}
