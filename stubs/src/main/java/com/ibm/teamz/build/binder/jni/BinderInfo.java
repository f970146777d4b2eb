// Stand-in for the build toolkit's BinderInfo (the binder's view of a load module): answers
// "bound/size" for a member of a $ZOS_DATASETS PDS, bound being its file's last-modified time.
package com.ibm.teamz.build.binder.jni;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.Datasets;

public class BinderInfo {
    private static final Charset EBCDIC = Charset.forName("IBM1047");

    public BinderInfo() {
    }

    /**
     * dataset and member arrive as IBM-1047 bytes; tempFile (for the binder's messages) is not
     * used. The answer, in the default charset, is "yyyyMMddHHmmss/size" or "error: ...".
     */
    public byte[] getBinderInfo(byte[] dataset, byte[] member, byte[] tempFile) {
        String dsn = new String(dataset, EBCDIC).trim();
        String mem = new String(member, EBCDIC).trim();
        String answer;
        try {
            File f = Datasets.existingMember(dsn, mem);
            String bound = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(f.lastModified()));
            answer = bound + "/" + f.length();
        } catch (FileNotFoundException e) {
            answer = "error: " + e.getMessage();
        } catch (RuntimeException e) {
            answer = "error: " + dsn + "(" + mem + "): " + e.getMessage();
        }
        return answer.getBytes(Charset.defaultCharset());
    }
}
