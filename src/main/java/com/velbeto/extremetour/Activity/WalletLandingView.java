/*
 * Shows the wallet screen. Balances come from a cached wallet record observed through WalletDao,
 * toast messages come from WalletViewModel, and three external links (add money, match join, room
 * id) get their URLs from a payment-instruction request. The links start disabled and dimmed. A
 * successful response stores the URLs in fields, enables each link whose URL is not blank, and
 * replaces the cached PaymentEntity on one shared background thread. The cached PaymentEntity is
 * observed as well, and each change sets the links' enabled state again and binds their click
 * handlers to the cached URLs, so a cached copy can turn links on before the request returns. The
 * three buttons open the add-money, transaction and withdraw screens.
 */
package com.velbeto.extremetour.Activity;

import app.api.ApiKeyRequester;
import app.data.PaymentEntity;
import app.data.PaymentRepository;
import app.data.WalletDao;
import app.data.WalletEntity;
import com.velbeto.extremetour.R;
import wallet.WalletState;
import wallet.WalletViewModel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.velbeto.extremetour.Model.ApiDatabase;
import com.velbeto.extremetour.Model.PaymentDatabase;
import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletLandingView extends AppCompatActivity {

    public TextView totalBalanceView;
    public TextView availableBalanceView;
    public TextView pendingBalanceView;

    public LinearLayout addMoneyButton;
    public LinearLayout allTransactionsButton;
    public LinearLayout withdrawButton;

    public LinearLayout addMoneyLink;
    public LinearLayout roomIdLink;
    public LinearLayout matchJoinLink;

    public SharedPreferences prefs;

    public PaymentRepository paymentRepository;
    /** One thread for all cache writes, so they run in the order the items arrive. */
    public static final ExecutorService CACHE_WRITER = Executors.newSingleThreadExecutor();

    public ApiDatabase apiDatabase;
    public WalletDao walletDao;
    public PaymentDatabase paymentDatabase;

    public WalletViewModel walletViewModel;

    /**
     * Holds the event id of the last wallet message shown. It starts at 0, so a state whose event
     * id is 0 never produces a toast.
     */
    public long lastEventId = 0L;

    /**
     * Set by fetchPaymentInstructions from the last item in the response and null until then; the
     * first click handlers read these fields.
     */
    public String matchJoinUrl;
    public String roomIdUrl;
    public String addMoneyUrl;

    @SuppressLint("WrongViewCast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.activity.EdgeToEdge.enable(this);

        setContentView(R.layout.wallet_landing);

        totalBalanceView = findViewById(R.id.totalBalanceText);
        availableBalanceView = findViewById(R.id.availableBalanceText);
        pendingBalanceView = findViewById(R.id.pendingBalanceText);

        addMoneyLink = findViewById(R.id.addMoneyLink);
        roomIdLink = findViewById(R.id.roomIdLink);
        matchJoinLink = findViewById(R.id.matchJoinLink);

        // Links stay disabled until their URLs are known.
        setActionsEnabled(false, false, false);

        paymentDatabase = PaymentDatabase.getInstance(this);
        paymentRepository = paymentDatabase.getPaymentRepository();

        apiDatabase = ApiDatabase.getInstance(this);
        walletDao = apiDatabase.getWalletDao();

        // The same preference store name is used by the leaderboard screen's logout, which clears
        // it.
        prefs = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);

        walletViewModel =
                new ViewModelProvider(this)
                        .get(WalletViewModel.class);

        observeViewModelState();

        addMoneyButton = findViewById(R.id.addMoneyButton);

        addMoneyButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent =
                                new Intent(
                                        WalletLandingView.this,
                                        AddMoneyPage.class
                                );

                        // This screen finishes after opening the add-money page, while the
                        // transaction and withdraw buttons leave it on the back stack.
                        startActivity(intent);
                        finish();
                    }
                }
        );

        allTransactionsButton =
                findViewById(R.id.allTransactionsButton);

        allTransactionsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent =
                                new Intent(
                                        WalletLandingView.this,
                                        AllTransactionView.class
                                );

                        startActivity(intent);
                    }
                }
        );

        withdrawButton =
                findViewById(R.id.withdrawButton);

        withdrawButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent =
                                new Intent(
                                        WalletLandingView.this,
                                        MyWithdraw.class
                                );

                        startActivity(intent);
                    }
                }
        );

        // These handlers read the URL fields at click time, so they open whatever the last fetch
        // stored; until a fetch succeeds the links are disabled by setActionsEnabled.
        addMoneyLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent =
                                new Intent(Intent.ACTION_VIEW);

                        intent.setData(
                                Uri.parse(addMoneyUrl)
                        );

                        startActivity(intent);
                    }
                }
        );

        matchJoinLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent =
                                new Intent(Intent.ACTION_VIEW);

                        intent.setData(
                                Uri.parse(matchJoinUrl)
                        );

                        startActivity(intent);
                    }
                }
        );

        roomIdLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent =
                                new Intent(Intent.ACTION_VIEW);

                        intent.setData(
                                Uri.parse(roomIdUrl)
                        );

                        startActivity(intent);
                    }
                }
        );

        walletViewModel.loadWallet();

        // The wallet and payment-instruction observers are attached before the request starts, so
        // a cached PaymentEntity can enable the links before the network answers.
        observeWallet();
        observePaymentInstructions();

        fetchPaymentInstructions();
    }

    private void observeViewModelState() {
        walletViewModel.getState().observe(
                this,
                this::showWalletMessage
        );
    }

    private void observeWallet() {

        walletDao.getApi()
                .observe(
                        this,
                        new Observer<WalletEntity>() {
                            @Override
                            public void onChanged(
                                    WalletEntity walletEntity
                            ) {

                                // A null record means nothing is cached yet, and the balance texts
                                // keep their layout values.
                                if (walletEntity == null) {
                                    return;
                                }

                                // The total is the sum of the two stored amounts; for example,
                                // balance 500 and withdrawableamount 200 show "BDT 700" as the
                                // total, "BDT 500" as available and "BDT 200" as pending.
                                int totalBalance =
                                        walletEntity.balance
                                                + walletEntity.withdrawableamount;

                                totalBalanceView.setText(
                                        "BDT " + totalBalance
                                );

                                availableBalanceView.setText(
                                        "BDT " + walletEntity.balance
                                );

                                pendingBalanceView.setText(
                                        "BDT " + walletEntity.withdrawableamount
                                );
                            }
                        }
                );
    }

    private void observePaymentInstructions() {

        paymentRepository.getApi()
                .observe(
                        this,
                        new Observer<PaymentEntity>() {
                            @Override
                            public void onChanged(
                                    PaymentEntity paymentEntity
                            ) {

                                if (paymentEntity == null) {
                                    return;
                                }

                                // The enabled state comes from the cached entity, so a blank
                                // cached URL disables its link even after an earlier fetch had
                                // enabled it.
                                setActionsEnabled(
                                        isValueFilled(
                                                paymentEntity.addmoney
                                        ),
                                        isValueFilled(
                                                paymentEntity.matchjoin
                                        ),
                                        isValueFilled(
                                                paymentEntity.roomid
                                        )
                                );

                                // A view holds only one click listener, so these replace the
                                // handlers from onCreate. The new ones use the URLs of this cached
                                // entity instead of the fields.
                                addMoneyLink.setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    View view
                                            ) {

                                                Intent intent =
                                                        new Intent(
                                                                Intent.ACTION_VIEW
                                                        );

                                                intent.setData(
                                                        Uri.parse(
                                                                paymentEntity.addmoney
                                                        )
                                                );

                                                startActivity(intent);
                                            }
                                        }
                                );

                                matchJoinLink.setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    View view
                                            ) {

                                                Intent intent =
                                                        new Intent(
                                                                Intent.ACTION_VIEW
                                                        );

                                                intent.setData(
                                                        Uri.parse(
                                                                paymentEntity.matchjoin
                                                        )
                                                );

                                                startActivity(intent);
                                            }
                                        }
                                );

                                roomIdLink.setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    View view
                                            ) {

                                                Intent intent =
                                                        new Intent(
                                                                Intent.ACTION_VIEW
                                                        );

                                                intent.setData(
                                                        Uri.parse(
                                                                paymentEntity.roomid
                                                        )
                                                );

                                                startActivity(intent);
                                            }
                                        }
                                );
                            }
                        }
                );
    }

    /**
     * Requires "success" to be present and true; otherwise the server's message, or a default, is
     * toasted. A missing "data" array or a missing key in any item throws a JSONException.
     * That exception is caught below and reported as a parse error.
     */
    public final void fetchPaymentInstructions() {

        ApiKeyRequester requester =
                new ApiKeyRequester();

        requester.requestWithoutQuery(

                ApiEndpoint.PAYMENT_INSTRUCTION,

                true,

                new ApiKeyRequester.RequestCallback() {

                    @Override
                    public void onSuccess(
                            JSONObject response
                    ) {

                        try {

                            // A missing "success" key is treated the same as false, and the server
                            // message is shown instead.
                            if (
                                    response.has("success")
                                            && response.getBoolean(
                                            "success"
                                    )
                            ) {

                                JSONArray data =
                                        response.getJSONArray(
                                                "data"
                                        );

                                // Each item overwrites the URL fields and the cache, so the last
                                // item wins. With two items, the fields and the final insert both
                                // come from the second item.
                                for (
                                        int i = 0;
                                        i < data.length();
                                        i++
                                ) {

                                    JSONObject item =
                                            data.getJSONObject(i);

                                    PaymentEntity instructions =
                                            new PaymentEntity(

                                                    item.getString(
                                                            "bkash_number"
                                                    ),

                                                    item.getString(
                                                            "nagad_number"
                                                    ),

                                                    item.getString(
                                                            "rocket_number"
                                                    ),

                                                    item.getString(
                                                            "addmoney"
                                                    ),

                                                    item.getString(
                                                            "roomid"
                                                    ),

                                                    item.getString(
                                                            "matchjoin"
                                                    )
                                            );

                                    // These fields keep the latest URLs for the click handlers set
                                    // in onCreate.
                                    roomIdUrl =
                                            item.getString(
                                                    "roomid"
                                            );

                                    addMoneyUrl =
                                            item.getString(
                                                    "addmoney"
                                            );

                                    matchJoinUrl =
                                            item.getString(
                                                    "matchjoin"
                                            );

                                    // Enables links straight from the response, without waiting
                                    // for the cache write and the observer to follow.
                                    setActionsEnabled(
                                            isValueFilled(
                                                    addMoneyUrl
                                            ),
                                            isValueFilled(
                                                    matchJoinUrl
                                            ),
                                            isValueFilled(
                                                    roomIdUrl
                                            )
                                    );

                                    // Replace the cached instructions off the main thread.
                                    CACHE_WRITER.execute(() -> {

                                        // The delete and insert run as one task on the
                                        // single-threaded static executor, which is shared by
                                        // every instance of this screen. No other cache write from
                                        // this executor can run between the two calls, and tasks
                                        // from several items run in order.
                                        paymentRepository.deleteAll();

                                        paymentRepository.insert(
                                                instructions
                                        );

                                    });
                                }

                            } else {

                                // optString falls back to the default when the server sends no
                                // message.
                                String message =
                                        response.optString(
                                                "message",
                                                "Unknown error occurred"
                                        );

                                Toast.makeText(
                                        WalletLandingView.this,
                                        message,
                                        Toast.LENGTH_SHORT
                                ).show();
                            }

                        } catch (Exception e) {

                            // Catching Exception covers JSON errors and anything else thrown while
                            // building entities, and both end in the same parse-error toast.
                            e.printStackTrace();

                            Toast.makeText(
                                    WalletLandingView.this,
                                    "Error parsing response",
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }

                    @Override
                    public void onFailure(
                            int statusCode,
                            String responseBody,
                            Throwable error
                    ) {

                        // The log shows the thrown error when there is one, and otherwise the
                        // response body.
                        Log.e(
                                "PaymentInstructions",
                                "Network Error: "
                                        + (
                                        error != null
                                                ? error.toString()
                                                : responseBody
                                )
                        );

                        Toast.makeText(
                                WalletLandingView.this,
                                "Failed to fetch payment instructions",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
        );
    }

    public final boolean isValueFilled(
            String value
    ) {

        // Null, "" and "   " all count as not filled, while " x " counts as filled.
        return value != null
                && !value.trim().isEmpty();
    }

    public final void showWalletMessage(
            WalletState state
    ) {

        if (state == null) {
            return;
        }

        // The same event seen again, for example when the state is sent again after the screen
        // restarts, is skipped so its toast is not repeated.
        if (state.getEventId() == lastEventId) {
            return;
        }

        // The id is only recorded when a message is actually shown, so a state without a message
        // does not use up its event id.
        if (state.getMessage() == null) {
            return;
        }

        lastEventId = state.getEventId();

        Toast.makeText(
                this,
                state.getMessage(),
                Toast.LENGTH_SHORT
        ).show();

        // After the toast is shown, the view model is asked to clear the message.
        walletViewModel.clearMessage();
    }

    public final void setActionsEnabled(
            boolean addMoneyEnabled,
            boolean matchJoinEnabled,
            boolean roomIdEnabled
    ) {

        // Each link is checked for null because findViewById returns null when the layout lacks
        // that id.
        if (addMoneyLink != null) {
            addMoneyLink.setEnabled(
                    addMoneyEnabled
            );
            // A disabled link is dimmed to 45% opacity so it looks unavailable, and
            // setEnabled(false) stops it from acting on taps.
            addMoneyLink.setAlpha(
                    addMoneyEnabled
                            ? 1.0f
                            : 0.45f
            );
        }

        if (matchJoinLink != null) {
            matchJoinLink.setEnabled(
                    matchJoinEnabled
            );
            matchJoinLink.setAlpha(
                    matchJoinEnabled
                            ? 1.0f
                            : 0.45f
            );
        }

        if (roomIdLink != null) {
            roomIdLink.setEnabled(
                    roomIdEnabled
            );
            roomIdLink.setAlpha(
                    roomIdEnabled
                            ? 1.0f
                            : 0.45f
            );
        }
    }
}
