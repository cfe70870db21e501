package com.wellato.sdkcommons.Network;

/**
 * Result of checking a response's message integrity header. notDone where no check was asked for.
 */
public enum KNYIntegrityCheckStatus {
    notDone,
    passed,
    failed
}
