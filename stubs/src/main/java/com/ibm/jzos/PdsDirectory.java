// Stand-in for JZOS PdsDirectory: lists the members of a PDS folder in $ZOS_DATASETS in name
// order; a symbolic link is an alias, and a member's ISPF statistics come from its file (last
// modified time, to the second, and owner).
package com.ibm.jzos;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import standin.Datasets;

public class PdsDirectory {
    private final List<MemberInfo> members = new ArrayList<MemberInfo>();

    /** name is //'DSN'. FileNotFoundException when missing, IOException when not a PDS. */
    public PdsDirectory(String name) throws IOException {
        String[] parts;
        try {
            parts = Datasets.splitName(name);
        } catch (IllegalArgumentException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        if (parts[1] != null) {
            throw new IOException("A PDS directory is opened without a member: " + name);
        }
        for (File f : Datasets.memberFiles(parts[0])) {
            members.add(new MemberInfo(f));
        }
    }

    public Iterator<MemberInfo> iterator() {
        return members.iterator();
    }

    /** The listing is read when the directory is opened, so there is nothing left to release. */
    public void close() throws IOException {
    }

    /** One directory entry. */
    public static class MemberInfo {
        private final String name;
        private final boolean alias;
        private final Statistics statistics;

        MemberInfo(File f) throws IOException {
            name = f.getName();
            alias = Files.isSymbolicLink(f.toPath());
            // Every member file gets statistics here; JZOS gives null unless the directory entry
            // holds ISPF statistics in its user data.
            statistics = f.isFile() ? Statistics.of(f) : null;   // null for an alias of nothing
        }

        public String getName() {
            return name;
        }

        public boolean isAlias() {
            return alias;
        }

        /** ISPF statistics, or null when there are none. */
        public Statistics getStatistics() {
            return statistics;
        }

        /** ISPF statistics of a member. */
        public static class Statistics {
            public Date modificationDate;
            public String userid;

            static Statistics of(File f) throws IOException {
                Statistics s = new Statistics();
                s.modificationDate = Datasets.modificationDate(f);
                s.userid = Datasets.userid(f);
                return s;
            }
        }
    }
}
