/*
 * Holds one outgoing request. The URL and method are fixed at construction, and the URL's syntax
 * is checked then. The headers, the body and the message integrity properties can be set
 * afterward. The integrity header is a hash of the body as it is when that header is added, so the
 * body should be set first.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import com.wellato.sdkcommons.Exceptions.NetworkException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request: its URL, method, headers and optional body.
 */
public class KNYHttpRequest {
    private final String url;
    private final KNYHttpMethod method;
    /**
     * Names are case-sensitive keys here, so "Accept" and "accept" would be two entries;
     * getHeaders hands out this same map.
     */
    private final Map<String, String> headers = new HashMap<>();
    private byte[] body;
    /**
     * Set by KNYHTTPMessageIntegrityManager when the request carries a message integrity header.
     */
    private Map<?, ?> messageIntegrityProperties;

    /**
     * Without a method, the request is a GET.
     */
    public KNYHttpRequest(String url) throws NetworkException {
        this(url, KNYHttpMethod.GET);
    }

    public KNYHttpRequest(String url, KNYHttpMethod method) throws NetworkException {
        try {
            // Only the URL's form is checked, with no network access; a string without a scheme,
            // such as "host/path", fails with 2030.
            new URL(url);
        } catch (MalformedURLException e) {
            throw new NetworkException(2030, "SDKCommonsDomain", KNYNetworkErrorMessages.EM_NW_INVALID_URL, e);
        }
        this.url = url;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public KNYHttpMethod getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Adds one header; a header of the same name is replaced.
     */
    public void setHeaders(String name, String value) {
        headers.put(name, value);
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        // The array is kept as given, so changing it later changes what is sent and hashed.
        this.body = body;
    }

    Map<?, ?> getMessageIntegrityProperties() {
        return messageIntegrityProperties;
    }

    void setMessageIntegrityProperties(Map<?, ?> messageIntegrityProperties) {
        this.messageIntegrityProperties = messageIntegrityProperties;
    }
}
