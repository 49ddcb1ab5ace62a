/*
 * Publishes LoginUiState through LiveData and changes it only by deriving a new state from the
 * current one. login first sets the loading state; the AuthRepository callback then replaces it
 * with logged in, banned or an error. consumeEvent clears that outcome, so an observer that is
 * attached again does not act on it twice.
 */
package login;

import app.api.AuthRepository;
import app.model.AuthFailure;
import app.model.AuthTokens;
import app.model.SavedCredentials;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Drives the login screen over AuthRepository: saved credentials, the login request and its
 * outcome (logged in, banned or an error dialog).
 */
public final class LoginViewModel extends AndroidViewModel {

    public final AuthRepository repository;
    /**
     * Starts at the initial state, so getValue is non-null unless something later stores null.
     */
    public final MutableLiveData<LoginUiState> state = new MutableLiveData<>(LoginUiState.initial());

    public LoginViewModel(@NonNull Application application) {
        super(application);
        this.repository = new AuthRepository(application);
    }

    public LiveData<LoginUiState> getState() {
        return state;
    }

    public void loadSavedCredentials() {
        SavedCredentials saved = repository.getSavedCredentials();
        // Replaces only username, password and rememberMe; loading and any pending event stay as
        // they were.
        state.setValue(currentState().withCredentials(saved.username, saved.password, saved.rememberMe));
    }

    public void login(String username, String password, boolean rememberMe) {
        // setValue must run on the main thread, so login has to be called there. The callbacks
        // below also use setValue, which requires AuthRepository to call them on the main thread.
        state.setValue(currentState().withLoading());
        repository.login(username, password, rememberMe, new AuthRepository.AuthCallback<AuthTokens>() {
            @Override
            public void onSuccess(AuthTokens data) {
                state.setValue(currentState().withLoggedIn());
            }

            @Override
            public void onFailure(AuthFailure failure) {
                // A ban takes priority over an error dialog: only its message is kept, and the
                // title is dropped.
                if (failure.banned) {
                    state.setValue(currentState().withBanned(failure.message));
                } else {
                    state.setValue(currentState().withError(failure.title, failure.message));
                }
            }
        });
    }

    public void consumeEvent() {
        state.setValue(currentState().clearEvent());
    }

    /**
     * Falls back to the initial state if the LiveData holds null, so every transition has a base
     * to copy from.
     */
    public final LoginUiState currentState() {
        LoginUiState current = state.getValue();
        return current != null ? current : LoginUiState.initial();
    }
}
