package com.ibm.urbancode.zos.deploytoolkit;

import com.ibm.jzos.ZFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.listener.Log4jListener;

/**
 * Helpers shared by the toolkit config, its upgrade steps and the packaging command.
 */
public class ToolkitUtil {
    private static final Logger log = Logger.getLogger(ToolkitUtil.class);

    public static final String IBM1047 = "IBM-1047";

    /**
     * Reads one key of a properties file in the given encoding. A path of the form //'DSN(MEMBER)'
     * or //'DSN' is read from the data set.
     */
    public static String readProperty(String path, String key, String encoding) throws IOException {
        String value = readProperties(path, encoding).getProperty(key);
        // A missing key gives null; a found value comes back trimmed.
        return value == null ? null : value.trim();
    }

    public static Properties readProperties(String path, String encoding) throws IOException {
        return readProperties(path, encoding, new Properties());
    }

    /**
     * Reads the file's entries into props, so the result holds the given entries and the file's.
     */
    public static Properties readProperties(String path, String encoding, Properties props) throws IOException {
        // A path starting with //' opens the data set through ZFile; anything else is an ordinary
        // file.
        InputStream in = path.startsWith("//'") ? new ZFile(path, "r", 0).getInputStream() : new FileInputStream(path);
        try {
            // Where a key is both in props and in the file, the file's value wins.
            props.load(new InputStreamReader(in, encoding));
        }
        finally {
            in.close();
        }
        return props;
    }

    /**
     * Writes the properties in the given encoding. A failure is logged only, because the caller's
     * work is already done.
     */
    public static void writeProperties(String path, Properties props, String comment, String encoding) {
        try {
            // Creates or truncates the file; store also writes a date line after the comment.
            Writer out = new OutputStreamWriter(new FileOutputStream(path), encoding);
            try {
                props.store(out, comment);
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            log.error("Failed to write " + path + " : " + e.getMessage());
        }
    }

    /**
     * An initialised Ant project whose log goes to the toolkit's log.
     */
    public static Project getAntProject() {
        Project project = new Project();
        project.init();
        project.addBuildListener(new Log4jListener());
        return project;
    }

    /**
     * True for null, "" or whitespace-only input.
     */
    public static boolean emptyString(String str) {
        // trim drops every char up to space, so tabs and newlines also count as empty.
        return null == str || str.trim().length() == 0;
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean strEqual(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * Drops a trailing separator, so "/u/agent/" gives "/u/agent".
     */
    public static String removeFileSeparator(String path) {
        // length > 1 keeps the root "/" as it is, and only one separator goes: "/u/agent//" gives
        // "/u/agent/".
        if (path != null && path.length() > 1 && path.endsWith(File.separator)) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }
}
