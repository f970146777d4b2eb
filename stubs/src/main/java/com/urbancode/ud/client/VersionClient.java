// Stand-in for the deploy server's version client: creates and fills component versions on the
// stand-in server (standin.DeployServer) over HTTP.
package com.urbancode.ud.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class VersionClient {

    private final RestCall rest;

    public VersionClient(URI serverUrl, String user, String token) {
        this.rest = new RestCall(serverUrl, user, token);
    }

    /** The id of an existing version. An unknown version gives an IOException starting with "404". */
    public UUID getVersionId(String component, String version) throws IOException {
        return readId(rest.send("GET", path(component, version), null, null));
    }

    /**
     * Creates a z/OS version and uploads the manifest file's bytes with it. Returns the new id.
     * An existing version gives an IOException starting with "409".
     */
    public UUID createZosVersion(String component, String version, String type, String manifestPath,
        String repositoryType, String importing) throws IOException {
        File manifest = new File(manifestPath);
        if (!manifest.isFile()) {
            throw new FileNotFoundException("Manifest file not found: " + manifestPath);
        }
        Map<String, String> query = new LinkedHashMap<String, String>();
        query.put("type", type);
        query.put("repositoryType", repositoryType);
        query.put("importing", importing);
        String text = rest.send("POST", path(component, version), query,
            new FileEntity(manifest, ContentType.APPLICATION_XML));
        return readId(text);
    }

    /** Marks the import of the version (given by its id or name) as finished. */
    public void markImportFinished(String component, String versionId) throws IOException {
        rest.send("PUT", path(component, versionId, "finished"), null, null);
    }

    public void setVersionProperty(String version, String component, String name, String value, boolean secure)
        throws IOException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        query.put("secure", String.valueOf(secure));
        rest.send("PUT", path(component, version, "properties", name), query, text(value));
    }

    public void addVersionLink(String version, String component, String title, String url) throws IOException {
        rest.send("PUT", path(component, version, "links", title), null, text(url));
    }

    /**
     * Uploads the files under base whose path relative to base (with "/") matches one of includes
     * and none of excludes or alwaysExcludes. Patterns are globs: "*" and "?" stay inside one folder
     * level, "**" crosses folders. Files are stored on the server under targetPath (null or "" for
     * the top). With keepExecuteBits an executable file is stored executable; with verbose each
     * upload is printed; contentType null means application/octet-stream.
     */
    public void addVersionFiles(String component, String version, File base, String targetPath,
        String[] includes, String[] excludes, boolean keepExecuteBits, boolean verbose, String contentType,
        String[] alwaysExcludes) throws IOException {
        if (base == null || !base.isDirectory()) {
            throw new FileNotFoundException("Not a folder: " + base);
        }
        final List<Pattern> in = globs(includes);
        final List<Pattern> out = globs(excludes);
        out.addAll(globs(alwaysExcludes));
        if (in.isEmpty()) {
            in.add(glob("**"));
        }
        final Path root = base.toPath();
        final List<Path> files = new ArrayList<Path>();
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (attrs.isRegularFile()) {
                    String rel = relative(root, file);
                    if (matchesAny(in, rel) && !matchesAny(out, rel)) {
                        files.add(file);
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });

        ContentType type = contentType == null ? ContentType.APPLICATION_OCTET_STREAM : ContentType.parse(contentType);
        for (Path file : files) {
            String rel = relative(root, file);
            List<String> segments = path(component, version, "files");
            if (targetPath != null) {
                for (String s : targetPath.split("/")) {
                    if (!s.isEmpty()) {
                        segments.add(s);
                    }
                }
            }
            segments.addAll(Arrays.asList(rel.split("/")));
            Map<String, String> query = new LinkedHashMap<String, String>();
            query.put("executable", String.valueOf(keepExecuteBits && Files.isExecutable(file)));
            rest.send("PUT", segments, query, new FileEntity(file.toFile(), type));
            if (verbose) {
                System.out.println("Uploaded " + rel + " to version " + version + " of " + component);
            }
        }
    }

    private static List<String> path(String component, String version, String... more) {
        List<String> p = new ArrayList<String>();
        p.add("components");
        p.add(component);
        p.add("versions");
        p.add(version);
        p.addAll(Arrays.asList(more));
        return p;
    }

    private static StringEntity text(String value) {
        return new StringEntity(value == null ? "" : value, ContentType.create("text/plain", "UTF-8"));
    }

    private static UUID readId(String json) throws IOException {
        try {
            return UUID.fromString(new JSONObject(json).getString("id"));
        }
        catch (JSONException e) {
            throw new IOException("Unexpected answer from deploy server: " + json, e);
        }
        catch (IllegalArgumentException e) {
            throw new IOException("Unexpected version id from deploy server: " + json, e);
        }
    }

    private static String relative(Path root, Path file) {
        return root.relativize(file).toString().replace(File.separatorChar, '/');
    }

    private static boolean matchesAny(List<Pattern> patterns, String path) {
        for (Pattern p : patterns) {
            if (p.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    private static List<Pattern> globs(String[] patterns) {
        List<Pattern> list = new ArrayList<Pattern>();
        if (patterns != null) {
            for (String p : patterns) {
                if (p != null && !p.trim().isEmpty()) {
                    list.add(glob(p.trim()));
                }
            }
        }
        return list;
    }

    /** "**&#47;" is zero or more folders, "**" anything, "*" anything but "/", "?" one char but "/". */
    private static Pattern glob(String glob) {
        StringBuilder re = new StringBuilder();
        String g = glob.replace('\\', '/');
        int i = 0;
        while (i < g.length()) {
            char c = g.charAt(i);
            if (g.startsWith("**/", i)) {
                re.append("(?:.*/)?");
                i += 3;
            }
            else if (g.startsWith("**", i)) {
                re.append(".*");
                i += 2;
            }
            else if (c == '*') {
                re.append("[^/]*");
                i++;
            }
            else if (c == '?') {
                re.append("[^/]");
                i++;
            }
            else {
                re.append(Pattern.quote(String.valueOf(c)));
                i++;
            }
        }
        return Pattern.compile(re.toString());
    }
}
