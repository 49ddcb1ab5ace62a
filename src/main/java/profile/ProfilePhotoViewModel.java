/*
 * Android view model that shows, fetches and uploads the user's profile photo through
 * ProfilePhotoManager, publishing ProfilePhotoState through LiveData. A cached URL is published as
 * soon as the view model is built. Once a fetch succeeds, a fetch error is tolerated or an upload
 * succeeds, photoLoaded blocks further fetches. Uploads bump requestCounter when they start and
 * when they succeed, and a fetch compares its captured counter in the callback, so a fetch
 * overlapping an upload cannot overwrite the uploaded photo.
 */
package profile;

import app.api.ProfilePhotoManager;

import android.app.Application;
import android.net.Uri;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import androidx.annotation.NonNull;

public final class ProfilePhotoViewModel extends AndroidViewModel
{
    private final ProfilePhotoManager photoRepository;
    private final MutableLiveData<ProfilePhotoState> stateLiveData =
            new MutableLiveData<>(ProfilePhotoState.initial());

    private boolean fetching;
    private boolean uploadInProgress;
    private boolean photoLoaded;
    /**
     * Generation number for fetches: a fetch records it at start and ignores its own result if it
     * has changed.
     */
    private int requestCounter;

    public ProfilePhotoViewModel(@NonNull Application application)
    {
        super(application);
        photoRepository = new ProfilePhotoManager(application);

        // A blank or null cache leaves the initial state, so the first fetch will raise the
        // loading flag.
        String cachedUrl = photoRepository.getCachedPhotoUrl();
        if (!isBlank(cachedUrl))
        {
            stateLiveData.setValue(
                    ProfilePhotoState.initial().withProfilePhotoUrl(cachedUrl)
            );
        }
    }

    public LiveData<ProfilePhotoState> getState()
    {
        return stateLiveData;
    }

    public void loadProfilePhoto()
    {
        // No second fetch while one runs, and none at all once photoLoaded is set.
        if (fetching || photoLoaded)
        {
            return;
        }

        fetching = true;
        // Uploads bump the counter, so results of this load can be recognised as stale
        int requestId = requestCounter;
        // Captured before the request: with a photo already present the loading flag is not
        // raised, and a later ordinary failure is tolerated.
        boolean hadPhotoAlready = !isBlank(currentState().getProfilePhotoUrl());
        if (!hadPhotoAlready)
        {
            stateLiveData.setValue(currentState().withLoading(true));
        }

        photoRepository.loadProfilePhoto(new ProfilePhotoManager.ProfilePhotoCallback()
        {
            @Override
            public void onSuccess(String profilePhotoUrl)
            {
                fetching = false;
                photoLoaded = true;

                // photoLoaded is set before this check, so even a discarded result ends future
                // fetches; example: the fetch records 0, an upload starts and makes it 1, the
                // fetch succeeds with id 0 and is dropped.
                if (requestId != requestCounter || uploadInProgress)
                {
                    return;
                }

                stateLiveData.setValue(currentState().withProfilePhotoUrl(profilePhotoUrl));
            }

            @Override
            public void onError(ProfilePhotoManager.ProfileFailure failure)
            {
                fetching = false;
                // Apart from the tolerated case below, an error leaves photoLoaded false, so a
                // later call can fetch again.
                if (requestId != requestCounter || uploadInProgress)
                {
                    return;
                }

                // With a photo already present, an ordinary failure only clears loading and stops
                // further fetches; auth and session failures still go to errorState.
                if (hadPhotoAlready && !failure.isAuthRequired() && !failure.isSessionExpired())
                {
                    photoLoaded = true;
                    stateLiveData.setValue(currentState().withLoading(false));
                    return;
                }

                stateLiveData.setValue(errorState(failure));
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
        // Invalidates any fetch already in flight, since its captured counter no longer matches.
        requestCounter++;
        stateLiveData.setValue(currentState().withUploading(true));

        photoRepository.uploadProfilePhoto(
                photoUri,
                new ProfilePhotoManager.ProfilePhotoCallback()
                {
                    @Override
                    public void onSuccess(String profilePhotoUrl)
                    {
                        uploadInProgress = false;
                        // A successful upload also stops later fetches, and drops a load started
                        // while it ran.
                        photoLoaded = true;
                        requestCounter++;
                        stateLiveData.setValue(currentState().withPhotoUpdated(profilePhotoUrl));
                    }

                    @Override
                    public void onError(ProfilePhotoManager.ProfileFailure failure)
                    {
                        uploadInProgress = false;
                        // Failure changes neither photoLoaded nor the counter, so a fetch started
                        // during the upload, holding the incremented value, is still applied when
                        // it returns after this.
                        stateLiveData.setValue(errorState(failure));
                    }
                }
        );
    }

    public void clearEvent()
    {
        stateLiveData.setValue(currentState().clearEvent());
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
        return value == null ? ProfilePhotoState.initial() : value;
    }

    /**
     * Session expiry is tested before auth because withSessionExpired also raises authRequired;
     * any other failure keeps the current URL along with its message.
     */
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
        return value == null || value.trim().isEmpty();
    }
}
