// Stand-in for the app's common_utils ContextProvider, which can't be had: the running application.
package com.cv.media.lib.common_utils.provider;

import android.app.ActivityThread;
import android.content.Context;

public class ContextProvider {
    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
