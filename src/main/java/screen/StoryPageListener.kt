package screen

import androidx.viewpager.widget.ViewPager

/** Page listener of the story viewer: [onScrollStopped] runs whenever the pager comes to rest. */
abstract class StoryPageListener : ViewPager.OnPageChangeListener {

    /**
     * The other callbacks are no-ops, so subclasses override only what they need.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

    override fun onPageSelected(position: Int) = Unit

    /**
     * The pager reports IDLE once it rests, after a drag or a settle, so onScrollStopped fires
     * there.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) onScrollStopped()
    }

    open fun onScrollStopped() = Unit
}
