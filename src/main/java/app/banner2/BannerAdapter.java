package app.banner2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.games.GamesActivity;
import com.elrivik.tamilandastickers.main.WebViewActivity;
import com.elrivik.tamilandastickers.model.Banner;

import i2.j_2;

import java.util.List;

import n.d_2;

import util.ApiConfig;
import util.PackDirectoryHelper;
import device.DeviceInfo;

/**
 * Shows a fixed list of banners. Each bound item loads its image with the auth headers and gets a
 * click handler chosen by the banner's action string.
 */
public class BannerAdapter extends o6.a_2<BannerAdapter.BannerViewHolder> {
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
    public void A(@NonNull BannerViewHolder holder, int position) {
        try {
            Context context = holder.itemView.getContext();
            Banner banner = banners.get(position);
            // The image request carries the same Authorization and udid headers as the sticker
            // preview requests.
            i2.g_2 url = new i2.g_2(
                    banner.getImage(),
                    new j_2.a_2()
                            .b("Authorization", ApiConfig.getInstance().authToken)
                            .b("udid", DeviceInfo.getInstance().getUdid())
                            .c()
            );

            Glide.with(context).load(url).g(e2.j_2.b).into(holder.imageView);

            // Only "games", "browser" and "webview" set a listener; other actions set none. A null
            // action makes the String switch throw NullPointerException, which the outer catch
            // absorbs.
            switch (banner.getAction()) {
                case "games":
                    holder.itemView.setOnClickListener(v -> openGamesActivity(banner, context, v));
                    break;
                case "browser":
                    try {
                        // Only the exact sub-action "custom_tab" opens a custom tab. A null or any
                        // other sub-action falls back to the system browser.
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

    /**
     * Each open handler reports the click before starting anything, so the click is recorded even
     * if the launch then fails.
     */
    private static void openGamesActivity(Banner banner, Context context, View view) {
        PackDirectoryHelper.onBannerClick(banner);
        Intent intent = new Intent(context, GamesActivity.class);
        intent.putExtra("title", banner.getTitle());
        intent.putExtra("games_list", banner.getSubBanners());
        context.startActivity(intent);
    }

    private static void openCustomTab(Banner banner, Context context, View view) {
        PackDirectoryHelper.onBannerClick(banner);
        d_2.a_2 builder = new d_2.a_2();
        builder.b(new n.a_2.a_3()
                .b(androidx.core.content.a_2.d(context, R.color.colorPrimary))
                .a()
        );

        d_2 customTabsIntent = builder.a();
        // The tab is pinned to one browser package instead of letting the system choose a handler.
        customTabsIntent.a.setPackage("com.android.chrome");
        customTabsIntent.a(context, Uri.parse(banner.getActionData()));
    }

    private static void openBrowser(Banner banner, Context context, View view) {
        PackDirectoryHelper.onBannerClick(banner);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getActionData()));
        context.startActivity(browserIntent);
    }

    private static void openWebView(Banner banner, Context context, View view) {
        PackDirectoryHelper.onBannerClick(banner);
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", banner.getTitle());
        // The flag is true only for the exact sub-action "show_ad". Null or any other value gives
        // false.
        intent.putExtra("show_ad", banner.getSubAction() != null && banner.getSubAction().equals("show_ad"));
        intent.putExtra("url", banner.getActionData());
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return banners.size();
    }
}
