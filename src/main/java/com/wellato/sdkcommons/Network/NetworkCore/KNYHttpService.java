/*
 * Runs each HTTP request on its own background HandlerThread and, when the request is to run in
 * the background, ties it to a start of this Android service. The public startHttpConnection
 * starts the thread, and once its looper is ready it builds a KNYHttpServiceHandler and sends it
 * BeginPrepare. On the background path the handler is parked in a shared map under a nanoTime key,
 * the key travels in a service intent, and onStartCommand looks the handler up, binds it to the
 * service and sends EndPrepare, BeginRequest and ProcessRequest. On the foreground path those
 * phases are sent straight away with the caller's context. stopService counts completions and
 * stops the service only when every counted start has finished.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.wellato.sdkcommons.Logger.KNYLoggerUtility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class KNYHttpService extends Service {

    /**
     * Marks intents built by startHttpConnection; onStartCommand ignores intents with any other
     * action.
     */
    private static final String ACTION_HTTP_CONNECTION = "sync.kony.com.syncv2library.Android.Utils.Network.action.http.conn";
    /**
     * Intent extra that carries the map key linking a service start to its waiting handler.
     */
    private static final String SERVICE_HANDLER_KEY = "sync.kony.com.syncv2library.Android.Utils.Network.extra.param.key";
    /**
     * Assigned on the first background request and shared by every request thread and the service;
     * each entry lives from startHttpConnection until stopService removes it.
     */
    private static Map<Long, KNYHttpServiceHandler> serviceHandlers = null;

    /**
     * Both counters and mostRecentStartId are read and written only under synchronized(this), so
     * starts and completions arriving on different threads are counted consistently.
     */
    private int totalNoOfRequests;
    private int totalNoOfRequestsCompleted;
    private int mostRecentStartId;

    /**
     * Lazy holder: the synchronized map is created on first access to INSTANCE. It is synchronized
     * because entries are added on request threads and read or removed from the service's
     * callbacks and handler threads.
     */
    private static class HttpServiceHandlersMapLazyHolder {
        private static final Map<Long, KNYHttpServiceHandler> INSTANCE =
                Collections.synchronizedMap(new HashMap<Long, KNYHttpServiceHandler>(32));
    }

    public static void startHttpConnection(final Context context, final KNYHttpServiceParameters serviceParams) {
        // The anonymous subclass defers the rest of the work to onLooperPrepared, which runs on
        // the new thread after its looper exists, so the handler can be bound to that looper.
        HandlerThread handlerThread = new HandlerThread("KNYHttpService", Process.THREAD_PRIORITY_BACKGROUND) {
            protected void onLooperPrepared() {
                startHttpConnection(context, serviceParams, this);
            }
        };
        handlerThread.start();
    }

    private static void startHttpConnection(Context context, KNYHttpServiceParameters serviceParams, HandlerThread handlerThread) {
        // nanoTime is used as the token that links the intent to the stored handler.
        long currentTime = System.nanoTime();
        KNYHttpServiceHandler serviceHandler = new KNYHttpServiceHandler(handlerThread.getLooper(), serviceParams);
        // BeginPrepare is sent before choosing a path, so the listener sees it first on both
        // paths.
        KNYHttpServicePhase.BeginPrepare.sendMessageTo(serviceHandler);
        if (serviceParams.isRunInBackground()) {
            if (serviceHandlers == null) {
                serviceHandlers = HttpServiceHandlersMapLazyHolder.INSTANCE;
            }
            // The handler must be stored before startService, or onStartCommand would find no
            // entry for this key.
            serviceHandlers.put(currentTime, serviceHandler);
            KNYLoggerUtility.getSharedInstance().logDebug("Initiating service with key " + currentTime + " for " + serviceParams.getRequest().getUrl());
            Intent intent = new Intent(context, KNYHttpService.class);
            intent.setAction(ACTION_HTTP_CONNECTION);
            intent.putExtra(SERVICE_HANDLER_KEY, currentTime);
            context.startService(intent);
        } else {
            // Foreground path: no service is bound, so the handler's service stays null and
            // processRequest quits the looper itself.
            serviceHandler.setContext(context);
            KNYHttpServicePhase.EndPrepare.sendMessageTo(serviceHandler);
            handleHttpConnection(serviceHandler);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_HTTP_CONNECTION.equals(action)) {
                // Every accepted start is counted, and its id is kept so the final stopSelf uses
                // the newest id.
                synchronized (this) {
                    totalNoOfRequests++;
                    mostRecentStartId = startId;
                }
                // Falls back to 0 when the extra is missing.
                long key = intent.getLongExtra(SERVICE_HANDLER_KEY, 0);
                KNYLoggerUtility.getSharedInstance().logDebug("Starting service with key: " + key + " startId: " + startId);
                KNYHttpServiceHandler serviceHandler = serviceHandlers.get(key);
                // Binds the handler to this service and its startId; the handler switches to the
                // application context.
                serviceHandler.setService(this, startId, key);
                KNYHttpServicePhase.EndPrepare.sendMessageTo(serviceHandler);
                handleHttpConnection(serviceHandler);
            }
        } else {
            // A null intent carries no request, so this start is released at once.
            stopSelf(startId);
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, binding is not offered.
        return null;
    }

    @Override
    public void onDestroy() {
        KNYLoggerUtility.getSharedInstance().logDebug("Destroying Service");
    }

    /**
     * Called from the request's handler thread after ProcessRequest. It quits that thread's looper
     * and drops the map entry, then stops the service only when completions catch up with starts.
     * Example: starts with ids 1, 2 and 3 finish in any order; the third completion makes 3 equal
     * 3 and calls stopSelf(3), which stops the service only if 3 is still the latest start id.
     */
    public void stopService(int startId, final long token) {
        KNYHttpServiceHandler serviceHandler = serviceHandlers.get(token);
        serviceHandler.getLooper().quit();
        serviceHandlers.remove(token);
        KNYLoggerUtility.getSharedInstance().logDebug("Stopping service for key: " + token + " and startId: " + startId);
        synchronized (this) {
            totalNoOfRequestsCompleted++;
            if (totalNoOfRequestsCompleted == totalNoOfRequests) {
                KNYLoggerUtility.getSharedInstance().logDebug("Stopping service for most recent startId " + mostRecentStartId);
                stopSelf(mostRecentStartId);
            }
        }
    }

    /**
     * Sends the two request phases in order; the handler's looper runs them one after the other on
     * the request thread.
     */
    private static void handleHttpConnection(KNYHttpServiceHandler serviceHandler) {
        KNYHttpServicePhase.BeginRequest.sendMessageTo(serviceHandler);
        KNYHttpServicePhase.ProcessRequest.sendMessageTo(serviceHandler);
    }
}
