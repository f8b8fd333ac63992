package com.elrivik.tamilandastickers.help;

import android.os.Bundle;

import com.elrivik.kada.R;

import compat.CompatActivity;

/**
 * Help screen whose content comes entirely from its layout.
 */
public class HelpActivity extends CompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
