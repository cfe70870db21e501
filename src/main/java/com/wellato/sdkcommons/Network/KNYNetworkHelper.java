package com.wellato.sdkcommons.Network;

import com.wellato.sdkcommons.CommonUtility.KNYCommonUtility;
import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Network.NetworkCore.KNYNetworkErrorMessages;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Query string helpers for KNYNetworkCore.
 */
public class KNYNetworkHelper {

    /**
     * False when any value is null or blank.
     */
    public static boolean validateQueryParams(Map<String, String> queryParams) {
        for (String value : queryParams.values()) {
            if (KNYCommonUtility.isNullOrEmptyString(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The entries as "key=value" pairs joined by '&', keys and values URL-encoded as UTF-8.
     *
     * @throws NetworkException if the content can't be encoded.
     */
    public static String getEncodedStringFromDictionary(Map<String, Object> dictionary) throws NetworkException {
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : dictionary.entrySet()) {
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new NetworkException(2030, "SDKCommonsDomain", KNYNetworkErrorMessages.EM_NW_FORMAT_CONTENT_ERROR, e);
        }
        return encoded.toString();
    }
}
