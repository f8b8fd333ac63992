/*
 * Supplies the main pager's pages. FragmentStateAdapter calls createFragment for a position
 * whenever that page's fragment is needed, so each call builds a new instance.
 */
package com.elrivik.tamilandastickers.main;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.insta.InstaFragment;
import app.status.StatusFragment;
import app.status.StickersFragment;

/**
 * Pages of the main pager, in the tab order of MainActivity: 0 sticker packs, 1 Instagram,
 * 2 WhatsApp statuses.
 */
public class SectionsPagerAdapter extends FragmentStateAdapter {

  /**
   * This count must stay in step with the cases of createFragment.
   */
  private static final int PAGE_COUNT = 3;

  public SectionsPagerAdapter(MainActivity activity) {
    super(activity);
  }

  @NonNull
  @Override
  public Fragment createFragment(int position) {
    switch (position) {
      case 1:
        return new InstaFragment();
      case 2:
        return new StatusFragment();
      // Position 0 and any unexpected position both give the stickers page.
      default:
        return new StickersFragment();
    }
  }

  @Override
  public int getItemCount() {
    return PAGE_COUNT;
  }
}
