/*
 * Both touch entry points of ViewPager are wrapped, so an IllegalArgumentException from the
 * superclass is swallowed instead of propagating.
 */
package com.elrivik.tamilandastickers.insta.insta_utils.storyviewer.customview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** A ViewPager that ignores the pointer-index errors ViewPager throws on some multi-touch events. */
class FixedViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = try {
        super.onInterceptTouchEvent(ev)
    } catch (e: IllegalArgumentException) {
        // Reports the event as not intercepted, which leaves it to the child views.
        false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean = try {
        super.onTouchEvent(ev)
    } catch (e: IllegalArgumentException) {
        // Reports the event as unhandled.
        false
    }
}
