package com.wellato.sdkcommons.Exceptions;

/**
 * Raised when a network call fails. The error code tells the failures apart, and the domain names the
 * component that raised it.
 */
public class NetworkException extends Exception {
    private final int errorCode;
    private final String domain;

    public NetworkException(int errorCode, String domain, String message) {
        this(errorCode, domain, message, null);
    }

    public NetworkException(int errorCode, String domain, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.domain = domain;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
