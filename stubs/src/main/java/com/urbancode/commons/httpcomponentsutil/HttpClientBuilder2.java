// Stand-in for the deploy server commons library's HttpClientBuilder2: collects basic credentials
// and a proxy, then builds the client with Apache httpclient's own HttpClientBuilder.
package com.urbancode.commons.httpcomponentsutil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;

public class HttpClientBuilder2 {

    private boolean preemptiveAuthentication;
    private String username;
    private String password;
    private String proxyHost;
    private int proxyPort = -1;

    public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.preemptiveAuthentication = preemptiveAuthentication;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * Builds the client. With a user name and preemptive authentication, basic credentials are sent
     * on every request up front. A proxy is used when a proxy host is set (port -1 or unset means
     * the scheme's default port).
     */
    public CloseableHttpClient buildClient() {
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (preemptiveAuthentication && username != null && !username.isEmpty()) {
            String pair = username + ":" + (password == null ? "" : password);
            builder.setDefaultHeaders(Collections.singletonList(new BasicHeader(HttpHeaders.AUTHORIZATION,
                "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)))));
        }
        if (proxyHost != null && !proxyHost.trim().isEmpty()) {
            builder.setProxy(new HttpHost(proxyHost.trim(), proxyPort > 0 ? proxyPort : -1));
        }
        return builder.build();
    }
}
