/*
 * Helpers shared by the tests and StartApp. server() returns the shared stub server after a reset.
 * logIn calls the app's AuthRepository directly, and waitFor blocks until one of its callbacks has
 * fired. waitFor works by running the main looper and sleeping in turn, which is how answers from
 * background threads get delivered. rowTexts and texts read what a list or a view tree shows after
 * an explicit layout.
 */
package com.velbeto.extremetour;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.AuthRepository;
import app.model.AuthFailure;
import app.model.AuthTokens;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The stub server shared by all tests, and waiting for the app's asynchronous answers. */
public final class TestSupport {

    /** The shared stub server, back at its seed state. */
    public static StubServer server() {
        // Because each call resets the server, tests that use this start from the seed data.
        // StartApp calls shared() directly and keeps whatever state the server has.
        StubServer server = StubServer.shared();
        server.reset();
        return server;
    }

    public static SharedPreferences prefs() {
        // This opens the preferences file named MyAppPrefs on the current test's application.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
    }

    /** Logs in through the app's AuthRepository, as the login screen does; returns the failure or null. */
    public static AuthFailure logIn(String username, String password) {
        // The reference holds either the tokens or the failure. It stays null until a callback
        // runs, and that is what waitFor watches. A success that delivered null tokens would
        // therefore time out after ten seconds.
        AtomicReference<Object> result = new AtomicReference<>();
        new AuthRepository(RuntimeEnvironment.getApplication()).login(username, password, true,
                new AuthRepository.AuthCallback<AuthTokens>() {
                    @Override
                    public void onSuccess(AuthTokens data) {
                        result.set(data);
                    }

                    @Override
                    public void onFailure(AuthFailure failure) {
                        result.set(failure);
                    }
                });
        waitFor(() -> result.get() != null);
        // Any result that is not an AuthFailure, including the tokens, counts as success and
        // returns null.
        return result.get() instanceof AuthFailure ? (AuthFailure) result.get() : null;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is checked only while the condition is false. A condition that already
        // holds returns at once, without the looper being idled.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // idle() delivers what is due on the main looper. The 10 ms sleep then lets worker
            // threads post their results.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is turned into an AssertionError, so the test fails instead of
                // waiting on.
                throw new AssertionError(e);
            }
        }
    }

    /** The text of one view in each row a list shows, top to bottom. */
    public static List<String> rowTexts(RecyclerView list, int viewId) {
        // The width is exactly 1080 and the height at most 5000, so only rows that fit within 5000
        // px are laid out and returned. Rows are read in child order. A row that lacks viewId
        // gives null, and calling getText on it throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    /** The texts of the shown TextViews under a view, one a line, in layout order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // TextView.length() is the length of the text, so empty TextViews add no blank line.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        // The visibility test in the loop condition stops hidden groups from adding their
        // children. A visible layout holding TextViews "A" and "B" gives "A\nB\n".
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup
                && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
