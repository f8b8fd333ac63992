package com.elrivik.tamilandastickers.insta.activity;

import android.os.Bundle;

import com.elrivik.kada.R;

import compat.CompatActivity;

import java.util.LinkedHashMap;

/**
 * History screen whose content comes entirely from its layout.
 */
public final class HistoryActivity extends CompatActivity {

    public HistoryActivity() {
        // The view cache created here is not kept.
        new LinkedHashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
    }

}
