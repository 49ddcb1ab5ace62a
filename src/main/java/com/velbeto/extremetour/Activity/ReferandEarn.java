/*
 * Displays a referral screen. The promo code comes from the launching intent, an optional message
 * comes from a referral-info request started in onCreate, and the share button builds a plain-text
 * invite. The request callback only toggles the message view or shows toasts, so the screen stays
 * usable when it fails.
 */
package com.velbeto.extremetour.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import app.api.ApiKeyRequester;
import com.velbeto.extremetour.R;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReferandEarn extends AppCompatActivity {
    public Button shareButton;
    public TextView promoCodeText;
    /**
     * Raw intent extra; may be null when the launcher did not supply it.
     */
    public String referName;
    public TextView referMessageText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_referand_earn);

        referMessageText = findViewById(R.id.referMessageText);
        shareButton = findViewById(R.id.shareButton);
        promoCodeText = findViewById(R.id.promoCodeText);

        // The "name" extra is used as the promo code. When it is missing or empty, the layout's own
        // text stays.
        referName = getIntent().getStringExtra("name");
        if (referName != null && !referName.isEmpty()) {
            promoCodeText.setText(referName);
        }

        // Call API to fetch refer information
        loadReferInfo();

        // The promo code is read from the view at click time, so without the intent extra the
        // layout's default text is shared.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getResources().getString(R.string.app_name));
                // The invite is assembled from the app_name and website string resources plus the
                // promo code shown on screen.
                String shareText = "\n" + "Interested to play Tounarments? Want to make some cash out of it?? Try out " + getApplicationContext().getResources().getString(R.string.app_name) + ", an eSports Platform. Join Daily Matches & Get Rewards.  Just Download the SampleArena 2.0 Android App & Register and Prove your Skills \n" + "\nDownload Link: " + getApplicationContext().getResources().getString(R.string.website) + "\nPromo Code: " + promoCodeText.getText().toString();
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                // A chooser is built so the user picks the target app on each share.
                startActivity(Intent.createChooser(shareIntent, "Share using"));
            }
        });
    }

    /**
     * A new requester is made for each call, and the endpoint is requested without a query. Only
     * the first element of "data" is read, and its status is compared case-insensitively. For
     * example {"success":true,"data":[{"status":"ACTIVE","refermessage":"Hi"}]} shows "Hi". A
     * missing status defaults to "inactive" and hides the view. success false shows the server's
     * message or a fallback toast.
     */
    public final void loadReferInfo() {
        ApiKeyRequester requester = new ApiKeyRequester();
        requester.requestWithoutQuery(ApiEndpoint.REFER_INFORMATION, false, new ApiKeyRequester.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    boolean success = response.optBoolean("success", false);
                    if (success) {
                        JSONArray dataArray = response.optJSONArray("data");
                        if (dataArray != null && dataArray.length() > 0) {
                            // getJSONObject throws when the first element is not an object; the
                            // catch below turns that into a parsing toast.
                            JSONObject referData = dataArray.getJSONObject(0);
                            String status = referData.optString("status", "inactive");
                            String message = referData.optString("refermessage", "No message");

                            if ("active".equalsIgnoreCase(status)) {
                                referMessageText.setText(message);
                                referMessageText.setVisibility(View.VISIBLE);
                            } else {
                                referMessageText.setVisibility(View.GONE);
                            }
                        } else {
                            Toast.makeText(ReferandEarn.this, "No refer information found", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String message = response.optString("message", "Failed to fetch data");
                        Toast.makeText(ReferandEarn.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ReferandEarn.this, "Error parsing response", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable error) {
                // The throwable's text is preferred for the log line, and the response body is
                // used only when there is no throwable.
                String detail = error != null ? error.toString() : responseBody;
                Log.e("AdminLoginError", "Network Error: " + detail);
                Toast.makeText(ReferandEarn.this, "Error fetching refer information", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
