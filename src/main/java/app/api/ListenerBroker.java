/*
 * Merges concurrent requests so that one Operation runs while later callers only queue their
 * listener, and the single result then goes to every queued listener. The inProgress flag and the
 * pendingListeners list are shared state guarded by the instance monitor. drainListeners takes and
 * clears the list and resets the flag in one step, so a call arriving after delivery starts a
 * fresh operation. INSTANCE is one broker for all callers, so unrelated operations passed to it
 * also merge.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Listener Broker - Prevents multiple concurrent API requests for the same resource
 * Allows multiple listeners to subscribe to the same in-flight request
 */
public final class ListenerBroker {

    public static final ListenerBroker INSTANCE = new ListenerBroker();

    public final List<BrokerListener> pendingListeners = new ArrayList<>();
    public boolean inProgress = false;

    public interface BrokerListener {
        void onSuccess(JSONObject response);
        void onFailure(int statusCode, String responseBody, Throwable throwable);
    }

    public interface ResponseListener {
        void onSuccess(JSONObject response);
        void onFailure(int statusCode, String responseBody, Throwable throwable);
    }

    public static ListenerBroker getInstance() {
        return INSTANCE;
    }

    /**
     * Execute operation only once, multiple listeners share the result
     */
    public void execute(Operation operation, BrokerListener listener) {
        // The start decision is made under the lock but the operation runs outside it, so other
        // threads can keep queueing listeners while it is in flight.
        boolean shouldStart;
        synchronized (this) {
            if (listener != null) {
                pendingListeners.add(listener);
            }
            shouldStart = !inProgress;
            if (shouldStart) {
                inProgress = true;
            }
        }

        // A caller that joins an in-flight request returns here; its own Operation is never run
        // and its listener gets the first caller's result.
        if (!shouldStart) {
            return;
        }

        try {
            operation.run(new ResponseListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    deliverSuccess(ListenerBroker.this, response);
                }

                @Override
                public void onFailure(int statusCode, String responseBody, Throwable throwable) {
                    deliverFailure(ListenerBroker.this, statusCode, responseBody, throwable);
                }
            });
        } catch (Exception e) {
            // If run throws before calling back, the queued listeners get a failure with status 0
            // and an empty body, and the flag resets so the next execute starts over.
            notifyFailure(0, "", e);
        }
    }

    public final void notifySuccess(JSONObject response) {
        for (BrokerListener listener : drainListeners()) {
            listener.onSuccess(response);
        }
    }

    public final void notifyFailure(int statusCode, String responseBody, Throwable throwable) {
        for (BrokerListener listener : drainListeners()) {
            listener.onFailure(statusCode, responseBody, throwable);
        }
    }

    /**
     * Snapshot, clear and reset happen together, and listeners are called on the copy outside the
     * lock, so a listener may call execute again and begin a new round.
     */
    public final synchronized List<BrokerListener> drainListeners() {
        List<BrokerListener> listenersCopy = new ArrayList<>(pendingListeners);
        pendingListeners.clear();
        inProgress = false;
        return listenersCopy;
    }

    public static void deliverSuccess(ListenerBroker broker, JSONObject response) {
        broker.notifySuccess(response);
    }

    public static void deliverFailure(ListenerBroker broker, int statusCode, String responseBody, Throwable throwable) {
        broker.notifyFailure(statusCode, responseBody, throwable);
    }

    /**
     * Operation to be executed
     */
    public interface Operation {
        void run(ResponseListener listener) throws Exception;
    }
}
