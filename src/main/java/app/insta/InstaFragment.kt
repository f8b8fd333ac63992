/*
 * Lists the current account's story tray and downloads a post from a pasted or shared link.
 * onViewCreated runs setupViews, which wires the ad, paste, download, swipe refresh, tab and
 * MainActivity listeners. updateStories then chooses between the login prompt and a network load
 * through loadStories, whose callback refreshStories uses to fill the HighlightsAdapter and switch
 * between the progress, list and empty views. Downloads go through PostFetcher, which reports to
 * onPostResult; that method opens a profile, shows a download dialog or shows a toast. The stories
 * field also marks whether a load has happened: null means never loaded, and onResume and tab
 * changes start a load only in that case.
 */
package app.insta

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.factor.bouncy.BouncyRecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.elrivik.kada.R
import com.elrivik.tamilandastickers.insta.activity.ProfileActivity
import com.elrivik.tamilandastickers.insta.activity.StoryViewActivity
import com.elrivik.tamilandastickers.insta.model.InstaPost
import com.elrivik.tamilandastickers.insta.model.StoryModel
import com.elrivik.tamilandastickers.insta.model.UserModel
import com.elrivik.tamilandastickers.insta.model.instamodel.IGPost
import com.elrivik.tamilandastickers.insta.model.instamodel.ProfileModel
import com.elrivik.tamilandastickers.main.MainActivity
import app.adapters.highlights.HighlightsAdapter
import callbacks.FragmentCallbacks
import callbacks.UserClickListener
import loader.PostFetcher
import loader.ProfileLoader
import network.AccountManager
import network.InstaRequest
import network.StoryParser
import network.ToastUtils
import story.StoryDownloader
import story.StoryListener
import ui.LoadingDialog
import ui.MaterialProgressDialog
import util.DownloadCache
import util.PackDirectoryHelper
import java.io.File
import java.lang.ref.WeakReference

/**
 * The fragment is its own listener for clicks, PostFetcher results and the adapter's user
 * callbacks, so the adapter and the fetcher are built with this.
 */
class InstaFragment : Fragment(R.layout.fragment_insta), FragmentCallbacks, View.OnClickListener,
    PostFetcher.PostResultListener, UserClickListener {

    /**
     * requestStoragePermission passes this code and onRequestPermissionsResult matches it; results
     * with any other code fall through the when unhandled.
     */
    private val storagePermissionRequestCode = 123
    /**
     * Set in onAttach, so methods that read it, such as isStoragePermissionGranted, must run only
     * after the fragment is attached.
     */
    private lateinit var mContext: Context
    /**
     * Null until updateStories first runs, and onResume and onTabUnselected treat null as never
     * loaded. An empty list means a load returned nothing or the user is logged out.
     */
    private var stories: ArrayList<UserModel>? = null
    /**
     * Assigned in updateStories, from disk when logged in and empty when logged out;
     * onProfileClick indexes into it, so reading it before updateStories throws
     * UninitializedPropertyAccessException.
     */
    lateinit var savedUsers: List<UserModel>
    private lateinit var adapter: HighlightsAdapter
    private lateinit var dialog: LoadingDialog
    private lateinit var downloadPostFetcher: PostFetcher
    private var fetcherHelper: StoryParser? = null
    private var clipboardManager: ClipboardManager? = null
    private lateinit var materialProgressDialog: MaterialProgressDialog
    /**
     * Kept so onDestroyView can remove the same listener instance it added, because the TabLayout
     * belongs to the activity and outlives this fragment's view.
     */
    private var tabListener: TabLayout.OnTabSelectedListener? = null

    /**
     * Checks only READ_EXTERNAL_STORAGE, so a granted read permission is enough to hide the
     * permission prompt and to allow shared-link downloads.
     */
    private fun isStoragePermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            mContext,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    // cache to speed up view lookups
    var viewCache: MutableMap<Int, View> = mutableMapOf()


    /**
     * Sets up Views and its functionality
     * Various Listeners and dependencies
     */
    private fun setupViews() {
        // AdView
        val adRequest = AdRequest.Builder().build()
        (findView(R.id.adView) as AdView).loadAd(adRequest)
        (findView(R.id.adView) as AdView).addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            view.let {
                // Each layout change of the ad view sets the list's bottom padding to the ad
                // height plus 8 pixels, so a 50 px banner gives 58 px and the last rows stay above
                // the banner.
                findView(R.id.storiesRecyclerView)?.setPadding(
                    0,
                    0,
                    0,
                    it.height + 8
                )
            }
        }

        // Downloader
        downloadPostFetcher = PostFetcher(requireContext(), this)
        fetcherHelper = StoryParser()
        // Both dialogs are built from the activity: dialog covers story fetches in onStoriesCLick,
        // and materialProgressDialog covers post downloads.
        dialog = LoadingDialog(requireActivity())
        materialProgressDialog = MaterialProgressDialog(requireActivity())

        // Clipboard
        clipboardManager =
            requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // STORAGE PERMISSION
        findView(R.id.permissionLayout)!!.setOnClickListener {

        }
        (findView(R.id.allowPermissionButton) as Button).setOnClickListener {
            requestStoragePermission()
        }

        // DOWNLOADER
        // EditText Setup
        PackDirectoryHelper.setupEditText(findView(R.id.editText) as EditText)
        // The paste text and the download card both go to onClick, which switches on the view id.
        findView(R.id.textViewPaste)!!.setOnClickListener(this)
        (findView(R.id.btnDownload) as CardView).setOnClickListener(this)

        // Refresh Layout Setup
        (findView(R.id.swipeRefreshLayout) as SwipeRefreshLayout).setColorSchemeColors(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorPrimary
            )
        )

        (findView(R.id.rootLayout) as ConstraintLayout).setOnClickListener {
            ToastUtils.hideKeyboard(mContext, it)
        }

        (findView(R.id.swipeRefreshLayout) as SwipeRefreshLayout).setOnRefreshListener {
            // Pull-to-refresh reloads without the full loading state, and refreshStories' callback
            // stops the spinner.
            refreshStories(false)
        }

        // RecyclerView Setup
        adapter = HighlightsAdapter(requireContext(), this)
        // The null checks skip the setup when the layout has no list; findView caches the first
        // lookup, so the repeated calls do not search the view tree again.
        if (findView(R.id.storiesRecyclerView) != null) {
            (findView(R.id.storiesRecyclerView) as BouncyRecyclerView).adapter = adapter
        }

        if (findView(R.id.storiesRecyclerView) != null) {
            (findView(R.id.storiesRecyclerView) as BouncyRecyclerView).layoutManager = LinearLayoutManager(context)
        }

        // Login Intent
        (findView(R.id.loginCard) as CardView).setOnClickListener {
            (requireActivity() as MainActivity).launchLogin()
        }

        // Tab Layout
        val tabLayout = (requireActivity() as MainActivity).findViewById<TabLayout>(R.id.tabs)

        // The TabLayout is looked up in MainActivity; if it is missing, no listener is registered
        // and tabListener stays null.
        if (tabLayout != null) {
            tabListener = object : TabLayout.OnTabSelectedListener {

                override fun onTabSelected(tab: TabLayout.Tab) {
                    try {
                        val fragmentReference = WeakReference(this@InstaFragment)
                        val fragment = fragmentReference.get()
                        // Only the tab at position 1 scrolls this screen back to the top, and only
                        // while the fragment still has a context.
                        if (fragment != null && fragment.context != null && tab.position == 1) {
                            if (findView(R.id.nestedScrollView) != null) {
                                (findView(R.id.nestedScrollView) as NestedScrollView).smoothScrollTo(0, 0)
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception thrown while scrolling is logged and not rethrown.
                        Log.d("StatusFragment", "$e")
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    // Leaving tab 1 starts the first load if stories is still null.
                    if (tab.getPosition() == 1 && stories == null) updateStories(false)
                }

                override fun onTabReselected(tab: TabLayout.Tab) {

                }
            }
            tabLayout.addOnTabSelectedListener(tabListener!!)
        }


        // Setup Login Action Listeners
        (requireActivity() as MainActivity).setActionListener(object : MainActivity.ActionListener {
            // MainActivity calls this when the account changes; passing true makes refreshStories
            // hide the list and show the progress bar during the reload.
            override fun onHeaderChanged() {
                Log.d("OnAccountChanged", "isLoggedin: ${AccountManager.isLoggedIn()}")
                updateStories(true)
            }

            override fun onSharedText(url: String) {
                if (context != null) {
                    Log.d("urlShared", "downloadPost")
                    // A shared link is downloaded only when read permission is granted and an
                    // account is logged in; otherwise the toast names what is missing.
                    if (isStoragePermissionGranted() && AccountManager.isLoggedIn()) {
                        downloadPost(url)
                    } else {
                        // For example, permission denied while logged in gives "Allow permission
                        // to download". The final else returns without a toast and is reached only
                        // if both checks pass when they are evaluated again here.
                        val message = if (!isStoragePermissionGranted() && !AccountManager.isLoggedIn()) {
                            "Allow permission and login with Instagram to download"
                        } else if (!isStoragePermissionGranted() && AccountManager.isLoggedIn()) {
                            "Allow permission to download"
                        } else if (isStoragePermissionGranted() && !AccountManager.isLoggedIn()) {
                            "Please login with Instagram to download"
                        } else return
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
                    }
                }
            }

        })
    }

    private fun onLoginClick(view: View) {}

    /**
     * Requests WRITE and then READ in that order, which is why onRequestPermissionsResult reads
     * index 1 for the READ result.
     */
    private fun requestStoragePermission() {
        shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
        requestPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
            ), storagePermissionRequestCode
        )
    }

    /**
     * stories must be non-null here; updateStories assigns an empty list just before calling, so
     * currentListSize is 0 on that path. When loadAlways is true, the screen switches to its
     * loading state before the request starts.
     */
    private fun refreshStories(loadAlways: Boolean) {

        if (loadAlways) {
            findView(R.id.storiesRecyclerView)?.let { ToastUtils.setVisible(it, false) }
            findView(R.id.progressBar)?.let { ToastUtils.setVisible(it, true) }
            findView(R.id.storiesTitle)?.let { ToastUtils.setVisible(it, false) }
        }

        // On success the fetched list replaces stories and the adapter items; on failure the
        // previous list is kept, and the visibility changes below still run against it.
        loadStories(stories!!.size, loadAlways) { isSuccess: Boolean, stories: ArrayList<UserModel> ->
            try {
                (findView(R.id.swipeRefreshLayout) as SwipeRefreshLayout?)?.setRefreshing(false)
                Log.d("mainLogs", "Update: $isSuccess, Stories ${stories.size}")
                if (isSuccess) {
                    this.stories = stories
                    this.adapter.setItems(this.stories!!)
                }
                findView(R.id.progressBar)?.let { ToastUtils.setVisible(it, false) }
                // The list and the title show only when stories is non-empty, and noStoriesText
                // shows only when it is empty, so after a load either the list with its title or
                // the empty text is visible.
                findView(R.id.storiesRecyclerView)?.let {
                    ToastUtils.setVisible(
                        it,
                        this.stories!!.size != 0
                    )
                }
                findView(R.id.storiesTitle)?.let {
                    ToastUtils.setVisible(
                        it,
                        this.stories!!.size != 0
                    )
                }
                ToastUtils.setVisible(this.findView(R.id.noStoriesText) as TextView, this.stories!!.size == 0)
            } catch (e: Exception) {
                // Any exception thrown while updating the views is printed and not rethrown.
                e.printStackTrace()
            }
        }

    }


    /**
     * Sends a request to the story tray endpoint for the current account, with a StoryCallback
     * that carries the caller's callback, an empty list, loadAlways and the current size. If no
     * account is current, nothing is sent and the callback is never called.
     */
    private fun loadStories(
        currentListSize: Int,
        loadAlways: Boolean,
        callback: (Boolean, ArrayList<UserModel>) -> Unit
    ) {
        val currentList = ArrayList<UserModel>()
        val iGAccount = AccountManager.getCurrentAccount()
        if (iGAccount != null) {
            val instaRequest = InstaRequest.getInstance(mContext)
            instaRequest.fetch(
                "https://i.instagram.com/api/v1/feed/reels_tray/",
                iGAccount,
                StoryCallback(callback, currentList, loadAlways, currentListSize, this)
            )
        }
    }

    /**
     * Reads the hidden .users folder under the public Downloads directory, and each regular file
     * becomes a UserModel whose image is the file path. The userName is the file name up to its
     * first dot, so "user.a.jpg" gives "user". If the folder is missing, listFiles returns null,
     * which is handled as an empty list.
     */
    private fun loadSavedUsers(): List<UserModel> {
        val fileArrayList = ArrayList<UserModel>()
        for (file in File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "InstaSaver/.users/").listFiles() ?: emptyArray()) {
            if (!file.isDirectory) {
                val userModel = UserModel()
                userModel.image = file.absolutePath
                userModel.userName = file.name.substring(0, file.name.indexOf(".", 0, false))
                fileArrayList.add(userModel)
            }
        }
        return fileArrayList
    }

    /**
     * Clear ViewCache
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the tab listener so the activity's TabLayout stops calling into this fragment
        // after its views are gone, then clears the cache so findView cannot return views from the
        // old hierarchy.
        tabListener?.let { requireActivity().findViewById<TabLayout>(R.id.tabs)?.removeOnTabSelectedListener(it) }
        clearViewCache()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            storagePermissionRequestCode -> {
                // The READ_EXTERNAL_STORAGE result is checked, second in the request, as
                // isStoragePermissionGranted tests READ; newer platforms always deny WRITE.
                if (grantResults.size > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                        activity,
                        "Permission granted",
                        Toast.LENGTH_LONG
                    ).show()
                    // When permission is granted, updateStories hides the permission prompt and
                    // starts a story load.
                    updateStories(false)
                } else {
                    Toast.makeText(
                        activity,
                        "Oops you just denied the permission",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Loads stories only the first time; later resumes keep the current list until a refresh,
        // a tab change or an account change.
        if (stories == null) updateStories(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews needs the inflated view for findView, and it initialises the lateinit adapter
        // and dialogs that updateStories and downloadPost use.
        setupViews()
    }

    /**
     * Clear View Cache
     */
    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onUserSelected(position: Int) {}

    override fun onProfileClick(i: Int) {
        // i is used as an index into savedUsers, not into stories.
        val userModel = savedUsers[i]
        val intent = Intent(context, ProfileActivity::class.java)
        intent.putExtra("username", userModel.userName)
        intent.putExtra("profile_url", userModel.image)
        startActivity(intent)
    }

    override fun onStoriesCLick(userModel: UserModel?) {
        // Shown during the fetch; onSuccess and onError hide it again.
        dialog.show()
        // The downloader is created only when an account is current, and userModel must be
        // non-null or the !! throws.
        val storyDownloadHelper: StoryDownloader? =
            AccountManager.getCurrentAccount()?.let { StoryDownloader(this.requireContext(), userModel!!, it) }
        storyDownloadHelper?.setListener(object : StoryListener {
            override fun onError(str: String) {
                dialog.hide()
                if (context != null) ToastUtils.showToast(context!!, str)
            }

            override fun onSuccess(arrayList: ArrayList<StoryModel>) {
                dialog.hide()
                // An empty result shows a toast and returns without opening the viewer.
                if (arrayList.size == 0) {
                    Toast.makeText(
                        this@InstaFragment.getContext(),
                        this@InstaFragment.getString(R.string.no_stories_available),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                val intent = Intent(this@InstaFragment.getContext(), StoryViewActivity::class.java)
                intent.putParcelableArrayListExtra("story_list", arrayList)
                intent.putExtra("user_model", userModel)
                // The viewer starts at the first story, index 0.
                intent.putExtra("current_count", 0)
                this@InstaFragment.startActivity(intent)
            }
        })
        storyDownloadHelper?.start()
    }

    override fun onPostResult(postResult: PostFetcher.PostResult) {
        var postResult2: PostFetcher.PostResult = postResult
        // Every branch dismisses the progress dialog; on the profile path this happens once the
        // profile load ends.
        if (!postResult2.isSuccess) {
            materialProgress().dismiss()
            Toast.makeText(requireContext(), postResult2.message, Toast.LENGTH_SHORT).show()
        } else if (postResult2.isProfile) {
            val requireContext = requireContext()
            val username = postResult2.post.igUser.getUserName()
            ProfileLoader(requireContext, username).load(object : ProfileLoader.LoadListener {
                override fun onLoaded(isSuccess: Boolean, profileModel: ProfileModel?) {
                    Log.d("logProfile", "onProfileResponse: $isSuccess")
                    if (!isSuccess) {
                        this@InstaFragment.materialProgress().dismiss()
                        val requireContext = requireContext()
                        Toast.makeText(
                            requireContext,
                            mContext.resources.getString(R.string.somethingwentwrong),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    Log.d("logProfile", "onProfileResponse: Start Profile Activity")
                    // On success the profile activity is started first and the dialog is dismissed
                    // after it.
                    startActivity(
                        ProfileActivity.companion.createIntent(
                            this@InstaFragment.requireContext(),
                            profileModel!!
                        )
                    )
                    this@InstaFragment.materialProgress().dismiss()
                }
            })
        } else if (!postResult.isPrivate) {
            materialProgress().dismiss()
            var post: IGPost = postResult2.post
            val downLoad = InstaPost()
            downLoad.fullName = post.igUser.getFullName();
            downLoad.profilePicUrl = post.igUser.getProfileUrl();
            downLoad.comments = post.comments;
            downLoad.likes = post.likes;
            downLoad.caption = post.caption;
            downLoad.username = post.igUser.getUserName();

            val instaContentArrayList = ArrayList<InstaPost.Content>()
            for (contentModel in post.igPostMedia) {
                val instaContent = InstaPost.Content()
                instaContent.url = contentModel.mediaUrl;
                instaContent.isVideo = contentModel.isVideo;
                instaContent.videoThumbnailUrl = contentModel.thumbnailUrl;
                instaContentArrayList.add(instaContent)
            }
            downLoad.contents = instaContentArrayList;
            DownloadCache.save(downLoad);
            val downloadDialog = DownloadDialogFragment(downLoad);
            downloadDialog.show(
                childFragmentManager,
                "download"
            )
        } else {
            materialProgress().dismiss();
            Toast.makeText(
                requireContext(), "Account is Private, Please Login",
                Toast.LENGTH_SHORT
            )
                .show();
        }
        Log.d(
            "postResult",
            "Response " + postResult2.isSuccess + "\nPrivate: " + postResult2.isPrivate + "" +
                    "\nProfile: " + postResult2.isProfile + "\nContent: " + postResult2.post.igPostMedia.size
        )

    }

    /**
     * Single accessor for the post-download progress dialog, used by downloadPost and by each
     * branch of onPostResult.
     */
    private fun materialProgress() = materialProgressDialog

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnDownload -> {
                // Downloads whatever text is in the edit field; downloadPost rejects an empty
                // string.
                downloadPost((findView(R.id.editText) as EditText).text.toString())
                return
            }

            R.id.textViewPaste -> {
                val clipboardManager = clipboardManager
                // Takes the text of the first clip item. A missing clip or item, or an item
                // without text, gives null and shows the empty-clipboard toast.
                val textToPaste =
                    clipboardManager?.primaryClip?.getItemAt(0)?.text
                if (textToPaste != null) {
                    (findView(R.id.editText) as EditText).setText(textToPaste.toString())
                } else {
                    ToastUtils.showToast(
                        requireActivity(),
                        getString(R.string.empty_clipboard)
                    )
                }
            }
        }
    }

    /**
     * Hides the permission prompt once READ is granted, then branches on login. When logged out,
     * it disables refresh, empties both lists and shows the login layout. When logged in, it
     * reloads saved users from disk, resets stories to an empty list and calls refreshStories.
     */
    fun updateStories(isAccountChanged: Boolean) {
        if (isStoragePermissionGranted()) {
            findView(R.id.permissionLayout)!!.visibility = View.GONE
        }

        if (!AccountManager.isLoggedIn()) {
            Log.d("instaAccountNotLoggedin", "Please login to proceed")
            (findView(R.id.swipeRefreshLayout) as SwipeRefreshLayout).isEnabled = false
            (findView(R.id.swipeRefreshLayout) as SwipeRefreshLayout).isRefreshing = false
            savedUsers = ArrayList<UserModel>()
            stories = ArrayList<UserModel>()
            adapter.setItems(stories!!)
            findView(R.id.noStoriesText)!!.visibility = View.GONE
            findView(R.id.loginLayout)!!.visibility = View.VISIBLE
            findView(R.id.loginLayout)!!.setOnClickListener { this.onLoginClick(it) }
            return
        }
        Log.d("instaAccountLoggedin", "updateStories -> Load Stories")
        (findView(R.id.swipeRefreshLayout) as SwipeRefreshLayout).isEnabled = true
        findView(R.id.loginLayout)!!.visibility = View.GONE
        savedUsers = loadSavedUsers()
        stories = ArrayList<UserModel>()
        refreshStories(isAccountChanged)
    }

    /**
     * Empty text only shows a toast. Otherwise the progress dialog opens with the fetching message
     * and PostFetcher starts; it reports to onPostResult because this fragment was passed to it as
     * the listener.
     */
    fun downloadPost(text: String) {
        if (text.isEmpty()) {
            if (context != null) ToastUtils.showToast(
                context!!,
                getString(R.string.paste_url)
            )
            return
        }
        materialProgress().show(mContext.resources.getString(R.string.fetching))
        materialProgress().showDialog()
        downloadPostFetcher.fetch(text)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stored here so mContext is ready before onViewCreated and setupViews run.
        mContext = context
    }

    /**
     * Returns the cached view for id, or finds it in the current view and caches it. A miss is not
     * cached, so a lookup made before the view exists, or for an id that is not in the layout,
     * returns null and is tried again on the next call.
     */
    fun findView(id: Int): View? {
        // Check if the view is already in the cache
        var view = viewCache[id]
        if (view == null) {
            // If not, find it and add it to the cache
            view = getView()?.findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }

        }
        return view
    }
}
