/*
 * Shows one feed post in a pager with its caption, like count and, for multi-item posts, a page
 * counter, and lets the user share, send or save its media. onCreate loads the FeedModel from the
 * intent extra "key" through initFeed, which must run before the page listener and buttons because
 * both read feed. All three action buttons go through downloadMedia, whose two flags choose
 * between handing the current item to ZipExtractor and saving every item. A non-null sliderItems
 * list marks a carousel post; otherwise feed.displayUrl is the single media item.
 */
package com.elrivik.tamilandastickers.insta.activity

import android.annotation.SuppressLint
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager2.widget.ViewPager2
import app.adapters.PreviewAdapter
import base.BaseActivity
import com.elrivik.kada.R
import com.elrivik.tamilandastickers.insta.model.instamodel.FeedModel
import network.MediaDownloader
import ui.LoadingDialog
import ui.MaterialProgressDialog
import util.ZipExtractor

class ProfilePreviewActivity : BaseActivity() {
    /**
     * Both lateinit fields are assigned in initFeed; reading either one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var previewAdapter: PreviewAdapter
    lateinit var feed: FeedModel
    private val captionText: TextView get() = findViewById(R.id.captionText)
    private val likesText: TextView get() = findViewById(R.id.likesText)
    private val viewPager: ViewPager2 get() = findViewById(R.id.viewPager)
    private val cardView: View get() = findViewById(R.id.cardView)
    private val sliderCounter: TextView get() = findViewById(R.id.sliderCounter)
    private val backButton: View get() = findViewById(R.id.backButton)

    @SuppressLint("SetTextI18n")
    private fun bindCaptionAndLikes() {
        captionText.text = feed.postCaption
        // The suffix is fixed English text; e.g. likesCount 42 shows "42 likes".
        likesText.text = feed.likesCount.toString() + " likes"
    }

    private fun setupSliderListener() {
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            @SuppressLint("SetTextI18n")
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                // The counter updates only once scrolling settles; e.g. settling on the third page
                // of a five-item carousel gives currentItem 2 and the text "3/5".
                if (state == ViewPager2.SCROLL_STATE_IDLE && feed.sliderItems != null) {
                    cardView.visibility = View.VISIBLE
                    val page = viewPager.currentItem + 1
                    sliderCounter.text = page.toString() + "/" + feed.sliderItems.size
                }
            }
        })
    }

    private fun initFeed() {
        // The cast throws if the extra is missing or is not a FeedModel.
        feed = intent.getSerializableExtra("key") as FeedModel
        bindCaptionAndLikes()

        // The pager opens on its first item, so a carousel starts at "1/n"; for single-item posts
        // the card keeps its layout visibility.
        if (feed.sliderItems != null) {
            cardView.visibility = View.VISIBLE
            sliderCounter.text = "1/" + feed.sliderItems.size
        }
        previewAdapter = PreviewAdapter(this, feed)

        viewPager.adapter = previewAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_preview)
        initFeed()

        setupSliderListener()
        backButton.setOnClickListener {
            finish()
        }

        // The share button opens the file, the WA button sends it through shareFile, and the
        // download button saves without sharing.
        findViewById<View>(R.id.ivShare).setOnClickListener { downloadMedia(true, false) }
        findViewById<View>(R.id.ivWA).setOnClickListener { downloadMedia(true, true) }
        findViewById<View>(R.id.ivDownload).setOnClickListener { downloadMedia(false,false) }
    }

    /**
     * from_share picks the single-current-item path and the action after the download;
     * only_story_wa picks shareFile over openFile when sharing.
     */
    private fun downloadMedia(from_share: Boolean, only_story_wa: Boolean) {
        if (feed.sliderItems != null) {
            if (from_share) {
                val loadingDialog = LoadingDialog(this)
                loadingDialog.show()

                Log.d("ProfilePreviewActivity", "Download Started...")
                // Only the item currently shown in the pager is downloaded, with false as the last
                // argument, unlike the bulk save below.
                MediaDownloader.download(this, feed.profileModel.username, feed.sliderItems[viewPager.currentItem].displayUrl, false) { path ->
                    MediaScannerConnection.scanFile(this, arrayOf(path), null, null)
                    loadingDialog.dismiss()
                    Log.d("ProfilePreviewActivity", "Download completed...$path")
                    if (from_share) {
                        if (only_story_wa) {
                            ZipExtractor.shareFile(this, uri = Uri.parse(path), false)
                        } else {
                            ZipExtractor.openFile(this, uri = Uri.parse(path), false)
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.downloaded), Toast.LENGTH_SHORT).show()
                    }
                }

            } else {
                // The message shows the item count, e.g. the start_downloading text, then 4, then
                // the str_items text for a four-item carousel.
                val materialProgressDialog = MaterialProgressDialog(this)
                materialProgressDialog.setMessage(getString(R.string.start_downloading) + " " + feed.sliderItems.size + " " + getString(R.string.str_items))
                materialProgressDialog.show()

                // The dialog is dismissed after 600 ms, then one download starts per item without
                // waiting for the others; each finished file goes to the media scanner.
                Handler().postDelayed({
                    materialProgressDialog.dismiss()
                    for (item in feed.sliderItems) {
                        Log.d("ProfilePreviewActivity", "Download Started...")

                        MediaDownloader.download(this, feed.profileModel.username, item.displayUrl, true) { path ->
                            MediaScannerConnection.scanFile(this, arrayOf(path), null, null)
                        }
                    }
                }, 600)
            }

        } else {
            Log.d("ProfilePreviewActivity", "Download Started...")
            val loadingDialog = LoadingDialog(this)
            loadingDialog.show()

            // For a single-item post the last argument is true when saving and false when sharing,
            // matching the carousel paths above.
            MediaDownloader.download(this, feed.profileModel.username, feed.displayUrl, !from_share) { path ->
                MediaScannerConnection.scanFile(this, arrayOf(path), null, null)

                loadingDialog.dismiss()
                Log.d("ProfilePreviewActivity", "Download completed...$path")
                if (from_share) {
                    if (only_story_wa) {
                        ZipExtractor.shareFile(this, uri = Uri.parse(path), false)
                    } else {
                        ZipExtractor.openFile(this, uri = Uri.parse(path), false)
                    }

                } else {
                    Toast.makeText(this, getString(R.string.downloaded), Toast.LENGTH_SHORT).show()
                }
            }

        }

    }
}
