package app.insta

import androidx.recyclerview.widget.RecyclerView

/**
 * Asks the profile's post fetcher for the next page when the posts grid is scrolled to its end,
 * and appends what arrives to the grid and to the fragment's post list.
 */
class ScrollListener(private val fragment: ProfileFragments) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Only a downward scroll that has reached the bottom, where the grid cannot scroll further
        // down, asks for more.
        if (dy > 0 && !recyclerView.canScrollVertically(1)) {
            // Each page is appended to both the post list and the adapter, in the same order, so
            // the two stay aligned.
            fragment.postfetcher.load { posts ->
                fragment.feedPosts.addAll(posts)
                fragment.adapter.addFeeds(posts)
            }
        }
    }
}
