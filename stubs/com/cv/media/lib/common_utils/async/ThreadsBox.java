// Stand-in for the app's common_utils ThreadsBox, which can't be had: only what the push library calls.
package com.cv.media.lib.common_utils.async;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadsBox {
    private static Handler mainHandler;

    /** A new thread with its own looper, already started. */
    public static HandlerThread getNewHandlerThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread;
    }

    /** One shared Handler on the main looper, so callbacks posted through it can be removed through it. */
    public static synchronized Handler getDefaultMainHandler() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }
}
