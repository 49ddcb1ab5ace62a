/*
 * Has one button that sends MainActivity's supportNumber to whatever app handles ACTION_VIEW for
 * that URI. If the value has not arrived, the tap asks the host to fetch it instead.
 */
package play;

import com.velbeto.extremetour.Activity.MainActivity;
import com.velbeto.extremetour.R;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Chat tab: opens the support chat, the support URI from /get_support.php that MainActivity has
 * loaded for its support button.
 */
public class ChatFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        rootView.findViewById(R.id.support_chat_button).setOnClickListener(this::openSupportChat);
        return rootView;
    }

    public final void openSupportChat(View v) {
        // Casts the host without a check, so this fragment works only inside MainActivity; any
        // other host throws ClassCastException.
        MainActivity host = (MainActivity) requireActivity();
        // Before the support URI has arrived, a tap asks for it again instead of opening anything.
        if (host.supportNumber == null || host.supportNumber.isEmpty()) {
            host.fetchSupportNumber();
            return;
        }
        // The value is parsed as a URI, so it needs a scheme that an installed app handles; if no
        // app does, startActivity throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(host.supportNumber)));
    }
}
