package com.wellato.sdkcommons.Network.NetworkCore;

import com.wellato.sdkcommons.CommonUtility.KNYCommonUtility;
import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Network.KNYIntegrityCheckStatus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

/**
 * HTTP message integrity: a header holding the SHA-256 of a salt followed by the message body, in
 * lowercase hex. The options key "httpMessageIntegrity" holds a Map with "headerName", "salt" and
 * optionally "validateResponse".
 */
class KNYHTTPMessageIntegrityManager {
    private static final String HTTP_MESSAGE_INTEGRITY = "httpMessageIntegrity";
    private static final String HEADER_NAME = "headerName";
    private static final String SALT = "salt";
    private static final String VALIDATE_RESPONSE = "validateResponse";

    /**
     * Adds the integrity header when the options ask for it, and keeps the properties on the
     * request for checking its response.
     *
     * @throws NetworkException if the properties are not a Map, or the header name or salt is not a
     *                          valid string.
     */
    static void checkAndAddMessageIntegrityToRequest(KNYHttpRequest request, Map<String, Object> options)
            throws NetworkException {
        Object properties = options.get(HTTP_MESSAGE_INTEGRITY);
        if (properties == null) {
            return;
        }
        if (!(properties instanceof Map)
                || !KNYCommonUtility.isValidString(((Map<?, ?>) properties).get(HEADER_NAME))
                || !KNYCommonUtility.isValidString(((Map<?, ?>) properties).get(SALT))) {
            throw new NetworkException(2030, "SDKCommonsDomain",
                    KNYNetworkErrorMessages.EM_NW_INVALID_MESSAGE_INTEGRITY_PROPERTIES);
        }
        Map<?, ?> integrityProperties = (Map<?, ?>) properties;
        request.setHeaders((String) integrityProperties.get(HEADER_NAME),
                getHash((String) integrityProperties.get(SALT), request.getBody()));
        request.setMessageIntegrityProperties(integrityProperties);
    }

    static boolean isHTTPMessageIntegrityEnabledForResponseSentForRequest(KNYHttpRequest request,
                                                                         Map<String, Object> options) {
        Map<?, ?> properties = request.getMessageIntegrityProperties();
        return properties != null && Boolean.TRUE.equals(properties.get(VALIDATE_RESPONSE));
    }

    static KNYIntegrityCheckStatus checkHTTPMessageIntegrityForResponse(KNYHttpResponse response, byte[] body,
                                                                       KNYHttpRequest request) {
        Map<?, ?> properties = request.getMessageIntegrityProperties();
        List<String> values = response.getHeaders().get((String) properties.get(HEADER_NAME));
        String expectedHash = getHash((String) properties.get(SALT), body);
        return values != null && expectedHash.equals(values.get(0))
                ? KNYIntegrityCheckStatus.passed : KNYIntegrityCheckStatus.failed;
    }

    private static String getHash(String salt, byte[] body) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                digest.update(body);
            }
            StringBuilder hash = new StringBuilder();
            for (byte b : digest.digest()) {
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime provides SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
