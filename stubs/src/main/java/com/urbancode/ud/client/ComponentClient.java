// Stand-in for the deploy server's component client: reads a component from the stand-in server
// (standin.DeployServer) over HTTP.
package com.urbancode.ud.client;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ComponentClient {

    private final RestCall rest;

    public ComponentClient(URI serverUrl, String user, String token) {
        this.rest = new RestCall(serverUrl, user, token);
    }

    /**
     * The component as JSON, with its "componentType". An unknown component gives an IOException
     * starting with "404".
     */
    public JSONObject getComponent(String name) throws IOException, JSONException {
        String text = rest.send("GET", Arrays.asList("components", name), null, null);
        return new JSONObject(text);
    }
}
