// Stand-in for BouncyRecyclerView (com.factor.bouncy; no registry serves it): a plain RecyclerView
// without the overscroll bounce; the app only sets its layout manager and adapter.
package com.factor.bouncy;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class BouncyRecyclerView extends RecyclerView {

    public BouncyRecyclerView(Context context) {
        super(context);
    }

    public BouncyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
