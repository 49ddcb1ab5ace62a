/*
 * Retries a match load once the session has been renewed, by calling loadMatches again with the
 * pagination flag and scroll position kept in the failed load's callback. A renewal failure shows
 * its error text as a toast, and dismissal does nothing.
 */
package com.velbeto.extremetour.Activity;

import app.data.SessionManager;

import android.widget.Toast;

public class LoginRetryCallback implements SessionManager.SessionCallback {

    public final MatchLoadCallback matchLoadCallback;

    public LoginRetryCallback(final MatchLoadCallback matchLoadCallback) {
        this.matchLoadCallback = matchLoadCallback;
    }

    @Override
    public void onRefreshed() {
        matchLoadCallback.activity.loadMatches(matchLoadCallback.isPagination, matchLoadCallback.restoreScrollPosition);
    }

    @Override
    public void onDismissed() {}

    @Override
    public void onFailed(String err) {
        Toast.makeText(matchLoadCallback.activity, err, Toast.LENGTH_SHORT).show();
    }
}
