// Stand-in for the build toolkit's UndefinedRecordFormatException: raised when a data set's record
// format is undefined. The stand-ins never raise it (every member has statistics here).
package com.ibm.teamz.build.ant.zos.exceptions;

public class UndefinedRecordFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public UndefinedRecordFormatException(String message) {
        super(message);
    }
}
