/*
 * Builds Microsoft Graph clients for one cloud. The client id, secret, tenant id and proxy
 * settings come from that cloud's CloudConfigRegistry entry, which is read again on every call.
 * createGraphClient joins an OkHttp client from createOkHttpClient with a token authentication
 * provider from createAuthProvider. createOkHttpClient builds its own provider to seed the Graph
 * default HTTP client. hasProxy makes the same proxy decision for token requests and Graph
 * requests, so both use the same proxy or neither does.
 */
package com.zallavia.bluvault.udc.helper;

import com.azure.core.http.ProxyOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.paracloud.constant.CloudConfigRegistry;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GraphClientProvider {
	
	private static final Logger logger = LogManager.getLogger(GraphClientProvider.class);
	
    /**
     * Set once at construction. Every registry lookup uses this id, so one provider serves a
     * single cloud.
     */
    private final int cloudId;
    private final CloudConfigRegistry registry;

    public GraphClientProvider(int cloudId, CloudConfigRegistry registry) {
        this.cloudId = cloudId;
        this.registry = registry;
    }

    public GraphServiceClient<Request> createGraphClient() {
        OkHttpClient httpClient = createOkHttpClient();
        TokenCredentialAuthProvider authProvider = createAuthProvider();

        return GraphServiceClient
                .builder()
                .authenticationProvider(authProvider)
                .httpClient(httpClient)
                .buildClient();
    }

    public OkHttpClient createOkHttpClient() {
        TokenCredentialAuthProvider authProvider = createAuthProvider();
        OkHttpClient.Builder builder = HttpClients.createDefault(authProvider).newBuilder();

        // The proxy is layered onto the default builder. Without a non-empty host and a positive
        // port, the default client is returned unchanged.
        if (hasProxy()) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(registry.get(cloudId).getProxyHost(), registry.get(cloudId).getProxyPort()));
            builder.proxy(proxy);
            logger.debug("Proxy applied for Graph client: " + proxy.address());
        }

        return builder.build();
    }

    private TokenCredentialAuthProvider createAuthProvider() {
        String authorityHost = "https://login.microsoftonline.com";

        ClientSecretCredentialBuilder credentialBuilder = new ClientSecretCredentialBuilder()
                .clientId(this.registry.get(cloudId).getMSClientId())
                .clientSecret(this.registry.get(cloudId).getMSClientSecret())
                .tenantId(this.registry.get(cloudId).getMSTenantId())
                .authorityHost(authorityHost);

        // The credential fetches tokens itself rather than through the OkHttp client, so it gets
        // the same proxy separately.
        if (hasProxy()) {
            ProxyOptions proxyOptions = new ProxyOptions(
                ProxyOptions.Type.HTTP,
                    new InetSocketAddress(registry.get(cloudId).getProxyHost(), registry.get(cloudId).getProxyPort())
            );
            credentialBuilder.proxyOptions(proxyOptions);
            logger.debug("ProxyOptions applied to ClientSecretCredential");
        }

        ClientSecretCredential credential = credentialBuilder.build();

        List<String> scopes = new ArrayList<>();
        scopes.add("https://graph.microsoft.com/.default");

        return new TokenCredentialAuthProvider(scopes, credential);
    }

    private boolean hasProxy() {
        String host = registry.get(cloudId).getProxyHost();
        int port = registry.get(cloudId).getProxyPort();
        // Example: a host with port 0, or an empty host with port 8080, both return false, so no
        // proxy is applied.
        return host != null && !host.isEmpty() && port > 0;
    }
}
