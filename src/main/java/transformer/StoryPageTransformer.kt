/*
 * Rotates each visible page by 90 degrees per page of offset about the edge it shares with its
 * neighbour, e.g. -45 degrees about the right edge at position -0.5.
 */
package transformer

import android.view.View
import androidx.viewpager.widget.ViewPager

/** Turns story pages like the faces of a cube. */
class StoryPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        if (position < -1f || position > 1f) {
            page.alpha = 0f
            return
        }
        page.alpha = 1f
        page.cameraDistance = page.width * 20f
        page.pivotX = if (position < 0f) page.width.toFloat() else 0f
        page.pivotY = page.height * 0.5f
        page.rotationY = 90f * position
    }
}
