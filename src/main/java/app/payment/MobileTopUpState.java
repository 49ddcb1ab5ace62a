package app.payment;

import app.api.WithdrawalService;

/**
 * Immutable. A successful result is carried as the receipt, not as a message. Each transition
 * resets the other fields.
 */
public final class MobileTopUpState {

    public final boolean submitting;
    public final String errorMessage;
    public final boolean authRequired;
    public final WithdrawalService.WithdrawalResult receipt;

    public MobileTopUpState(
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

    public static MobileTopUpState initial() {
        return new MobileTopUpState(false, null, false, null);
    }

    public MobileTopUpState withSubmitting(boolean value) {
        // Starting a new submission discards the previous receipt and error.
        return new MobileTopUpState(value, null, false, null);
    }

    public MobileTopUpState withReceipt(WithdrawalService.WithdrawalResult value) {
        return new MobileTopUpState(false, null, false, value);
    }

    public MobileTopUpState withErrorMessage(String value) {
        return new MobileTopUpState(false, value, false, null);
    }

    public MobileTopUpState withAuthRequired() {
        // Also sets errorMessage, so error-only displays show the login prompt.
        return new MobileTopUpState(false, "Please log in again to continue", true, null);
    }

    public MobileTopUpState clearMessages() {
        // Drops the receipt as well as the error and auth flag, but keeps submitting.
        return new MobileTopUpState(submitting, null, false, null);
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
