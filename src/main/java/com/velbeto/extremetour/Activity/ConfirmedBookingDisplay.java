/*
 * Shows a confirmed booking from intent extras: title, time, total win prize and paid amount with
 * a TK suffix, a group link and up to four player names. Tapping the group row opens its link with
 * whatever app handles ACTION_VIEW, and the home button returns to MainActivity.
 */
package com.velbeto.extremetour.Activity;

import com.velbeto.extremetour.R;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class ConfirmedBookingDisplay extends AppCompatActivity {
    public LinearLayout groupLayout;
    public String groupUrl;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public String title, time, winPrize, totalEntry;
    public Button homeButton;
    public TextView titleView, timeView, winView, paidView;
    public TextView player1View, player2View, player3View, player4View;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_confirmed_booking_display);

        // Bind views
        titleView = findViewById(R.id.title_text);
        timeView = findViewById(R.id.time_text);
        winView = findViewById(R.id.win_prize_text);
        paidView = findViewById(R.id.paid_text);
        homeButton = findViewById(R.id.home_button);

        player1View = findViewById(R.id.player1_text);
        player2View = findViewById(R.id.player2_text);
        player3View = findViewById(R.id.player3_text);
        player4View = findViewById(R.id.player4_text);
        groupLayout = findViewById(R.id.group_link_layout);

        if (getIntent() != null) {
            title = getIntent().getStringExtra("title");
            time = getIntent().getStringExtra("time");
            winPrize = getIntent().getStringExtra("win");
            totalEntry = getIntent().getStringExtra("totalentry");

            titleView.setText(title);
            timeView.setText(time);
            // Extras are joined into the text as they come, so a missing extra appears as the word
            // null, as in "Paid: nullTK".
            winView.setText("Total Win Prize: " + winPrize + "TK");
            paidView.setText("Paid: " + totalEntry + "TK");
            groupUrl = getIntent().getStringExtra("group");

            // groupUrl is set from the group extra before this listener is attached, and it is
            // parsed only when the row is tapped.
            groupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(groupUrl));
                    startActivity(intent);
                }
            });
        }

        homeButton.setOnClickListener(v -> {
            // Calling finish() after starting MainActivity removes this screen, so Back from the
            // home screen does not return to the booking.
            Intent mainActivityIntent = new Intent(ConfirmedBookingDisplay.this, MainActivity.class);
            startActivity(mainActivityIntent);
            finish();
        });

        // Each player row is filled and made visible only when the list has an entry at that
        // index. With two names, rows 1 and 2 are filled and rows 3 and 4 keep their layout
        // visibility; names after the fourth are not shown.
        ArrayList<String> playerList = getIntent().getStringArrayListExtra("playerList");

        if (playerList != null) {
            if (playerList.size() > 0) {
                player1View.setText("Player 1: " + playerList.get(0));
                player1View .setVisibility(View.VISIBLE);
            }
            if (playerList.size() > 1) {
                player2View.setText("Player 2: " + playerList.get(1));
                player2View.setVisibility(View.VISIBLE);
            }
            if (playerList.size() > 2) {
                player3View.setText("Player 3: " + playerList.get(2));
                player3View.setVisibility(View.VISIBLE);
            }
            if (playerList.size() > 3) {
                player4View.setText("Player 4: " + playerList.get(3));
                player4View.setVisibility(View.VISIBLE);
            }
        }
    }
}
