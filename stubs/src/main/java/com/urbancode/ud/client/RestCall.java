// Part of the stand-in deploy server client (ComponentClient, VersionClient): one HTTP call to the
// stand-in server's REST API with basic auth. Not part of the public client surface.
package com.urbancode.ud.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

final class RestCall {

    private static final RequestConfig TIMEOUTS = RequestConfig.custom()
        .setConnectTimeout(30000).setSocketTimeout(300000).build();

    private final URI serverUrl;
    private final String authorization;

    RestCall(URI serverUrl, String user, String token) {
        if (serverUrl == null) {
            throw new IllegalArgumentException("No server URL given");
        }
        this.serverUrl = serverUrl;
        String pair = (user == null ? "" : user) + ":" + (token == null ? "" : token);
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends method to serverUrl + /rest/ + the path segments (each one URL-encoded) with the query
     * parameters and body, and returns the answer's text. A non-2xx answer becomes an IOException
     * "STATUS server-text". Connection problems (refused, unknown host) come through unchanged.
     */
    String send(String method, List<String> path, Map<String, String> query, HttpEntity body) throws IOException {
        URI uri;
        try {
            URIBuilder builder = new URIBuilder(serverUrl);
            List<String> segments = new ArrayList<String>();
            for (String s : builder.getPathSegments()) {
                if (!s.isEmpty()) {
                    segments.add(s);
                }
            }
            segments.add("rest");
            segments.addAll(path);
            builder.setPathSegments(segments);
            if (query != null) {
                for (Map.Entry<String, String> e : query.entrySet()) {
                    if (e.getValue() != null) {
                        builder.addParameter(e.getKey(), e.getValue());
                    }
                }
            }
            uri = builder.build();
        }
        catch (URISyntaxException e) {
            throw new IOException("Invalid deploy server URL " + serverUrl + ": " + e.getMessage(), e);
        }

        HttpUriRequest request = RequestBuilder.create(method).setUri(uri).setEntity(body)
            .addHeader(HttpHeaders.AUTHORIZATION, authorization).build();
        CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(TIMEOUTS).build();
        try {
            CloseableHttpResponse response = client.execute(request);
            try {
                int status = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                String text = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
                if (status < 200 || status >= 300) {
                    String reason = text.trim().isEmpty() ? response.getStatusLine().getReasonPhrase() : text.trim();
                    throw new IOException(status + " " + reason);
                }
                return text;
            }
            finally {
                response.close();
            }
        }
        finally {
            client.close();
        }
    }
}
