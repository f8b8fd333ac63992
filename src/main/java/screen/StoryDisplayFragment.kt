package screen

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.elrivik.kada.R
import com.elrivik.tamilandastickers.insta.activity.StoryViewActivity
import com.elrivik.tamilandastickers.insta.activity.cachedVideo
import com.elrivik.tamilandastickers.insta.insta_utils.storyviewer.data.StoryUser

/**
 * Shows the stories of one [StoryUser], one at a time, with a progress bar per story. A tap on
 * the left third goes back, elsewhere forward; holding pauses. Past either end the host
 * ([StoryListener]) is asked for the previous or next page. The story index of each page is kept
 * in StoryViewActivity.storyIndexes.
 */
class StoryDisplayFragment : Fragment(R.layout.fragment_story_display) {

    /** Index of the story on screen. */
    var counter = 0

    private val position: Int by lazy { requireArguments().getInt(EXTRA_POSITION) }
    private val storyUser: StoryUser by lazy { requireArguments().getSerializable(EXTRA_STORY_USER) as StoryUser }
    private var listener: StoryListener? = null
    private var progressAnimator: ValueAnimator? = null
    private val progressBars = ArrayList<ProgressBar>()
    private var started = false
    private var paused = false
    private lateinit var imageView: ImageView
    private lateinit var videoView: VideoView
    private lateinit var loader: View

    companion object {
        private const val EXTRA_POSITION = "EXTRA_POSITION"
        private const val EXTRA_STORY_USER = "EXTRA_STORY_USER"
        private const val IMAGE_DURATION = 5000L
        private const val PROGRESS_MAX = 1000

        fun newInstance(position: Int, storyUser: StoryUser): StoryDisplayFragment {
            val fragment = StoryDisplayFragment()
            fragment.arguments = Bundle().apply {
                putInt(EXTRA_POSITION, position)
                putSerializable(EXTRA_STORY_USER, storyUser)
            }
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? StoryListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageView = view.findViewById(R.id.storyDisplayImage)
        videoView = view.findViewById(R.id.storyDisplayVideo)
        loader = view.findViewById(R.id.storyDisplayLoader)
        view.findViewById<TextView>(R.id.storyDisplayNick).text = storyUser.username
        Glide.with(this).load(storyUser.profilePicUrl).circleCrop()
            .into(view.findViewById<ImageView>(R.id.storyDisplayProfilePicture))

        val container = view.findViewById<LinearLayout>(R.id.storiesProgressContainer)
        progressBars.clear()
        for (i in storyUser.stories.indices) {
            val bar = ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal)
            bar.max = PROGRESS_MAX
            val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            params.marginEnd = 4
            container.addView(bar, params)
            progressBars.add(bar)
        }
        counter = StoryViewActivity.storyIndexes.get(position).coerceIn(0, maxOf(storyUser.stories.size - 1, 0))
        started = false

        setupTouch(view.findViewById(R.id.storyPrevious)) { previousStory() }
        setupTouch(view.findViewById(R.id.storyNext)) { nextStory() }
    }

    private fun setupTouch(area: View, onTap: () -> Unit) {
        area.setOnClickListener { onTap() }
        area.setOnLongClickListener {
            pauseStory()
            true
        }
        area.setOnTouchListener { _, event ->
            if (paused && (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL)) resumeStory()
            false
        }
    }

    override fun onResume() {
        super.onResume()
        resumeStory()
    }

    override fun onPause() {
        super.onPause()
        pauseStory()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        progressAnimator?.removeAllListeners()
        progressAnimator?.cancel()
        progressAnimator = null
        videoView.stopPlayback()
    }

    fun pauseStory() {
        paused = true
        progressAnimator?.pause()
        if (view != null && videoView.isPlaying) videoView.pause()
    }

    fun resumeStory() {
        paused = false
        if (view == null || storyUser.stories.isEmpty()) return
        if (!started) {
            showStory()
            return
        }
        progressAnimator?.resume()
        if (videoView.visibility == View.VISIBLE) videoView.start()
    }

    private fun nextStory() {
        if (counter < storyUser.stories.size - 1) {
            counter++
            showStory()
        } else {
            listener?.onNextStory()
        }
    }

    private fun previousStory() {
        if (counter > 0) {
            counter--
            showStory()
        } else {
            listener?.onPreviousStory()
        }
    }

    private fun showStory() {
        started = true
        progressAnimator?.removeAllListeners()
        progressAnimator?.cancel()
        progressAnimator = null
        StoryViewActivity.storyIndexes.put(position, counter)
        for (i in progressBars.indices) progressBars[i].progress = if (i < counter) PROGRESS_MAX else 0
        val story = storyUser.stories[counter]
        loader.visibility = View.VISIBLE
        if (story.isVideo) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            videoView.setOnPreparedListener { player ->
                loader.visibility = View.GONE
                startProgress(player.duration.toLong())
                if (paused) videoView.pause()
            }
            videoView.setOnErrorListener { _, _, _ ->
                loader.visibility = View.GONE
                startProgress(IMAGE_DURATION)
                true
            }
            videoView.setVideoPath(cachedVideo(story.url)?.path ?: story.url)
            videoView.start()
        } else {
            videoView.stopPlayback()
            videoView.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            Glide.with(this).load(story.url).into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    imageView.setImageDrawable(resource)
                    loader.visibility = View.GONE
                    startProgress(IMAGE_DURATION)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    loader.visibility = View.GONE
                    startProgress(IMAGE_DURATION)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    imageView.setImageDrawable(placeholder)
                }
            })
        }
    }

    /** Fills the current story's bar over [duration] ms, then moves on. */
    private fun startProgress(duration: Long) {
        val bar = progressBars.getOrNull(counter) ?: return
        progressAnimator?.removeAllListeners()
        progressAnimator?.cancel()
        progressAnimator = ValueAnimator.ofInt(0, PROGRESS_MAX).apply {
            this.duration = if (duration > 0) duration else IMAGE_DURATION
            interpolator = LinearInterpolator()
            addUpdateListener { bar.progress = it.animatedValue as Int }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    nextStory()
                }
            })
            start()
            if (paused) pause()
        }
    }
}
