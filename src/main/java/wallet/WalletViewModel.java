/*
 * Starts a wallet fetch and turns only its failures into WalletState messages; a successful fetch
 * changes no state here. showMessage raises the event id from the current value. clearMessage
 * keeps the id and drops the text, so the id never goes down.
 */
package wallet;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.api.WalletApi;
import app.data.WalletEntity;

/**
 * Loads the wallet into walletdb, which the screen observes for the balances; only failures become
 * messages.
 */
public final class WalletViewModel extends AndroidViewModel {

    /**
     * Starts at id 0 with no message, so getValue is never null and the first message gets id 1.
     */
    public final MutableLiveData<WalletState> state = new MutableLiveData<>(new WalletState(0L, null));
    public final WalletApi walletApi;

    public WalletViewModel(@NonNull Application application) {
        super(application);
        walletApi = new WalletApi(application);
    }

    public LiveData<WalletState> getState() {
        return state;
    }

    public void loadWallet() {
        walletApi.fetchWallet(new WalletApi.WalletCallback() {
            @Override
            public void onSuccess(WalletEntity wallet) {
            }

            @Override
            public void onAuthRequired() {
                showMessage("Authentication required");
            }

            @Override
            public void onError(WalletApi.WalletError error) {
                // The WalletError detail is dropped; every error shows the same fixed text.
                showMessage("Error fetching wallet data");
            }

            @Override
            public void onNotFound() {
                showMessage("No wallet data found");
            }
        });
    }

    public void clearMessage() {
        // Keeping the id means a cleared state never looks like a new message, because a new
        // message always has a higher id.
        state.setValue(new WalletState(state.getValue().eventId, null));
    }

    public final void showMessage(String message) {
        // For example, at id 3 this yields id 4. Both this method and clearMessage read the value
        // and then write it with setValue, so they must run on the main thread.
        state.setValue(new WalletState(state.getValue().eventId + 1, message));
    }

    @Override
    public void onCleared() {
        walletApi.cancel();
        super.onCleared();
    }
}
