package com.wellato.sdkcommons.Network.NetworkCore;

import com.wellato.sdkcommons.Exceptions.NetworkException;

import java.util.HashMap;

/**
 * Receives the result of KNYNetworkCore.getResponse: the "httpResponse" and "IntegrityStatus"
 * entries, and the exception when the call failed.
 */
public interface INetworkCallback {
    void onNetworkResponseReceived(HashMap<String, Object> responseDictionary, NetworkException exception);
}
