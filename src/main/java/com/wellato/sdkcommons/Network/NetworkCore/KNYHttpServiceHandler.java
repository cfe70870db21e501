/*
 * Runs the phases of one HTTP request on the request's own looper and reports each phase to the
 * caller's completion listener, if one was given. KNYHttpService creates it with the parameters,
 * then either setService (background) or setContext (foreground) supplies the context that
 * processRequest passes to the connection call. processRequest performs the call, reports
 * EndRequest with the response, the request and any wrapped exception, then ends the request by
 * releasing the service start or quitting its own looper.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Logger.KNYLoggerUtility;

class KNYHttpServiceHandler extends Handler {

    /**
     * Shared with the connection code, which reads the request and options and from which the
     * response and exception are read afterwards.
     */
    private final KNYHttpServiceParameters serviceParameters;
    /**
     * Stays null on the foreground path; processRequest uses that to choose how to finish.
     */
    private KNYHttpService service;
    private int startClientId;
    private long token;
    private Context context;

    public KNYHttpServiceHandler(Looper looper, KNYHttpServiceParameters serviceParameters) {
        super(looper);
        this.serviceParameters = serviceParameters;
    }

    /**
     * Also replaces the context with the service's application context.
     */
    public void setService(KNYHttpService service, int startClientId, long token) {
        this.service = service;
        this.startClientId = startClientId;
        this.context = service.getApplicationContext();
        this.token = token;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        // The message's what value is used as an index into the phase enum's values.
        KNYHttpServicePhase phase = KNYHttpServicePhase.values()[msg.what];
        switch (phase) {
            case BeginPrepare:
                beginPrepare();
                break;
            case EndPrepare:
                endPrepare();
                break;
            case BeginRequest:
                beginRequest();
                break;
            case ProcessRequest:
                processRequest();
                break;
            // Any other phase is ignored.
            default:
                return;
        }
    }

    /**
     * Early phases carry no response, request or exception; the listener receives only the phase.
     */
    private void beginPrepare() {
        KNYLoggerUtility.getSharedInstance().logDebug("Begin Prepare with token " + "******" + " and startClientId: " + startClientId + " for " + serviceParameters.getRequest().getUrl());
        KNYHttpServiceInvokerCompletionListener completionListener = serviceParameters.getCompletionListener();
        if (completionListener != null) {
            completionListener.knyHTTPServiceCompletionHandler(null, null, KNYHttpServicePhase.BeginPrepare, null);
        }
    }

    private void endPrepare() {
        KNYLoggerUtility.getSharedInstance().logDebug("End Prepare with token " + "*******" + " and startClientId: " + startClientId + " for " + serviceParameters.getRequest().getUrl());
        KNYHttpServiceInvokerCompletionListener completionListener = serviceParameters.getCompletionListener();
        if (completionListener != null) {
            completionListener.knyHTTPServiceCompletionHandler(null, null, KNYHttpServicePhase.EndPrepare, null);
        }
    }

    private void beginRequest() {
        KNYLoggerUtility.getSharedInstance().logDebug("Begin Request with token " + "******" + " and startClientId: " + startClientId + " for " + serviceParameters.getRequest().getUrl());
        KNYHttpServiceInvokerCompletionListener completionListener = serviceParameters.getCompletionListener();
        if (completionListener != null) {
            completionListener.knyHTTPServiceCompletionHandler(null, null, KNYHttpServicePhase.BeginRequest, null);
        }
    }

    private void processRequest() {
        KNYLoggerUtility.getSharedInstance().logDebug("Process Request with token " + "******" + " and startClientId: " + startClientId + " for " + serviceParameters.getRequest().getUrl());
        // The response and exception are read from serviceParameters after this call returns.
        KNYHttpConnectionUtil.invokeHttpConnection(context, serviceParameters);
        KNYHttpServiceInvokerCompletionListener completionListener = serviceParameters.getCompletionListener();
        if (completionListener != null) {
            // A stored exception is rewrapped with the generic network message, keeping its error
            // code and message and attaching it as the cause; without one, null is passed.
            completionListener.knyHTTPServiceCompletionHandler(serviceParameters.getResponse(), serviceParameters.getRequest(),
                    KNYHttpServicePhase.EndRequest, serviceParameters.getException() == null
                    ? null : new NetworkException(serviceParameters.getException().getErrorCode(), KNYNetworkErrorMessages.EM_NW_GENERIC_NETWORK_ERROR, serviceParameters.getException().getMessage(), serviceParameters.getException()));
        }
        // The background path releases the service, which quits this looper. The foreground path
        // quits it here, so the request's HandlerThread ends.
        if (service != null) {
            service.stopService(startClientId, token);
        } else {
            getLooper().quit();
        }
    }
}
