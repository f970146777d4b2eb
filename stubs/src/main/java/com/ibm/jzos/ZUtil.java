// Stand-in for JZOS ZUtil: system symbols are environment variables, and the platform encoding
// is the JVM's default charset.
package com.ibm.jzos;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZUtil {
    /** &NAME. or &NAME; the dot that ends a symbol is part of it. */
    private static final Pattern SYMBOL = Pattern.compile("&([A-Za-z0-9@#$_]+)\\.?");

    /** Replaces each &NAME. / &NAME by the environment variable NAME; RcException when unset. */
    public static String substituteSystemSymbols(String s, boolean warn) {
        Matcher m = SYMBOL.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = System.getenv(m.group(1));
            if (value == null) {
                throw new RcException("System symbol &" + m.group(1) + ". is not defined in '" + s + "'", 8);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    public static String getDefaultPlatformEncoding() {
        return Charset.defaultCharset().name();
    }
}
