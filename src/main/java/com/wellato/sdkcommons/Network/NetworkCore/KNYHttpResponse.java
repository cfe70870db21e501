package com.wellato.sdkcommons.Network.NetworkCore;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Status code, headers and body of an HTTP response. Header names are looked up ignoring case.
 */
public class KNYHttpResponse {
    private final int statusCode;
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final byte[] body;

    /**
     * A null header name, which HttpURLConnection uses for the status line, is left out.
     */
    public KNYHttpResponse(int statusCode, Map<String, List<String>> headers, byte[] body) {
        this.statusCode = statusCode;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() != null) {
                this.headers.put(header.getKey(), header.getValue());
            }
        }
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }
}
