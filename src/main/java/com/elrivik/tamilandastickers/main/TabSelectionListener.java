/*
 * Reacts to tab changes on the main screen. It swaps which toolbar is visible and set as the
 * action bar, shows or hides the popup and refresh icons, and sets the title. Position 1 shows the
 * second toolbar with both icons hidden and, when search is enabled in config, wires the search
 * button. Position 2 keeps the stickers toolbar with only the popup icon, and any other position
 * restores the stickers toolbar with both icons. Selected tab icons are fully opaque, while
 * unselected ones drop to alpha 178, about 70 percent.
 */
package com.elrivik.tamilandastickers.main;

import android.animation.TimeInterpolator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.activity.SearchActivity;

import kotlin.jvm.internal.Intrinsics;
import util.ApiConfig;

public final class TabSelectionListener implements TabLayout.OnTabSelectedListener {
  final Toolbar instaToolbar;
  final Toolbar stickersToolbar;
  final MainActivity activity;
  final View popupIcon;
  final View refreshIcon;
  final TextView titleText;

  /**
   * Opens the search screen using the application context.
   */
  private static final void onSearchClick(MainActivity this$0, View it) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.startActivity(new Intent(this$0.getApplicationContext(), SearchActivity.class));
  }

  @Override
  public void onTabReselected(TabLayout.Tab tab) {
    Intrinsics.checkNotNullParameter(tab, "tab");
    Drawable icon = tab.getIcon();
    if (icon != null) {
      icon.setAlpha(255);
    }

  }

  /**
   * Each branch slides its toolbar back to translationY 0 with an accelerating animation before
   * making it the action bar.
   */
  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    Intrinsics.checkNotNullParameter(tab, "tab");
    Drawable icon = tab.getIcon();
    if (icon != null) {
      icon.setAlpha(255);
    }

    int position = tab.getPosition();
    TextView titleView;
    MainActivity mainActivity;
    switch(position) {
      default:
        this.instaToolbar.setVisibility(View.GONE);
        this.stickersToolbar.setVisibility(View.VISIBLE);
        this.stickersToolbar.animate().translationY(0.0F).setInterpolator((TimeInterpolator)(new AccelerateInterpolator())).start();
        this.activity.setSupportActionBar(this.stickersToolbar);
        this.popupIcon.setVisibility(View.VISIBLE);
        this.refreshIcon.setVisibility(View.VISIBLE);
        titleView = this.titleText;
        mainActivity = this.activity;
        titleView.setText((CharSequence)mainActivity.getString(R.string.app_name_regional));
        break;
      case 1:
        this.instaToolbar.setVisibility(View.VISIBLE);
        this.stickersToolbar.setVisibility(View.GONE);
        this.instaToolbar.animate().translationY(0.0F).setInterpolator((TimeInterpolator)(new AccelerateInterpolator())).start();
        this.activity.setSupportActionBar(this.instaToolbar);
        if (((ApiConfig) this.activity.getAppConfig()).instaSearchEnabled) {
          // A new click listener replaces the old one each time this tab is selected. With search
          // disabled, the button keeps whatever listener it had.
          View searchButton = this.activity.findCachedView(R.id.searchButton);
          searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
              TabSelectionListener.onSearchClick(activity, it);
            }
          });
        }


        this.popupIcon.setVisibility(View.GONE);
        this.refreshIcon.setVisibility(View.GONE);
        break;
      case 2:
        this.instaToolbar.setVisibility(View.GONE);
        this.stickersToolbar.setVisibility(View.VISIBLE);
        this.stickersToolbar.animate().translationY(0.0F).setInterpolator((TimeInterpolator)(new AccelerateInterpolator())).start();
        this.activity.setSupportActionBar(this.stickersToolbar);
        this.popupIcon.setVisibility(View.VISIBLE);
        this.refreshIcon.setVisibility(View.GONE);
        titleView = this.titleText;
        mainActivity = this.activity;
        titleView.setText((CharSequence)mainActivity.getString(R.string.whatsapp_text));
    }

  }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {
    Intrinsics.checkNotNullParameter(tab, "tab");
    Drawable icon = tab.getIcon();
    if (icon != null) {
      icon.setAlpha(178);
    }

  }

  /**
   * Package-private; setupViews passes in the views it looked up, and they are held for the
   * listener's lifetime.
   */
  TabSelectionListener(Toolbar instaToolbar, Toolbar stickersToolbar, MainActivity activity, View popupIcon, View refreshIcon, TextView titleText) {
    this.instaToolbar = instaToolbar;
    this.stickersToolbar = stickersToolbar;
    this.activity = activity;
    this.popupIcon = popupIcon;
    this.refreshIcon = refreshIcon;
    this.titleText = titleText;
  }
}
