/*
 * Supplies ViewPager pages for a list of FilesModel entries, one inflated preview layout per
 * entry. Images go into a zoomable SubsamplingScaleImageView, while videos get a Glide-loaded
 * thumbnail and a play button. Tapping play hands the entry to the FilesCallback. Pages are added
 * to and removed from the container directly, and each page's View is also its key object, which
 * isViewFromObject compares by equality.
 */
package accounts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import callbacks.FilesCallback
import com.bumptech.glide.Glide
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.elrivik.kada.R
import com.elrivik.tamilandastickers.insta.model.FilesModel
import com.bumptech.glide.load.engine.DiskCacheStrategy

class MediaPagerAdapter(
    private val context: Context,
    private val historyFiles: List<FilesModel>,
    private val listener: FilesCallback
) : PagerAdapter() {

    override fun getCount(): Int {
        return historyFiles.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_preview, container, false)

        val model = historyFiles[position]

        val previewImg = view.findViewById<SubsamplingScaleImageView>(R.id.previewImg)
        val videoImg = view.findViewById<ImageView>(R.id.previewVideoImg)
        // Only one of the two image views stays visible: a video hides the scale view, and an
        // image hides the thumbnail view.
        if (model.isVideo) {
            Glide.with(context).load(model.uri).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(videoImg)
            previewImg.visibility = View.GONE
        } else {
            // Image entries must carry a non-null uri, because the !! throws otherwise.
            previewImg.setImage(ImageSource.uri(model.uri!!))
            videoImg.visibility = View.GONE
        }

        val playButton = view.findViewById<ImageView>(R.id.iv_play)
        // The play button shows only for videos, so its click listener below can only be reached
        // for video entries.
        playButton.visibility = if (model.isVideo) View.VISIBLE else View.GONE

        playButton.setOnClickListener {
            onFileClicked(model)
        }

        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    private fun onFileClicked(file: FilesModel) {
        listener.onFileSelected(file)
    }
}
