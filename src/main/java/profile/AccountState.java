/*
 * Immutable snapshot of the account screen: three busy flags, the loaded profile fields, and
 * one-shot event data made of a message plus the authRequired, sessionExpired and passwordChanged
 * flags. Every with method builds a new instance from the current one, so callers replace the
 * whole state instead of mutating it. Transitions that start work or deliver a profile drop any
 * pending event. withError, withPasswordChanged, withAuthRequired and withSessionExpired each set
 * an event and clear all three busy flags.
 */
package profile;

public final class AccountState
{
    public final boolean loading;
    public final boolean savingProfile;
    public final boolean changingPassword;
    public final String username;
    public final String phone;
    public final String email;
    /**
     * Text of a pending one-shot event, null when there is none; it carries success notices as
     * well as failures, since the view model reports success messages through withError and
     * withPasswordChanged.
     */
    public final String eventMessage;
    public final boolean authRequired;
    public final boolean sessionExpired;
    public final boolean passwordChanged;

    public AccountState(
            boolean loading,
            boolean savingProfile,
            boolean changingPassword,
            String username,
            String phone,
            String email,
            String eventMessage,
            boolean authRequired,
            boolean sessionExpired,
            boolean passwordChanged
    )
    {
        this.loading = loading;
        this.savingProfile = savingProfile;
        this.changingPassword = changingPassword;
        this.username = username;
        this.phone = phone;
        this.email = email;
        this.eventMessage = eventMessage;
        this.authRequired = authRequired;
        this.sessionExpired = sessionExpired;
        this.passwordChanged = passwordChanged;
    }

    /**
     * Starting state: nothing busy, no event, and profile fields as empty strings rather than
     * null, so reading them before the first load needs no null check.
     */
    public static AccountState initial()
    {
        return new AccountState(
                false,
                false,
                false,
                "",
                "",
                "",
                null,
                false,
                false,
                false
        );
    }

    public boolean isLoading()
    {
        return loading;
    }

    public boolean isSavingProfile()
    {
        return savingProfile;
    }

    public boolean isChangingPassword()
    {
        return changingPassword;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPhone()
    {
        return phone;
    }

    public String getEmail()
    {
        return email;
    }

    public String getEventMessage()
    {
        return eventMessage;
    }

    public boolean isAuthRequired()
    {
        return authRequired;
    }

    public boolean isSessionExpired()
    {
        return sessionExpired;
    }

    public boolean isPasswordChanged()
    {
        return passwordChanged;
    }

    /**
     * Starting a load keeps the profile and the other two busy flags but discards any unconsumed
     * event and all three one-shot flags.
     */
    public AccountState withLoading(boolean value)
    {
        return new AccountState(
                value,
                savingProfile,
                changingPassword,
                username,
                phone,
                email,
                null,
                false,
                false,
                false
        );
    }

    /**
     * Same shape as withLoading for the profile save: besides the event reset, only savingProfile
     * changes.
     */
    public AccountState withSavingProfile(boolean value)
    {
        return new AccountState(
                loading,
                value,
                changingPassword,
                username,
                phone,
                email,
                null,
                false,
                false,
                false
        );
    }

    public AccountState withChangingPassword(boolean value)
    {
        return new AccountState(
                loading,
                savingProfile,
                value,
                username,
                phone,
                email,
                null,
                false,
                false,
                false
        );
    }

    /**
     * A profile arrives at the end of a load, so loading is forced false while a save or password
     * change in flight keeps its flag; the three strings are stored as given, null included.
     */
    public AccountState withProfile(String username, String phone, String email)
    {
        return new AccountState(
                false,
                savingProfile,
                changingPassword,
                username,
                phone,
                email,
                null,
                false,
                false,
                false
        );
    }

    /**
     * Ends all three busy flags at once and sets the message while keeping the last loaded
     * profile; for example a failed save leaves username, phone and email as they were.
     */
    public AccountState withError(String eventMessage)
    {
        return new AccountState(
                false,
                false,
                false,
                username,
                phone,
                email,
                eventMessage,
                false,
                false,
                false
        );
    }

    /**
     * Like withError but also raises passwordChanged, a one-shot flag that the next transition or
     * clearEvent resets to false.
     */
    public AccountState withPasswordChanged(String eventMessage)
    {
        return new AccountState(
                false,
                false,
                false,
                username,
                phone,
                email,
                eventMessage,
                false,
                false,
                true
        );
    }

    /**
     * Sets a fixed message and authRequired; sessionExpired stays false, so the two cases can be
     * told apart.
     */
    public AccountState withAuthRequired()
    {
        return new AccountState(
                false,
                false,
                false,
                username,
                phone,
                email,
                "Authentication required",
                true,
                false,
                false
        );
    }

    public AccountState withSessionExpired()
    {
        return new AccountState(
                false,
                false,
                false,
                username,
                phone,
                email,
                "Session expired. Please login again.",
                false,
                true,
                false
        );
    }

    /**
     * Acknowledges an event: keeps busy flags and profile, and resets only the message and the
     * three one-shot flags.
     */
    public AccountState clearEvent()
    {
        return new AccountState(
                loading,
                savingProfile,
                changingPassword,
                username,
                phone,
                email,
                null,
                false,
                false,
                false
        );
    }
}
