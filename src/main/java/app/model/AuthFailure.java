/*
 * Holds three values fixed in the constructor and read straight from public final fields, with no
 * checks on them.
 */
package app.model;

/**
 * Why a login or session check failed: a dialog title, the message to show, and whether the
 * account is banned.
 */
public final class AuthFailure {
    public final String title;
    public final String message;
    public final boolean banned;

    public AuthFailure(String title, String message, boolean banned) {
        this.title = title;
        this.message = message;
        this.banned = banned;
    }
}
