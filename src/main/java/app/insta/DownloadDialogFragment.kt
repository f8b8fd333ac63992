/*
 * Shows a bottom sheet for one InstaPost with the author's picture and names, a Media tab for
 * choosing the post's contents and a Caption tab with a copy button. The selection adapter reports
 * each change through its callback, which replaces selectedItems and relabels the download button.
 * Pressing download falls back to every content item when nothing was reported. It then starts the
 * MediaHelper downloads, scans each reported file into the media store and saves the author's
 * profile through StoryDownloader. The sheet dismisses itself once the download has been handed
 * off or reported.
 */
package app.insta

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.SelectContentAdapter
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.jackandphantom.circularimageview.RoundedImage
import com.ornach.nobobutton.NoboButton
import com.elrivik.kada.R
import com.elrivik.tamilandastickers.insta.model.InstaPost
import com.elrivik.tamilandastickers.insta.model.SelectedContent
import com.bumptech.glide.load.engine.DiskCacheStrategy
import network.MediaHelper
import network.StoryDownloader
import network.ToastUtils
import ui.ProgressDialog

class DownloadDialogFragment(private val instaPost: InstaPost) : BottomSheetDialogFragment() {
    /**
     * Holds what will be downloaded, set by updateDownloadButton or, at click time, filled with
     * all contents.
     */
    private var selectedItems = ArrayList<SelectedContent>()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_download_dialog, container, false)
    }

    /**
     * Created in setupButtons, shown while a download starts, and dismissed before the sheet
     * closes.
     */
    private var progressDialog: ProgressDialog? =null

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Clears the dialog window's default background so only the inflated layout's own
        // background shows.
        dialog?.window?.decorView?.setBackgroundResource(android.R.color.transparent)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupButtons runs first so that progressDialog exists before any click can reach
        // startDownload.
        setupButtons()
        setupTabs()

        Glide.with(requireActivity())
            .load(instaPost.profilePicUrl)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .placeholder(ContextCompat.getDrawable(requireContext(), R.drawable.ic_placeholder))
            .into(requireView().findViewById<RoundedImage>(R.id.profileImage))

        requireView().findViewById<TextView>(R.id.tvFullName).text = instaPost.fullName
        requireView().findViewById<TextView>(R.id.tvUsername).text = "@${instaPost.username}"
        // The label starts at the full content count, which matches the download-all default used
        // when no selection has been reported. contents must be non-null here.
        requireView().findViewById<TextView>(R.id.btnDownload).text = "Download (${instaPost.contents!!.size})"

        val selectContentAdapter =
            SelectContentAdapter(
                requireContext(),
                instaPost.contents!!,
                object : SelectContentAdapter.Callback {
                    override fun onSelectionChanged(selectedContent: List<SelectedContent>) {
                        updateDownloadButton(selectedContent)
                    }
                })

        val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter = selectContentAdapter

        requireView().findViewById<TextView>(R.id.tvCaption).text = instaPost.caption
    }

    private fun setupTabs() {
        val tabLayout = requireView().findViewById<TabLayout>(R.id.tabs)

        // The tags 0 and 1 are what onTabSelected compares to choose the visible panel.
        tabLayout.addTab(
            tabLayout.newTab().setText(getString(R.string.media)).setTag(0)
        )
        tabLayout
            .addTab(
                tabLayout.newTab().setText(getString(R.string.caption)).setTag(1)
            )

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Each selection sets both panels, so exactly one is shown and onTabUnselected has
                // nothing to undo.
                ToastUtils.setVisible(requireView().findViewById<ConstraintLayout>(R.id.viewMedia), tab.tag == 0)
                ToastUtils.setVisible(requireView().findViewById<ConstraintLayout>(R.id.viewCaption), tab.tag == 1)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    @SuppressLint("SetTextI18n")
    private fun setupButtons() {
        progressDialog = ProgressDialog(requireActivity())
        progressDialog?.setRadius(4f)

        requireView().findViewById<NoboButton>(R.id.btnClose).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.btnCopyCaption).setOnClickListener {
            val clipboard =
                requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip =
                ClipData.newPlainText(getString(R.string.label), instaPost.caption)
            clipboard.setPrimaryClip(clip)

            Toast.makeText(context, getString(R.string.caption_copied), Toast.LENGTH_SHORT).show()
        }

        requireView().findViewById<TextView>(R.id.btnDownload).setOnClickListener {
            // An empty list here means the adapter never reported a change, since an empty report
            // disables the button. Every content item is then queued, and each one's url must be
            // non-null.
            if (selectedItems.isEmpty()) {
                instaPost.contents!!.forEach {
                    selectedItems.add(SelectedContent(it.url!!, it.isVideo))
                }
            }
            startDownload()
        }
    }

    private fun startDownload() {
        val appContext = requireContext().applicationContext
        // With more than one item, the message names the count, and after 600 ms both dialogs
        // close before the downloads begin. Otherwise the sheet stays open with a plain
        // downloading message and closes from the download callback.
        if (selectedItems.size > 1) {
            progressDialog?.setMessage("${getString(R.string.start_downloading)} ${selectedItems.size} ${getString(R.string.str_items)}")
            progressDialog?.show()
            // The downloads and the scan use the application context, because the fragment may
            // already be detached: the sheet can be closed within the 600 ms, and dismiss() runs first.
            Handler().postDelayed({
                progressDialog?.dismiss()
                dismiss()
                MediaHelper.downloadMedia(
                    appContext,
                    selectedItems,
                    instaPost
                ) { fileName, fileSize ->
                    MediaScannerConnection.scanFile(
                        appContext,
                        arrayOf(fileName),
                        null,
                        null
                    )
                }
            }, 600)
        } else {
            progressDialog?.setMessage(getString(R.string.downloading))
            progressDialog?.show()

            // This branch dismisses from inside the callback, so the sheet closes only once
            // MediaHelper reports a saved file.
            MediaHelper.downloadMedia(context, selectedItems, instaPost) { fileName, fileSize ->
                MediaScannerConnection.scanFile(
                    appContext,
                    arrayOf(fileName),
                    null,
                    null
                )
                progressDialog?.dismiss()
                dismiss()
            }
        }

        // This runs right after the download is scheduled, so in the multi-item branch it comes
        // before the 600 ms delay ends. username and profilePicUrl must be non-null.
        StoryDownloader.saveUserProfile(
            requireContext(),
            instaPost.username!!,
            instaPost.profilePicUrl!!
        )
    }



    @SuppressLint("NotifyDataSetChanged")
    private fun updateDownloadButton(selectedContent: List<SelectedContent>) {
        // The cast keeps the adapter's own list object, so any later change the adapter makes to
        // it also changes what a download click uses.
        selectedItems = selectedContent as ArrayList<SelectedContent>

        requireView().findViewById<TextView>(R.id.btnDownload).let {
            it.text = ("Download (${selectedContent.size})")
            // An empty selection disables the button and swaps in the disabled background. For
            // example, three chosen items give the label Download (3) with the normal background.
            it.isEnabled = !selectedContent.isNullOrEmpty()
            it.background = ContextCompat.getDrawable(
                requireContext(),
                if (selectedContent.isNullOrEmpty()) R.drawable.bg_round_disabled_button else R.drawable.bg_round_button
            )
        }

    }
}
