/*
 * Shows the history screen drawn edge to edge. Each time window insets are applied, it pads the
 * root view by the system bar insets so content is not hidden behind the bars, and it returns the
 * insets so child views still receive them.
 */
package com.velbeto.extremetour.Activity;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import androidx.core.graphics.Insets;

import res.AppResources;

public class AllHistory extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(AppResources.LayoutRes.activity_all_history);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(AppResources.IdRes.all_history_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }
}
