/*
 * Shows the sticker pack list and installs packs on demand. On attach it makes sure
 * files/Stickers/contents.json exists, downloading it with a Volley GET if absent, then enables
 * the sticker content provider and starts PackLoadTask, which reads and prepares packs off the
 * main thread and passes them to setupPackList. WhitelistTask then sets each pack's whitelist flag
 * and refreshes the adapter; it runs after every list setup and on each resume once packs exist. A
 * tap goes through packClickListener: a premium pack not yet recorded in shared preferences opens
 * a rewards screen, and other packs go to addPack, which uses PackDownloadTask to fetch and unzip
 * a pack whose folder is missing or invalid. Pull-to-refresh and the activity's refresh hook
 * rewrite contents.json and reload the list.
 */
package app.status;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.ads.AdSettings;
import com.github.islamkhsh.CardSliderViewPager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.StickerApp;
import com.elrivik.tamilandastickers.StickerContentProvider;
import com.elrivik.tamilandastickers.main.MainActivity;
import com.elrivik.tamilandastickers.model.StickerPack;
import com.elrivik.tamilandastickers.rewards.RewardsAdDialog;
import com.elrivik.tamilandastickers.sticker.BaseStickerFragment;
import com.elrivik.tamilandastickers.sticker.StickerWhitelist;
import com.elrivik.tamilandastickers.utils.CustomLinearLayoutManager;

import app.banner2.BannerAdapter;

import device.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.sticker.PackListAdapter;
import app.sticker.PackLoader;
import app.sticker.PackUtils;
import app.sticker.PackViewHolder;

import tooltip.TooltipBuilder;
import tooltip.TooltipPopup;

import util.ApiConfig;
import util.ConnectivityChecker;
import util.PackDirectoryHelper;
import util.PackInstallChecker;
import util.ZipExtractor;

/**
 * Extends BaseStickerFragment, whose addStickerPackToWhatsApp is called once a pack is on disk and
 * valid. The three inner task classes are non-static, so besides their weak references they also
 * read and write this fragment's fields directly.
 */
public class StickersFragment extends BaseStickerFragment {

    /**
     * Its children are looked up by the saved item index in onActivityResult to anchor the tooltip
     * over a row's add button.
     */
    private RecyclerView packList;
    /**
     * Hidden when PackLoadTask finishes, on both the success path and the error path.
     */
    private View progressView;
    private TextView errorMessage;
    /**
     * Replaced on every setupPackList call; WhitelistTask and adjustGridSpacing always act on the
     * adapter current at the time they run.
     */
    private PackListAdapter packAdapter;
    private NestedScrollView scrollView;
    /**
     * Used by adjustGridSpacing to find the first visible row, whose width drives the column
     * count.
     */
    private CustomLinearLayoutManager layoutManager;

    /**
     * Set by PackLoadTask.onPostExecute and null until the first load succeeds, so onResume starts
     * no whitelist pass before then.
     */
    private ArrayList<StickerPack> packs;
    /**
     * The single pack load kept by the fragment; reloadPacks cancels it before starting another
     * and onDestroy cancels it for good.
     */
    private PackLoadTask packsLoadTask;
    private LinearLayout batteryCard;
    private CardView waShareCard;
    private CardView ivShareCard;
    /**
     * Captured in onAttach and used for paths, toasts and preferences by most methods instead of
     * getContext().
     */
    private Context context;
    /**
     * Created after the rewards screen returns; a scroll or onDestroy dismisses it and sets it
     * back to null.
     */
    private TooltipPopup tooltip;
    /**
     * Kept so onDestroyView removes exactly the listener instance that onCreateView added.
     */
    private TabLayout.OnTabSelectedListener tabListener;
    /**
     * One final instance, so setupPackList can remove it before adding it again and the view tree
     * observer never holds it twice.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener gridSpacingListener = this::adjustGridSpacing;


    /**
     * The context must be stored before loadContents, which builds its paths from it; loading
     * therefore starts before any view of this fragment exists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        connectionChecker = new ConnectivityChecker(context);

        loadContents();
    }
    /**
     * Its spinner is switched on by fetchContents and off by writeContentsAndRefresh or
     * logRefreshError.
     */
    private SwipeRefreshLayout swipeRefresh;
    private ConnectivityChecker connectionChecker;
    /**
     * Holds the latest whitelist pass; onPause cancels it, and onResume and setupPackList replace
     * it with a new task.
     */
    private WhitelistTask whitelistTask;
    /**
     * A premium pack is added only when its identifier is in the "premium_packs" string set; when
     * the set is missing or lacks the identifier, the rewards screen opens if online and a toast
     * shows if offline. Every other pack, including one whose stickerType is null, goes straight
     * to addPack.
     */
    private final PackListAdapter.OnPackClickListener packClickListener = (stickerPack, position) -> {
        // equals is case-sensitive, so only the exact value "premium" takes the premium path.
        if (stickerPack.stickerType != null && stickerPack.stickerType.equals("premium")) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            // The null default stands for a preferences file where no premium pack has been
            // recorded yet.
            Set<String> premiumPacks = sharedPref.getStringSet("premium_packs", null);

            if (null == premiumPacks) {
                if (connectionChecker.isConnected()) {
                    showRewardsDialog(stickerPack, position);
                } else {
                    Toast.makeText(context, getResources().getString(R.string.internet_connection_failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (!premiumPacks.contains(stickerPack.identifier)) {
                    if (connectionChecker.isConnected()) {
                        showRewardsDialog(stickerPack, position);
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.internet_connection_failed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    addPack(stickerPack);
                }
            }
        } else {
            addPack(stickerPack);
        }
    };


    /**
     * Chooses between downloading and adding directly: a pack lives in
     * files/Stickers/<identifier>, and a missing folder or one that fails
     * PackInstallChecker.isPackValid is downloaded again when online, while a valid folder is
     * added with no network use.
     */
    private void addPack(StickerPack stickerPack) {
        // A fresh task is made on each call because an AsyncTask instance can be executed only
        // once; it is created even on paths that never execute it.
        AsyncTask task = new PackDownloadTask(this);
        // The same Stickers directory that holds contents.json, so pack folders sit next to the
        // catalog file.
        final String internalAppFilesPath = context.getFilesDir().getAbsolutePath() + File.separator + "Stickers";
        File packDestinationDir = new File(internalAppFilesPath, stickerPack.identifier);
        if (!packDestinationDir.exists()) {
            //Sticker pack not downloaded yet
            Log.d("AddPack: ", "Sticker Pack Not Exists");
            if (connectionChecker.isConnected()) {
                // Argument order matters: doInBackground casts args[0] to StickerPack and args[1]
                // to the destination root path.
                task.execute(stickerPack, internalAppFilesPath);
            } else {
                Toast.makeText(context, getResources().getString(R.string.internet_connection_failed), Toast.LENGTH_SHORT).show();
            }
        } else {
            //Sticker pack exists
            //Check for invalid files and check contents
            Log.d("AddPack: ", "Sticker Pack Exists");
            // A present but incomplete folder fails this check and falls through to a new download
            // below.
            if (PackInstallChecker.isPackValid(context, packDestinationDir, stickerPack)) {
                addStickerPackToWhatsApp(context, stickerPack.identifier, stickerPack.name);
            } else {
                if (connectionChecker.isConnected()) {
                    task.execute(stickerPack, internalAppFilesPath);
                } else {
                    Toast.makeText(context, getResources().getString(R.string.internet_connection_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * When files/Stickers/contents.json already exists the provider is enabled and packs load at
     * once with no request; otherwise the directory is created and the catalog is fetched, and
     * only the success callback writes the file and enables the provider. A failed request is only
     * logged.
     */
    private void loadContents() {

        final String path = (context.getFilesDir().getAbsolutePath() + File.separator + "Stickers");
        File internalAppFilesDir = new File(path);
        File contentsFile = new File(internalAppFilesDir, "contents.json");

        if (internalAppFilesDir.exists() && contentsFile.exists()) {
            Log.d("StickersFragment", "Path Exists");
            enableContentProvider();
        } else {
            if (!internalAppFilesDir.exists()) {
                // mkdir creates just the Stickers level, which is enough because getFilesDir
                // returns a directory that already exists.
                internalAppFilesDir.mkdir();
            }
            Log.d("StickersFragment", "Path Doesn't Exists");
            StringRequest stickerPackRequest = new StringRequest(Request.Method.GET, ApiConfig.getInstance().contentsUrl,
                    response -> writeContentsFile(contentsFile, response), StickersFragment::logContentsError) {
                // Each catalog request carries the device udid and the configured auth token as
                // headers; fetchContents sends the same two.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("udid", DeviceInfo.getInstance().getUdid());
                    params.put("Authorization", ApiConfig.getInstance().authToken);
                    return params;
                }
            };
            // Without a shared request queue nothing is sent, so neither the file is written nor
            // the provider enabled on this attach.
            if (StickerApp.requestQueue != null) {
                StickerApp.requestQueue.add(stickerPackRequest);
            }
        }
    }

    /**
     * Builds the screen: battery card, two share cards, an optional banner slider, an ad banner,
     * and the pack list inside a nested scroll view with pull-to-refresh; the pack adapter is
     * attached later, by setupPackList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        batteryCard = rootView.findViewById(R.id.battery_card);
        // batteryCard must be assigned before this call, which sets its visibility.
        updateBatteryCard();

        waShareCard = rootView.findViewById(R.id.waShare);
        waShareCard.setOnClickListener(this::shareToWhatsApp);
        ivShareCard = rootView.findViewById(R.id.ivShare);
        ivShareCard.setOnClickListener(this::shareViaChooser);

        CardSliderViewPager cardSliderViewPager = rootView.findViewById(R.id.bannerSlider);
        // The slider is made visible and given an adapter only when the config holds at least one
        // banner; otherwise it stays as inflated.
        if (ApiConfig.getInstance().banners != null && !ApiConfig.getInstance().banners.isEmpty()) {

            cardSliderViewPager.setVisibility(View.VISIBLE);
            BannerAdapter bannerAdapter = new BannerAdapter(ApiConfig.getInstance().banners);
            cardSliderViewPager.setAdapter(bannerAdapter);
        }

        ImageView batteryCardImage = rootView.findViewById(R.id.battery_card_image);
        Button batteryAllowBtn = rootView.findViewById(R.id.battery_card_allow_btn);
        batteryAllowBtn.setOnClickListener(this::requestBatteryExemption);
        batteryCardImage.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_launcher_foreground));

        AdSettings.addTestDevice("TEST_DEVICE_ID_1");
        AdSettings.addTestDevice("TEST_DEVICE_ID_2");

        AdView adView = rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // On every layout change of the ad view, the refresh layout gets bottom padding equal to
        // the ad's current height.
        adView.addOnLayoutChangeListener(this::updateBottomPadding);
        packList = rootView.findViewById(R.id.sticker_pack_list);
        packList.setNestedScrollingEnabled(true);
        scrollView = rootView.findViewById(R.id.nestedScrollView);
        swipeRefresh = rootView.findViewById(R.id.swipeRecyclerView);
        // Pull-to-refresh and the activity's refresh hook set a few lines below both call
        // fetchContents.
        swipeRefresh.setOnRefreshListener(this::fetchContents);

        // The tab bar belongs to the host activity; when it is absent no listener is registered.
        TabLayout tabLayout = requireActivity().findViewById(R.id.tabs);
        if (tabLayout != null) {
            tabLayout.addOnTabSelectedListener(tabListener = new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Reselecting the first tab scrolls the pack list back to the top; any
                    // exception in the handler is swallowed.
                    try {
                        StickersFragment stickersFragment = new WeakReference<>(StickersFragment.this).get();
                        if (stickersFragment != null &&
                                stickersFragment.getContext() != null && tab != null && tab.getPosition() == 0
                                && scrollView != null) {
                            scrollView.smoothScrollTo(0, 0);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }
            });
        }

        errorMessage = rootView.findViewById(R.id.error_message);
        progressView = rootView.findViewById(R.id.entry_activity_progress);

        ((MainActivity) requireActivity()).setRefreshListener(this::fetchContents);
        return rootView;
    }

    /**
     * Enables the content provider component by its class name; DONT_KILL_APP keeps the running
     * process alive through the state change. A pack load follows, and any exception from either
     * step is logged, leaving the list unloaded.
     */
    private void enableContentProvider() {
        try {
            ComponentName componentName = new ComponentName(context, "com.elrivik.tamilandastickers.StickerContentProvider");
            context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            reloadPacks();

        } catch (Exception e) {
            Log.e("ExecuteContentProvider:", e.getMessage() == null ? "no message" : e.getMessage());
        }
    }

    /**
     * Success path of the first catalog download: FileWriter replaces any earlier contents.json
     * with the response text, then the provider is enabled. A write error is printed and the
     * provider is not enabled.
     */
    private void writeContentsFile(File contentsFile, String contents) {
        try {
            FileWriter writer = new FileWriter(contentsFile);
            writer.write(contents);
            writer.close();
            Log.d("contents.json", "Creation completed");
            if (context != null) {
                enableContentProvider();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static because it touches no fragment state; it serves as the Volley error listener for
     * loadContents.
     */
    private static void logContentsError(VolleyError error) {
        Log.e("contents.json", error.getMessage() == null ? "no message" : error.getMessage());
    }

    /**
     * Shares the app's text to one target package. The launcher icon is first saved to the media
     * store so it can go as a PNG stream; when insertImage returns null only plain text is sent.
     * Each tap inserts a new image entry, and a missing target app raises
     * ActivityNotFoundException, shown as a toast.
     */
    private void shareToWhatsApp(View view) {

        Intent waIntent = new Intent();
        waIntent.setAction(Intent.ACTION_SEND);
        waIntent.setPackage("com.whatsapp");
        waIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
        waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String bitmapUrl = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher), getResources().getString(R.string.app_name), null);

        if (bitmapUrl != null) {
            waIntent.setType("image/png");
            waIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(bitmapUrl));
        } else {
            waIntent.setType("text/plain");
        }

        try {
            startActivity(waIntent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(context, "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Same text and icon share, but no target package is set, so the system chooser lists every
     * app that accepts the intent.
     */
    private void shareViaChooser(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.setType("image/png");
        String bitmapURL = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher), getResources().getString(R.string.app_name), null);
        if (bitmapURL != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(bitmapURL));
        }
        startActivity(Intent.createChooser(sendIntent, "Share " + getResources().getString(R.string.app_name) + " via"));
    }

    /**
     * Battery optimization exemption exists from API 23 (M); below that, or with no PowerManager,
     * the tap does nothing. When the app is not yet exempt, the system request screen opens under
     * code 1002, which onActivityResult uses to re-check the card.
     */
    private void requestBatteryExemption(View view) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || pm == null) {
            return;
        }
        if (!pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            startActivityForResult(intent, 1002);
        }
    }

    /**
     * Hides the card once the app is exempt from battery optimizations; a null PowerManager counts
     * as not exempt, so the card shows, and before API 23 the visibility is left as inflated.
     */
    private void updateBatteryCard() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            batteryCard.setVisibility(
                    pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName()) ?
                            View.GONE : View.VISIBLE);
        }
    }

    /**
     * The layout-change listener signature requires all the bound arguments; only the ad view's
     * height is used.
     */
    private void updateBottomPadding(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (swipeRefresh != null) {
            swipeRefresh.setPadding(0, 0, 0, v.getHeight());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The tab listener belongs to this view; onCreateView adds a new one.
        TabLayout tabLayout = requireActivity().findViewById(R.id.tabs);
        if (tabLayout != null) tabLayout.removeOnTabSelectedListener(tabListener);
    }

    /**
     * cancel(true) may interrupt the worker thread, and a cancelled AsyncTask runs onCancelled
     * instead of onPostExecute, so setupPackList is not reached after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (packsLoadTask != null && !packsLoadTask.isCancelled()) {
            packsLoadTask.cancel(true);
        }

        if (tooltip != null) {
            tooltip.dismiss();
            tooltip = null;
        }
    }

    /**
     * Whitelist work is cancelled on every pause; onResume starts a fresh pass once packs exist,
     * so the flags are computed again on return.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (whitelistTask != null && !whitelistTask.isCancelled()) {
            whitelistTask.cancel(true);
        }
    }

    /**
     * Success path of a manual refresh: rewrites contents.json, stops the spinner, calls update on
     * the provider's CONTENT_URI with null values and selection, reloads packs, scrolls to the top
     * and confirms with a toast. Unlike writeContentsFile, it does not enable the provider.
     */
    private void writeContentsAndRefresh(File contentsFile, String contents) {
        try {
            FileWriter writer = new FileWriter(contentsFile);
            writer.write(contents);
            writer.close();
            Log.d("contents.json", "Creation completed");

            if (context != null) {
                swipeRefresh.setRefreshing(false);
                context.getContentResolver().update(StickerContentProvider.CONTENT_URI, null, null, null);
                reloadPacks();
                if (scrollView != null) {
                    scrollView.smoothScrollTo(0, 0);
                }
                Toast.makeText(context, "Sticker packs are up to date.", Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a network failure only the spinner stops; the current contents.json and list stay as they
     * were.
     */
    private void logRefreshError(VolleyError error) {
        Log.e("contents.json", error.getMessage() == null ? "no message" : error.getMessage());
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Always requests the catalog again, unlike loadContents, which skips the request when the
     * file exists; the spinner is turned on first and is turned off by either callback. With no
     * request queue nothing is sent.
     */
    private void fetchContents() {
        swipeRefresh.setRefreshing(true);
        final String path = (context.getFilesDir().getAbsolutePath() + File.separator + "Stickers");
        File internalAppFilesDir = new File(path);
        File contentsFile = new File(internalAppFilesDir, "contents.json");

        StringRequest stickerPackRequest = new StringRequest(Request.Method.GET, ApiConfig.getInstance().contentsUrl,
                response -> writeContentsAndRefresh(contentsFile, response), this::logRefreshError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("udid", DeviceInfo.getInstance().getUdid());
                params.put("Authorization", ApiConfig.getInstance().authToken);
                return params;
            }
        };

        if (StickerApp.requestQueue != null) {
            StickerApp.requestQueue.add(stickerPackRequest);
        }
    }

    /**
     * Any scroll of the nested scroll view dismisses the tooltip, which is anchored to a list row
     * that moves with the scroll.
     */
    private void dismissTooltipOnScroll(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        if (tooltip != null) {
            tooltip.dismiss();
            tooltip = null;
        }
    }

    /**
     * Starts the rewards activity with the pack wrapped in a Bundle under "bundle" and its list
     * position as "item_index"; request code 1000 lets onActivityResult find that row again.
     * Launch errors are only printed.
     */
    private void showRewardsDialog(StickerPack stickerPack, int itemIndex) {
        try {
            Bundle bundle = new Bundle();
            bundle.putParcelable("sticker_pack", stickerPack);
            Intent intent = new Intent(context, RewardsAdDialog.class);
            intent.putExtra("bundle", bundle);
            intent.putExtra("item_index", itemIndex);
            startActivityForResult(intent, 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // packs stays null until the first PackLoadTask succeeds; from then on every resume
        // re-runs the whitelist check on the same pack objects.
        if (packs != null) {
            whitelistTask = new WhitelistTask(this);
            whitelistTask.execute(packs.toArray(new StickerPack[0]));
        }
    }

    /**
     * Handles two request codes: 1002 re-checks the battery card, but only on RESULT_OK; 1000
     * shows a tooltip over the row's add button whenever the returned intent carries both "bundle"
     * and "item_index", whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
            Toast.makeText(context, "Permission granted.", Toast.LENGTH_LONG).show();
            updateBatteryCard();
        }
        if (requestCode == 1000) {
            if (data != null && data.getBundleExtra("bundle") != null && data.hasExtra("item_index")) {
                if (getActivity() != null) {
                    // The saved item_index is used as a child index of the list view; the default
                    // 0 is never used, because hasExtra was checked above.
                    View view = packList.getChildAt(data.getIntExtra("item_index", 0)).findViewById(R.id.add_button_view);
                    if (view != null) {
                        // Kept in the tooltip field so a scroll or onDestroy can dismiss it.
                        tooltip = new TooltipPopup(getActivity());
                        TextView textView = new TextView(context);
                        textView.setText(R.string.add_stickers);
                        textView.setTextColor(Color.WHITE);
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        TooltipBuilder tooltipBuilder = new TooltipBuilder()
                                .setContentView(textView)
                                .setBackgroundColor(Color.BLACK)
                                .setAlignment(TooltipBuilder.Alignment.CENTER)
                                .setAnimation(TooltipBuilder.Animation.FROM_TOP)
                                .build();

                        tooltip.show(tooltipBuilder, view);
                    }
                }
            }
        }
    }


    /**
     * Runs on every global layout of the list. It measures the first visible row's sticker preview
     * area, fits one to five preview images per row, and passes the column count and the leftover
     * width per gap to packAdapter.updateLayout. Any exception is logged and the layout left
     * unchanged.
     */
    private void adjustGridSpacing() {

        try {
            int imageWidth = getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            PackViewHolder firstHolder = (PackViewHolder) packList.findViewHolderForAdapterPosition(firstVisible);
            if (firstHolder != null) {
                int totalSpace = firstHolder.stickerImagesLayout.getMeasuredWidth();
                // Integer division floors the count, and max lifts it to at least 1; a 150 px row
                // with a 200 px image gives 0, raised to 1, while 700 px gives 3 columns, 2 gaps
                // and (700 - 600) / 2 = 50 px spacing.
                int columns = Math.max(totalSpace / imageWidth, 1);
                // The count is capped at five images per row however wide the row is.
                columns = Math.min(5, columns);
                int numSpaces = columns - 1;
                // Spacing divides the spare width among the gaps; a single column has no gaps and
                // gets spacing 0. Example: 1000 px row, 200 px image gives 5 columns, 4 gaps,
                // spacing 0.
                int spacing = numSpaces == 0 ? 0 : (totalSpace - (imageWidth * columns)) / numSpaces;
                packAdapter.updateLayout(columns, spacing);
            }
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage() == null ? "no message" : e.getMessage());
        }
    }

    /**
     * Keeps one load in flight: an unfinished earlier task is cancelled, so its onPostExecute
     * never runs, before a new task starts. Exceptions while starting are logged.
     */
    private void reloadPacks() {

        try {
            if (packsLoadTask != null && !packsLoadTask.isCancelled()) {
                packsLoadTask.cancel(true);
            }
            packsLoadTask = new PackLoadTask(this);
            packsLoadTask.execute();
        } catch (Exception e) {
            Log.e("Packs Reload", e.getMessage() == null ? "no message" : e.getMessage());
        }
    }

    /**
     * Called by PackLoadTask with each fresh list; the parameter shadows the packList field, so
     * the view is reached through this.packList.
     */
    private void setupPackList(List<StickerPack> packList) {
        packAdapter = new PackListAdapter(packList, packClickListener);
        this.packList.setAdapter(packAdapter);

        layoutManager = new CustomLinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this.packList.getContext(), layoutManager.getOrientation());
        // Decorations build up across reloads on the same view, so the divider is added only when
        // none is present yet.
        if (this.packList.getItemDecorationCount() == 0) this.packList.addItemDecoration(itemDecoration);

        this.packList.setLayoutManager(layoutManager);
        // Removing the listener before adding it keeps a single registration when the list is set
        // up more than once.
        this.packList.getViewTreeObserver().removeOnGlobalLayoutListener(gridSpacingListener);
        this.packList.getViewTreeObserver().addOnGlobalLayoutListener(gridSpacingListener);
        scrollView.setOnScrollChangeListener(this::dismissTooltipOnScroll);
        whitelistTask = new WhitelistTask(this);
        // Each new list gets its own whitelist pass, which then calls notifyDataSetChanged on the
        // new adapter.
        whitelistTask.execute(packList.toArray(new StickerPack[0]));

    }

    /**
     * Loads packs off the main thread and returns a Pair of (error message, packs) in which
     * exactly one side is non-null. An empty list, a detached fragment and an exception each
     * become an error string for showError; an exception with no message becomes "no message".
     */
    @SuppressLint("StaticFieldLeak")
    class PackLoadTask extends AsyncTask<Void, Void, Pair<String, ArrayList<StickerPack>>> {

        private final WeakReference<StickersFragment> fragmentRef;

        PackLoadTask(StickersFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Pair<String, ArrayList<StickerPack>> doInBackground(Void... params) {
            try {
                StickersFragment fragment = this.fragmentRef.get();
                if (fragment != null && fragment.getContext() != null) {
                    ArrayList<StickerPack> stickerPackList = PackLoader.fetchStickerPacks(fragment.getContext());
                    if (stickerPackList.size() == 0) {
                        return new Pair<>("could not find any packs", null);
                    }
                    for (StickerPack stickerPack : stickerPackList) {
                        Log.d("StickersFragment", stickerPack.identifier + " - " + stickerPack.name + ": " + stickerPack.stickerType);
                        // Each pack is processed here on the worker thread, before the list
                        // reaches the adapter.
                        PackUtils.processPack(fragment.getContext(), stickerPack);
                    }
                    return new Pair<>(null, stickerPackList);
                } else {
                    return new Pair<>("could not fetch sticker packs", null);
                }
            } catch (Exception e) {
                Log.e("StickersFragment", "error fetching sticker packs", e);
                return new Pair<>(e.getMessage() == null ? "no message" : e.getMessage(), null);
            }
        }


        @Override
        protected void onPostExecute(Pair<String, ArrayList<StickerPack>> stringListPair) {
            try {
                StickersFragment fragment = this.fragmentRef.get();
                if (fragment != null && fragment.getContext() != null) {
                    if (stringListPair.first != null) {
                        showError(stringListPair.first);
                    } else {
                        progressView.setVisibility(View.GONE);
                        ivShareCard.setVisibility(View.VISIBLE);
                        waShareCard.setVisibility(View.VISIBLE);
                        // The list is stored in the fragment before setupPackList, so later
                        // onResume calls can run the whitelist check on it.
                        fragment.packs = stringListPair.second;
                        setupPackList(fragment.packs);
                    }
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage() == null ? "no message" : e.getMessage());
            }

        }

        /**
         * Hides the progress view and puts the message into the error_message format string;
         * failures while doing so are logged.
         */
        void showError(String message) {
            try {
                progressView.setVisibility(View.GONE);
                errorMessage.setText(getResources().getString(R.string.error_message, message));
            } catch (Exception e) {
                Log.e("Error", e.getMessage() == null ? "no message" : e.getMessage());
            }
        }
    }

    /**
     * Downloads <baseUrl><identifier>/<identifier>.zip into the Stickers directory behind a
     * progress dialog, then on the main thread unzips it into <destDir>/<identifier>, checks it
     * and adds it. A null File from doInBackground stands for failure: a non-200 status, a
     * connection error or a stream error.
     */
    @SuppressLint("StaticFieldLeak")
    class PackDownloadTask extends AsyncTask<Object, Integer, File> {

        /**
         * pack and destDir are set in doInBackground and read in onPostExecute; AsyncTask makes
         * background writes visible to the main-thread callbacks.
         */
        StickerPack pack;
        private final WeakReference<StickersFragment> fragmentRef;
        String destDir;
        /**
         * Created in onPreExecute only while the fragment has a context, then updated by
         * onProgressUpdate and closed in onPostExecute.
         */
        ProgressDialog progressDialog;

        PackDownloadTask(StickersFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected File doInBackground(Object... args) {

            pack = (StickerPack) args[0];
            destDir = (String) args[1];

            File zipFile = null;
            // The pack directory is prepared before any network access, whether or not the
            // download then succeeds.
            PackDirectoryHelper.preparePackDirectory(pack);
            String fileName = pack.identifier + ".zip";
            HttpURLConnection connection;
            try {
                // For an identifier "abc" the request goes to baseUrl + "abc/abc.zip", with the
                // same udid and Authorization headers as the catalog request.
                connection = (HttpURLConnection) new URL(ApiConfig.getInstance().baseUrl + pack.identifier + "/" + fileName).openConnection();
                connection.setRequestProperty("udid", DeviceInfo.getInstance().getUdid()); // device id
                connection.setRequestProperty("Authorization", ApiConfig.getInstance().authToken);
                connection.setUseCaches(false);

                try {
                    String responseMessage = connection.getResponseMessage();
                    int responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        int fileSize = connection.getContentLength();
                        Log.d("Pack download: ", "Response Code: " + responseCode + ", Response Message: " + responseMessage +
                                ", Content Length: " + fileSize);

                        zipFile = new File(destDir, fileName);
                        // try-with-resources closes both streams even when the copy fails; the
                        // catch below then sets zipFile to null, so a partial file is never
                        // unzipped.
                        try (InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                             FileOutputStream outputStream = new FileOutputStream(zipFile)) {
                            byte[] buffer = new byte[1024];
                            int bytesRead = -1;
                            long totalBytesRead = 0;

                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                totalBytesRead += bytesRead;
                                // Progress is a percentage of the reported length; for example,
                                // 51200 of 102400 bytes read gives 50.
                                int progress = (int) (totalBytesRead * 100 / fileSize);
                                publishProgress(progress);
                                outputStream.write(buffer, 0, bytesRead);
                            }

                            outputStream.flush();
                        }
                        // -1 marks the end of the download and the start of unzipping
                        publishProgress(-1);

                    } else {
                        Log.d("Pack download failed: ", "Response Code: " + responseCode);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    zipFile = null;
                } finally {
                    // The connection is released on every path through the inner try, including
                    // errors and non-200 responses.
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return zipFile;
        }

        /**
         * Only an existing zip is extracted, into a folder named after the identifier, the same
         * folder addPack checks on the next tap; the result is validated again before the pack is
         * added. Every failure path dismisses the dialog and shows a toast.
         */
        @Override
        protected void onPostExecute(File result) {

            StickersFragment stickersFragment = this.fragmentRef.get();
            if (stickersFragment.getContext() != null && null != result && result.exists()) {
                try {
                    ZipExtractor.unzip(result, destDir + "/" + pack.identifier, true);
                    // The dialog is dismissed only while the host activity is not finishing.
                    if (progressDialog != null && progressDialog.isShowing() && !requireActivity().isFinishing()) {
                        progressDialog.dismiss();
                    }

                    if (PackInstallChecker.isPackValid(context, new File(destDir, pack.identifier), pack)) {
                        addStickerPackToWhatsApp(stickersFragment.getContext(), pack.identifier, pack.name);
                    } else {
                        // When validation fails, the toast tells apart a lost connection from a
                        // bad pack.
                        if (connectionChecker.isConnected()) {
                            Toast.makeText(context, "Sticker Pack can't be downloaded", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.internet_connection_failed), Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    Toast.makeText(context, "Sticker Pack can't be downloaded", Toast.LENGTH_SHORT).show();
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                Toast.makeText(context, "Sticker Pack can't be downloaded", Toast.LENGTH_SHORT).show();
            }
        }


        /**
         * The -1 sent after the copy turns the dialog into an indeterminate bar titled for
         * unzipping; any other value is a percentage from 0 to 100.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            int dataTaken = values[0];
            if (dataTaken != -1) {
                progressDialog.setProgress(values[0]);
            } else {
                progressDialog.setTitle("Unzipping...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(true);
                progressDialog.setProgress(100);
            }
        }

        /**
         * Runs on the main thread before the download; the dialog is not cancelable, so it stays
         * up until onPostExecute closes it.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            StickersFragment fragment = this.fragmentRef.get();
            if (fragment != null && fragment.getContext() != null) {

                progressDialog = new ProgressDialog(fragment.getContext());
                progressDialog.setTitle("Downloading...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        }

    }

    /**
     * Checks each pack's whitelist state off the main thread, changing the given StickerPack
     * objects in place, and then hands the list to the current adapter. With no fragment or no
     * context, the packs are returned unchanged.
     */
    @SuppressLint("StaticFieldLeak")
    class WhitelistTask extends AsyncTask<StickerPack, Void, List<StickerPack>> {
        private final WeakReference<StickersFragment> fragmentRef;

        WhitelistTask(StickersFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected final List<StickerPack> doInBackground(StickerPack... packs) {
            if (this.fragmentRef.get() == null) {
                return Arrays.asList(packs);
            }
            Context context = this.fragmentRef.get().getContext();
            if (context != null) {

                for (StickerPack pack : packs) {
                    // These are the same objects held in the fragment's packs list, so the flags
                    // stay set after the task ends.
                    pack.setIsWhitelisted(StickerWhitelist.isWhitelisted(context, pack.identifier));
                }
            }
            return Arrays.asList(packs);
        }

        @Override
        protected void onPostExecute(List<StickerPack> result) {
            StickersFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                // packAdapter is the outer field, so the result goes to whichever adapter is
                // current when the task finishes.
                packAdapter.setPacks(result);
                packAdapter.notifyDataSetChanged();
            }
        }
    }

}
