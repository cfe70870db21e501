/*
 * Holds one request's inputs (request, listener and options) and its outcome (response and
 * exception), shared by the invoker, the service handler and the connection code. The option
 * readers look up fixed keys in the caller's map and fall back to defaults where the code allows
 * it.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Logger.KNYLoggerUtility;

import java.util.Map;

class KNYHttpServiceParameters {

    private KNYHttpRequest request;
    private KNYHttpServiceInvokerCompletionListener completionListener;
    /**
     * Caller-supplied map; the readers below only look values up and never change it.
     */
    private Map<String, Object> options;

    private KNYHttpResponse response;
    private NetworkException exception;

    public KNYHttpRequest getRequest() {
        return request;
    }

    public void setRequest(KNYHttpRequest request) {
        this.request = request;
    }

    public KNYHttpServiceInvokerCompletionListener getCompletionListener() {
        return completionListener;
    }


    public void setCompletionListener(KNYHttpServiceInvokerCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setOptions(final Map<String, Object> options) {
        this.options = options;
    }

    /**
     * A missing key means background. A present value must be a Boolean; for example,
     * Boolean.FALSE selects the foreground path.
     */
    public boolean isRunInBackground() {
        Object isBackgroundSyncEnabled = options.get("backgroundSyncEnabled");
        return isBackgroundSyncEnabled == null || (Boolean) isBackgroundSyncEnabled;
    }

    /**
     * Only the exact string "all" turns this on; a missing key or any other value gives false.
     */
    public boolean canTrustAllCertificates() {
        return "all".equals(options.get("allowableCertificates"));
    }

    public KNYHttpResponse getResponse() {
        return response;
    }

    public void setResponse(KNYHttpResponse response) {
        this.response = response;
    }

    public NetworkException getException() {
        return exception;
    }

    public void setException(NetworkException exception) {
        this.exception = exception;
    }

    /**
     * Unboxing a missing value, or calling get on a null map, throws NullPointerException; a value
     * of another type throws ClassCastException. Both fall back to the default. Example: the
     * String "5000" fails the cast and yields 180000.
     */
    public int getConnectionTimeout() {
        try {
            int networkConnectionTimeoutValue = (Integer) options.get("networkConnectionTimeout");
            KNYLoggerUtility.getSharedInstance().logInfo("Network Connection Timeout Option = " + networkConnectionTimeoutValue);
            return networkConnectionTimeoutValue;
        } catch (NullPointerException npe) {
            int networkConnectionTimeoutValue = 180000; // 180000 ms = 3 min
            KNYLoggerUtility.getSharedInstance().logInfo("Network Connection Timeout Option is not provided " + npe.toString());
            KNYLoggerUtility.getSharedInstance().logInfo("Falling back to default Network Connection Timeout value : " + networkConnectionTimeoutValue);
            return networkConnectionTimeoutValue;
        } catch (ClassCastException cce) {
            int networkConnectionTimeoutValue = 180000; // 180000 ms = 3 min
            KNYLoggerUtility.getSharedInstance().logWarning("Error in Casting the Network Connection Timeout Option " + cce.toString());
            KNYLoggerUtility.getSharedInstance().logInfo("Falling back to default Network Connection Timeout value : " + networkConnectionTimeoutValue);
            return networkConnectionTimeoutValue;
        } catch (Exception e) {
            int networkConnectionTimeoutValue = 180000; // 180000 ms = 3 min
            KNYLoggerUtility.getSharedInstance().logWarning("Exception occurred while retrieving Network Connection Timeout from Options " + e.toString());
            KNYLoggerUtility.getSharedInstance().logInfo("Falling back to default Network Connection Timeout value : " + networkConnectionTimeoutValue);
            return networkConnectionTimeoutValue;
        }
    }
}
