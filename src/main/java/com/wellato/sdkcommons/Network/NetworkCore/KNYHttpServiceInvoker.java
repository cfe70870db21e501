/*
 * Packages a request, the caller's options and a completion listener into KNYHttpServiceParameters
 * and hands them to KNYHttpService.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import android.content.Context;

import com.wellato.sdkcommons.Exceptions.NetworkException;

import java.util.Map;

public class KNYHttpServiceInvoker {

    private final KNYHttpRequest request;
    private final Context context;
    private final Map<String, Object> options;

    public KNYHttpServiceInvoker(String url, Map<String, Object> options) throws NetworkException {
        this(new KNYHttpRequest(url), options);
    }

    public KNYHttpServiceInvoker(KNYHttpRequest request, Map<String, Object> options) {
        this.request = request;
        // The options map must be non-null; the context comes from its "context" key and is passed
        // on to the service.
        context = (Context) options.get("context");
        this.options = options;
    }

    public void invoke(KNYHttpServiceInvokerCompletionListener completionListener) {
        KNYHttpServiceParameters serviceParams = new KNYHttpServiceParameters();
        serviceParams.setRequest(request);
        serviceParams.setCompletionListener(completionListener);
        serviceParams.setOptions(options);
        KNYHttpService.startHttpConnection(context, serviceParams);
    }
}
