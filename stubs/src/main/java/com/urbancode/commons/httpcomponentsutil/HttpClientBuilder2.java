// Stand-in for the deploy server commons library's HttpClientBuilder2: collects basic credentials
// and a proxy, then builds the client with Apache httpclient's own HttpClientBuilder.
package com.urbancode.commons.httpcomponentsutil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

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
     * Builds the client. With a user name, basic credentials answer the server's challenge; with
     * preemptive authentication they are also sent on every request up front. A proxy is used when
     * a proxy host is set (port -1 or unset means the scheme's default port).
     */
    public CloseableHttpClient buildClient() {
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (username != null && !username.isEmpty()) {
            final String user = username;
            final String pass = password == null ? "" : password;
            CredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, pass));
            builder.setDefaultCredentialsProvider(credentials);
            if (preemptiveAuthentication) {
                final String header = "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
                builder.addInterceptorFirst(new HttpRequestInterceptor() {
                    @Override
                    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                        if (!request.containsHeader(HttpHeaders.AUTHORIZATION)) {
                            request.addHeader(HttpHeaders.AUTHORIZATION, header);
                        }
                    }
                });
            }
        }
        if (proxyHost != null && !proxyHost.trim().isEmpty()) {
            builder.setProxy(new HttpHost(proxyHost.trim(), proxyPort > 0 ? proxyPort : -1));
        }
        return builder.build();
    }
}
