// Stand-in for islamkhsh's CardSliderViewPager (com.github.islamkhsh; no registry serves CardSlider):
// a horizontal RecyclerView that snaps one card at a time; setAdapter takes a CardSliderAdapter.
package com.github.islamkhsh;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class CardSliderViewPager extends RecyclerView {

    public CardSliderViewPager(Context context) {
        super(context);
        setUpPaging(context);
    }

    public CardSliderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpPaging(context);
    }

    private void setUpPaging(Context context) {
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(this);
    }
}
