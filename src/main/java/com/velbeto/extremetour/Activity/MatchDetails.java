/*
 * Shows one match's details from the launching Intent, offers room credentials in a dialog, loads
 * the rules for the game type, and pages in registered participants as the user scrolls. onCreate
 * reads the extras, wires views and the scroll listener, then starts the first participant page
 * and the rules request. Participant loading runs through a shared PaginationState:
 * fetchParticipants checks it before asking ParticipantFetcher, addParticipantsPage appends rows,
 * and each callback path either reports the loaded page or stops loading. Auth and server failures
 * end in toasts or a "locked" dialog built by showParticipantsMessage, whose text getErrorMessage
 * pulls from the response body.
 */
package com.velbeto.extremetour.Activity;

import pagination.PaginationState;

import app.home.ParticipantsAdapter;

import app.data.RuleEntity;
import app.data.ParticipantItem;

import app.api.AuthorizedApiClient;
import app.api.ParticipantFetcher;

import res.AppResources;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchDetails extends BaseActivity {

    /**
     * Used both to build the paginator and, through paginator.pageSize(), as the page size sent
     * with each participant request.
     */
    public static final int PAGE_SIZE = 25;
    /**
     * Distance from the bottom of the scroll content, in dp, at which the next participant page is
     * requested; dpToPx turns it into pixels.
     */
    public static final int SCROLL_THRESHOLD_DP = 320;

    public TextView txtRules, txtPlayerLabel;
    public TextView detailsTitle, detailsEntryType, detailsVersion, detailsMapName, detailsEntryFee, detailsMatchNumber, detailsWinningPoint, detailsPerKill;
    public LinearLayout rulesLayout, rulesHeaderLayout;

    public String roomId, title, entryType, version, mapName, matchtime, gametype;
    public int entryFee, perKill, matchNo, winPrize;

    public ParticipantsAdapter participantsAdapter;
    public List<ParticipantItem> registeredPlayerList = new ArrayList<>();
    /**
     * Shared by fetchParticipants, the fetch callbacks, resetAndLoadParticipants and
     * loadMoreIfNearBottom, so all paging decisions go through this one object.
     */
    public final PaginationState paginator = new PaginationState(PAGE_SIZE);

    public SharedPreferences prefs;
    public final AuthorizedApiClient apiClient = new AuthorizedApiClient();
    public ParticipantFetcher participantFetcher;
    public RecyclerView recyclerView;
    public NestedScrollView scrollView;

    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(AppResources.LayoutRes.activity_match_details);

        // EdgeToEdge lets content draw behind the system bars, so the root view is padded by the
        // bar insets to keep it readable.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(AppResources.IdRes.main), (v, insets) -> applyWindowInsets(v, insets));

        txtRules = findViewById(AppResources.IdRes.txt_rules);
        rulesLayout = findViewById(AppResources.IdRes.rules_layout);
        rulesHeaderLayout = findViewById(AppResources.IdRes.rules_header_layout);
        txtPlayerLabel = findViewById(AppResources.IdRes.txt_player_label);
        detailsTitle = findViewById(AppResources.IdRes.details_title);
        detailsEntryType = findViewById(AppResources.IdRes.details_entry_type);
        detailsVersion = findViewById(AppResources.IdRes.details_version);
        detailsMapName = findViewById(AppResources.IdRes.details_map_name);
        detailsEntryFee = findViewById(AppResources.IdRes.details_entry_fee);
        detailsMatchNumber = findViewById(AppResources.IdRes.details_match_number);
        detailsWinningPoint = findViewById(AppResources.IdRes.details_winning_point);
        detailsPerKill = findViewById(AppResources.IdRes.details_per_kill);
        scrollView = findViewById(AppResources.IdRes.scroll_view);

        Intent intent = getIntent();
        title = intent.getStringExtra("Title");
        mapName = intent.getStringExtra("map");
        version = intent.getStringExtra("version");
        // Missing integer extras fall back to -1, which the labels below then show as "-1 TK".
        entryFee = intent.getIntExtra("entry", -1);
        perKill = intent.getIntExtra("perkill", -1);
        matchNo = intent.getIntExtra("matchno", -1);
        gametype = intent.getStringExtra("type");
        roomId = intent.getStringExtra("roomid");
        entryType = intent.getStringExtra("entrytype");
        matchtime = intent.getStringExtra("timeanddate");
        winPrize = intent.getIntExtra("winprize", -1);

        detailsTitle.setText(title);
        detailsEntryType.setText(entryType);
        if (!version.isEmpty()) detailsVersion.setText(version);
        detailsMapName.setText(mapName);
        detailsEntryFee.setText(entryFee + " TK");
        // The view named for the match number shows the time-and-date extra; matchNo itself is
        // only used to request participants.
        detailsMatchNumber.setText(matchtime);
        detailsWinningPoint.setText(winPrize + " TK");
        detailsPerKill.setText(perKill + " TK");

        recyclerView = findViewById(AppResources.IdRes.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        participantsAdapter = new ParticipantsAdapter(registeredPlayerList);
        recyclerView.setHasFixedSize(false);
        // Nested scrolling is turned off so the outer NestedScrollView does the scrolling and its
        // listener, set up next, drives paging.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(participantsAdapter);
        setupScrollListener();

        // prefs and participantFetcher must be assigned before the two loads below, since
        // fetchRules and fetchParticipants both read the access token from prefs.
        prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        participantFetcher = new ParticipantFetcher(this);

        // The room dialog opens straight away whenever the extra is non-empty; showRoomDialog
        // decides whether it shows credentials or a pending state.
        if (!roomId.isEmpty()) {
            showRoomDialog(roomId, title);
        }

        resetAndLoadParticipants(matchNo);
        fetchRules(gametype);
    }

    /**
     * Returns the insets unchanged so views further down the hierarchy still receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    /**
     * Posts the game type with the stored access token; without a token it only shows a toast and
     * sends nothing.
     */
    private void fetchRules(String gameType) {
        String accessToken = prefs.getString("access_token", null);
        if (accessToken == null) {
            Toast.makeText(this, "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("game_type", gameType);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error creating request data", Toast.LENGTH_SHORT).show();
            return;
        }

        apiClient.postWithToken(ApiEndpoint.GET_RULES_NEW, requestBody, accessToken, new AuthorizedApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A response counts as success only when its "success" flag is true; otherwise the
                // server's "error" text, or a default, is shown.
                if (response.optBoolean("success", false)) {
                    JSONArray rulesArray = response.optJSONArray("rules");
                    if (rulesArray != null) {
                        // The header layout is hidden as soon as a rules array arrives, even one
                        // with no entries.
                        rulesHeaderLayout.setVisibility(View.GONE);
                        displayRules(rulesArray);
                    }
                } else {
                    String error = response.optString("error", "Failed to fetch rules");
                    Toast.makeText(MatchDetails.this, "Error: " + error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable error) {
                // A 401 is treated as an expired session; every other failure is logged with the
                // exception, or the body when there is none, and reported as a connection problem.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Toast.makeText(MatchDetails.this, "Session expired. Please login again.", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("FetchRules", "Network Error: " + (error != null ? error.toString() : responseBody));
                    Toast.makeText(MatchDetails.this, "Failed to load rules. Check your connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds a RuleEntity per object entry and renders each rule's text as HTML, skipping entries
     * that are not JSON objects.
     */
    private void displayRules(JSONArray rulesArray) {
        List<RuleEntity> rulesList = new ArrayList<>();

        for (int i = 0; i < rulesArray.length(); i++) {
            JSONObject ruleObj = rulesArray.optJSONObject(i);
            if (ruleObj != null) {
                int id = ruleObj.optInt("id");
                String ruleText = ruleObj.optString("rule_text");
                String category = ruleObj.optString("rule_category");
                String createdAt = ruleObj.optString("created_at");
                String updatedAt = ruleObj.optString("updated_at");

                // The rules layout becomes visible only when at least one entry is an object, so
                // an array of nulls or non-objects leaves it hidden.
                rulesLayout.setVisibility(View.VISIBLE); // Show the rules layout

                rulesList.add(new RuleEntity(id, ruleText, category, createdAt, updatedAt));

                // Each rule is appended to the text view, rendered as HTML.
                txtRules.append(Html.fromHtml(ruleText, Html.FROM_HTML_MODE_LEGACY));
            }
        }
    }

    /**
     * Appends one page of participants to the adapter's list; an empty first page (resetPage true)
     * instead changes the label, while an empty later page changes nothing.
     */
    public final void addParticipantsPage(JSONArray participantsArray, boolean resetPage) {
        if (participantsArray.length() == 0 && resetPage) {
            txtPlayerLabel.setText("No Participants Registered");
        } else {
            // Rows are inserted after the existing ones, e.g. 25 rows already shown and 25 new
            // ones give notifyItemRangeInserted(25, 25).
            int oldSize = registeredPlayerList.size();
            int insertedCount = 0;
            for (int i = 0; i < participantsArray.length(); i++) {
                JSONObject participantObj = participantsArray.optJSONObject(i);
                if (participantObj != null) {
                    String playerName = participantObj.optString("player_name");
                    int userId = participantObj.optInt("user_id");
                    String status = participantObj.optString("status");
                    int wonAmount = participantObj.optInt("wonamount");
                    int totalKill = participantObj.optInt("totalkill");

                    // The list is revealed only once a valid participant arrives, undoing the GONE
                    // set by resetAndLoadParticipants.
                    recyclerView.setVisibility(View.VISIBLE);
                    registeredPlayerList.add(new ParticipantItem(playerName, userId, status, wonAmount, totalKill));
                    insertedCount++;
                }
            }

            // Entries that are not JSON objects are skipped and not counted, so the adapter is
            // told only about rows actually added.
            if (insertedCount > 0) {
                participantsAdapter.notifyItemRangeInserted(oldSize, insertedCount);
            }
        }
    }

    /**
     * Requests the paginator's next page; when paginator.canLoad() returns false the call does
     * nothing, and each exit after that point calls either onPageLoaded or stopLoading.
     */
    public final void fetchParticipants(int matchNo, boolean resetPage) {
        if (!paginator.canLoad()) return;

        String accessToken = prefs.getString("access_token", null);
        if (accessToken == null) {
            paginator.stopLoading();
            Toast.makeText(this, "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }

        participantFetcher.fetchParticipants(matchNo, paginator.nextPage(), paginator.pageSize(), accessToken, new ParticipantFetcher.ParticipantCallback() {
            @Override
            public void onParticipants(JSONArray participantsArray, boolean hasMore) {
                // Rows are added before the paginator is told the page size and whether more pages
                // exist.
                addParticipantsPage(participantsArray, resetPage);
                paginator.onPageLoaded(participantsArray.length(), hasMore);
            }

            @Override
            public void onError(String message) {
                paginator.stopLoading();
                showParticipantsMessage(message);
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable error) {
                paginator.stopLoading();
                Log.e("FetchParticipants", "HTTP " + statusCode
                        + " body=" + responseBody
                        + " error=" + (error != null ? error.toString() : "none"));

                // A 403 shows the locked dialog with the server's error or message text, or a
                // fixed fallback; other positive codes do the same with a different fallback.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Toast.makeText(MatchDetails.this, "Session expired. Please login again.", Toast.LENGTH_SHORT).show();
                } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    showParticipantsMessage(getErrorMessage(responseBody, "এই ম্যাচে অংশগ্রহণ না করলে পার্টিসিপেন্ট লিস্ট দেখা যাবে না।"));
                } else if (statusCode > 0) {
                    showParticipantsMessage(getErrorMessage(responseBody, "পার্টিসিপেন্ট লিস্ট লোড করা যাচ্ছে না। অনুগ্রহ করে আবার চেষ্টা করুন।"));
                } else {
                    Toast.makeText(MatchDetails.this, "Failed to load participants. Check your connection.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNoParticipants() {
                paginator.stopLoading();
                Log.e("FetchParticipants", "Malformed participants response");
                showParticipantsMessage("পার্টিসিপেন্ট লিস্ট লোড করা যাচ্ছে না। অনুগ্রহ করে আবার চেষ্টা করুন।");
            }
        });
    }

    /**
     * Clears paging state and any rows already shown before requesting page one, so a reload never
     * mixes old and new participants.
     */
    public final void resetAndLoadParticipants(int matchNo) {
        paginator.reset();
        registeredPlayerList.clear();
        participantsAdapter.notifyDataSetChanged();
        txtPlayerLabel.setText("Registered Participants");
        // Kept hidden until addParticipantsPage inserts at least one row.
        recyclerView.setVisibility(View.GONE);
        fetchParticipants(matchNo, true);
    }

    public final void setupScrollListener() {
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Only downward scrolls can trigger a load; scrolling up or staying still returns at
            // once.
            if (scrollY <= oldScrollY) return;
            loadMoreIfNearBottom();
        });
    }

    /**
     * Compares the remaining scroll distance with the threshold, e.g. content 3000 px, scrollY
     * 1800 and view height 800 leave 400 px, which is within 640 px at density 2.0, so the next
     * page is requested.
     */
    public final void loadMoreIfNearBottom() {
        if (!paginator.hasMore() || scrollView == null) return;

        // The NestedScrollView's single child is the scrolling content, and its measured height is
        // the total scrollable length.
        View child = scrollView.getChildAt(0);
        if (child == null) return;

        int thresholdPx = dpToPx(SCROLL_THRESHOLD_DP);
        int distanceToBottom = child.getMeasuredHeight() - (scrollView.getScrollY() + scrollView.getHeight());

        if (distanceToBottom <= thresholdPx) {
            fetchParticipants(matchNo, false);
        }
    }

    public final int dpToPx(int dp) {
        // Multiplies by screen density and rounds, e.g. 320 dp at density 2.625 gives 840 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Hides the participant list, relabels it as locked and shows a dialog with the given text, or
     * a fixed message when it is null or blank.
     */
    public final void showParticipantsMessage(String message) {
        recyclerView.setVisibility(View.GONE);
        txtPlayerLabel.setText("Participants Locked");

        View dialogView = LayoutInflater.from(this).inflate(AppResources.LayoutRes.dialog_participants_locked, null);

        TextView dialogTitle = dialogView.findViewById(AppResources.IdRes.locked_dialog_title);
        TextView dialogMessage = dialogView.findViewById(AppResources.IdRes.locked_dialog_message);
        TextView dialogIcon = dialogView.findViewById(AppResources.IdRes.locked_dialog_icon);
        Button dismissButton = dialogView.findViewById(AppResources.IdRes.locked_dialog_button);

        dialogTitle.setText("পার্টিসিপেন্ট লিস্ট লকড");
        dialogMessage.setText(message == null || message.trim().isEmpty()
                ? "এই ম্যাচে অংশগ্রহণ না করলে পার্টিসিপেন্ট লিস্ট দেখা যাবে না।"
                : message);
        dialogIcon.setText("!");
        dismissButton.setText("ঠিক আছে");

        AlertDialog dialog = new AlertDialog.Builder(this, AppResources.StyleRes.participants_dialog_style)
                .setView(dialogView)
                .create();

        dismissButton.setOnClickListener(v -> dismissLockedDialog(dialog, v));
        dialog.show();

        // The window background is made transparent so only the inflated layout's own drawing is
        // visible around the content.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Reads "error" from a JSON body, falls back to "message" when that is blank, and returns the
     * fallback for a blank body, non-JSON text or both fields blank; e.g.
     * {"error":"","message":"Join first"} yields "Join first".
     */
    public final String getErrorMessage(String responseBody, String fallback) {
        if (responseBody == null || responseBody.trim().isEmpty()) {
            return fallback;
        }

        try {
            JSONObject json = new JSONObject(responseBody);
            String message = json.optString("error", "");
            if (message.trim().isEmpty()) {
                message = json.optString("message", "");
            }
            if (!message.trim().isEmpty()) {
                return message;
            }
        } catch (Exception ignored) {
            // Body is not JSON: use the fallback message.
        }

        return fallback;
    }

    /**
     * Expects text with lines starting "Room ID:" and "Password:", e.g. "Room ID: 123\nPassword:
     * abc" yields "123" and "abc"; trim also drops a trailing "\r" from Windows line endings.
     */
    public final void showRoomDialog(String roomDetailsText, String matchTitle) {
        String roomIDText = "";
        String roomPassText = "";

        // Both labels must appear somewhere in the text before any line is parsed, and a line with
        // leading spaces before its label is not matched.
        if (roomDetailsText.contains("Room ID:") && roomDetailsText.contains("Password:")) {
            String[] lines = roomDetailsText.split("\n");
            for (String line : lines) {
                if (line.startsWith("Room ID:")) {
                    roomIDText = line.replace("Room ID:", "").trim();
                } else if (line.startsWith("Password:")) {
                    roomPassText = line.replace("Password:", "").trim();
                }
            }
        }

        View dialogView = LayoutInflater.from(this).inflate(AppResources.LayoutRes.dialog_room_details, null);

        TextView dialogTitle = dialogView.findViewById(AppResources.IdRes.room_dialog_title);
        TextView statusText = dialogView.findViewById(AppResources.IdRes.room_status_text);
        ImageView statusIcon = dialogView.findViewById(AppResources.IdRes.room_status_icon);
        LinearLayout roomInfoLayout = dialogView.findViewById(AppResources.IdRes.room_info_layout);
        TextView roomIDTextView = dialogView.findViewById(AppResources.IdRes.room_id_text);
        TextView roomPassTextView = dialogView.findViewById(AppResources.IdRes.room_pass_text);
        ImageView copyRoomIDButton = dialogView.findViewById(AppResources.IdRes.copy_room_id_button);
        ImageView copyRoomPassButton = dialogView.findViewById(AppResources.IdRes.copy_room_pass_button);
        MaterialButton closeButton = dialogView.findViewById(AppResources.IdRes.room_close_button);

        dialogTitle.setText(matchTitle);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(AppResources.DrawableRes.room_dialog_background);
        }

        // Credentials and copy buttons are shown only when both values were found; otherwise the
        // dialog shows the pending icon and message.
        if (!roomIDText.isEmpty() && !roomPassText.isEmpty()) {
            statusIcon.setImageResource(AppResources.DrawableRes.ic_room_ready);
            statusText.setText("Room details are now available:");

            roomInfoLayout.setVisibility(View.VISIBLE);
            roomIDTextView.setText(roomIDText);
            roomPassTextView.setText(roomPassText);

            // The loop reassigns these locals, so final copies are needed for the lambdas to
            // capture them.
            String finalRoomIDText = roomIDText;
            copyRoomIDButton.setOnClickListener(v -> onCopyRoomId(finalRoomIDText, v));

            String finalRoomPassText = roomPassText;
            copyRoomPassButton.setOnClickListener(v -> onCopyPassword(finalRoomPassText, v));

        } else {
            statusIcon.setImageResource(AppResources.DrawableRes.ic_room_pending);
            statusText.setText("Room details will be available soon");
        }

        closeButton.setOnClickListener(v -> dismissRoomDialog(dialog, v));

        dialog.show();
    }

    public final void onCopyRoomId(String roomId, View view) {
        copyToClipboard("Room ID", roomId);
        Toast.makeText(MatchDetails.this, "Room ID copied!", Toast.LENGTH_SHORT).show();
    }

    public final void onCopyPassword(String password, View view) {
        copyToClipboard("Password", password);
        Toast.makeText(MatchDetails.this, "Password copied!", Toast.LENGTH_SHORT).show();
    }

    /**
     * The View parameter exists only so the method fits the click-listener signature; both dismiss
     * helpers just close the given dialog.
     */
    public static void dismissRoomDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    public static void dismissLockedDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    public final void copyToClipboard(String label, String text) {
        // The label becomes the ClipData description and the text is stored as plain text on the
        // primary clip.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

}
