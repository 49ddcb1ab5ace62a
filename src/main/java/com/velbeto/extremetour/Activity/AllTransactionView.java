/*
 * Shows the signed-in user's transaction history as a paged list filtered by type. Picking a chip
 * clears the list, sets transactionType and requests page 1. Scrolling to the last row requests
 * the next page. Each reply is parsed and appended to the shared transactions list that the
 * adapter draws from. The loading flag lets only one request run at a time, and the access token
 * is read from shared preferences before every call.
 */
package com.velbeto.extremetour.Activity;

import home.TransactionAdapter;

import data.Transaction;

import app.api.AuthorizedApiClient;

import com.velbeto.extremetour.R;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.velbeto.extremetour.data.network.ApiEndpoint;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllTransactionView extends AppCompatActivity {
    public ChipGroup chipGroup;
    public Chip filterChip;
    public SharedPreferences prefs;
    public final AuthorizedApiClient apiClient;
    public RecyclerView recyclerView;
    public TransactionAdapter adapter;
    /**
     * Shared with the adapter by reference, so rows are added and cleared in place, followed by
     * notifyDataSetChanged, rather than the list being replaced.
     */
    public List<Transaction> transactions = new ArrayList<>();
    public LinearLayout loadingView;
    public TextView emptyView ;

    /**
     * Next page to request, starting at 1; it goes back to 1 on every filter change and is
     * advanced only by the scroll listener.
     */
    public int page = 1;
    public final int itemsPerPage = 10;
    public String transactionType = "";
    /**
     * Guards against overlapping requests: set on entry to fetchHistory, and cleared when a reply
     * or failure arrives or when the filter changes.
     */
    public boolean loading = false;

    public AllTransactionView() {
        this.apiClient = new AuthorizedApiClient();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_all_transaction_view);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        emptyView =findViewById(R.id.no_history_text);
        recyclerView = findViewById(R.id.transaction_recycler_view);
        chipGroup = findViewById(R.id.filter_chip_group);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        loadingView = findViewById(R.id.loading_layout);
        prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        adapter = new TransactionAdapter(transactions);
        recyclerView.setAdapter(adapter);
        setupFilterListener();
        setupScrollListener();
    }

    public final void parseHistoryArray(JSONArray historyArray) {
        // Entries that are not JSON objects are skipped; missing keys become empty strings and a
        // missing amount becomes 0, because the opt getters return defaults instead of throwing.
        for (int i = 0; i < historyArray.length(); i++) {
            JSONObject item = historyArray.optJSONObject(i);
            if (item != null) {
                String txnId = item.optString("txnid");
                int amount = item.optInt("amount");
                String status = item.optString("status");
                String date = item.optString("timeanddate");
                String method = item.optString("method");
                String mobilenumber = item.optString("mobilenumber");
                Log.d("HI",mobilenumber);

                // Rows are appended, so pages build up in order, and each row is tagged with the
                // type that is current when the reply is parsed.
                transactions.add(new Transaction(amount,date,status,method,txnId,transactionType,mobilenumber));
            }
        }
        adapter.notifyDataSetChanged();
    }

    // Fetch one page of history for the given type
    public final void fetchHistory( int currentPage, int limit, String transactionType) {
        // onScrolled fires many times while the last row stays visible, so returning early here
        // keeps those calls from sending duplicate requests for a page.
        if (loading) return;
        loading = true;

        String token = prefs.getString("access_token",null);
        // Without a stored token no request is sent, and loading is cleared so a later attempt can
        // still run.
        if (token == null) {
            Toast.makeText(this, "Authentication required", Toast.LENGTH_SHORT).show();
            loading = false;
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("type", transactionType);
            body.put("limit", limit);
            body.put("page", currentPage);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error creating request data", Toast.LENGTH_SHORT).show();
            loading = false;
            return;
        }

        // The reply arrives later through this callback, which captures the transactionType
        // parameter so it can be compared with the field when the reply lands.
        apiClient.postWithToken(ApiEndpoint.GET_MY_HISTORY, body, token, new AuthorizedApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A reply for a chip that is no longer selected is dropped.
                if (!transactionType.equals(AllTransactionView.this.transactionType)) {
                    // loading is left untouched here: after a switch from AddMoney to Withdraw,
                    // the flag belongs to the Withdraw request still in flight, and clearing it
                    // would let the scroll listener start another.
                    return;
                }
                loading = false;
                if (response.optBoolean("success", false)) {
                    Log.d("OKBRO", response.toString());
                    JSONArray historyArray = response.optJSONArray("history");
                    if (historyArray != null && historyArray.length() > 0) {
                        loadingView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        parseHistoryArray(historyArray);
                    } else if (currentPage == 1) {
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(AllTransactionView.this,"No History Found",Toast.LENGTH_SHORT).show();
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                } else {
                    // A reply with success false leaves the views as they are and only shows a
                    // toast.
                    Toast.makeText(AllTransactionView.this, "Failed to load history", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(int statusCode, String responseBody, Throwable error) {
                loading = false;

                if (statusCode == 401) {
                    Toast.makeText(AllTransactionView.this, "Session expired. Please login again.", Toast.LENGTH_SHORT).show();
                    return;
                }

                String errMsg;
                // A positive status means the server answered with an error; zero or a negative
                // code is reported as a network error, with the throwable's message logged when
                // there is one.
                if (statusCode > 0) {
                    // Server responded with error status
                    errMsg = "HTTP " + statusCode + ": " + responseBody;
                    android.util.Log.e("TransactionHistory", "Server Error - " + errMsg);
                } else {
                    // Network error or other exception
                    errMsg = "Network error";
                    android.util.Log.e("TransactionHistory", "Network Error: " + (error != null ? error.getMessage() : ""));
                }

                Toast.makeText(AllTransactionView.this, "Error: " + errMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    //Listener on Filter Chip
    public final void onFilterChanged(ChipGroup group, int checkedId) {
        // Clearing the list, resetting loading and returning to page 1 start each filter from
        // scratch, even while a request for the previous filter is still out.
        transactions.clear();
        adapter.notifyDataSetChanged();
        loading =false;
        page = 1;

        // An id matching none of the three chips leaves transactionType at its previous value, so
        // no fetch runs until some chip has been chosen once.
        if (checkedId == R.id.chip_add_money) {
           loadingView.setVisibility(View.VISIBLE);
           emptyView.setVisibility(View.GONE);
           transactionType = "AddMoney";
        } else if (checkedId == R.id.chip_match_entry) {
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
           transactionType = "MatchEntry";
        } else if (checkedId == R.id.chip_withdraw) {
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
           transactionType = "Withdraw";
        }
        if (!transactionType.isEmpty()) {
            fetchHistory(page, itemsPerPage, transactionType);
        }
    }
    public final void setupFilterListener(){
        chipGroup.setOnCheckedChangeListener(this::onFilterChanged);
    }

    // Scroll listener for pagination
    public final void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Fires when the last loaded row is on screen: with 10 rows loaded, seeing
                // position 9 moves page from 1 to 2 and requests page 2 with limit 10. An empty
                // list never triggers it, so the first page always comes from a chip choice.
                if (lm != null && !transactions.isEmpty() && lm.findLastVisibleItemPosition() == transactions.size() - 1) {
                    if (!loading) {
                        page++;
                        fetchHistory(page, itemsPerPage, transactionType);
                    }
                }
            }
        });
    }


}
