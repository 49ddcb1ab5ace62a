/*
 * Shows the result of one match: onCreate reads the match details from Intent extras, fills the
 * header views and binds two RecyclerViews to the winners and participants lists. loadResults then
 * requests the result with the access token saved in "MyAppPrefs" and refills both lists in place
 * before notifying their adapters. The progress dialog shown in onCreate is dismissed on each exit
 * path of loadResults and its callbacks. The static helpers give outside code access to the lists,
 * the adapters and the error parser.
 */
package com.velbeto.extremetour.Activity;

import app.home.ResultEntryAdapter;

import app.data.ResultEntry;

import app.api.AuthorizedApiClient;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.graphics.Insets;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import res.AppResources;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeeResultView extends AppCompatActivity {

    public static final String TAG = "SeeResultView";

    public RecyclerView winnersRecycler, participantsRecycler;
    public ImageView backButton;
    public Button button;
    public int prizeAmount, perKillAmount, entryFee, matchNo;
    public String matchTitle, matchTime, matchDate;
    public TextView titleView, dateTimeView, prizeView, perKillView, entryFeeView;
    public List<ResultEntry> winners = new ArrayList<>();
    public List<ResultEntry> participants = new ArrayList<>();
    public ResultEntryAdapter winnersAdapter, participantsAdapter;
    public SharedPreferences prefs;
    public ProgressDialog progressDialog;
    /**
     * Created with the activity; loadResults sends the show-result request through it with the
     * saved access token.
     */
    public final AuthorizedApiClient resultApiClient = new AuthorizedApiClient();

    /**
     * Static bridge to parseErrorMessage, called from the anonymous callback in loadResults.
     */
    public static String extractErrorMessage(SeeResultView activity, String responseBody) {
        return activity.parseErrorMessage(responseBody);
    }

    /**
     * Returns the same list the winners adapter displays, so changes to it show only after that
     * adapter is notified.
     */
    public static List getWinners(SeeResultView activity) {
        return activity.winners;
    }

    public static ResultEntryAdapter getWinnersAdapter(SeeResultView activity) {
        return activity.winnersAdapter;
    }

    public static List getParticipants(SeeResultView activity) {
        return activity.participants;
    }

    public static ResultEntryAdapter getParticipantsAdapter(SeeResultView activity) {
        return activity.participantsAdapter;
    }

    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    @Override
    @SuppressLint("MissingInflatedId")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(AppResources.LayoutRes.seeResultLayout);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(AppResources.IdRes.rootView), (v, insets) -> applyWindowInsets(v, insets));

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();

        prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        backButton = findViewById(AppResources.IdRes.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each missing numeric extra becomes -1; the header then shows "-1 TK", and a matchno of
        // -1 makes loadResults stop early.
        prizeAmount = getIntent().getIntExtra("winprize", -1);
        perKillAmount = getIntent().getIntExtra("perkill", -1);
        entryFee = getIntent().getIntExtra("entryfee", -1);
        matchNo = getIntent().getIntExtra("matchno", -1);
        matchTitle = getIntent().getStringExtra("matchtitle");
        matchTime = getIntent().getStringExtra("time");
        matchDate = getIntent().getStringExtra("date");

        titleView = findViewById(AppResources.IdRes.titleView);
        dateTimeView = findViewById(AppResources.IdRes.dateTimeView);
        prizeView = findViewById(AppResources.IdRes.prizeView);
        perKillView = findViewById(AppResources.IdRes.perKillView);
        entryFeeView = findViewById(AppResources.IdRes.entryFeeView);
        titleView.setText(matchTitle);
        // A missing date or time string is printed as "null" by the concatenation.
        dateTimeView.setText("Organised on " + matchDate + " at " + matchTime);
        prizeView.setText(String.valueOf(prizeAmount) + " TK");
        perKillView.setText(String.valueOf(perKillAmount) + " TK");
        entryFeeView.setText(String.valueOf(entryFee) + " TK");

        winnersRecycler = findViewById(AppResources.IdRes.winnersRecycler);
        participantsRecycler = findViewById(AppResources.IdRes.participantsRecycler);
        winnersRecycler.setLayoutManager(new LinearLayoutManager(this));
        participantsRecycler.setLayoutManager(new LinearLayoutManager(this));

        // The adapters keep references to the winners and participants lists, which is why the
        // callbacks clear and refill those lists instead of replacing them.
        winnersAdapter = new ResultEntryAdapter(winners);
        participantsAdapter = new ResultEntryAdapter(participants);

        winnersRecycler.setAdapter(winnersAdapter);
        participantsRecycler.setAdapter(participantsAdapter);

        loadResults(matchNo);
    }

    /**
     * Uses the "error" field, falls back to "message" when error is missing or blank, and
     * otherwise returns the fallback; for example {"error":" ","message":"No result"} gives "No
     * result".
     */
    public final String parseErrorMessage(String responseBody) {
        String fallback = "Error fetching results";
        try {
            // A null body becomes "", which JSONObject rejects, so the fallback is returned.
            String body = responseBody == null ? "" : responseBody;
            JSONObject json = new JSONObject(body);
            String error = json.optString("error", "");
            if (error.trim().isEmpty()) {
                error = json.optString("message", "");
            }
            return error.trim().isEmpty() ? fallback : error;
        } catch (Exception e) {
            return fallback;
        }
    }

    public final void loadResults(int matchno) {
        // Zero, negative and the -1 default from a missing extra are all rejected before any
        // request, and the dialog is closed.
        if (matchno <= 0) {
            progressDialog.dismiss();
            Log.e(TAG, "show_result blocked: invalid matchno=" + matchno);
            Toast.makeText(this, "Invalid match number", Toast.LENGTH_SHORT).show();
            return;
        }

        // A missing token stops the load without a request; the screen keeps empty lists.
        String accessToken = prefs.getString("access_token", null);
        if (accessToken == null) {
            progressDialog.dismiss();
            Toast.makeText(this, "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }

        // The match number goes in the query string, for example "matchno=42".
        String query = "matchno=" + matchno;
        resultApiClient.getWithTokenAndApiKey(ApiEndpoint.SHOW_RESULT, query, accessToken,
                new AuthorizedApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // A response with no "success" key is treated as success, and only an
                            // explicit false shows the server's error.
                            if (response.optBoolean("success", true)) {
                                JSONArray winnersArray = response.optJSONArray("winners");
                                // A missing array still clears the list, so an earlier result is
                                // not left on screen.
                                if (winnersArray == null) {
                                    winnersArray = new JSONArray();
                                }
                                winners.clear();
                                for (int i = 0; i < winnersArray.length(); i++) {
                                    JSONObject resultJson = winnersArray.getJSONObject(i);
                                    // Every entry in winners gets a winner flag of 1, while
                                    // participants read theirs from the "winner" field, which
                                    // defaults to 0.
                                    winners.add(new ResultEntry(
                                            resultJson.optInt("user_id", 0),
                                            resultJson.optString("player_name", ""),
                                            resultJson.optInt("wonamount", 0),
                                            resultJson.optInt("totalkill", 0),
                                            resultJson.optString("status", ""),
                                            1
                                    ));
                                }
                                winnersAdapter.notifyDataSetChanged();

                                // If an element is not a JSON object, getJSONObject throws and the
                                // catch shows a parse error; a list may then be partly filled
                                // without its adapter being notified.
                                JSONArray participantsArray = response.optJSONArray("allParticipants");
                                if (participantsArray == null) {
                                    participantsArray = new JSONArray();
                                }
                                participants.clear();
                                for (int i = 0; i < participantsArray.length(); i++) {
                                    JSONObject resultJson = participantsArray.getJSONObject(i);
                                    participants.add(new ResultEntry(
                                            resultJson.optInt("user_id", 0),
                                            resultJson.optString("player_name", ""),
                                            resultJson.optInt("wonamount", 0),
                                            resultJson.optInt("totalkill", 0),
                                            resultJson.optString("status", ""),
                                            resultJson.optInt("winner", 0)
                                    ));
                                }
                                participantsAdapter.notifyDataSetChanged();
                            } else {
                                progressDialog.dismiss();
                                Log.e(TAG, "show_result returned success=false response=" + response);
                                Toast.makeText(SeeResultView.this, extractErrorMessage(SeeResultView.this, response.toString()), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "show_result parse failed response=" + response, e);
                            Toast.makeText(SeeResultView.this, "Error parsing data", Toast.LENGTH_SHORT).show();
                        } finally {
                            // In finally so the dialog closes whether parsing succeeded, failed or
                            // the server reported success=false.
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String responseBody, Throwable throwable) {
                        progressDialog.dismiss();
                        // An HTTP 401 shows only a session-expired toast, and this screen does not
                        // log it or parse its body.
                        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            Toast.makeText(SeeResultView.this, "Session expired. Please login again.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Log.e(TAG, "show_result failed status=" + statusCode + " body=" + responseBody, throwable);
                        // Other failures show the body's error or message field, or "Error
                        // fetching results" when the body is null or not JSON.
                        Toast.makeText(SeeResultView.this, extractErrorMessage(SeeResultView.this, responseBody), Toast.LENGTH_SHORT).show();
                    }
                });
    }

}
