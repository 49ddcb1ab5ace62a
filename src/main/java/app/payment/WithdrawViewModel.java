/*
 * Runs withdrawal requests for the screen and exposes their progress as WithdrawState:
 * submitWithdrawal marks the state submitting and calls WithdrawalService, each of its three
 * callbacks clears the guard and posts the receipt, error or login-required state, and onCleared
 * cancels whatever is pending.
 */
package app.payment;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.api.WithdrawalService;
import androidx.annotation.NonNull;

public final class WithdrawViewModel extends AndroidViewModel {

    /**
     * Seeded with initial(), so observers get a state at once and getValue is non-null unless null
     * is set later.
     */
    public final MutableLiveData<WithdrawState> state =
            new MutableLiveData<>(WithdrawState.initial());
    public final WithdrawalService repository;
    /**
     * Blocks overlapping withdrawal requests. Every callback path resets it.
     */
    public boolean inProgress;

    public WithdrawViewModel(@NonNull Application application) {
        super(application);
        repository = new WithdrawalService(application);
    }

    public LiveData<WithdrawState> getState() {
        return state;
    }

    /**
     * Leaves inProgress untouched, so clearing messages during a request does not allow a second
     * one.
     */
    public void clearMessages() {
        state.setValue(currentState().clearMessages());
    }

    public void submitWithdrawal(String mobileNumber, int amount, String method) {
        // Repeated taps while a request is pending are ignored without changing state.
        if (inProgress) {
            return;
        }
        inProgress = true;
        // setValue must be called on the main thread, so submitWithdrawal must be too; the
        // callbacks use postValue, which any thread may call.
        state.setValue(currentState().withSubmitting(true));
        // The mobile number and amount are passed on unchecked; this class does no validation.
        repository.requestWithdrawal(mobileNumber, amount, method,
                new WithdrawalService.WithdrawalCallback() {
                    @Override
                    public void onSuccess(WithdrawalService.WithdrawalResult result) {
                        // Reset before publishing, so a new request is allowed once the receipt is
                        // visible.
                        inProgress = false;
                        // postValue delivers on the main thread later, and if several values are
                        // posted before then only the last is delivered.
                        state.postValue(currentState().withReceipt(result));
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

    public final WithdrawState currentState() {
        WithdrawState current = state.getValue();
        // Treats a null value in the holder as the initial state.
        return current != null ? current : WithdrawState.initial();
    }

    @Override
    public void onCleared() {
        // Cancels the outstanding request before the superclass cleanup runs.
        repository.cancel();
        super.onCleared();
    }
}
