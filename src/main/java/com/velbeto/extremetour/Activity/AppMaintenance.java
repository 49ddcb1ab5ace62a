/*
 * Shows a maintenance notice, using the text from the Message extra when one is present and the
 * layout's own text otherwise.
 */
package com.velbeto.extremetour.Activity;

import com.velbeto.extremetour.R;

import util.AppExit;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

public class AppMaintenance extends AppCompatActivity {
    public LinearLayout dismissButton;
    public TextView messageView;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back runs AppExit.close and then ends the whole process with System.exit(0), while the
        // dismiss button below only finishes this screen.
        AppExit.close(AppMaintenance.this);
        System.exit(0);
    }

    public String message;

    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_app_maintenance);

        message = getIntent().getStringExtra("Message");
        messageView = findViewById(R.id.maintenance_message);
        dismissButton = findViewById(R.id.dismiss_layout);
        if (message != null) {
            messageView.setText(message);

        }
        dismissButton.setOnClickListener(v -> finish());
    }
}
