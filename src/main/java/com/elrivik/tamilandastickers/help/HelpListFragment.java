package com.elrivik.tamilandastickers.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.elrivik.kada.R;

import app.help.HelpDetailFragment;

/**
 * Lists help topics and shows the chosen one inline in dual-pane layouts or in HelpDetailsActivity
 * otherwise.
 */
public class HelpListFragment extends ListFragment {

    /**
     * Saved as curChoice so the selection survives recreation.
     */
    int currentChoice = 0;
    boolean isDualPane;
    FragmentActivity hostActivity;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice", currentChoice);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        showDetails(position);
    }

    /**
     * Helper function to show the details of a selected item, either by
     * displaying a fragment in-place in the current UI, or starting a
     * whole new activity in which it is displayed.
     */
    void showDetails(int index) {
        // Recorded before branching so it is saved whichever pane shows the details.
        currentChoice = index;

        if (isDualPane) {
            // We can display everything in-place with fragments.
            // Have the list highlight this item and show the data.
            FragmentManager fm = hostActivity.getSupportFragmentManager();

            getListView().setItemChecked(index, true);

            // Check what fragment is currently shown, replace if needed.
            HelpDetailFragment details = (HelpDetailFragment) fm.findFragmentById(R.id.details);
            // Skips the transaction when the shown fragment already has this index, avoiding
            // needless reloads.
            if (details == null || details.getIndex() != index) {
                // Make new fragment to show this selection.
                details = HelpDetailFragment.newInstance(index);

                // Execute a transaction, replacing any existing fragment
                // with this one inside the frame.
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.details, details);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        } else {
            // Otherwise we need to launch a new activity to display
            // the details fragment with selected text.
            Intent intent = new Intent();
            intent.setClass(hostActivity.getApplicationContext(), HelpDetailsActivity.class);
            intent.putExtra("index", index);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hostActivity = getActivity();
        if (hostActivity != null) {
            String[] helpFileList =
                    hostActivity.getResources().getStringArray(R.array.HELP_LIST);
            setListAdapter(new ArrayAdapter<>(hostActivity.getApplicationContext(), R.layout.help_text, R.id.help_text, helpFileList));

            // Check to see if we have a frame in which to embed the details
            // fragment directly in the containing UI.
            View detailsFrame = hostActivity.findViewById(R.id.details);
            // Dual pane only when the details frame exists in the host layout and is visible.
            isDualPane = detailsFrame != null
                    && detailsFrame.getVisibility() == View.VISIBLE;

            if (savedInstanceState != null) {
                // Restore last state for checked position.
                this.currentChoice = savedInstanceState.getInt("curChoice", 0);
            }

            // Shows the restored or default choice right away so the details pane is never empty.
            if (isDualPane) {
                // In dual-pane mode, the list view highlights the selected item.
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Make sure our UI is in the correct state.
                showDetails(this.currentChoice);
            }
        }
    }
}
