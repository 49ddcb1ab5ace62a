/*
 * Sets up process-wide services. onCreate runs the app initializer, starts OneSignal push
 * notifications with a permission request, and fills the game card cache. It then gets the session
 * and token-refresh singletons and starts automatic token refresh only when an access token is
 * already stored. One Volley request queue is created on first use and can be reached from any
 * context through requestQueueFrom, and subscription changes are forwarded to at most one
 * registered listener.
 */
package com.velbeto.extremetour;

import app.data.GameCardCache;
import app.data.SessionManager;
import app.data.TokenRefreshManager;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.onesignal.Continue;
import com.onesignal.ContinueResult;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;

import startup.AppInitializer;
import com.android.volley.toolbox.Volley;

public class KFFApplication extends Application {

    public static final String TAG = "KFFApplication";
    public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    public RequestQueue requestQueue;
    public SessionManager sessionManager;
    public TokenRefreshManager tokenRefreshService;
    public SubscriptionListener subscriptionListener;

    public interface SubscriptionListener {
        void onSubscriptionChanged();
    }

    public static void logPermissionResult(ContinueResult result) {
        if (result.isSuccess()) {
            Log.d(TAG, "OneSignal notification permission granted");
        } else {
            Log.w(TAG, "OneSignal notification permission denied");
        }
    }

    public final void initOneSignal() {
        Log.d(TAG, "Initializing OneSignal");
        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);
        // The permission result arrives later through the Continue callback and is only logged;
        // the next log line does not wait for it.
        OneSignal.getNotifications().requestPermission(true, Continue.with(result -> logPermissionResult(result)));
        Log.d(TAG, "OneSignal initialization completed");
    }

    /**
     * Only logs when no listener is registered. setSubscriptionListener replaces any earlier
     * listener, so just one is called.
     */
    public final void notifySubscriptionChanged() {
        Log.d(TAG, "OneSignal subscription changed - should re-register device");
        if (subscriptionListener != null) {
            subscriptionListener.onSubscriptionChanged();
        }
    }

    public void setSubscriptionListener(SubscriptionListener listener) {
        this.subscriptionListener = listener;
    }

    /**
     * Throws IllegalStateException if the application object is not a KFFApplication; otherwise
     * returns the shared queue.
     */
    public static RequestQueue requestQueueFrom(Context context) {
        Context appContext = context.getApplicationContext();
        if (!(appContext instanceof KFFApplication)) {
            throw new IllegalStateException("Application context is not KFFApplication");
        }
        return ((KFFApplication) appContext).getRequestQueue();
    }

    /**
     * synchronized so that concurrent first calls create only one queue. Building it from the
     * application context keeps it from holding a reference to an activity.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public TokenRefreshManager getTokenRefreshService() {
        return tokenRefreshService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Application created");
        AppInitializer.initialize(this);
        initOneSignal();
        GameCardCache.initialize(this);

        // Initialize session manager and token refresh service
        sessionManager = SessionManager.getInstance(this);
        tokenRefreshService = TokenRefreshManager.getInstance(this);

        // Start automatic token refresh service if user is logged in
        if (sessionManager.hasAccessToken()) {
            tokenRefreshService.startAutoRefresh();
            Log.d(TAG, "Started automatic token refresh service");
        }
    }
}
