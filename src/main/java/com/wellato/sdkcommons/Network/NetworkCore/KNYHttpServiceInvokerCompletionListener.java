package com.wellato.sdkcommons.Network.NetworkCore;

import com.wellato.sdkcommons.Exceptions.NetworkException;

/**
 * Told of each phase of a request. Only EndRequest carries the request, and the response or the
 * exception.
 */
public interface KNYHttpServiceInvokerCompletionListener {
    void knyHTTPServiceCompletionHandler(KNYHttpResponse response, KNYHttpRequest request,
                                         KNYHttpServicePhase phase, NetworkException exception);
}
