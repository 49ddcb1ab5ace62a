/*
 * Immutable state for the profile photo screen: load and upload flags, the photo URL, and one-shot
 * event data made of a message and the authRequired and sessionExpired flags. Each with method
 * returns a new instance. Finishing transitions end both busy flags, while failure transitions
 * keep the last URL so an earlier photo stays in place.
 */
package profile;

public final class ProfilePhotoState
{
    public final boolean loading;
    public final boolean uploading;
    /**
     * Empty string means no photo; initial() and the two URL transitions turn null into "".
     */
    public final String profilePhotoUrl;
    public final String eventMessage;
    public final boolean authRequired;
    public final boolean sessionExpired;

    public ProfilePhotoState(
            boolean loading,
            boolean uploading,
            String profilePhotoUrl,
            String eventMessage,
            boolean authRequired,
            boolean sessionExpired
    )
    {
        this.loading = loading;
        this.uploading = uploading;
        this.profilePhotoUrl = profilePhotoUrl;
        this.eventMessage = eventMessage;
        this.authRequired = authRequired;
        this.sessionExpired = sessionExpired;
    }

    public static ProfilePhotoState initial()
    {
        return new ProfilePhotoState(
                false,
                false,
                "",
                null,
                false,
                false
        );
    }

    public boolean isLoading()
    {
        return loading;
    }

    public boolean isUploading()
    {
        return uploading;
    }

    public String getProfilePhotoUrl()
    {
        return profilePhotoUrl;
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

    /**
     * Starting or stopping a load keeps the URL and the upload flag but drops any pending event.
     */
    public ProfilePhotoState withLoading(boolean value)
    {
        return new ProfilePhotoState(
                value,
                uploading,
                profilePhotoUrl,
                null,
                false,
                false
        );
    }

    public ProfilePhotoState withUploading(boolean value)
    {
        return new ProfilePhotoState(
                loading,
                value,
                profilePhotoUrl,
                null,
                false,
                false
        );
    }

    /**
     * A URL result ends both loading and uploading; null is stored as "".
     */
    public ProfilePhotoState withProfilePhotoUrl(String value)
    {
        return new ProfilePhotoState(
                false,
                false,
                value == null ? "" : value,
                null,
                false,
                false
        );
    }

    /**
     * Same as withProfilePhotoUrl plus a fixed success message.
     */
    public ProfilePhotoState withPhotoUpdated(String value)
    {
        return new ProfilePhotoState(
                false,
                false,
                value == null ? "" : value,
                "Profile photo updated",
                false,
                false
        );
    }

    /**
     * Keeps the previous URL, so a failed upload or load leaves the old URL in place.
     */
    public ProfilePhotoState withError(String eventMessage)
    {
        return new ProfilePhotoState(
                false,
                false,
                profilePhotoUrl,
                eventMessage,
                false,
                false
        );
    }

    /**
     * Raises only authRequired.
     */
    public ProfilePhotoState withAuthFailure(String eventMessage)
    {
        return new ProfilePhotoState(
                false,
                false,
                profilePhotoUrl,
                eventMessage,
                true,
                false
        );
    }

    /**
     * Raises authRequired as well as sessionExpired, so a check of authRequired alone also catches
     * an expired session.
     */
    public ProfilePhotoState withSessionExpired(String eventMessage)
    {
        return new ProfilePhotoState(
                false,
                false,
                profilePhotoUrl,
                eventMessage,
                true,
                true
        );
    }

    /**
     * Keeps both busy flags and the URL; only the message and both one-shot flags are reset.
     */
    public ProfilePhotoState clearEvent()
    {
        return new ProfilePhotoState(
                loading,
                uploading,
                profilePhotoUrl,
                null,
                false,
                false
        );
    }
}
