/*
 * Provides two string checks that treat null and whitespace-only text alike as empty.
 */
package com.wellato.sdkcommons.CommonUtility;

/**
 * Contains methods used commonly across the SDK for validation.
 */
public class KNYCommonUtility {

    public static boolean isValidString(Object object) {
        if (!(object instanceof String))
            return false;
        if (object.toString().isEmpty())
            return false;
        // Strips every whitespace character, so a value such as a space plus a tab passes the
        // isEmpty check above but fails here.
        if (object.toString().replaceAll("\\s", "").length() < 1)
            return false;
        return true;
    }

    public static boolean isNullOrEmptyString(String string) {
        return string == null || string.trim().length() == 0;
    }
}
