// Stand-in for JZOS CatalogSearch: searches the $ZOS_DATASETS folder (the catalog) with a filter
// key, where * matches within one qualifier.
package com.ibm.jzos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

import standin.Datasets;

public class CatalogSearch {
    static final int RC_INVALID_FILTER_KEY = 122;
    private static final Pattern KEY_CHARS = Pattern.compile("[A-Z0-9@#$*.-]+");

    private final String filterKey;
    private String entryTypes = "";
    private final Set<String> fieldNames = new LinkedHashSet<String>();
    private Iterator<Entry> results;
    private int rc;

    public CatalogSearch(String filterKey) {
        this(filterKey, 0);
    }

    /** The buffer size is accepted; results are not limited by it. */
    public CatalogSearch(String filterKey, int bufferSize) {
        this.filterKey = filterKey == null ? "" : filterKey.trim().toUpperCase();
    }

    /** Entry type letters; every data set here is non-VSAM (type A). Empty means all types. */
    public void setEntryTypes(String types) {
        entryTypes = types == null ? "" : types.trim().toUpperCase();
    }

    /** ENTNAME and VOLSER are the fields this catalog knows. */
    public void addFieldName(String name) {
        String n = name.trim().toUpperCase();
        if (!n.equals("ENTNAME") && !n.equals("VOLSER")) {
            throw new IllegalArgumentException("Unknown catalog field " + name);
        }
        fieldNames.add(n);
    }

    /**
     * Runs the search. An invalid filter key sets getRc() to 122 and throws RcException rc 4 (as a
     * failed catalog search does).
     */
    public void search() {
        String[] filter = filterKey.split("\\.", -1);
        if (!KEY_CHARS.matcher(filterKey).matches() || filterKey.length() > 44) {
            invalidKey();
        }
        for (String q : filter) {
            if (q.isEmpty()) {
                invalidKey();
            }
        }
        List<Entry> entries = new ArrayList<Entry>();
        if (entryTypes.isEmpty() || entryTypes.indexOf('A') >= 0) {
            for (String dsn : Datasets.names()) {
                if (matches(filter, 0, dsn.split("\\."), 0)) {
                    entries.add(new Entry(dsn));
                }
            }
        }
        rc = 0;
        results = entries.iterator();
    }

    private void invalidKey() {
        rc = RC_INVALID_FILTER_KEY;
        results = new ArrayList<Entry>().iterator();
        throw new RcException("Invalid catalog filter key '" + filterKey + "'", 4);
    }

    private static boolean matches(String[] filter, int f, String[] name, int n) {
        if (f == filter.length) {
            return n == name.length;
        }
        return n < name.length && qualifierMatches(filter[f], name[n]) && matches(filter, f + 1, name, n + 1);
    }

    /**
     * Unlike the catalog search interface, ** here matches within one qualifier only, never across
     * qualifiers, and % fails KEY_CHARS as an invalid key instead of matching one character.
     */
    private static boolean qualifierMatches(String filter, String qualifier) {
        StringBuilder re = new StringBuilder();
        for (char c : filter.toCharArray()) {
            if (c == '*') {
                re.append(".*");
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return qualifier.matches(re.toString());
    }

    public boolean hasNext() {
        if (results == null) {
            throw new IllegalStateException("search() has not been called");
        }
        return results.hasNext();
    }

    public Entry next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return results.next();
    }

    /** 0 after a good search, 122 after an invalid filter key. */
    public int getRc() {
        return rc;
    }

    private static String pad(String s, int width) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < width) {
            b.append(' ');
        }
        return b.toString();
    }

    /** One catalog entry: a non-VSAM data set. */
    public class Entry {
        private final String dsn;

        Entry(String dsn) {
            this.dsn = dsn;
        }

        public boolean isDatasetEntry() {
            return true;
        }

        /** A field asked for with addFieldName. */
        public CatalogSearchField getField(String name) {
            String n = name.trim().toUpperCase();
            if (!fieldNames.contains(n)) {
                throw new IllegalArgumentException("Catalog field " + name + " was not requested with addFieldName");
            }
            if (n.equals("ENTNAME")) {
                return new CatalogSearchField(pad(dsn, 44));
            }
            try {
                return new CatalogSearchField(pad(Datasets.attributes(dsn).volser, 6));
            } catch (IOException e) {
                throw new RcException("Cannot read the volume of " + dsn + ": " + e.getMessage(), 8);
            }
        }

        public boolean hasError() {
            return false;
        }

        public int getRc() {
            return 0;
        }

        public int getReason() {
            return 0;
        }
    }
}
