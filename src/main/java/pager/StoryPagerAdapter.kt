package pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.elrivik.tamilandastickers.insta.insta_utils.storyviewer.data.StoryUser
import screen.StoryDisplayFragment

/** One StoryDisplayFragment per StoryUser; only the page on screen is resumed. */
class StoryPagerAdapter(fragmentManager: FragmentManager, private val storyList: ArrayList<StoryUser>) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = StoryDisplayFragment.newInstance(position, storyList[position])

    override fun getCount(): Int = storyList.size

    /** The fragment shown at [position], created if needed. */
    fun findFragmentByPosition(viewPager: ViewPager, position: Int): Fragment? {
        try {
            return instantiateItem(viewPager, position) as? Fragment
        } finally {
            finishUpdate(viewPager)
        }
    }
}
