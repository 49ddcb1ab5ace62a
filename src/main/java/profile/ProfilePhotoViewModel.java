package profile;

import app.api.ProfilePhotoManager;

import android.app.Application;
import android.net.Uri;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.H_2;
import androidx.lifecycle.M_2;

import annotation.NotNull;

public final class ProfilePhotoViewModel extends AndroidViewModel
{
    private final ProfilePhotoManager photoRepository;
    private final M_2<ProfilePhotoState> stateLiveData =
            new M_2<>(ProfilePhotoState.initial());

    private boolean fetching;
    private boolean uploadInProgress;
    private boolean photoLoaded;
    private int requestCounter;

    public ProfilePhotoViewModel(@NotNull Application application)
    {
        super(application);
        photoRepository = new ProfilePhotoManager(application);

        // A cached URL is shown at once; a later load then refreshes it without the loading flag.
        String cachedUrl = photoRepository.getCachedPhotoUrl();
        if (!isBlank(cachedUrl))
        {
            stateLiveData.q(
                    ProfilePhotoState.initial().withProfilePhotoUrl(cachedUrl)
            );
        }
    }

    public H_2<ProfilePhotoState> getState()
    {
        return stateLiveData;
    }

    public void loadProfilePhoto()
    {
        // At most one fetch runs, and none after a photo counts as loaded.
        if (fetching || photoLoaded)
        {
            return;
        }

        fetching = true;
        // Uploads bump the counter, so results of this load can be recognised as stale
        int requestId = requestCounter;
        // With a photo already shown the load runs silently, without the loading flag.
        boolean hadPhotoAlready = !isBlank(currentState().getProfilePhotoUrl());
        if (!hadPhotoAlready)
        {
            stateLiveData.q(currentState().withLoading(true));
        }

        photoRepository.loadProfilePhoto(new ProfilePhotoManager.ProfilePhotoCallback()
        {
            @Override
            public void onSuccess(String profilePhotoUrl)
            {
                fetching = false;
                // Set even when the result below is discarded, so later loadProfilePhoto calls
                // return early.
                photoLoaded = true;

                // Drop results once an upload has started. Example: a load captures id 0, an
                // upload raises the counter to 1, and this URL is ignored.
                if (requestId != requestCounter || uploadInProgress)
                {
                    return;
                }

                stateLiveData.q(currentState().withProfilePhotoUrl(profilePhotoUrl));
            }

            @Override
            public void onError(ProfilePhotoManager.ProfileFailure failure)
            {
                fetching = false;
                if (requestId != requestCounter || uploadInProgress)
                {
                    return;
                }

                // With a photo already shown, ordinary failures are swallowed; auth and session
                // failures still surface.
                if (hadPhotoAlready && !failure.isAuthRequired() && !failure.isSessionExpired())
                {
                    photoLoaded = true;
                    stateLiveData.q(currentState().withLoading(false));
                    return;
                }

                stateLiveData.q(errorState(failure));
            }
        });
    }

    public void uploadPhoto(Uri photoUri)
    {
        if (uploadInProgress)
        {
            return;
        }

        uploadInProgress = true;
        // Invalidates any load still in flight.
        requestCounter++;
        stateLiveData.q(currentState().withUploading(true));

        photoRepository.uploadProfilePhoto(
                photoUri,
                new ProfilePhotoManager.ProfilePhotoCallback()
                {
                    @Override
                    public void onSuccess(String profilePhotoUrl)
                    {
                        uploadInProgress = false;
                        // A successful upload also stops later fetches.
                        photoLoaded = true;
                        stateLiveData.q(currentState().withPhotoUpdated(profilePhotoUrl));
                    }

                    @Override
                    public void onError(ProfilePhotoManager.ProfileFailure failure)
                    {
                        uploadInProgress = false;
                        stateLiveData.q(errorState(failure));
                    }
                }
        );
    }

    public void clearEvent()
    {
        stateLiveData.q(currentState().clearEvent());
    }

    @Override
    public void onCleared()
    {
        photoRepository.cancelPendingRequests();
        super.onCleared();
    }

    private ProfilePhotoState currentState()
    {
        ProfilePhotoState value = stateLiveData.getValue();
        // A null value falls back to the initial state.
        return value == null ? ProfilePhotoState.initial() : value;
    }

    private ProfilePhotoState errorState(ProfilePhotoManager.ProfileFailure failure)
    {
        if (failure.isSessionExpired())
        {
            return currentState().withSessionExpired(failure.getMessage());
        }
        if (failure.isAuthRequired())
        {
            return currentState().withAuthFailure(failure.getMessage());
        }
        return currentState().withError(failure.getMessage());
    }

    public static boolean isBlank(String value)
    {
        // Null, empty and whitespace-only strings all count as blank.
        return value == null || value.trim().isEmpty();
    }
}
