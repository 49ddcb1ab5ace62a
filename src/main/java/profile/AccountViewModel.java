/*
 * Android view model behind the account screen: it loads the profile, saves profile edits and
 * changes the password through ProfileRepository, publishing each step as a new AccountState in
 * LiveData. Every operation follows one path: ignore the call if its private busy flag is set,
 * validate input, raise the flag and publish a busy state, then in the callback clear the flag and
 * publish a profile, success, auth-required, session-expired or error state. All updates use
 * setValue, which LiveData permits only on the main thread, so callers and repository callbacks
 * are expected there.
 */
package profile;

import app.api.ProfileRepository;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import androidx.annotation.NonNull;

public final class AccountViewModel extends AndroidViewModel
{
    /**
     * Built from the Application in the constructor; onCleared asks it to cancel requests still
     * running.
     */
    private final ProfileRepository accountRepository;
    private final MutableLiveData<AccountState> stateLiveData = new MutableLiveData<>(AccountState.initial());

    /**
     * These guard against duplicate calls and are kept apart from the state's flags, because
     * withError and the auth transitions clear all three state flags: after a failed save the
     * state shows loading false while a load may still be running.
     */
    private boolean loading;
    private boolean savingProfile;
    private boolean changingPassword;

    public AccountViewModel(@NonNull Application application)
    {
        super(application);
        accountRepository = new ProfileRepository(application);
    }

    public LiveData<AccountState> getState()
    {
        return stateLiveData;
    }

    public void loadAccount()
    {
        // Dropped, not queued: the running load's result will be published anyway.
        if (loading)
        {
            return;
        }

        loading = true;
        // withLoading also clears any unconsumed event message and one-shot flag.
        stateLiveData.setValue(currentState().withLoading(true));

        accountRepository.fetchUserProfile(new ProfileRepository.ResultCallback<ProfileRepository.UserProfile>()
        {
            @Override
            public void onSuccess(ProfileRepository.UserProfile profile)
            {
                loading = false;
                stateLiveData.setValue(currentState().withProfile(
                        profile.getUsername(),
                        profile.getPhone(),
                        profile.getEmail()
                ));
            }

            @Override
            public void onNotAuthenticated()
            {
                loading = false;
                stateLiveData.setValue(currentState().withAuthRequired());
            }

            @Override
            public void onError(ProfileRepository.ApiError error)
            {
                loading = false;
                // Session expiry is checked first so it gets its own flag and fixed message
                // instead of the error text.
                if (error.isSessionExpired())
                {
                    stateLiveData.setValue(currentState().withSessionExpired());
                    return;
                }
                stateLiveData.setValue(currentState().withError(error.getMessage()));
            }
        });
    }

    public void updateProfile(String usernameInput, String emailInput, String phoneInput)
    {
        if (savingProfile)
        {
            return;
        }

        // Rejected only when all three are blank: for example ("", "  ", null) gives an error
        // without a request, while ("bob", "", null) sends "bob" with empty email and phone.
        if (isBlank(usernameInput) && isBlank(emailInput) && isBlank(phoneInput))
        {
            stateLiveData.setValue(currentState().withError("Please fill at least one field to update"));
            return;
        }

        savingProfile = true;
        stateLiveData.setValue(currentState().withSavingProfile(true));

        // Arguments go in username, email, phone order, each trimmed and with null turned into "".
        accountRepository.updateProfile(
                trimOrEmpty(usernameInput),
                trimOrEmpty(emailInput),
                trimOrEmpty(phoneInput),
                new ProfileRepository.ResultCallback<String>()
                {
                    @Override
                    public void onSuccess(String successMessage)
                    {
                        savingProfile = false;
                        // withError is just the message setter here and also ends savingProfile in
                        // the state; the reload right after calls withLoading(true), which sets
                        // the message back to null, so this message is replaced by the next
                        // published value.
                        stateLiveData.setValue(currentState().withError(successMessage));
                        // The fields show the loaded profile on every render: load what was saved.
                        loadAccount();
                    }

                    @Override
                    public void onNotAuthenticated()
                    {
                        savingProfile = false;
                        stateLiveData.setValue(currentState().withAuthRequired());
                    }

                    @Override
                    public void onError(ProfileRepository.ApiError error)
                    {
                        savingProfile = false;
                        if (error.isSessionExpired())
                        {
                            stateLiveData.setValue(currentState().withSessionExpired());
                            return;
                        }
                        stateLiveData.setValue(currentState().withError(error.getMessage()));
                    }
                }
        );
    }

    public void changePassword(String oldPasswordInput, String newPasswordInput, String confirmPasswordInput)
    {
        if (changingPassword)
        {
            return;
        }

        // All three inputs are trimmed, passwords included, so " abc " and "abc" count as the same
        // password.
        String oldPassword = trimOrEmpty(oldPasswordInput);
        String newPassword = trimOrEmpty(newPasswordInput);
        String confirmPassword = trimOrEmpty(confirmPasswordInput);

        if (isBlank(oldPassword) || isBlank(newPassword) || isBlank(confirmPassword))
        {
            stateLiveData.setValue(currentState().withError("Please fill all fields"));
            return;
        }
        // Case-sensitive comparison of the trimmed values.
        if (!newPassword.equals(confirmPassword))
        {
            stateLiveData.setValue(currentState().withError("New password and confirm password do not match"));
            return;
        }

        changingPassword = true;
        stateLiveData.setValue(currentState().withChangingPassword(true));

        // Only the old and new password are sent; the confirmation is checked locally above.
        accountRepository.changePassword(
                oldPassword,
                newPassword,
                new ProfileRepository.ResultCallback<String>()
                {
                    @Override
                    public void onSuccess(String successMessage)
                    {
                        changingPassword = false;
                        // Ends all busy flags in the state and raises passwordChanged with the
                        // callback's message.
                        stateLiveData.setValue(currentState().withPasswordChanged(successMessage));
                    }

                    @Override
                    public void onNotAuthenticated()
                    {
                        changingPassword = false;
                        stateLiveData.setValue(currentState().withAuthRequired());
                    }

                    @Override
                    public void onError(ProfileRepository.ApiError error)
                    {
                        changingPassword = false;
                        if (error.isSessionExpired())
                        {
                            stateLiveData.setValue(currentState().withSessionExpired());
                            return;
                        }
                        stateLiveData.setValue(currentState().withError(error.getMessage()));
                    }
                }
        );
    }

    /**
     * Drops the pending message and one-shot flags; busy flags and profile are kept.
     */
    public void clearEvent()
    {
        stateLiveData.setValue(currentState().clearEvent());
    }

    @Override
    public void onCleared()
    {
        accountRepository.cancelPendingRequests();
        super.onCleared();
    }

    /**
     * The LiveData starts with initial() and every setValue here passes a new state, so the null
     * fallback is only defensive.
     */
    private AccountState currentState()
    {
        AccountState value = stateLiveData.getValue();
        return value == null ? AccountState.initial() : value;
    }

    private static boolean isBlank(String value)
    {
        return value == null || value.trim().isEmpty();
    }

    /**
     * null gives "" and "  bob " gives "bob".
     */
    public static String trimOrEmpty(String value)
    {
        return value == null ? "" : value.trim();
    }
}
