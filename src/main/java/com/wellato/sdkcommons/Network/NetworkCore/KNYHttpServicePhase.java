package com.wellato.sdkcommons.Network.NetworkCore;

import android.os.Handler;

/**
 * Phases of one request, in the order they run. KNYHttpServiceHandler reads a message's what
 * field back as the phase's ordinal.
 */
public enum KNYHttpServicePhase {
    BeginPrepare,
    EndPrepare,
    BeginRequest,
    ProcessRequest,
    EndRequest;

    public void sendMessageTo(Handler handler) {
        handler.sendEmptyMessage(ordinal());
    }
}
