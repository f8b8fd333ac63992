/*
 * Feeds a card slider with banner images and wires each card to an action. bindVH loads the banner
 * image through Glide with authorization and device-id headers, then picks a click handler from
 * the banner's action string: a games screen, an external browser or custom tab, or an in-app web
 * view. Each handler first reports the click through PackDirectoryHelper.onBannerClick and then
 * starts its screen from the card's context. The banner list is held by reference, so its size and
 * order define the slides.
 */
package app.banner2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.github.islamkhsh.CardSliderAdapter;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.games.GamesActivity;
import com.elrivik.tamilandastickers.main.WebViewActivity;
import com.elrivik.tamilandastickers.model.Banner;

import java.util.List;

import util.ApiConfig;
import util.PackDirectoryHelper;
import device.DeviceInfo;

public class BannerAdapter extends CardSliderAdapter<BannerAdapter.BannerViewHolder> {
    /**
     * Held by reference, not copied, so changes to the caller's list show up in getItemCount and
     * on the next bind.
     */
    private final List<Banner> banners;

    public BannerAdapter(List<Banner> banners) {
        this.banners = banners;
    }

    static class BannerViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        public BannerViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.banner);
        }
    }

    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = android.view.LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_item, parent, false);

        return new BannerViewHolder(view);
    }

    @Override
    public void bindVH(@NonNull BannerViewHolder holder, int position) {
        try {
            Context context = holder.itemView.getContext();
            Banner banner = banners.get(position);
            // The token and udid are read at bind time and sent as request headers with the image
            // URL, so the server can authorize each banner load.
            GlideUrl url = new GlideUrl(
                    banner.getImage(),
                    new LazyHeaders.Builder()
                            .addHeader("Authorization", ApiConfig.getInstance().authToken)
                            .addHeader("udid", DeviceInfo.getInstance().getUdid())
                            .build()
            );

            Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.imageView);
            // Clears the handler from an earlier bind, so a reused card whose new banner matches
            // no action is not left with the old banner's click.
            holder.itemView.setOnClickListener(null);

            // An action matching no case leaves the card without a handler, while a null action
            // throws here and the outer catch keeps the image load that already started.
            switch (banner.getAction()) {
                case "games":
                    holder.itemView.setOnClickListener(v -> openGamesActivity(banner, context, v));
                    break;
                case "browser":
                    try {
                        // Only the exact sub-action "custom_tab" picks a custom tab; null or any
                        // other value falls through to a plain view intent.
                        if (banner.getSubAction() != null && banner.getSubAction().equals("custom_tab")) {
                            holder.itemView.setOnClickListener(v -> openCustomTab(banner, context, v));
                        } else {
                            holder.itemView.setOnClickListener(v -> openBrowser(banner, context, v));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "webview":
                    holder.itemView.setOnClickListener(v -> openWebView(banner, context, v));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void openGamesActivity(Banner banner, Context context, View view) {
        PackDirectoryHelper.onBannerClick(banner);
        Intent intent = new Intent(context, GamesActivity.class);
        intent.putExtra("title", banner.getTitle());
        // The whole getSubBanners value travels as the "games_list" extra for the games screen.
        intent.putExtra("games_list", banner.getSubBanners());
        context.startActivity(intent);
    }

    private static void openCustomTab(Banner banner, Context context, View view) {
        PackDirectoryHelper.onBannerClick(banner);
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // The toolbar colour comes from the app's primary colour resource.
        builder.setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .build()
        );

        CustomTabsIntent customTabsIntent = builder.build();
        // Setting a package restricts which app can resolve the tab intent to that single browser
        // package.
        customTabsIntent.intent.setPackage("com.android.chrome");
        customTabsIntent.launchUrl(context, Uri.parse(banner.getActionData()));
    }

    private static void openBrowser(Banner banner, Context context, View view) {
        PackDirectoryHelper.onBannerClick(banner);
        // ACTION_VIEW lets the system pick an app that handles the action-data URI.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getActionData()));
        context.startActivity(browserIntent);
    }

    private static void openWebView(Banner banner, Context context, View view) {
        PackDirectoryHelper.onBannerClick(banner);
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", banner.getTitle());
        // show_ad is true only when the sub-action is exactly "show_ad"; null gives false.
        intent.putExtra("show_ad", banner.getSubAction() != null && banner.getSubAction().equals("show_ad"));
        intent.putExtra("url", banner.getActionData());
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return banners.size();
    }
}
