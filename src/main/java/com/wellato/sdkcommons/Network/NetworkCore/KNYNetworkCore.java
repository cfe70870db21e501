/*
 * Offers the public entry points for an HTTP call and turns its result into a callback. The
 * query-parameter overload validates the caller's parameters, merges them with the global ones
 * into the URL and then delegates. The other overload checks connectivity, builds the request with
 * its body, merged headers and message integrity data, and runs it through KNYHttpServiceInvoker.
 * When the request thread reports EndRequest, the listener maps the outcome to a result map and an
 * optional NetworkException. Failures found before sending are reported synchronously on the
 * caller's thread, while results arrive on the request's thread. A device log level header in a
 * response can change the logger level and the global headers.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.wellato.sdkcommons.CommonUtility.KNYCommonConstants;
import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Logger.KNYLoggerUtility;
import com.wellato.sdkcommons.Network.KNYGlobalNetworkParams;
import com.wellato.sdkcommons.Network.KNYIntegrityCheckStatus;
import com.wellato.sdkcommons.Network.KNYNetworkHelper;
import com.wellato.sdkcommons.Network.Utils.PerformanceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KNYNetworkCore {
    /**
     * Captured once when the class loads.
     */
    private static KNYLoggerUtility loggerUtility = KNYLoggerUtility.getSharedInstance();

    public static void getResponse(String url, KNYHttpMethod httpMethod, HashMap<String, String> httpHeaders,
                                   Map<String, String> httpQueryParams, byte[] payload,
                                   INetworkCallback networkCallback, Map<String, Object> options) throws NetworkException {
        // A null parameter map skips the check; a map the helper rejects is reported as error 2030
        // through the callback, and nothing is sent.
        if (httpQueryParams != null && !KNYNetworkHelper.validateQueryParams(httpQueryParams)) {
            NetworkException exception = new NetworkException(
                    2030, "SDKCommonsDomain",
                    String.format(KNYCommonConstants.ERR_MESSAGE_WITH_DETAILS_FORMAT, KNYNetworkErrorMessages.EM_NW_GENERIC_NETWORK_ERROR,
                            "Query Params Values sent are either null/empty string"), null);
            if (networkCallback != null) {
                networkCallback.onNetworkResponseReceived(null, exception);
            } else {
                loggerUtility.logWarning("Callback not provided.");
            }
            return;
        }
        // The merged query string becomes part of the URL, so the delegate never sees the
        // parameter map.
        url = urlEncodeQueryParamsAndAddToUrl(url, httpQueryParams);
        getResponse(url, httpMethod, httpHeaders, payload, networkCallback, options);
    }

    public static void getResponse(String url, KNYHttpMethod httpMethod, HashMap<String, String> httpHeaders,
                                   byte[] payload, INetworkCallback networkCallback, Map<String, Object> options) throws NetworkException {
        // The options map must hold a non-null Context under "context".
        if (isNetworkReachable((Context) options.get("context"))) {
            // Start time used for the elapsed-time performance log when the request ends.
            long networkCallStartDate = System.currentTimeMillis();
            KNYHttpRequest httpRequest = new KNYHttpRequest(url, httpMethod);
            KNYLoggerUtility.getSharedInstance().logPerformance("Initialize");
            setBodyInRequest(payload, httpRequest);
            addHeaders(httpHeaders, httpRequest);
            // Runs after the body and headers are set, so it sees the request as it will be sent.
            KNYHTTPMessageIntegrityManager.checkAndAddMessageIntegrityToRequest(httpRequest, options);
            // The payload is decoded with the platform's default charset for the log line only.
            KNYLoggerUtility.getSharedInstance().logDebug("Request body of network call : " + (payload != null ? new String(payload) : null));
            KNYHttpServiceInvoker invoker = new KNYHttpServiceInvoker(httpRequest, options);
            invoker.invoke(new KNYHttpServiceInvokerCompletionListener() {
                @Override
                public void knyHTTPServiceCompletionHandler(KNYHttpResponse response, KNYHttpRequest request,
                                                            KNYHttpServicePhase phase, NetworkException e) {
                    // Only the final phase is handled; the earlier phases reach this listener but
                    // do nothing.
                    if (phase == KNYHttpServicePhase.EndRequest) {
                        NetworkException networkException = e;
                        // Stays notDone unless the integrity check actually runs.
                        KNYIntegrityCheckStatus integrityCheckStatus = KNYIntegrityCheckStatus.notDone;
                        if (networkException == null) {
                            if (response != null) {
                                Map<String, List<String>> responseHeaders = response.getHeaders();
                                setLogLevelFromResponseHeaders(responseHeaders);

                                if (KNYHTTPMessageIntegrityManager.isHTTPMessageIntegrityEnabledForResponseSentForRequest(request, options)) {
                                    integrityCheckStatus = KNYHTTPMessageIntegrityManager.checkHTTPMessageIntegrityForResponse(response, response.getBody(), request);
                                }

                                // A status outside 200 to 299 becomes error 2030, but the response
                                // and integrity status are still passed on. Example: a 404 gives a
                                // message ending in " 404".
                                if (response.getStatusCode() < 200 || response.getStatusCode() > 299) {
                                    networkException = new NetworkException(
                                            2030, "SDKCommonsDomain",
                                            String.format(KNYCommonConstants.ERR_MESSAGE_WITH_DETAILS_FORMAT, KNYNetworkErrorMessages.EM_NW_GENERIC_NETWORK_ERROR, "Network call to server failed with Http Status Code : ")
                                                    + ' ' + response.getStatusCode(), null);
                                }
                            } else {
                                // Neither a response nor an exception came back, so this is
                                // reported as error 2030.
                                loggerUtility.logError("Network layer threw neither error or populated response.");
                                networkException = new NetworkException(
                                        2030, "SDKCommonsDomain",
                                        "Network layer threw neither error or populated response.", null);
                            }
                        } else {
                            loggerUtility.logError("Error occurred in network call. " + networkException.toString());
                        }
                        // Logged for every EndRequest, whether the call succeeded or failed.
                        KNYLoggerUtility.getSharedInstance().logPerformance(PerformanceUtils.getElapsedTimeSince(networkCallStartDate));
                        if (networkCallback != null) {
                            // "httpResponse" may hold null when the call failed with an exception.
                            HashMap<String, Object> responseDictionary = new HashMap<String, Object>();
                            responseDictionary.put("httpResponse", response);
                            responseDictionary.put("IntegrityStatus", integrityCheckStatus);
                            networkCallback.onNetworkResponseReceived(responseDictionary, networkException);
                        } else {
                            loggerUtility.logWarning("Callback not provided.");
                        }
                    }
                }
            });
        } else {
            loggerUtility.logError("Network not reachable.");
            // No active network is reported as error 2034 without building or sending a request.
            NetworkException networkException = new NetworkException(
                    2034, "SDKCommonsDomain",
                    KNYNetworkErrorMessages.EM_NW_CANNOT_CONNECT_TO_HOST, null);
            if (networkCallback != null) {
                networkCallback.onNetworkResponseReceived(null, networkException);
            } else {
                loggerUtility.logWarning("Callback not provided.");
            }
        }
    }

    /**
     * Global headers go in first, so a caller header with the same name wins. Example: global A=1
     * and caller A=2 send A=2. Names are compared case-sensitively.
     */
    private static void addHeaders(HashMap<String, String> httpHeaders, KNYHttpRequest httpRequest) {
        HashMap<String, String> finalHeaders = new HashMap<>();
        finalHeaders.putAll(KNYGlobalNetworkParams.getInstance().getHeaders());
        if (httpHeaders != null) {
            finalHeaders.putAll(httpHeaders);
        }
        for (Map.Entry<String, String> stringEntry : finalHeaders.entrySet()) {
            httpRequest.setHeaders(stringEntry.getKey(), stringEntry.getValue());
        }
    }

    /**
     * A null or zero-length payload leaves the request without a body.
     */
    private static void setBodyInRequest(byte[] payload, KNYHttpRequest httpRequest) {
        if (payload != null && payload.length > 0) {
            httpRequest.setBody(payload);
        }
    }

    /**
     * Global parameters are merged first and the caller's override duplicates. If both are empty
     * the URL comes back unchanged. Otherwise the helper's encoded string is appended after "&"
     * when the URL already contains "?", and after "?" when it does not; for example "/p?x=1"
     * becomes "/p?x=1&" followed by the encoded pairs.
     */
    private static String urlEncodeQueryParamsAndAddToUrl(String url, Map<String, String> queryParams) throws NetworkException {
        StringBuilder finalQueryString = new StringBuilder("");
        StringBuilder queryString = new StringBuilder("");
        Map<String, Object> queryParamsToBeSent = new HashMap<String, Object>();
        Map<String, String> globalQueryParams = new HashMap<String, String>();
        finalQueryString.append(url);
        globalQueryParams.putAll(KNYGlobalNetworkParams.getInstance().getQueryParams());
        if (globalQueryParams != null && !globalQueryParams.isEmpty()) {
            queryParamsToBeSent.putAll(globalQueryParams);
        }
        if (queryParams != null && !queryParams.isEmpty()) {
            queryParamsToBeSent.putAll(queryParams);
        }
        if (queryParamsToBeSent != null && !queryParamsToBeSent.isEmpty()) {
            queryString.append(KNYNetworkHelper.getEncodedStringFromDictionary(queryParamsToBeSent));
            if (url.contains("?")) {
                finalQueryString.append('&').append(queryString);
            } else {
                finalQueryString.append('?').append(queryString);
            }
        }
        return finalQueryString.toString();
    }

    /**
     * Only the first value of the header is used. "OFF", in any case, removes the header from the
     * global headers; any other value is stored as a global header, so later requests send it
     * back.
     */
    private static void setLogLevelFromResponseHeaders(Map<String, List<String>> responseHeaders) {
        if (responseHeaders != null && responseHeaders.containsKey("X-KONY-DEVICE-LOG-LEVEL")) {
            if (responseHeaders.get("X-KONY-DEVICE-LOG-LEVEL") != null) {
                final String logLevelFromServer = responseHeaders.get("X-KONY-DEVICE-LOG-LEVEL").get(0);
                KNYLoggerUtility.setLogLevel(logLevelFromServer);
                if (logLevelFromServer.equalsIgnoreCase("OFF")) {
                    KNYGlobalNetworkParams.getInstance().removeHeader("X-KONY-DEVICE-LOG-LEVEL");
                } else {
                    KNYGlobalNetworkParams.getInstance().addHeaders(new HashMap<String, String>() {{
                        put("X-KONY-DEVICE-LOG-LEVEL", logLevelFromServer);
                    }});
                }
            }
        }
    }

    /**
     * The context must be non-null. No active network counts as unreachable, while a network that
     * is still connecting counts as reachable.
     */
    private static boolean isNetworkReachable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
