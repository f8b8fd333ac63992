/*
 * Finishes a fake-drag page turn of the story pager. On end or cancel it detaches the animator's
 * update listeners, ends any running fake drag and resets the activity's scrollOffset to 0.
 */
package com.elrivik.tamilandastickers.insta.activity

import android.animation.Animator
import android.animation.ValueAnimator
import com.elrivik.tamilandastickers.insta.insta_utils.storyviewer.customview.FixedViewPager
import com.elrivik.kada.R

/** Ends the viewer's fake drag when its page-turn animation stops, and resets its scroll offset. */
class ScrollAnimationListener(
    private val animator: ValueAnimator,
    private val activity: StoryViewActivity
) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) = Unit

    override fun onAnimationEnd(animation: Animator) {
        animator.removeAllUpdateListeners()
        val pager = activity.findViewById<FixedViewPager>(R.id.viewPager)
        // ViewPager.endFakeDrag throws when no fake drag is running, so this check keeps a second
        // end callback harmless.
        if (pager.isFakeDragging) pager.endFakeDrag()
        activity.scrollOffset = 0
    }

    override fun onAnimationCancel(animation: Animator) = onAnimationEnd(animation)

    override fun onAnimationRepeat(animation: Animator) = Unit
}
