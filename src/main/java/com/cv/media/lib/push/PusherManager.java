/*
 * Process-wide entry point: the single instance builds a Pusher from a PushParam on start, exposes
 * its messages and state, and holds the debug flag that gates all library logging through log.
 */
package com.cv.media.lib.push;

import android.util.Log;

import io.reactivex.Observable;

public class PusherManager {
    private static final String TAG = "PusherManager";
    private static final PusherManager instance = new PusherManager();
    public boolean isDebug;
    private Pusher pusher;

    public static PusherManager getInstance() {
        return instance;
    }

    /**
     * Synchronized, and each call creates a new Pusher; watchState and setDebug then act on the
     * most recent one.
     */
    public synchronized Observable<PushMessage> start(PushParam param) throws Exception {
        pusher = new Pusher(param);
        return pusher.start();
    }

    public Observable<ClientState> watchState() {
        return pusher.watchState();
    }

    public void setDebug(boolean debug) {
        // Forwarded only on a change: in one process the service calls back into this same manager.
        if (debug == isDebug) return;
        isDebug = debug;
        if (pusher != null) pusher.setDebug(debug);
    }

    public void log(String msg) {
        if (isDebug) Log.d(TAG, msg);
    }
}
