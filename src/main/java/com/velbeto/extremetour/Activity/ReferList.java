/*
 * Shows the referral list layout edge-to-edge, padding the root view by the system bar insets so
 * content stays clear of the status and navigation bars.
 */
package com.velbeto.extremetour.Activity;

import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.velbeto.extremetour.R;

public class ReferList extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_refer_list);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), ReferList::applyReferInsets);
    }

    /**
     * The insets are returned as received, so child views still get them after the root is padded.
     */
    private static WindowInsetsCompat applyReferInsets(View view, WindowInsetsCompat windowInsets) {
        Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return windowInsets;
    }
}
