package com.wellato.sdkcommons.Network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Headers and query params sent with every request of KNYNetworkCore. Per-call values of the same
 * name win over these.
 */
public class KNYGlobalNetworkParams {
    private static final KNYGlobalNetworkParams instance = new KNYGlobalNetworkParams();
    // Requests end on their own threads and may change the headers while others read them.
    private final Map<String, String> headers = new ConcurrentHashMap<>();
    private final Map<String, String> queryParams = new ConcurrentHashMap<>();

    public static KNYGlobalNetworkParams getInstance() {
        return instance;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The map itself: query params put into it are sent with every later request.
     */
    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public void addHeaders(Map<String, String> headersToAdd) {
        headers.putAll(headersToAdd);
    }

    public void removeHeader(String name) {
        headers.remove(name);
    }
}
