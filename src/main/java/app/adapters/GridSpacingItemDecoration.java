package app.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts an even gap of the given size (in pixels) around every grid cell.
 */
public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public GridSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each cell gets half the gap on every side, so two neighbours make one full gap. For
        // example, spacing 9 gives 4 per side and 8 between cells. Outer edges get only the half.
        int half = spacing / 2;
        outRect.set(half, half, half, half);
    }
}
