package app.payment;

import android.app.Application;

import androidx.lifecycle.H_2;
import androidx.lifecycle.M_2;
import androidx.lifecycle.b_2;

import app.api.WithdrawalService;
import i.N_2;

public final class MobileTopUpViewModel extends b_2 {

    public final M_2<MobileTopUpState> state =
            new M_2<>(MobileTopUpState.initial());
    public final WithdrawalService repository;
    /**
     * Blocks overlapping top-up requests. Every callback path resets it.
     */
    public boolean inProgress;

    public MobileTopUpViewModel(@N_2 Application application) {
        super(application);
        repository = new WithdrawalService(application);
    }

    public H_2<MobileTopUpState> getState() {
        return state;
    }

    public void clearMessages() {
        state.q(currentState().clearMessages());
    }

    public void submitTopUp(String mobileNumber, int amount, String method) {
        // Repeated taps while a request is pending are ignored without changing state.
        if (inProgress) {
            return;
        }
        inProgress = true;
        state.q(currentState().withSubmitting(true));
        // The mobile number and amount are passed on unchecked; this class does no validation.
        repository.requestWithdrawal(mobileNumber, amount, method,
                new WithdrawalService.WithdrawalCallback() {
                    @Override
                    public void onSuccess(WithdrawalService.WithdrawalResult result) {
                        // Reset before publishing, so a new request is allowed once the receipt is
                        // visible.
                        inProgress = false;
                        state.q(currentState().withReceipt(result));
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

    public final MobileTopUpState currentState() {
        MobileTopUpState current = state.getValue();
        // Treats a null value in the holder as the initial state.
        return current != null ? current : MobileTopUpState.initial();
    }

    @Override
    public void onCleared() {
        // Cancels the outstanding request before the superclass cleanup runs.
        repository.cancel();
        super.onCleared();
    }
}
