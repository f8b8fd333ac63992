/*
 * Shows one user's stories in a view pager and lets the user save them. Intent extras supply the
 * story list, the user and a start count. loadIntentData turns these into a single StoryUser,
 * which setupPager preloads and hands to StoryPagerAdapter. The story fragments call onNextStory
 * and onPreviousStory, which move the pager with an animated fake drag. The download button either
 * saves the only story at once or opens an options sheet that answers through onDownloadAll or
 * onDownloadCurrent. Both routes end in startDownload, which needs the progressDialog that
 * setupViews creates in onCreate.
 */
package com.elrivik.tamilandastickers.insta.activity

import android.animation.ValueAnimator
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Handler
import android.util.SparseIntArray
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.elrivik.kada.R
import com.elrivik.tamilandastickers.insta.insta_utils.storyviewer.customview.FixedViewPager
import com.elrivik.tamilandastickers.insta.insta_utils.storyviewer.data.Story
import com.elrivik.tamilandastickers.insta.insta_utils.storyviewer.data.StoryUser
import com.elrivik.tamilandastickers.insta.model.StoryModel
import com.elrivik.tamilandastickers.insta.model.UserMediaModel
import com.elrivik.tamilandastickers.insta.model.UserModel
import pager.StoryPagerAdapter
import screen.StoryDisplayFragment
import screen.StoryListener
import screen.StoryPageListener
import transformer.StoryPageTransformer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import network.StoryDownloader
import network.AccountManager
import app.insta.OptionsBottomSheet
import ui.ProgressHelper
import util.PackInstallChecker
import callbacks.OptionsListener

/**
 * Takes navigation and pause callbacks from the story fragments through StoryListener, the
 * download sheet's choices through OptionsListener, and clicks on the download button registered
 * in setupViews.
 */
class StoryViewActivity : AppCompatActivity(), StoryListener,
    OptionsListener, View.OnClickListener {

    private var userModel: UserModel? = null
    private lateinit var pagerAdapter: StoryPagerAdapter
    /**
     * Stays null when the "story_list" extra is absent, and loadIntentData then sets up no pager.
     */
    private var storyList: ArrayList<StoryModel>? = null
    /**
     * The pager page index, kept in step by onPageSelected; getCurrentFragment relies on it to
     * find the visible fragment.
     */
    private var currentPosition = 0
    private var downloadDialog: OptionsBottomSheet? = null
    private var progressDialog: ProgressHelper? = null

    companion object {
        /**
         * Lives in the companion, so every instance of this activity shares it and it outlives
         * each one; key 0 holds the start count for the single user page.
         */
        private val storyStates = SparseIntArray()
        /**
         * Returns the same SparseIntArray object as storyStates, so writes through storyIndexes
         * change storyStates too.
         */
        val storyIndexes: SparseIntArray
            get() = storyStates
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PackInstallChecker.setStatusBarColor(this, R.color.black)
        setContentView(R.layout.activity_story_view)
        setupViews()
        loadIntentData()
    }

    private fun loadIntentData() {
        // Key 0 matches the only page built below; an absent "current_count" extra stores 0.
        storyIndexes.put(0, intent.getIntExtra("current_count", 0))
        this.storyList = intent.getParcelableArrayListExtra("story_list")
        this.userModel = intent.getSerializableExtra("user_model") as UserModel?
        storyList?.let {
            val list = ArrayList<Story>()
            for (itr in it) {
                list.add(Story(itr.filePath!!))
            }
            val id = userModel!!.userName!!
            val displayedName = this.userModel!!.realName!!
            val imageUrl = userModel!!.image!!
            val users = arrayListOf(
                StoryUser(id, displayedName, imageUrl, list)
            )
            setupPager(users)
        }
    }

    /**
     * The unchecked cast fails if the lookup returns anything other than a StoryDisplayFragment,
     * null included.
     */
    private fun getCurrentFragment(): StoryDisplayFragment {
        return pagerAdapter.findFragmentByPosition(
            findViewById<FixedViewPager>(R.id.viewPager),
            currentPosition
        ) as StoryDisplayFragment
    }

    // Animates a page change by fake-dragging the pager across its full width.
    private fun animateScroll(isScrollToLeft: Boolean) {
        // A non-zero scrollOffset means an earlier animation's progress is still recorded, so no
        // second animation starts; if beginFakeDrag returns false, nothing starts either.
        if (this.scrollOffset != 0 || !findViewById<FixedViewPager>(R.id.viewPager).beginFakeDrag()) {
            return
        }
        // Drags the full pager width in pixels over 400 ms; for example, a width of 1080 gives a
        // total drag of 1080 px, which is one page.
        val valueAnimator = ValueAnimator.ofInt(0, findViewById<FixedViewPager>(R.id.viewPager).width)
        valueAnimator.apply {
            duration = 400L
            interpolator = FastOutSlowInInterpolator()
            addListener(ScrollAnimationListener(this, this@StoryViewActivity))
            addUpdateListener { animateScrollStep(isScrollToLeft, valueAnimator) }
            start()
        }
    }

    /**
     * The last animated value already applied as a drag, so each step drags only the difference.
     */
    var scrollOffset = 0

    private fun animateScrollStep(
        isScrollToLeft: Boolean,
        valueAnimator: ValueAnimator
    ) {
        // Skips updates that arrive after the fake drag has ended, so late frames do not move the
        // pager.
        if (!findViewById<FixedViewPager>(R.id.viewPager).isFakeDragging) {
            return
        }
        val newOffset = valueAnimator.animatedValue as Int
        // For example, with scrollOffset 300 and an animated value of 420 the delta is 120, or
        // -120 when isScrollToLeft is true; a negative drag moves toward the next page.
        val delta = (newOffset - this.scrollOffset) * (if (isScrollToLeft) -1 else 1).toFloat()
        scrollOffset = newOffset
        findViewById<FixedViewPager>(R.id.viewPager).fakeDragBy(delta)
    }

    private fun setupViews() {
        findViewById<FloatingActionButton>(R.id.fabDownload).setOnClickListener(this)
        this.progressDialog = ProgressHelper(this)
        progressDialog!!.setScale(4.0f)
    }

    /**
     * Glide's preload with DiskCacheStrategy.ALL fetches each URL into the cache without any
     * target view.
     */
    private fun preloadImages(list: List<String>) {
        for (itr in list) {
            Glide.with(this)
                .load(itr).diskCacheStrategy(DiskCacheStrategy.ALL)
                .preload()
        }
    }

    /**
     * Sorts every story URL of every user by isVideo: videos go to coroutines and images go to
     * Glide.
     */
    private fun preloadStories(list: ArrayList<StoryUser>) {
        val videoList = ArrayList<String>()
        val imageList = ArrayList<String>()
        for (itr in list) {
            val stories = itr.stories
            for (itemStory in stories) {
                val isVideo = itemStory.isVideo
                val url = itemStory.url
                if (isVideo) videoList.add(url) else imageList.add(url)
            }
        }
        prefetchVideos(videoList)
        preloadImages(imageList)
    }

    private fun prefetchVideos(videoList: List<String>) {
        val jobs = ArrayList<kotlinx.coroutines.Job>(videoList.size)
        // Launches one GlobalScope coroutine per video URL, so each prefetch runs apart from this
        // activity's lifecycle.
        for (itr in videoList) {
            jobs.add(
                GlobalScope.launch {
                    prefetchVideo(itr)
                }
            )
        }
    }

    private fun setupPager(list: ArrayList<StoryUser>) {
        preloadStories(list)
        pagerAdapter = StoryPagerAdapter(supportFragmentManager, list)
        findViewById<FixedViewPager>(R.id.viewPager).adapter = pagerAdapter
        // currentPosition is the pager page, 0 for the single StoryUser page; the "current_count"
        // extra picks the start story through storyIndexes.
        findViewById<FixedViewPager>(R.id.viewPager).currentItem = currentPosition
        findViewById<FixedViewPager>(R.id.viewPager).setPageTransformer(true, StoryPageTransformer())
        // onPageSelected keeps currentPosition matched to the pager, so getCurrentFragment, used
        // here and by the download paths, finds the visible page.
        findViewById<FixedViewPager>(R.id.viewPager).addOnPageChangeListener(object : StoryPageListener() {
            public override fun onScrollStopped() {
                getCurrentFragment().resumeStory()
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                this@StoryViewActivity.currentPosition = position
            }
        })
    }

    private fun startDownload(mediaList: ArrayList<UserMediaModel>) {
        // For more than one item it shows a message such as "… 5 …" and closes everything after
        // 600 ms. A single item keeps the progress shown until the download callback fires.
        if (mediaList.size > 1) {
            progressDialog!!.setMessage(getString(R.string.start_downloading) + " " + mediaList.size + " " + getString(R.string.str_items))
            progressDialog!!.show()
            // Handler() with no looper argument binds to the calling thread's looper.
            Handler().postDelayed({
                downloadAfterDelay(mediaList)
            }, 600L)
        } else {
            progressDialog!!.setMessage(getString(R.string.downloading))
            progressDialog!!.show()
            StoryDownloader.downloadMedia(
                this,
                mediaList,
                userModel!!.userName!!
            ) { str, _ ->
                MediaScannerConnection.scanFile(this, arrayOf(str), null, null)
                if (downloadDialog != null) downloadDialog!!.dismiss()
                getCurrentFragment().resumeStory()
                progressDialog!!.dismiss()
            }
            StoryDownloader.saveUserProfile(
                this,
                userModel!!.userName!!,
                userModel!!.image!!
            )
            // Both download paths also save the profile image and record the user in
            // AccountManager.
            AccountManager.addUser(userModel!!)
        }
    }

    /**
     * Closes the sheet and the progress and resumes playback before the download starts, so a
     * multi-item download does not block viewing; its callback only scans each saved path.
     */
    private fun downloadAfterDelay(mediaList: ArrayList<UserMediaModel>) {
        if (downloadDialog != null) downloadDialog!!.dismiss()
        getCurrentFragment().resumeStory()
        progressDialog!!.dismiss()
        StoryDownloader.downloadMedia(
            this,
            mediaList,
            userModel!!.userName!!,
            callback = { str, _ ->
                MediaScannerConnection.scanFile(this, arrayOf(str), null, null)
            }
        )
        StoryDownloader.saveUserProfile(
            this,
            userModel!!.userName!!,
            userModel!!.image!!
        )
        AccountManager.addUser(userModel!!)
    }

    public override fun onPreviousStory() {
        // Returns on the first page, because there is no earlier page to drag to.
        if (findViewById<FixedViewPager>(R.id.viewPager).currentItem <= 0) {
            return
        }
        try {
            animateScroll(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    public override fun onNextStory() {
        // With one page the count is 1 and currentItem is 0, so nextItem 1 >= 1 and it returns
        // without animating; a null adapter counts as 0.
        val nextItem = findViewById<FixedViewPager>(R.id.viewPager).currentItem + 1
        if (nextItem >= (findViewById<FixedViewPager>(R.id.viewPager).adapter?.count
                ?: 0)
        ) {
            return
        }
        try {
            animateScroll(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Calls finish directly instead of super.onBackPressed.
     */
    public override fun onBackPressed() {
        finish()
    }

    /**
     * Resumes the story that onClick paused.
     */
    public override fun onDismiss() {
        getCurrentFragment().resumeStory()
    }

    public override fun onClick(view: View) {
        if (view.id == R.id.fabDownload) {
            // Pauses before any download path; the callbacks, onDismiss or downloadAfterDelay
            // resume it.
            getCurrentFragment().pauseStory()
            // A single story is downloaded directly, indexed by the pager page, which is 0 with
            // one page; type 1 marks a video.
            if (storyList!!.size == 1) {
                val data = storyList!![currentPosition]
                val mediaList = ArrayList<UserMediaModel>()
                val ms = UserMediaModel()
                ms.mediaUrl = data.filePath
                ms.video = data.type == 1
                mediaList.add(ms)
                startDownload(mediaList)
            } else {
                downloadDialog = OptionsBottomSheet(this)
                downloadDialog!!.show(
                    supportFragmentManager,
                    "download-dialog"
                )
            }
        }
    }

    /**
     * Builds one UserMediaModel per story, so with two or more stories startDownload takes the
     * delayed path.
     */
    public override fun onDownloadAll() {
        val stList = storyList ?: return
        val downloadData = ArrayList<UserMediaModel>()
        for (i in stList) {
            val item = UserMediaModel()
            item.mediaUrl = i.filePath
            item.video = i.type == 1
            downloadData.add(item)
        }
        startDownload(downloadData)
    }

    public override fun onDownloadCurrent() {
        val stList = storyList ?: return
        // Uses the fragment's counter rather than the page index, so the saved item is the story
        // being shown.
        val data = stList[getCurrentFragment().counter]
        val mediaList = ArrayList<UserMediaModel>()
        val ms = UserMediaModel()
        ms.mediaUrl = data.filePath
        ms.video = data.type == 1
        mediaList.add(ms)
        startDownload(mediaList)
    }
}
