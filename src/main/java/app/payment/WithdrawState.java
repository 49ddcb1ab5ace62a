/*
 * Models the withdrawal screen as an immutable value in which each transition method builds a new
 * state rather than changing this one, so a holder must store what it returns; idle, submitting,
 * receipt, error and login-required are the shapes it takes.
 */
package app.payment;

import app.api.WithdrawalService;

/**
 * Immutable. A successful result is carried as the receipt, not as a message. Each transition
 * resets the other fields.
 */
public final class WithdrawState {

    public final boolean submitting;
    public final String errorMessage;
    public final boolean authRequired;
    public final WithdrawalService.WithdrawalResult receipt;

    public WithdrawState(
            boolean submitting,
            String errorMessage,
            boolean authRequired,
            WithdrawalService.WithdrawalResult receipt
    ) {
        this.submitting = submitting;
        this.errorMessage = errorMessage;
        this.authRequired = authRequired;
        this.receipt = receipt;
    }

    /**
     * All flags false and all references null: nothing sent and nothing to show.
     */
    public static WithdrawState initial() {
        return new WithdrawState(false, null, false, null);
    }

    /**
     * Passing false yields the same state as initial().
     */
    public WithdrawState withSubmitting(boolean value) {
        // Starting a new submission discards the previous receipt and error.
        return new WithdrawState(value, null, false, null);
    }

    public WithdrawState withReceipt(WithdrawalService.WithdrawalResult value) {
        // A null receipt gives a state equal to initial().
        return new WithdrawState(false, null, false, value);
    }

    public WithdrawState withErrorMessage(String value) {
        // Ends submitting; a null message likewise leaves a state equal to initial().
        return new WithdrawState(false, value, false, null);
    }

    public WithdrawState withAuthRequired() {
        // Also sets errorMessage, so error-only displays show the login prompt.
        return new WithdrawState(false, "Please log in again to continue", true, null);
    }

    public WithdrawState clearMessages() {
        // Drops the receipt as well as the error and auth flag, but keeps submitting.
        return new WithdrawState(submitting, null, false, null);
    }

    public boolean isSubmitting() {
        return submitting;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    public WithdrawalService.WithdrawalResult getReceipt() {
        return receipt;
    }
}
