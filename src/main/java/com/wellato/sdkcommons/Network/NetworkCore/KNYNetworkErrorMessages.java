/*
 * Fixed messages for network failures, used when building NetworkException instances.
 * KNYNetworkCore and KNYHttpServiceHandler use the generic message for wrapped failures and bad
 * status codes, and KNYNetworkCore uses the cannot-connect message when no network is reachable.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

public class KNYNetworkErrorMessages {

    /**
     * Also placed into a detail-format string together with a reason when query parameters fail
     * validation or the status code is outside 2xx.
     */
    public static final String EM_NW_GENERIC_NETWORK_ERROR =
            "An error occurred in the network layer";

    public static final String EM_NW_CONNECTION_TIMEOUT =
            "Network call failed due to connection timeout";

    public static final String EM_NW_SOCKET_TIMEOUT =
            "Network call failed due to socket connection timeout";

    public static final String EM_NW_SECURITY_ERROR =
            "Network call failed due to security related issues";

    /**
     * Paired with error code 2034 when no active network is found.
     */
    public static final String EM_NW_CANNOT_CONNECT_TO_HOST =
            "Unable to connect to host";

    public static final String EM_NW_CANNOT_RESOLVE_HOST =
            "Host is not found";

    public static final String EM_NW_INTERNET_CONNECTIVITY_NOT_AVAILABLE =
            "No active internet connectivity found";

    public static final String EM_NW_INVALID_URL =
            "The url used is invalid";

    public static final String EM_NW_INVALID_REQUEST_CONTENT_TYPE =
            "Invalid request content type sent.";

    public static final String EM_NW_FORMAT_CONTENT_ERROR =
            "Error in formatting the content.";

    public static final String EM_NW_INVALID_MESSAGE_INTEGRITY_PROPERTIES =
            "Properties sent for setting HTTP message integrity is invalid.";

}
