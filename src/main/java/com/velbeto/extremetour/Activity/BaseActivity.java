/*
 * An abstract base that gives subclasses session helpers by passing each call on to the
 * SessionManager held by the application object. The manager is fetched in onCreate, so the
 * helpers work only after a subclass has called super.onCreate.
 */
package com.velbeto.extremetour.Activity;

import app.data.SessionManager;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.velbeto.extremetour.KFFApplication;

import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity {
    public SessionManager sessionManager;

    /**
     * Get authentication headers for API requests
     */
    public Map<String, String> getAuthHeaders() {
        return sessionManager.getAuthHeaders();
    }

    /**
     * Set up headers with authentication
     */
    public void setAuthHeaders(Map<String, String> headers) {
        sessionManager.addAuthHeader(headers);
    }

    /**
     * Handle Volley errors through the session manager
     */
    public boolean handleVolleyError(VolleyError error) {
        return sessionManager.handleSessionError(error, this);
    }

    /**
     * Handle Volley errors with custom callback
     */
    public boolean handleVolleyErrorWithCallback(VolleyError error, SessionManager.SessionCallback callback) {
        return sessionManager.handleSessionErrorWithCallback(error, this, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the framework setup, the manager is taken from the application object, which must
        // be a KFFApplication or the cast below throws ClassCastException.
        super.onCreate(savedInstanceState);
        // Get session manager from application
        KFFApplication app = (KFFApplication) getApplication();
        sessionManager = app.getSessionManager();
    }

    /**
     * Check if user is currently logged in
     */
    public boolean isLoggedIn() {
        return sessionManager.hasAccessToken();
    }

    /**
     * Shows the session-expired dialog every time it is called, with no isLoggedIn check first,
     * and passes the callback through to the session manager.
     */
    public void ensureSession(SessionManager.SessionCallback callback) {
        sessionManager.showSessionExpiredDialog(this, callback);
    }
}
