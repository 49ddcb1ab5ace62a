package app.payment;

import android.app.Application;

import androidx.lifecycle.H_2;
import androidx.lifecycle.M_2;
import androidx.lifecycle.b_2;

import app.api.AddMoneyService;
import i.N_2;

public final class TransactionViewModel extends b_2 {
    public final M_2<TransactionState> state =
            new M_2<>(TransactionState.initial());
    public final AddMoneyService repository;
    /**
     * Guards against a second request. Every callback path resets it.
     */
    public boolean inProgress;

    public TransactionViewModel(@N_2 Application application) {
        super(application);
        repository = new AddMoneyService(application);
    }

    public H_2<TransactionState> getState() {
        return state;
    }

    public void clearMessages() {
        state.q(currentState().clearMessages());
    }

    public void submit(String txnId, String method) {
        // A submit made while a request is pending is ignored without any state change.
        if (inProgress) {
            return;
        }
        inProgress = true;
        state.q(currentState().withSubmitting(true));
        repository.addMoney(txnId, method, new AddMoneyService.AddMoneyCallback() {
            @Override
            public void onSuccess(String message) {
                // The guard is reset before the result is published, so a new submit is accepted
                // once the outcome is visible.
                inProgress = false;
                state.q(currentState().withSuccessMessage(message));
            }
            @Override
            public void onError(String error) {
                inProgress = false;
                state.q(currentState().withErrorMessage(error));
            }

            @Override
            public void onUnauthorized() {
                inProgress = false;
                state.q(currentState().withAuthRequired());
            }
        });
    }

    public final TransactionState currentState() {
        TransactionState current = state.getValue();
        // Falls back to the initial state when the holder contains null, so transitions never run
        // on null.
        return current != null ? current : TransactionState.initial();
    }

    @Override
    public void onCleared() {
        // Cancels the pending request when this view model is cleared.
        repository.cancel();
        super.onCleared();
    }
}
