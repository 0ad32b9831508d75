// Stand-in for the host framework's wrapper: the game's top activity, set by the host, and the main thread.
package com.ct108.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TcyPluginWrapper {
    private static Context topContext;

    public static void setTopContext(Context context) {
        topContext = context;
    }

    public static Context getTopContext() {
        return topContext;
    }

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
