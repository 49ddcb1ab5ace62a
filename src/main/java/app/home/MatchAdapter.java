/*
 * Feeds a RecyclerView of match cards from an in-memory list of Match objects and routes taps on a
 * card to the details screen, the join screen, a prize sheet and a room-details dialog. A full
 * bind runs bindMatch and then bindCountdown. bindMatch compares each new value with a copy cached
 * on the MatchViewHolder and skips fields that match it, while bindCountdown rebuilds the timer
 * text from startMillis and the current clock. A periodic caller can use refreshCountdownRange so
 * visible rows rebuild only their timer through the COUNTDOWN_PAYLOAD path. The list is replaced
 * wholesale by setInitialMatches or incrementally by setMatches, which diffs through
 * MatchDiffCallback, and item ids come from matchNo.
 */
package app.home;

import app.data.GameTypeIconLoader;
import app.model.Match;
import app.model.WinPrizeSheet;
import com.velbeto.extremetour.R;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.velbeto.extremetour.Activity.JoinActivity;
import com.velbeto.extremetour.Activity.MatchActivity;
import com.velbeto.extremetour.Activity.MatchDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.MatchViewHolder> {

    /**
     * Backing list that every adapter position indexes into; it is refilled in place rather than
     * reassigned, so MatchDiffCallback can hold a reference to it.
     */
    public final List<Match> matches = new ArrayList<>();
    /**
     * Needed only for its support fragment manager when showing the prize sheet.
     */
    public final MatchActivity activity;
    /**
     * Screen-level game type string, forwarded as the "type" extra to the details screen; it is
     * separate from the int Match.gameType used for icons and joining.
     */
    public final String gameType;
    /**
     * Marker object passed to notifyItemRangeChanged and looked for in the payload-aware
     * onBindViewHolder to tell a timer tick from a full rebind.
     */
    public static final Object COUNTDOWN_PAYLOAD = "COUNTDOWN_TICK";

    // Receives a changed int value to store in the view holder cache
    public interface IntSetter {
        void set(int value);
    }

    // Receives a changed String value to store in the view holder cache
    public interface StringSetter {
        void set(String value);
    }

    /**
     * Hands an int value to the setter only when it differs from the cached one.
     */
    public final void setIntIfChanged(TextView textView, int oldValue, int newValue, IntSetter setter) {
        // The setter both formats the view and updates the cache, so the caller decides the text,
        // for example appending " TK".
        if (newValue != oldValue) {
            setter.set(newValue);
        }
    }

    /**
     * Helper method to conditionally set a String value to a TextView.
     */
    public final void setTextIfChanged(TextView textView, String oldText, String newText, StringSetter setter) {
        // Null check is needed for comparison logic
        if (newText == null) newText = "";

        // Use equals for content comparison
        if (!newText.equals(oldText)) {
            // The view is written before the cache. Because a null newText was already turned into
            // "", going from an empty cached text to a null value causes no redraw.
            textView.setText(newText);
            setter.set(newText);
        }
    }

    /**
     * Same skip-if-equal rule as setIntIfChanged; the setter lambda decides whether setMax or
     * setProgress is called.
     */
    public final void setProgressIfChanged(ProgressBar progressBar, int oldProgress, int newProgress, IntSetter setter) {
        if (newProgress != oldProgress) {
            setter.set(newProgress);
        }
    }

    /**
     * Full reset with no diff, so every visible row is rebound; the adapter keeps its own list, so
     * later changes to initialMatches itself do not reach it.
     */
    public void setInitialMatches(List<Match> initialMatches) {
        this.matches.clear();
        this.matches.addAll(initialMatches);
        notifyDataSetChanged();
    }

    public void setMatches(List<Match> newMatches) {
        // The diff must be computed before the clear below, because MatchDiffCallback keeps a
        // reference to this same matches list rather than a copy; clearing first would make the
        // old list look empty and every row would appear inserted.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MatchDiffCallback(matches, newMatches));
        this.matches.clear();
        this.matches.addAll(newMatches);
        // Dispatched only after matches holds the new data, so the rebinds it triggers read the
        // new items.
        diffResult.dispatchUpdatesTo(this);
    }

    public MatchAdapter(MatchActivity activity, String gameType) {
        this.activity = activity;
        this.gameType = gameType;
        // Stable ids rely on getItemId, so matchNo values must be unique within the list.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return matches.get(position).matchNo;
    }

    public List<Match> getCurrentMatches() {
        // Returns a snapshot, so callers cannot change the list the adapter positions refer to.
        return new ArrayList<>(matches);
    }

    /**
     * Holds the card's views plus the last values bound into them, and lives across recycling to
     * different matches.
     */
    public static class MatchViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, dateView, winPrizeView, entryTypeView, entryFeeView, perKillView, mapView, headerView, countdownView, spotsLeftView, matchNoView;
        public ProgressBar progressBar;
        public ImageView statusIcon, gameTypeIcon;
        public LinearLayout detailsLayout, actionLayout, countdownContainer;
        public MaterialButton detailsButton, prizeButton, joinButton;

        // Cached values of the last bound data, used to skip unchanged views
        public int winPrize = -1, entryFee = -1, perKill = -1, matchNo = -1, maxSpots = -1;

        /**
         * An empty string is the initial cache, so a match whose title, map or entry type is null
         * or empty leaves that view with its layout text on the first bind.
         */
        public String titleText = "", dateText = "", mapText = "", slotsText = "", entryType = "";
        public int progressCount = -1;
        public int spotsLeft = -1;

        /**
         * Last icon identifier loaded into gameTypeIcon; -1 means no icon has been loaded through
         * updateGameTypeIcon yet.
         */
        public int gameType = -1;

        public MatchViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.match_title_text);
            dateView = itemView.findViewById(R.id.match_date_time_text);
            winPrizeView = itemView.findViewById(R.id.price_text);
            entryTypeView = itemView.findViewById(R.id.entry_type_text);
            entryFeeView = itemView.findViewById(R.id.entry_price_text);
            perKillView = itemView.findViewById(R.id.per_kill_text);
            mapView = itemView.findViewById(R.id.map_text);

            spotsLeftView = itemView.findViewById(R.id.spots_left_allocation_text);

            slotsView = itemView.findViewById(R.id.slots_text);
            progressBar = itemView.findViewById(R.id.allocation_progress_bar);
            gameTypeIcon = itemView.findViewById(R.id.game_type_image);
            joinButton = itemView.findViewById(R.id.deposit_btn);
            headerView = itemView.findViewById(R.id.match_type_header_text);
            countdownView = itemView.findViewById(R.id.countdown_timer);
            detailsLayout = itemView.findViewById(R.id.match_details_section);
            actionLayout = itemView.findViewById(R.id.match_action_section);
            detailsButton = itemView.findViewById(R.id.details_btn);
            prizeButton = itemView.findViewById(R.id.winprice_btn);
            statusIcon = itemView.findViewById(R.id.match_joined_icon);

            matchNoView = itemView.findViewById(R.id.match_no_text);
            countdownContainer = itemView.findViewById(R.id.countdown_container);
        }

        /**
         * Declared after the constructor; Java field order does not matter, and the constructor
         * assigns it from R.id.slots_text.
         */
        public TextView slotsView;

    }

    @NonNull
    @Override
    public MatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_1, parent, false);
        MatchViewHolder holder = new MatchViewHolder(itemView);

        // Card, prize and details listeners are installed once per holder and resolve the current
        // match at click time through getAdapterPosition, so a recycled holder opens the match it
        // now shows.
        holder.itemView.setOnClickListener(view -> openMatchDetails(holder, view));
        holder.prizeButton.setOnClickListener(view -> showWinPrizeSheet(holder, view));
        holder.detailsButton.setOnClickListener(view -> showDetailsSheet(holder, view));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MatchViewHolder holder, int position) {
        // A full bind always ends with the countdown, so a freshly bound row shows an up-to-date
        // timer.
        bindMatch(holder, matches.get(position));
        bindCountdown(holder, matches.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull MatchViewHolder holder, int position, @NonNull List<Object> payloads) {
        // A countdown tick only refreshes the timer text
        if (!payloads.isEmpty() && payloads.contains(COUNTDOWN_PAYLOAD)) {
            bindCountdown(holder, matches.get(position));
            return;
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Binds the match, updating only views whose data changed.
     */
    public final void bindMatch(@NonNull MatchViewHolder holder, Match match) {

        // --- Text and Int Fields (Handles presence and changes) ---
        setTextIfChanged(holder.titleView, holder.titleText, match.title, value -> holder.titleText = value);
        // Plain concatenation, so a null date or time shows as the text "null".
        setTextIfChanged(holder.dateView, holder.dateText, match.date + " at " + match.time, value -> holder.dateText = value);
        setTextIfChanged(holder.mapView, holder.mapText, match.map, value -> holder.mapText = value);

        setTextIfChanged(holder.matchNoView, String.valueOf(holder.matchNo), "#" + match.matchNo, value -> holder.matchNo = match.matchNo);

        // For example, a winPrize of 500 shows as "500 TK" and caches 500; the same value on the
        // next bind skips the setText.
        setIntIfChanged(holder.winPrizeView, holder.winPrize, match.winPrize, value -> {
            holder.winPrizeView.setText(value + " TK");
            holder.winPrize = value;
        });

        setIntIfChanged(holder.entryFeeView, holder.entryFee, match.entryFee, value -> {
            holder.entryFeeView.setText(value + " TK");
            holder.entryFee = value;
        });

        setIntIfChanged(holder.perKillView, holder.perKill, match.perKill, value -> {
            holder.perKillView.setText(value + " TK");
            holder.perKill = value;
        });

        setTextIfChanged(holder.entryTypeView, holder.entryType, match.entryType, value -> holder.entryType = value);

        // --- Progress Bar (Handles max and current progress changes) ---

        int newSpots = match.maxSpots - match.progressCount;

        // Max spots
        setProgressIfChanged(holder.progressBar, holder.maxSpots, match.maxSpots,
                value -> {
                    // Max is applied before progress below because ProgressBar clamps progress to
                    // its current max; raising max from 50 to 100 first lets a progress of 80 show
                    // as 80 instead of being clamped to 50.
                    holder.progressBar.setMax(value);
                    holder.maxSpots = value;
                });

        // Current progress
        setProgressIfChanged(holder.progressBar, holder.progressCount, match.progressCount,
                value -> {
                    holder.progressBar.setProgress(value);
                    holder.progressCount = value;
                });

        // Spots Left

        setTextIfChanged(holder.spotsLeftView, String.valueOf(holder.spotsLeft), "Only " + newSpots + " spots are left", value -> holder.spotsLeft = newSpots);

        // Slots text
        setTextIfChanged(holder.slotsView, holder.slotsText, match.progressCount + "/" + match.maxSpots, value -> holder.slotsText = value);

        // Visibility is reset on each bind because holders are recycled between matches.
        holder.detailsLayout.setVisibility(View.VISIBLE);
        holder.statusIcon.setVisibility(View.GONE);
        // The icon is reloaded only when the game type int differs from the one cached on the
        // holder.
        updateGameTypeIcon(holder, match.gameType);

        // Joined status wins over registration state. With registration open, maxSpots 48 and
        // progressCount 45 give newSpots 3, an enabled Join button and slots text "45/48", while
        // progressCount 48 gives 0 and "Match Full".
        if (!match.registrationOpen) {
            if ("Already joined".equals(match.status)) {
                showJoined(holder);
            } else {
                holder.joinButton.setEnabled(false);
                holder.joinButton.setText("Registration Closed");
                holder.joinButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ripple_effect_grey));
            }
        } else {

            if ("Already joined".equals(match.status)) {

                showJoined(holder);
            } else if (newSpots <= 0) { // Use calculated spots 'newSpots'

                // SPOTS ARE ZERO: Change button to "Full" and disable it.
                holder.joinButton.setText("Match Full");
                holder.joinButton.setEnabled(false);
                holder.joinButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ripple_effect_grey));

            } else {
                holder.joinButton.setText("Join");
                holder.joinButton.setEnabled(true);
                holder.joinButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ripple_effect_blue));
                // The listener captures this bind's Match object, so the join screen gets the
                // matchNo and gameType it had at bind time.
                holder.joinButton.setOnClickListener(v -> openJoinActivity(match, v));
            }
        }

        holder.actionLayout.setVisibility(View.VISIBLE);

    }

    /**
     * For first 3 and last 7, positions 3 through 7 (five items) are refreshed.
     */
    public void refreshCountdownRange(int first, int last) {
        // NO_POSITION or an inverted range means no visible rows, so nothing is notified.
        // Otherwise the count is inclusive of both ends.
        if (first == RecyclerView.NO_POSITION || last < first) return;
        // Use a short payload so only the countdown view gets updated for those positions.
        notifyItemRangeChanged(first, last - first + 1, COUNTDOWN_PAYLOAD);
    }
    public final void bindCountdown(@NonNull MatchViewHolder holder, Match match) {
        // Reads the wall clock on each call, so calling this again every second is what makes the
        // timer move.
        long now = System.currentTimeMillis();
        // A recycled holder may have hidden the container for a started match.
        holder.countdownContainer.setVisibility(View.VISIBLE);

        // A startMillis of zero or less is treated as unset.
        if (match.startMillis <= 0) {

            holder.countdownView.setVisibility(View.VISIBLE);
            holder.countdownView.setText("Invalid Time");
            return;
        }

        long millisUntilStart = match.startMillis - now;


        // Once the start time has passed, the container is hidden; a later bind for a future match
        // shows it again at the top of this method.
        if (millisUntilStart <= 0) {
            // Match is live / started

            holder.countdownView.setVisibility(View.VISIBLE);
            holder.countdownView.setText("Room Created Join Now");
            holder.countdownContainer.setVisibility(View.GONE);
        } else {
            // 1. Calculate days, hours, minutes and seconds
            long totalSeconds = millisUntilStart / 1000; // Get total seconds for convenience

            // Worked example: 93,784,000 ms left gives totalSeconds 93784, days 1, hours 2,
            // minutes 3, seconds 4 and the text "01d 02h:03m:04s". Integer division truncates, so
            // 999 ms left shows "00m:00s".
            long days = totalSeconds / (60 * 60 * 24);             // Days (ignore remainder)
            long hours = (totalSeconds / (60 * 60)) % 24;          // Hours (remainder of days)
            long minutes = (totalSeconds / 60) % 60;               // Minutes
            long seconds = totalSeconds % 60;                      // Seconds

            StringBuilder timeBuilder = new StringBuilder(16);

            // Leading units are dropped when zero, but hours stay once days are shown: exactly one
            // day reads "01d 00h:00m:00s", while 309 seconds reads "05m:09s".
            if (days > 0) {
                // Formatting uses the device's default locale, so the digits follow that locale.
                timeBuilder.append(String.format(Locale.getDefault(), "%02dd ", days));
            }

            if (days > 0 || hours > 0) {
                timeBuilder.append(String.format(Locale.getDefault(), "%02dh:", hours));
            }
            // Always show minutes and seconds
            timeBuilder.append(String.format(Locale.getDefault(), "%02dm:%02ds", minutes, seconds));
            holder.countdownView.setVisibility(View.VISIBLE);


            holder.countdownView.setText(timeBuilder.toString());
        }
    }

    public final void showJoined(MatchViewHolder holder){
        // Disables the button, so any join listener left from an earlier bind cannot fire.
        holder.joinButton.setText("Joined");
        holder.joinButton.setEnabled(false);

        holder.joinButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ripple_effect_green));
    }

    public final void updateGameTypeIcon(MatchViewHolder holder, int iconIdentifier) {
        // Skips the load when the holder already shows this icon, which avoids reloading it on
        // every rebind.
        if (holder.gameType == iconIdentifier) return; // Skip if no change

        GameTypeIconLoader.loadGameTypeIcon(holder.itemView.getContext(), holder.gameTypeIcon, iconIdentifier);
        holder.gameType = iconIdentifier; // Update cache
    }

    @Override
    public int getItemCount() { return matches.size(); }

    public final void openMatchDetails(MatchViewHolder holder, View view) {
        // NO_POSITION occurs while the holder is being removed or the adapter is mid-update;
        // returning avoids indexing the list with -1.
        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;
        Match match = matches.get(pos);

        String roomDetails = "";
        // Room details are sent only when both roomId and password are non-blank; otherwise an
        // empty string goes under "roomid".
        if (match.roomId != null && !match.roomId.trim().isEmpty() &&
                match.password != null && !match.password.trim().isEmpty()) {
            roomDetails = "Room ID: " + match.roomId + "\n" +
                    "Password: " + match.password;
        }

        Intent i = new Intent(view.getContext(), MatchDetails.class);
        i.putExtra("Title", match.title);
        i.putExtra("entry", match.entryFee);
        i.putExtra("perkill", match.perKill);
        i.putExtra("map", match.map);
        i.putExtra("matchno", match.matchNo);
        // Sends the adapter's gameType string rather than the Match's int gameType.
        i.putExtra("type", gameType);
        i.putExtra("roomid", roomDetails);
        i.putExtra("version", match.version);
        i.putExtra("winprize", match.winPrize);
        i.putExtra("entrytype", match.entryType);
        i.putExtra("timeanddate", match.date + " at " + match.time);

        view.getContext().startActivity(i);
    }

    public final void showWinPrizeSheet(MatchViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        Match match = matches.get(position);
        WinPrizeSheet sheet = new WinPrizeSheet(
                match.title,
                match.prizeDetails,
                "Total WinPrize"
        );

        // The sheet is shown through the hosting activity's fragment manager under a fixed tag.
        sheet.show(activity.getSupportFragmentManager(), "exampleBottomSheet");
    }

    public final void showDetailsSheet(MatchViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;

        Match match = matches.get(position);

        // Uses the clicked view's context so the dialog attaches to the current window.
        showDetailsDialog(view.getContext(), match);
    }

    /**
     * Shows the room details dialog for the given match.
     */
    public final void showDetailsDialog(Context context, Match match) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // No root is passed because the dialog supplies the parent, so layout params on the
        // layout's root element are not applied.
        View dialogView = inflater.inflate(R.layout.dialog_details_sheet, null);

        // Find views in the dialog layout
        TextView title = dialogView.findViewById(R.id.details_title);
        TextView statusMessage = dialogView.findViewById(R.id.status_message);
        ImageView statusIcon = dialogView.findViewById(R.id.status_icon);
        LinearLayout roomDetailsContent = dialogView.findViewById(R.id.room_details_content);
        TextView roomIdText = dialogView.findViewById(R.id.room_id_text);
        TextView passwordText = dialogView.findViewById(R.id.password_text);
        ImageView copyRoomIdBtn = dialogView.findViewById(R.id.copy_room_id_btn);
        ImageView copyPasswordBtn = dialogView.findViewById(R.id.copy_password_btn);
        MaterialButton closeBtn = dialogView.findViewById(R.id.close_btn);

        title.setText(match.title);

        // Create dialog
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .create();

        // Rounded background for the dialog window
        if (dialog.getWindow() != null) {
            // getWindow can return null, so the rounded background is applied only when a window
            // exists.
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded_dialog);
        }

        // Three outcomes: joined with both credentials shows them with copy buttons, joined
        // without them shows a waiting message, and not joined shows an error message. Only the
        // first makes room_details_content visible.
        if ("Already joined".equals(match.status)) {

            // Check if Room ID and Password are available
            if (match.roomId != null && !match.roomId.trim().isEmpty() && match.password != null && !match.password.trim().isEmpty()) {

                // Case 1: ID/Pass is available (Room details content is shown)
                statusIcon.setImageResource(R.drawable.ic_check);
                statusIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_green_dark));
                statusMessage.setText("Room details are now available:"); // Use status message for general title
                roomDetailsContent.setVisibility(View.VISIBLE);
                roomIdText.setText(match.roomId);
                passwordText.setText(match.password);

                // Set click listeners for copying
                copyRoomIdBtn.setOnClickListener(v -> copyRoomId(context, match, v));
                // Each copy button copies the value from the Match captured when the dialog was
                // built.
                copyPasswordBtn.setOnClickListener(v -> copyPassword(context, match, v));

            } else {
                // Case 2: Joined, but ID/Pass is missing (roomDetailsContent is HIDDEN)

                statusIcon.setImageResource(R.drawable.ic_time);
                statusIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_orange_dark));

                statusMessage.setText("\u09ae\u09cd\u09af\u09be\u099a \u09b6\u09c1\u09b0\u09c1 \u09b9\u0993\u09af\u09bc\u09be\u09b0 \u09e8 \u09a5\u09c7\u0995\u09c7 \u09ea \u09ae\u09bf\u09a8\u09bf\u099f \u0986\u0997\u09c7 \u0995\u09be\u09b8\u09cd\u099f\u09ae\u09c7\u09b0 \u0986\u0987\u09a1\u09bf \u09aa\u09be\u09b8\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1 \u09aa\u09be\u09ac\u09c7\u09a8");
                // Room details content remains hidden
            }
        } else {
            // Case 3: Not joined
            statusIcon.setImageResource(R.drawable.ic_error);
            statusIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_red_dark));
            statusMessage.setText("\u0986\u09aa\u09a8\u09bf \u098f\u0987 \u09ae\u09cd\u09af\u09be\u099a\u09c7 \u099c\u09af\u09bc\u09c7\u09a8 \u0995\u09b0\u09c7\u09a8\u09a8\u09bf");
            // roomDetailsContent remains hidden
        }

        // The lambda captures this dialog instance, so the close button dismisses only the dialog
        // it belongs to.
        closeBtn.setOnClickListener(v -> closeDialog(dialog, v));

        dialog.show();
    }

    public final void copyRoomId(Context context, Match match, View view) {
        // The clipboard label "Room ID" is metadata; the copied text is the raw roomId.
        copyToClipboard(context, "Room ID", match.roomId);
        Toast.makeText(context, "Room ID copied!", Toast.LENGTH_SHORT).show();
    }

    public final void copyPassword(Context context, Match match, View view) {
        copyToClipboard(context, "Password", match.password);
        Toast.makeText(context, "Password copied!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Helper method to copy text to the clipboard.
     */
    public final void copyToClipboard(Context context, String label, String text) {
        // Looks up the system clipboard from the given context for each copy.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * Helper method to close the dialog.
     */
    public static void closeDialog(AlertDialog dialog, View v) {
        // Dismisses the dialog passed in; the view argument is not used.
        dialog.dismiss();
    }

    public static void openJoinActivity(Match match, View view) {
        Intent intent = new Intent(view.getContext(), JoinActivity.class);
        // Passes the match number and the Match's int game type, not the adapter's gameType
        // string.
        intent.putExtra("id" ,match.matchNo);
        intent.putExtra("gametype" ,match.gameType);
        view.getContext().startActivity(intent);
    }
}
