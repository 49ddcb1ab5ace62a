/*
 * Loads developer information from the DEVELOPERS endpoint when the screen opens and shows it as
 * formatted text. A reply with success true has its data field rendered as HTML. Otherwise the
 * reply's error text, or a fallback message, appears as a toast, and a transport failure shows the
 * exception message or the raw response.
 */
package com.velbeto.extremetour.Activity;

import com.velbeto.extremetour.R;

import app.api.ApiKeyRequester;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import org.json.JSONObject;

public class DeveloperActivity extends AppCompatActivity {
    public TextView infoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_developer);
        // Pads the root view by the system bar insets, because edge-to-edge drawing otherwise lets
        // content run under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        infoView = findViewById(R.id.developer_info_text);
        loadDeveloperInfo();
    }

    public final void loadDeveloperInfo() {
        new ApiKeyRequester().requestWithoutQuery(ApiEndpoint.DEVELOPERS, true,  new ApiKeyRequester.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.optBoolean("success", false)) {
                        // A missing data field becomes an empty string, which leaves the text view
                        // blank instead of failing.
                        String html = response.optString("data", "");
                        // Legacy mode separates block elements such as paragraphs with blank
                        // lines.
                        infoView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        String err = response.optString("error", "Failed to fetch developer info");
                        Toast.makeText(DeveloperActivity.this, err, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(DeveloperActivity.this, "Error parsing response: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, String response, Throwable error) {
                if (error != null) {
                    error.printStackTrace();
                }
                Toast.makeText(DeveloperActivity.this, "Network error: " + (error != null ? error.getMessage() : response), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
