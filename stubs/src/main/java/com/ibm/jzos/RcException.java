// Stand-in for JZOS RcException: an unchecked error carrying the return code of a z/OS service.
package com.ibm.jzos;

public class RcException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int rc;

    public RcException(String message, int rc) {
        super(message + " (rc=" + rc + ")");
        this.rc = rc;
    }

    public int getRc() {
        return rc;
    }
}
