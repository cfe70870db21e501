package com.wellato.sdkcommons.Network.NetworkCore;

/**
 * HTTP methods a KNYHttpRequest can be sent with.
 */
public enum KNYHttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
