/*
 * Builds the profile tab from fragment_profile and wires it to two view models.
 * ProfilePhotoViewModel loads and uploads the photo, and its state drives the spinner, the image
 * and one-off messages; AccountViewModel supplies the server's username, which replaces the one
 * read from preferences. The username field is what the refer screen receives, and both the logout
 * entry and an auth-required photo event end in MainActivity.logoutUser.
 */
package app.play;

import com.velbeto.extremetour.R;

import com.velbeto.extremetour.Activity.DeveloperActivity;
import com.velbeto.extremetour.Activity.MainActivity;
import com.velbeto.extremetour.Activity.MyProfileSection;
import com.velbeto.extremetour.Activity.ReferandEarn;
import com.velbeto.extremetour.Activity.TopPlayers;
import com.velbeto.extremetour.Activity.WalletLandingView;

import profile.AccountState;
import profile.AccountViewModel;
import profile.ProfilePhotoState;
import profile.ProfilePhotoViewModel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Profile tab: the username and the profile photo (a tap picks a new one to upload), and the
 * entries to the wallet, the account details, refer and earn, the leaderboard and the developer
 * page.
 */
public class ProfileFragment extends Fragment {

    private View rootView;
    private CircleImageView profileImage;
    private TextView usernameView;
    private ProgressBar photoProgress;

    private ProfilePhotoViewModel photoViewModel;
    private String username;

    /**
     * Opens the system picker for an image; the picked one is uploaded.
     */
    private final ActivityResultLauncher<String> photoPicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPhotoPicked);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        profileImage = rootView.findViewById(R.id.profile_image);
        usernameView = rootView.findViewById(R.id.profile_username);
        photoProgress = rootView.findViewById(R.id.photo_progress);

        // A missing username key gives "", so the name shows empty until the account loads.
        username = requireContext()
                .getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
                .getString("username", "");
        usernameView.setText(username);

        // The photo and the change button start the same picker.
        profileImage.setOnClickListener(this::pickPhoto);
        rootView.findViewById(R.id.change_photo_button).setOnClickListener(this::pickPhoto);

        rootView.findViewById(R.id.wallet_entry).setOnClickListener(v -> open(WalletLandingView.class));
        rootView.findViewById(R.id.my_profile_entry).setOnClickListener(v -> open(MyProfileSection.class));
        rootView.findViewById(R.id.top_players_entry).setOnClickListener(v -> open(TopPlayers.class));
        rootView.findViewById(R.id.developer_entry).setOnClickListener(v -> open(DeveloperActivity.class));
        rootView.findViewById(R.id.refer_entry).setOnClickListener(this::openReferAndEarn);
        rootView.findViewById(R.id.logout_entry).setOnClickListener(v -> logout());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both view models are scoped to this fragment, so they outlive a recreated view; the
        // observers are tied to the view lifecycle, so each new view observes afresh and the photo
        // and account are requested again.
        photoViewModel = new ViewModelProvider(this).get(ProfilePhotoViewModel.class);
        photoViewModel.getState().observe(getViewLifecycleOwner(), this::renderPhotoState);
        photoViewModel.loadProfilePhoto();

        // The username the login stored shows until the server's arrives (it may have changed since).
        AccountViewModel accountViewModel = new ViewModelProvider(this).get(AccountViewModel.class);
        accountViewModel.getState().observe(getViewLifecycleOwner(), this::renderAccount);
        accountViewModel.loadAccount();
    }

    private void renderAccount(AccountState state) {
        // An empty server username keeps the stored one on screen.
        if (!state.getUsername().isEmpty()) {
            username = state.getUsername();
            usernameView.setText(username);
        }
    }

    private void renderPhotoState(ProfilePhotoState state) {
        // The spinner shows while either loading or uploading, but only the image is disabled and
        // only while uploading, so a tap during the first load, or on the change button at any
        // time, can still open the picker.
        photoProgress.setVisibility(state.isLoading() || state.isUploading() ? View.VISIBLE : View.GONE);
        profileImage.setEnabled(!state.isUploading());

        // A blank URL leaves whatever the image view already shows; otherwise Glide shows the
        // placeholder while loading and on failure.
        if (!ProfilePhotoViewModel.isBlank(state.getProfilePhotoUrl())) {
            Glide.with(this)
                    .load(state.getProfilePhotoUrl())
                    .placeholder(R.drawable.ic_profile_placeholder)
                    .error(R.drawable.ic_profile_placeholder)
                    .into(profileImage);
        }

        // An event is shown once; a failed or expired session ends in the login screen.
        if (state.getEventMessage() != null) {
            Toast.makeText(requireContext(), state.getEventMessage(), Toast.LENGTH_SHORT).show();
            // The flag is taken from this state before clearEvent runs, so the logout decision
            // rests on the event just shown.
            boolean loggedOut = state.isAuthRequired();
            photoViewModel.clearEvent();
            if (loggedOut) {
                logout();
            }
        }
    }

    private void pickPhoto(View view) {
        photoPicker.launch("image/*");
    }

    private void onPhotoPicked(Uri photoUri) {
        // Null when the picker was closed without a choice.
        if (photoUri != null) {
            photoViewModel.uploadPhoto(photoUri);
        }
    }

    /**
     * ReferandEarn shows its "name" extra as the promo code: the username others enter when they
     * register.
     */
    private void openReferAndEarn(View view) {
        Intent intent = new Intent(requireContext(), ReferandEarn.class);
        // username holds the latest of the stored and server values at the moment of the tap.
        intent.putExtra("name", username);
        startActivity(intent);
    }

    private void open(Class<?> screen) {
        // Starts the screen with no extras.
        startActivity(new Intent(requireContext(), screen));
    }

    /**
     * The cast throws ClassCastException when the fragment sits in any activity other than
     * MainActivity.
     */
    private void logout() {
        ((MainActivity) requireActivity()).logoutUser();
    }
}
