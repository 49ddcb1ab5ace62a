/*
 * Carries either data or an error code and message, together with the HTTP status.
 */
package app.network;

public final class ApiResult<T> {

    public final T data;
    public final String errorCode;
    public final String message;
    public final int statusCode;

    // ✅ Success
    public static <T> ApiResult<T> success(T data, int statusCode) {
        // The status is kept for both outcomes, so callers can read it either way.
        return new ApiResult<>(data, null, null, statusCode);
    }

    // ✅ Error
    public static <T> ApiResult<T> error(String code, String message, int statusCode) {
        return new ApiResult<>(null, code, message, statusCode);
    }

    // ✅ Constructor
    public ApiResult(T data, String errorCode, String message, int statusCode) {
        this.data = data;
        this.errorCode = errorCode;
        this.message = message;
        this.statusCode = statusCode;
    }

    // ✅ Getters
    public boolean isSuccess() {
        // Success depends only on errorCode being null, so error() needs a non-null code to report
        // failure, and success data may itself be null.
        return errorCode == null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public T getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
