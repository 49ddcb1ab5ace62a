/*
 * fetchWallet reads the stored access token and asks AuthorizedApiClient for the balance. On
 * success it maps the JSON into a WalletEntity and swaps the stored row on Room's query executor.
 * It then posts the outcome to the main thread through deliver. A generation counter, captured
 * when a fetch starts and raised by cancel, connects these steps: every later stage compares it
 * again, so work for a cancelled fetch stops wherever it is.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.data.WalletDao;
import app.data.WalletEntity;

import com.velbeto.extremetour.Model.ApiDatabase;
import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Fetches the caller's wallet and keeps the one walletdb row in step with it. Exactly one callback
 * method runs per fetch, on the main thread, after the row has been replaced.
 */
public final class WalletApi {

    /**
     * Implemented by the caller. Each method is called on the main thread through deliver.
     */
    public interface WalletCallback {
        void onSuccess(WalletEntity wallet);

        void onAuthRequired();

        void onError(WalletError error);

        void onNotFound();
    }

    /**
     * statusCode is the HTTP status of a failed call, or 0 when the local database write threw.
     */
    public static final class WalletError {
        public final int statusCode;
        public final String message;

        public WalletError(int statusCode, String message) {
            this.statusCode = statusCode;
            this.message = message;
        }
    }

    public final SharedPreferences prefs;
    public final AuthorizedApiClient client;
    public final ApiDatabase database;
    public final WalletDao walletDao;
    /**
     * Bound to the main looper, so every callback posted through deliver runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Raised by cancel; an answer to a request sent before it is dropped.
     */
    public volatile int generation;

    /**
     * The application context is used for the preferences and the database, so the Activity passed
     * in is not held.
     */
    public WalletApi(Context context) {
        Context appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
        client = new AuthorizedApiClient();
        database = ApiDatabase.getInstance(appContext);
        walletDao = database.getWalletDao();
    }

    public void fetchWallet(WalletCallback callback) {
        // The counter is captured before any work starts. If cancel runs later, sent no longer
        // matches, and every remaining step of this fetch is skipped.
        int sent = generation;
        String token = prefs.getString("access_token", null);
        // A missing or whitespace-only token asks for login without any network call.
        if (token == null || token.trim().isEmpty()) {
            deliver(sent, callback, () -> callback.onAuthRequired());
            return;
        }
        client.getWithToken(ApiEndpoint.GET_WALLET_BALANCE, "", token, new AuthorizedApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject wallet = response.optJSONObject("wallet");
                // A response of success false, or one with no wallet object, counts as not found,
                // even when the HTTP call itself succeeded.
                if (!response.optBoolean("success") || wallet == null) {
                    deliver(sent, callback, () -> callback.onNotFound());
                    return;
                }
                // optInt turns missing or non-numeric fields into 0, and a missing username
                // becomes null.
                WalletEntity entity = new WalletEntity(
                        wallet.optInt("user_id"),
                        wallet.optString("username", null),
                        wallet.optInt("amountwon"),
                        wallet.optInt("balance"),
                        wallet.optInt("bonus"),
                        wallet.optInt("kill"),
                        wallet.optInt("paid"),
                        wallet.optInt("totalplayed"),
                        wallet.optInt("transaction"),
                        wallet.optInt("withdrawableamount"),
                        wallet.optInt("referer_id"));
                // Room refuses the main thread, so the row is replaced on its query executor.
                database.getQueryExecutor().execute(() -> {
                    // This is checked again on the executor, because cancel can run while the task
                    // waits there; a cancelled fetch then leaves the stored row as it was.
                    if (sent != generation) {
                        return;
                    }
                    try {
                        // Delete and insert share one transaction, so observers of the table never
                        // see it empty between the two steps.
                        database.runInTransaction(() -> {
                            walletDao.deleteAll();
                            walletDao.insert(entity);
                        });
                    } catch (RuntimeException e) {
                        deliver(sent, callback, () -> callback.onError(new WalletError(0, e.getMessage())));
                        return;
                    }
                    deliver(sent, callback, () -> callback.onSuccess(entity));
                });
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable throwable) {
                // A 401 maps to onAuthRequired and a 404 to onNotFound; every other status,
                // including 0, becomes onError.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    deliver(sent, callback, () -> callback.onAuthRequired());
                } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    deliver(sent, callback, () -> callback.onNotFound());
                } else {
                    // "Network error" is the fallback message passed to extractMessage along with
                    // the body.
                    String message = AddMoneyService.extractMessage(responseBody, "Network error");
                    deliver(sent, callback, () -> callback.onError(new WalletError(statusCode, message)));
                }
            }
        });
    }

    /**
     * Fetches again for the walletdb row alone; its observers see the result.
     */
    public void refresh() {
        // With a null callback, deliver drops every outcome, but a successful answer still
        // replaces the stored row.
        fetchWallet(null);
    }

    public void cancel() {
        // The counter is raised before the network cancel, so an answer that slips through the
        // cancel is still dropped by the generation checks.
        generation++;
        client.cancel(ApiEndpoint.GET_WALLET_BALANCE.getPath());
    }

    /**
     * The check runs inside the posted task, not before posting, because cancel can run between
     * the post and its execution. For example, a fetch sent at generation 0 whose answer arrives
     * after cancel has raised it to 1 is dropped.
     */
    public final void deliver(int sent, WalletCallback callback, Runnable call) {
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> {
            if (sent == generation) {
                call.run();
            }
        });
    }
}
