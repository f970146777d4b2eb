// Stand-in for the deploy server's version client: creates and fills component versions on the
// stand-in server (standin.DeployServer) over HTTP.
package com.urbancode.ud.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
     * Uploads each file of base named in includes to the version's files. The toolkit passes
     * {"package.zip"} alone and no target path, excludes or content type, so the rest is not used.
     */
    public void addVersionFiles(String component, String version, File base, String targetPath,
        String[] includes, String[] excludes, boolean keepExecuteBits, boolean verbose, String contentType,
        String[] alwaysExcludes) throws IOException {
        for (String name : includes) {
            rest.send("PUT", path(component, version, "files", name), null,
                new FileEntity(new File(base, name), ContentType.APPLICATION_OCTET_STREAM));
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
}
