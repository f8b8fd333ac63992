/*
 * Shows the files of a status media folder in a two-column grid once storage access is granted.
 * onAttach picks the folder path and its document URIs. onResume, or selecting tab index 2, checks
 * access and then either starts loadStatuses or shows the permission warning, whose button asks
 * for a folder tree grant on API 30 and up or for runtime permissions below that. Grant results
 * come back through onActivityResult or onRequestPermissionsResult and start loading.
 * StatusLoadTask lists the folder off the main thread and hands the list to showStatusList;
 * statusFiles stays null until a load finishes, which keeps later resumes and tab switches from
 * loading again.
 */
package app.status

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.material.tabs.TabLayout
import com.elrivik.kada.R
import com.elrivik.tamilandastickers.main.MainActivity
import network.ToastUtils
import app.status2.StatusAdapter
import util.ZipExtractor
import java.io.File
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.Collections

class StatusFragment : Fragment() {
    /**
     * Relative folder path under external storage, set only by initStatusPaths; reading it before
     * onAttach throws because it is lateinit.
     */
    private lateinit var targetPath: String

    /**
     * Context kept from onAttach; the !! uses in the access checks and the load task rely on
     * onAttach having run first.
     */
    private var context: Context? = null
    /**
     * Tree URI of the status folder on API 30 and up, used both to test the persisted grant and to
     * list files; it stays null on older versions.
     */
    private var treeUri: Uri? = null
    /**
     * Document URI of the same folder, passed as the picker's starting location.
     */
    private var documentUri: Uri? = null

    /**
     * Last loaded listing, holding DocumentFile items on API 30 and up and File items below; null
     * means no load has finished yet.
     */
    private var statusFiles: ArrayList<Any>? = null
    private var tabListener: TabLayout.OnTabSelectedListener? = null

    /**
     * Each of these getters looks the view up again through requireView on every call, so they
     * work only between onViewCreated and onDestroyView.
     */
    private val srlRefresh: SwipeRefreshLayout get() = requireView().findViewById(R.id.srlRefresh)
    private val llPermissionWarning: View get() = requireView().findViewById(R.id.llPermissionWarning)
    private val android_11_permission_image: View get() = requireView().findViewById(R.id.android_11_permission_image)
    private val lvwStatus: RecyclerView get() = requireView().findViewById(R.id.lvwStatus)
    private val tvNoStatuses: View get() = requireView().findViewById(R.id.tvNoStatuses)
    private val pbLoader: View get() = requireView().findViewById(R.id.pbLoader)

    /**
     * Asks for access the way the platform version needs: a folder tree picker opened at
     * documentUri (request code 145, answered in onActivityResult) or the storage runtime
     * permissions (request code 123, answered in onRequestPermissionsResult).
     */
    private fun requestStorageAccess() {
        if (Build.VERSION.SDK_INT >= 30) {
            val storageManager: StorageManager? =
                context!!.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val primaryStorageVolume: StorageVolume? = storageManager!!.primaryStorageVolume
            val intent = primaryStorageVolume!!.createOpenDocumentTreeIntent()
                .putExtra(DocumentsContract.EXTRA_INITIAL_URI, documentUri)
            startActivityForResult(intent, 145)
        } else {
            shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
            requestPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), 123
            )
        }
    }

    /**
     * Reports whether loading may start; on API 30 and up it depends on treeUri, so
     * initStatusPaths must have set it.
     */
    private fun checkStorageAccess(): Boolean {
        return if (Build.VERSION.SDK_INT >= 30) {
            return ZipExtractor.hasUriPermission(context!!, treeUri!!)
        } else {
            // Only the write permission is checked,
            // matching the first entry requested above.
            return ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Swipe-to-refresh path: the swipe spinner serves as the progress indicator, so the task is
     * told not to show pbLoader.
     */
    private fun refreshStatuses() {
        srlRefresh.isRefreshing = true
        StatusLoadTask(this, fragmentRoot = false).execute()
    }

    /**
     * Entry point once access is confirmed: wires the swipe listener, hides both warning views and
     * runs the first load with the centre loader.
     */
    fun loadStatuses() {
        srlRefresh.setOnRefreshListener { refreshStatuses() }
        llPermissionWarning.visibility = View.GONE
        ToastUtils.setVisible(android_11_permission_image, false)
        StatusLoadTask(this, fragmentRoot = true).execute()
    }

    private fun onGrantClick(view: View) {
        requestStorageAccess()
    }

    /**
     * Layout-change handler of the ad view; sets the list's bottom padding to the ad's height plus
     * 8, so a 50 px ad gives 58 and the last items can scroll past it.
     */
    private fun adjustListPadding(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        if (lvwStatus != null) {
            lvwStatus.setPadding(6, 8, 6, v.height + 8)
        }
    }

    /**
     * Rebuilds the grid from statusFiles as two staggered vertical columns with a new adapter each
     * time; a null or empty list shows the empty message instead, and both branches stop the swipe
     * spinner.
     */
    private fun showStatusList() {
        if (statusFiles != null && statusFiles!!.size > 0) {
            tvNoStatuses.visibility = View.GONE
            lvwStatus.visibility = View.VISIBLE

            lvwStatus.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

            val adapter = StatusAdapter(requireActivity(), statusFiles)
            lvwStatus.adapter = adapter

            srlRefresh.isRefreshing = false
        } else {
            tvNoStatuses.visibility = View.VISIBLE
            lvwStatus.visibility = View.GONE
            srlRefresh.isRefreshing = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_status, container, false)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The tab listener belongs to this view; onViewCreated adds a new one.
        tabListener?.let { requireActivity().findViewById<TabLayout>(R.id.tabs)?.removeOnTabSelectedListener(it) }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == 123) {
            // Only the first result is read, which is the write permission since it leads the
            // requested array; an empty result array counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, "Permission granted", Toast.LENGTH_LONG).show()
                loadStatuses()
            } else {
                Toast.makeText(activity, "Oops you just denied the permission", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Loads only when nothing has been loaded yet, so coming back to the screen keeps the
        // current list; without access the warning is shown, with the extra image only on API 30
        // and up.
        if (statusFiles == null) {
            if (checkStorageAccess()) {
                loadStatuses()
            } else {
                llPermissionWarning.visibility = View.VISIBLE
                ToastUtils.setVisible(android_11_permission_image, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val mAdView: com.google.android.gms.ads.AdView = view.findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        val btnGrantPermission: Button = view.findViewById(R.id.btnGrantPermissionFragment)
        btnGrantPermission.setOnClickListener { view -> onGrantClick(view) }

        lvwStatus.setNestedScrollingEnabled(true)
        mAdView.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            adjustListPadding(
                v,
                left,
                top,
                right,
                bottom,
                oldLeft,
                oldTop,
                oldRight,
                oldBottom
            )
        }

        // The listener is kept in tabListener so onDestroyView can remove it before the next view
        // adds its own.
        val tabLayout = (requireActivity() as MainActivity).findViewById<TabLayout>(R.id.tabs)
        if (tabLayout != null) {
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {
                    try {
                        val fragmentRef: WeakReference<StatusFragment?> = WeakReference(
                            this@StatusFragment
                        )
                        // The reference is made from the live fragment just above, so this in
                        // effect only checks that the fragment is still attached to an activity.
                        if (fragmentRef.get() != null && fragmentRef.get()!!.activity != null) {

                            if (tab.position == 2) {
                                // scroll back to the top

                                if (lvwStatus != null && lvwStatus.adapter!!.itemCount > 0) lvwStatus.smoothScrollToPosition(
                                    0
                                )
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        // Failures while scrolling, such as the adapter not being set yet, are
                        // logged and otherwise ignored.
                        Log.d("StatusFragment", e.toString())
                    }
                }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Selecting tab index 2 repeats the onResume check, so the first load can also
                    // start from a tab switch.
                    if (tab.position == 2) {
                        if (statusFiles == null) {
                            if (checkStorageAccess()) {
                                loadStatuses()
                            } else {
                                llPermissionWarning.visibility = View.VISIBLE
                                ToastUtils.setVisible(
                                    android_11_permission_image,
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                                )
                            }
                        }
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }
            }.also { tabListener = it })
        }

        super.onViewCreated(view, savedInstanceState)
    }

    companion object {
    }

    /**
     * Prefers the newer media folder when it exists on disk and otherwise falls back to the older
     * path; on API 30 and up it then builds document and tree URIs for the external storage
     * provider, with the document id "primary:" followed by targetPath.
     */
    fun initStatusPaths() {
        targetPath = "Android/media/com.whatsapp/WhatsApp/Media/.Statuses"
        val sdcardPath = Environment.getExternalStorageDirectory()
        val newStatusDir = File(sdcardPath, targetPath)
        if(newStatusDir.exists()) {
            Log.d("StatusFragment","WhatsApp new folder exists")
        } else {
            Log.d("StatusFragment","WhatsApp new folder ($targetPath) doesn't exists, hence setting old folder")
            targetPath = "WhatsApp/Media/.Statuses"
        }

        if (Build.VERSION.SDK_INT >= 30) {
            val path = "primary:" + targetPath
            documentUri = DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents",
                path
            )
            treeUri = DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents",
                path
            )
            Log.d("WA Statuses Path: ", documentUri.toString())
        } else {
            Log.d("WA Statuses Path: ", targetPath)
        }

    }

    @Override
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        // Any cancelled or failed result ends here before the request code is looked at.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == 145 && resultCode == Activity.RESULT_OK) {
            if (resultData != null && resultData.data != null) {
                try {
                    val uri = resultData.data
                    val contentResolver: ContentResolver = context!!.getContentResolver();
                    // The grant is made persistable so it lasts beyond this process; success is
                    // then decided by hasUriPermission on treeUri rather than on the URI the
                    // picker returned.
                    contentResolver.takePersistableUriPermission(
                        uri!!,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    if (ZipExtractor.hasUriPermission(context!!, treeUri!!)) {
                        Toast.makeText(activity, "Permission granted", Toast.LENGTH_LONG).show();
                        loadStatuses();
                    } else {
                        Toast.makeText(
                            activity,
                            "Please grant permission to .Statuses folder",
                            Toast.LENGTH_LONG
                        ).show();
                    }

                } catch (e: Exception) {
                    // Failures here, such as a URI whose grant cannot be persisted, are only
                    // printed, and no toast is shown.
                    e.printStackTrace()
                }
            } else {
                Log.d("StatusFragment", "Returning dir is null")
                Toast.makeText(activity, "Permission not granted, please try again", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Paths and URIs are prepared here so they exist before onResume checks access.
        this.context = context;

        initStatusPaths()
    }

    /**
     * Inner task that reads the folder off the main thread; being inner, it touches the outer
     * fragment's views and statusFiles directly, and fragmentRef only serves to check that the
     * fragment is still there.
     */
    @SuppressLint("StaticFieldLeak")
    internal inner class StatusLoadTask(fragment: StatusFragment, fragmentRoot: Boolean) :
        AsyncTask<Void, Void, ArrayList<Any>>() {

        private val fragmentRef: WeakReference<StatusFragment>
        private val showProgress: Boolean

        /**
         * Names starting with a dot count as hidden; the cast expects the DocumentFile items that
         * the API 30 and up listing holds.
         */
        private fun isHiddenFile(file: Any): Boolean {
            return (file as DocumentFile).name!!.startsWith(".");
        }


        override fun onPreExecute() {
            super.onPreExecute()

            // Shows the centre loader only for a first load, and not at all if the fragment has
            // already been detached.
            val fragment = fragmentRef.get()

            if (fragment == null || fragment.activity == null) {
                return;
            }

            if (showProgress) {
                pbLoader.visibility = View.VISIBLE
            }
        }

        /**
         * Returns whatever was gathered even when listing throws, so a failure shows up as an
         * empty folder.
         */
        override fun doInBackground(vararg params: Void?): ArrayList<Any>? {

            val dir: ArrayList<Any> = ArrayList<Any>()

            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    // On API 30 and up the folder is read through the granted tree; older versions
                    // read the File path directly and sort it newest first, while
                    // the tree listing keeps the provider's order.
                    val statusTree: DocumentFile? = DocumentFile.fromTreeUri(context!!, treeUri!!);
                    if (statusTree != null) {
                        // A null tree or an empty listing leaves dir empty, which ends in the
                        // empty message.
                        val files: Array<DocumentFile> = statusTree.listFiles();
                        if (files.isNotEmpty()) {
                            Collections.addAll(dir, *files)

                            dir.removeIf {
                                isHiddenFile(it)
                            }
                        }
                    }
                } else {
                    val dirs: File = File(Environment.getExternalStorageDirectory(), targetPath)

                    val files: Array<File?>? =
                        dirs.listFiles();
                    if (files != null && files.isNotEmpty()) {
                        // Newest first: files modified at 300, 100 and 200 end up ordered 300,
                        // 200, 100.
                        Arrays.sort(files, compareByDescending<File?> { it?.lastModified() });
                        Collections.addAll(dir, *files)

                        // Hidden entries are dropped through the iterator so that removal is
                        // allowed while walking the list.
                        val iterator = dir.iterator()
                        while (iterator.hasNext()) {
                            val file: File = iterator.next() as File

                            if (file.name.startsWith(".")) {
                                iterator.remove();
                            }

                        }
                    }
                }

                Log.d("WA Statuses Size", dir.size.toString());
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            return dir
        }

        override fun onPostExecute(files: ArrayList<Any>) {
            val fragment = fragmentRef.get()
            // The list is shown only while the fragment still has its view.
            if (fragment!!.activity != null && fragment.view != null) {
                pbLoader.visibility = View.GONE
                // Once set, statusFiles is non-null, which stops onResume and tab selection from
                // starting more loads; after that, only the swipe gesture reloads.
                statusFiles = files

                showStatusList()
            }
        }

        /**
         * showProgress is true when started by loadStatuses and false when started by
         * refreshStatuses.
         */
        init {
            this.fragmentRef = WeakReference(fragment)
            this.showProgress = fragmentRoot
        }
    }
}
