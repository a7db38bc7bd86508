package tv.onestream.app.controllers;

import android.app.Application;

/**
 * This class is the one that loads first, not even an activity, so we put the init code here
 */
public class OneStreamClientApp extends Application{
    /**
     * Process-wide flags held in static fields. They return to these values whenever the process
     * restarts.
     */
    public static boolean isLoggingIn = false;
    public static boolean isRefreshing = false;
    public static boolean isOffline = true;

    @Override
    public void onCreate() {
        super.onCreate();

        ApiFactory.init(this);

        // File download manager init here
        DownloadFileMgr.init(this);

    }
}
