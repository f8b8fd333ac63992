/*
 * Shows one profile's posts or stories in a RecyclerView, picking the mode from the type string
 * that newInstance stores. Posts come from a PostFetcher: each result is appended to feedPosts and
 * shown through a fresh FeedGridAdapter, and a tapped post opens ProfilePreviewActivity. Stories
 * come from a StoryDownloader fed with a UserModel copied from the profile. A tapped story opens
 * StoryViewActivity with the whole accumulated list, that UserModel and the tapped position. Only
 * the stories callback checks that the view still exists before touching it.
 */
package app.insta

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.FeedGridAdapter
import app.adapters.GridSpacingItemDecoration
import app.adapters.StoryAdapter
import com.factor.bouncy.BouncyRecyclerView
import com.elrivik.kada.R
import com.elrivik.tamilandastickers.insta.activity.ProfileActivity
import com.elrivik.tamilandastickers.insta.activity.ProfilePreviewActivity
import com.elrivik.tamilandastickers.insta.activity.StoryViewActivity
import com.elrivik.tamilandastickers.insta.model.StoryModel
import com.elrivik.tamilandastickers.insta.model.UserModel
import com.elrivik.tamilandastickers.insta.model.instamodel.FeedModel
import com.elrivik.tamilandastickers.insta.model.instamodel.ProfileModel
import loader.PostFetcher
import network.AccountManager
import network.ToastUtils
import story.StoryDownloader
import story.StoryListener

/**
 * A simple [Fragment] subclass.
 * Use the [ProfileFragments.newInstance] factory method to
 * create an instance of this fragment.
 */
class ProfileFragments : Fragment(R.layout.fragment_slider), FeedGridAdapter.FeedGridCallback {
    /**
     * Compared against TYPE_POSTS in onViewCreated, where any other value selects stories.
     */
    var postType = ""
    val feedPosts = ArrayList<FeedModel>()
    private val storyPosts = arrayListOf<StoryModel>()
    /**
     * Set only from arguments in onCreate, so the fragment must be built with newInstance or both
     * loaders throw on first access.
     */
    lateinit var profileModel: ProfileModel
    lateinit var adapter: FeedGridAdapter
    private lateinit var storyViewAdapter: StoryAdapter
    private var userModel = UserModel()
    private var isPostsLoaded = false
    private var isStoriesLoaded = false
    private var isSelectionLocked = false
    lateinit var postfetcher: PostFetcher
    private lateinit var layoutManager: GridLayoutManager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundleArgs = arguments
        if (bundleArgs != null) {
            // A missing string becomes the text null through toString, which then selects the
            // stories mode.
            postType = bundleArgs.getString("param1").toString()
            profileModel = bundleArgs.getSerializable("param2") as ProfileModel
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both modes share this three-column grid.
        layoutManager = GridLayoutManager(context, 3)
        requireView().findViewById<BouncyRecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        // The cast throws unless the hosting activity is a ProfileActivity.
        val activity: ProfileActivity = requireActivity() as ProfileActivity
        if (postType == "TYPE_POSTS") {
            loadPosts()
        } else {
            loadStories()
        }
    }

    companion object {

        /**
         * The keys param1 and param2 must match those read in onCreate, and ProfileModel travels
         * as a Serializable.
         */
        fun newInstance(type: String, profileModel: ProfileModel) =
            ProfileFragments().apply {
                arguments = Bundle().apply {
                    putString("param1", type)
                    putSerializable("param2", profileModel)
                }
            }
    }

    override fun onFeedClicked(position: Int, item: FeedModel) {
        // Taps are ignored while isSelectionLocked is set. The adapter's own item is opened, since
        // feedPosts keeps every batch while a new adapter holds only the latest.
        if (!isSelectionLocked) {
            val intent = Intent(context, ProfilePreviewActivity::class.java)
            intent.putExtra("key", item)
            startActivity(intent)
        }

    }

    override fun onFeedSelectionChanged(isSelected: Boolean, position: Int, item: FeedModel) {


    }

    private fun loadPosts() {
        ToastUtils.setVisible(requireView().findViewById(R.id.progressBarProfile), true)
        postfetcher = PostFetcher(profileModel)
        postfetcher.load { onPostsLoaded(it) }
    }

    private fun onPostsLoaded(posts: List<FeedModel>) {
        ToastUtils.setVisible(requireView().findViewById(R.id.progressBarProfile), false)
        feedPosts.addAll(posts)
        // Each batch gets a new adapter holding only that batch, while feedPosts keeps the running
        // total.
        adapter = FeedGridAdapter(requireContext(), this)
        requireView().findViewById<BouncyRecyclerView>(R.id.recyclerView).adapter = adapter
        adapter.addFeeds(posts)
        attachScrollListener()
        // The no-posts label follows the accumulated list, so it appears only while every batch so
        // far has been empty.
        if (feedPosts.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tvNoPosts).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvNoPosts).visibility = View.GONE
        }

    }

    private fun loadStories() {
        // The same UserModel is later passed to StoryViewActivity, so it is filled before the
        // loader starts.
        userModel.userId = profileModel.id
        userModel.realName = profileModel.name
        userModel.userName = profileModel.username
        userModel.image = profileModel.hdProfilePic

        // A current account is required, because the !! throws when there is none.
        val storyLoader = StoryDownloader(requireContext(), userModel, AccountManager.getCurrentAccount()!!)
        storyLoader.setListener(object : StoryListener {
            override fun onSuccess(stories: ArrayList<StoryModel>) {
                // The screen may have been left before the stories arrived.
                if (view == null) return

                storyPosts.addAll(stories)
                // Stories accumulate across successes, and the label hides as soon as any story
                // has arrived.
                if (storyPosts.size <= 0) {
                    requireView().findViewById<TextView>(R.id.tvNoStories).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.tvNoStories).visibility = View.GONE
                }

                // Clicks pass the full accumulated list with the tapped position, so the viewer
                // can open at that story.
                storyViewAdapter = StoryAdapter(requireContext()) { position ->
                    startStoryActivity(storyPosts, position)
                }
                requireView().findViewById<BouncyRecyclerView>(R.id.recyclerView).adapter = storyViewAdapter
                storyViewAdapter.addStories(stories)


                ToastUtils.setVisible(requireView().findViewById(R.id.progressBarProfile), false)
                // A new spacing decoration is added on each success, after the adapter swap.
                requireView().findViewById<BouncyRecyclerView>(R.id.recyclerView)
                    .addItemDecoration(GridSpacingItemDecoration(4))
            }

            override fun onError(message: String) {
                // When the fragment is detached, context is null and the toast is skipped.
                Toast.makeText(context ?: return, message, Toast.LENGTH_SHORT).show()
            }
        })
        storyLoader.start()

    }

    private fun startStoryActivity(storyList: ArrayList<StoryModel>, position: Int) {

        val intent = Intent(context, StoryViewActivity::class.java)
        // The viewer receives the list, the owner and the starting index under these three keys.
        intent.putParcelableArrayListExtra("story_list", storyList)
        intent.putExtra("user_model", userModel)
        intent.putExtra("current_count", position)
        startActivity(intent)

    }

    private fun attachScrollListener() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(ScrollListener(this))
    }
}
