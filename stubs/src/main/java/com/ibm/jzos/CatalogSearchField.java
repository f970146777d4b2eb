// Stand-in for JZOS CatalogSearchField: one field (ENTNAME or VOLSER) of a catalog search entry.
package com.ibm.jzos;

public class CatalogSearchField {
    private final String value;

    CatalogSearchField(String value) {
        this.value = value;
    }

    /** The field as the catalog holds it, blank padded (ENTNAME to 44, VOLSER to 6). */
    public String getFString() {
        return value;
    }

    @Override
    public String toString() {
        return value.trim();
    }
}
