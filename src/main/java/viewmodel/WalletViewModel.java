/*
 * Runs a wallet fetch through WalletApi and turns each of its four callback outcomes into one
 * AuthState on a LiveData the screen observes. A success carries no flags and no message. A
 * refusal is split by whether SessionManager still holds an access token. Errors and a missing
 * wallet carry only a message. clearState resets the value to null, so observers must skip null.
 */
package viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.api.WalletApi;
import app.data.SessionManager;
import app.data.WalletEntity;

/**
 * Loads the wallet for the home screen and reports what the session needs: no token means a new
 * login, a refused token an expired session.
 */
public final class WalletViewModel extends AndroidViewModel {

    public final MutableLiveData<AuthState> state = new MutableLiveData<>();
    public final WalletApi walletApi;
    public final SessionManager session;

    public WalletViewModel(@NonNull Application application) {
        super(application);
        walletApi = new WalletApi(application);
        session = SessionManager.getInstance(application);
    }

    public LiveData<AuthState> getState() {
        return state;
    }

    public void refresh() {
        walletApi.fetchWallet(new WalletApi.WalletCallback() {
            @Override
            public void onSuccess(WalletEntity wallet) {
                // setValue is only allowed on the main thread, so this depends on WalletApi
                // delivering its callbacks there.
                state.setValue(new AuthState(false, false, null, System.currentTimeMillis()));
            }

            @Override
            public void onAuthRequired() {
                // A stored token that was still refused is reported as an expired session. With no
                // token at all, a login is required.
                if (session.hasAccessToken()) {
                    state.setValue(new AuthState(false, true, "Session expired", System.currentTimeMillis()));
                } else {
                    state.setValue(new AuthState(true, false, "Authentication required", System.currentTimeMillis()));
                }
            }

            @Override
            public void onError(WalletApi.WalletError error) {
                // Unlike the fixed texts, the message here is the one carried by the WalletError.
                state.setValue(new AuthState(false, false, error.message, System.currentTimeMillis()));
            }

            @Override
            public void onNotFound() {
                state.setValue(new AuthState(false, false, "No wallet data found", System.currentTimeMillis()));
            }
        });
    }

    public void clearState() {
        // Uses null rather than an empty AuthState, so observers receive null after a clear.
        state.setValue(null);
    }

    @Override
    public void onCleared() {
        // Cancels the fetch started by refresh before the view model is discarded.
        walletApi.cancel();
        super.onCleared();
    }
}
