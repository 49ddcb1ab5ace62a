/*
 * Holds the state of one add-money submission and routes it through AddMoneyService. submit marks
 * the state as submitting, then the service callback replaces it with a success, error or
 * auth-required state. inProgress blocks another submit until a callback arrives. Every transition
 * starts from currentState, which falls back to the initial state if the LiveData holds null, and
 * onCleared cancels the service request.
 */
package app.payment;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.api.AddMoneyService;
import androidx.annotation.NonNull;

public final class TransactionViewModel extends AndroidViewModel {
    public final MutableLiveData<TransactionState> state =
            new MutableLiveData<>(TransactionState.initial());
    public final AddMoneyService repository;
    public boolean inProgress;

    public TransactionViewModel(@NonNull Application application) {
        super(application);
        repository = new AddMoneyService(application);
    }

    public LiveData<TransactionState> getState() {
        return state;
    }

    public void clearMessages() {
        state.setValue(currentState().clearMessages());
    }

    public void submit(String txnId, String method) {
        // A second call before any callback returns here without starting a new request.
        if (inProgress) {
            return;
        }
        inProgress = true;
        // setValue updates synchronously and must run on the main thread, so submit itself must be
        // called there.
        state.setValue(currentState().withSubmitting(true));
        repository.addMoney(txnId, method, new AddMoneyService.AddMoneyCallback() {
            @Override
            public void onSuccess(String message) {
                inProgress = false;
                // postValue can be called from any thread and applies the new state later on the
                // main thread.
                state.postValue(currentState().withSuccessMessage(message));
            }
            @Override
            public void onError(String error) {
                inProgress = false;
                state.postValue(currentState().withErrorMessage(error));
            }

            @Override
            public void onUnauthorized() {
                inProgress = false;
                state.postValue(currentState().withAuthRequired());
            }
        });
    }

    public final TransactionState currentState() {
        TransactionState current = state.getValue();
        return current != null ? current : TransactionState.initial();
    }

    @Override
    public void onCleared() {
        repository.cancel();
        super.onCleared();
    }
}
