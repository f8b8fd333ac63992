/*
 * Shows one help step on its own screen, picked by the "index" extra, which defaults to 0. The
 * index chooses the action-bar title among four step strings and is given to a HelpDetailFragment
 * placed in help_detail. In landscape the activity finishes at once instead.
 */
package com.elrivik.tamilandastickers.help;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elrivik.kada.R;

import app.help.HelpDetailFragment;

public class HelpDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_detail_activity);

        int index = getIntent().getIntExtra("index", 0);
        // An index outside 0–3 matches no case, so the action bar keeps its default title.
        switch (index) {
            case 0:
                getSupportActionBar().setTitle(getResources().getString(R.string.help_step_1));
                break;
            case 1:
                getSupportActionBar().setTitle(getResources().getString(R.string.help_step_2));
                break;
            case 2:
                getSupportActionBar().setTitle(getResources().getString(R.string.help_step_3));
                break;
            case 3:
                getSupportActionBar().setTitle(getResources().getString(R.string.help_step_4));
                break;
        }
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            // If the screen is now in landscape mode, we can show the
            // details in-line so we don't need this activity.
            finish();
            return;
        }

        // On recreation the fragment manager restores the fragment already added, so adding only
        // on first creation avoids a second copy.
        if (savedInstanceState == null) {
            // During initial setup, plug in the details fragment.
            HelpDetailFragment details = HelpDetailFragment.newInstance(index);
            // setArguments replaces whatever bundle newInstance set with the whole Intent extras,
            // which still carry "index".
            details.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.help_detail, details).commit();
        }
    }
}
