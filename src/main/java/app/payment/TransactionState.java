/*
 * Immutable snapshot of a submission's status: every transition method builds a new instance
 * instead of changing fields. Each transition resets the fields it does not set, so a success,
 * error or auth result always clears submitting, and starting a submit clears old messages and the
 * auth flag.
 */
package app.payment;

public final class TransactionState {
    public final boolean submitting;
    public final String successMessage;
    public final String errorMessage;
    public final boolean authRequired;

    public TransactionState(
            boolean submitting,
            String successMessage,
            String errorMessage,
            boolean authRequired
    ) {
        this.submitting = submitting;
        this.successMessage = successMessage;
        this.errorMessage = errorMessage;
        this.authRequired = authRequired;
    }

    public static TransactionState initial() {
        return new TransactionState(false, null, null, false);
    }

    public TransactionState withSubmitting(boolean value) {
        return new TransactionState(value, null, null, false);
    }

    public TransactionState withSuccessMessage(String message) {
        return new TransactionState(false, message, null, false);
    }

    public TransactionState withErrorMessage(String message) {
        return new TransactionState(false, null, message, false);
    }

    /**
     * Keeps the submitting flag but drops both messages and the auth flag, so dismissing a message
     * mid-submit leaves submitting unchanged.
     */
    public TransactionState clearMessages() {
        return new TransactionState(submitting, null, null, false);
    }

    /**
     * Reports the auth failure through errorMessage as well, so code that only reads errors still
     * gets a message; submitting is cleared.
     */
    public TransactionState withAuthRequired() {
        return new TransactionState(false, null, "Please login again to continue.", true);
    }

    public boolean isSubmitting() {
        return submitting;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }
}
