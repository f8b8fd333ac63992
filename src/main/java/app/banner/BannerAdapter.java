/*
 * Shows an array of banners as a RecyclerView list, each row pairing a remote image fetched with
 * request headers and a title, and opening the banner's action data as a URL in a web view when
 * tapped. onCreateViewHolder inflates a row and keeps its image and title views. onBindViewHolder
 * fills them from the banner at that position only once the shared API configuration holds both an
 * auth token and a base URL; otherwise the row stays blank and does nothing when tapped. A tap
 * first reports the banner to the pack directory helper, then starts the web view screen.
 */
package app.banner;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.main.WebViewActivity;
import com.elrivik.tamilandastickers.model.Banner;

import util.ApiConfig;
import util.PackDirectoryHelper;
import device.DeviceInfo;

public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {

    /**
     * Held as passed in; its length is the item count and adapter positions index it directly.
     */
    private final Banner[] banners;

    public BannerAdapter(Banner[] banners) {
        this.banners = banners;
    }

    /**
     * The click is reported before the activity is built, so the report happens even if the launch
     * then fails. The extras carry the banner title under title, true under show_ad, and the
     * action data under url.
     */
    private static void openBanner(Banner banner, Context context, View view) {
        PackDirectoryHelper.onBannerClick(banner);
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", banner.getTitle());
        intent.putExtra("show_ad",true);
        intent.putExtra("url", banner.getActionData());
        context.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        // Any exception while binding is only printed, so the row keeps whatever state it reached,
        // possibly the cleared blank state.
        try {
            Context context = holder.itemView.getContext();
            Banner banner = banners[position];

            // Banner images need the session headers, so nothing is bound until both are known; a
            // recycled row is cleared first so it never shows or opens the banner it held before.
            Glide.with(context).clear(holder.image);
            holder.title.setText(null);
            holder.itemView.setOnClickListener(null);
            if (ApiConfig.getInstance().authToken == null || ApiConfig.getInstance().baseUrl == null) return;
            // The image request carries the current auth token and the device udid as headers.
            // Both are read once, when the row is bound.
            GlideUrl url = new GlideUrl(
                    banner.getImage(),
                    new LazyHeaders.Builder()
                            .addHeader("Authorization", ApiConfig.getInstance().authToken)
                            .addHeader("udid", DeviceInfo.getInstance().getUdid())
                            .build()
            );


            Glide.with(context)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(holder.image);
            holder.title.setText(banner.getTitle());
            // The listener captures this banner and context, so it opens the banner bound here
            // until the next bind clears it.
            holder.itemView.setOnClickListener(view -> {
                openBanner(banner, context, view);
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_item, parent, false);
        return new BannerViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return banners.length;
    }

    static class BannerViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        public BannerViewHolder(@NonNull View itemView) {

            super(itemView);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
        }
    }
}
