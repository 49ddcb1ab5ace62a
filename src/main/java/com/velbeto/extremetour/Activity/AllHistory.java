package com.velbeto.extremetour.Activity;

import android.os.Bundle;

import androidx.activity.s_2;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import c0.l_2;

import res.AppResources;

public class AllHistory extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_2.a(this);
        setContentView(AppResources.LayoutRes.activity_all_history);
        // Pads the root by the system bar insets each time they change. Insets are returned as
        // they came so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(AppResources.IdRes.all_history_root), (v, insets) -> {
            l_2 systemBars = insets.getInsets(WindowInsetsCompat.m_2.i());
            v.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);
            return insets;
        });
    }
}
