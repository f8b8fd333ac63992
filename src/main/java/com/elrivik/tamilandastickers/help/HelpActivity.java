/*
 * Shows the help screen by inflating activity_help; the activity adds no behavior beyond what that
 * layout holds.
 */
package com.elrivik.tamilandastickers.help;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elrivik.kada.R;

public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
