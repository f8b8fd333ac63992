/*
 * Lists sticker packs with title, publisher, sticker count, a preview row of sticker images and an
 * add or lock button. The preview row shows at most columnCount stickers fetched from baseUrl with
 * authorization and device-id headers, so no previews appear until updateLayout supplies a column
 * count and width. The button depends on the pack: an inert added icon for whitelisted packs, a
 * lock for premium packs missing from the "premium_packs" preference set, and an add icon
 * otherwise, with lock and add both forwarding to the OnPackClickListener. Tapping the row opens
 * StickerPackDetailsActivity.
 */
package app.sticker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.model.StickerPack;
import com.elrivik.tamilandastickers.sticker.StickerPackDetailsActivity;

import java.util.List;
import java.util.Set;

import util.ApiConfig;
import device.DeviceInfo;

public class PackListAdapter extends RecyclerView.Adapter<PackViewHolder> {

    private List<StickerPack> packs;
    private final OnPackClickListener clickListener;
    /**
     * itemWidth and columnCount start at 0 and are changed only by updateLayout.
     */
    private int itemWidth;
    private int columnCount;

    public PackListAdapter(List<StickerPack> packs, OnPackClickListener clickListener) {
        this.packs = packs;
        this.clickListener = clickListener;
    }

    @Override
    public PackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_packs_list_item, parent, false);

        PackViewHolder holder = new PackViewHolder(view);

        // RecyclerView keeps these holders out of its reuse pool, so a row is not handed to
        // another position.
        holder.setIsRecyclable(false);

        return holder;
    }

    @Override
    public void onBindViewHolder(PackViewHolder holder, int position) {
        try {
            final StickerPack pack = packs.get(position);

            Context context = holder.publisherView.getContext();
            holder.publisherView.setText(pack.publisher);
            // Shows the count plus " Stickers": a pack of 30 stickers reads "30 Stickers".
            holder.fileSizeView.setText(pack.getStickers().size() + " Stickers");
            holder.titleView.setText(pack.name);
            holder.rootView.setOnClickListener(v -> openPackDetails(pack, v));

            // Removes preview images from an earlier bind of this holder before adding new ones.
            holder.stickerImagesLayout.removeAllViews();

            // Caps previews at the column count: 4 columns with 30 stickers add 4, 4 columns with
            // 2 stickers add 2, and 0 columns add none.
            int numberOfStickersAdded = Math.min(columnCount, pack.getStickers().size());

            for (int j = 0; j < numberOfStickersAdded; j++) {
                ImageView image = (ImageView) LayoutInflater.from(context).inflate(R.layout.sticker_pack_list_item_image, holder.stickerImagesLayout, false);
                // Without both a token and a base URL the image is inflated but never added, so
                // the preview row stays empty.
                if (ApiConfig.getInstance().authToken != null && ApiConfig.getInstance().baseUrl != null) {

                    // Plain concatenation: baseUrl B, identifier 7 and file a.webp give B +
                    // "7/a.webp", so B has to end with its own separator.
                    String url = ApiConfig.getInstance().baseUrl + pack.identifier + "/" + pack.getStickers().get(j).imageFileName;
                    GlideUrl imageModel = new GlideUrl(
                            url,
                            new LazyHeaders.Builder()
                                    .addHeader("Authorization", ApiConfig.getInstance().authToken)
                                    .addHeader("udid", DeviceInfo.getInstance().getUdid())
                                    .build()
                    );

                    // The error drawable doubles as the loading placeholder, and thumbnail(0.25f)
                    // shows a quarter-size version first.
                    Glide.with(context).load(imageModel).placeholder(R.drawable.sticker_error).thumbnail(0.25f).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(image);

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
                    int widthAvailable = itemWidth;
                    int widthUsedByImages = layoutParams.leftMargin + layoutParams.rightMargin;
                    // Only this image's own horizontal margins are taken from the whole item
                    // width: itemWidth 300 with margins 4 and 4 leaves 292.
                    int remainingSpace = widthAvailable - widthUsedByImages;

                    // Every image but the last gets remainingSpace added to its right margin, and
                    // a non-positive remainder changes nothing; in the example the right margin
                    // grows from 4 to 296.
                    if (j != numberOfStickersAdded - 1 && remainingSpace > 0) {
                        layoutParams.setMargins(
                                layoutParams.leftMargin,
                                layoutParams.topMargin,
                                layoutParams.rightMargin + remainingSpace,
                                layoutParams.bottomMargin
                        );

                        image.setLayoutParams(layoutParams);
                    }

                    holder.stickerImagesLayout.addView(image);
                }
            }

            // position is captured in the button's click lambda and handed to the listener
            // unchanged.
            setupButton(holder.addButtonContainer, pack, position);
            //For animatedStickerPack we show different UI(indicator)
            holder.animationIndicator.setVisibility(pack.animatedStickerPack ? View.VISIBLE : View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void openPackDetails(StickerPack pack, View v) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("sticker_pack", pack);
        Intent intent = new Intent(v.getContext(), StickerPackDetailsActivity.class);
        intent.putExtra("show_up_button", true);
        intent.putExtra("bundle", bundle);
        v.getContext().startActivity(intent);
    }

    private void setupButton(LinearLayout buttonView, StickerPack pack, int position) {
        Context context = buttonView.getContext();

        // Whitelisted wins over the premium check and returns early with an icon that ignores
        // taps.
        if (pack.getIsWhitelisted()) {
            View addButton = View.inflate(buttonView.getContext(), R.layout.add_button, null);
            ImageView image = addButton.findViewById(R.id.add_button_on_list);
            image.setImageResource(R.drawable.sticker_3rdparty_added);
            image.setClickable(false);
            image.setOnClickListener(null);
            // Only this branch drops the container's background.
            buttonView.setBackground(null);
            buttonView.removeAllViews();
            buttonView.addView(image);
            return;
        }

        // Only the exact type "premium" is checked against the purchased set; null or other types
        // get the add button.
        if (pack.stickerType != null && pack.stickerType.equals("premium")) {
            SharedPreferences pref = context.getSharedPreferences(context.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            // A missing set counts like a set without this pack, so the pack shows as locked.
            Set<String> premiumPacks = pref.getStringSet("premium_packs", null);

            if (premiumPacks != null && premiumPacks.contains(pack.identifier)) {
                showAddButton(buttonView, pack, position);
            } else {
                showLockedButton(buttonView, pack, position);
            }
        } else {
            showAddButton(buttonView, pack, position);
        }
    }

    private void showLockedButton(LinearLayout buttonView, StickerPack pack, int position) {
        View addButton = View.inflate(buttonView.getContext(), R.layout.add_button, null);
        ImageView image = addButton.findViewById(R.id.add_button_on_list);
        image.setImageResource(R.drawable.lock);
        buttonView.removeAllViews();
        buttonView.addView(image);
        // The listener sits on the container, not on the icon inside it.
        buttonView.setOnClickListener(v -> onLockedPackClicked(pack, position, v));
    }

    private void showAddButton(LinearLayout buttonView, StickerPack pack, int position) {
        View addButton = View.inflate(buttonView.getContext(), R.layout.add_button, null);
        ImageView image = addButton.findViewById(R.id.add_button_on_list);
        image.setImageResource(R.drawable.sticker_3rdparty_add);
        buttonView.removeAllViews();
        buttonView.addView(image);
        buttonView.setOnClickListener(v -> onAddPackClicked(pack, position, v));
    }

    private void onLockedPackClicked(StickerPack pack, int position, View v) {
        // Locked and add clicks reach the same callback, so the listener has to tell them apart
        // itself, for example from the pack.
        clickListener.onPackClick(pack, position);
    }

    private void onAddPackClicked(StickerPack pack, int position, View v) {
        clickListener.onPackClick(pack, position);
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }

    /**
     * itemWidth is always stored, but the full refresh runs only when the column count changes; a
     * width-only change shows on the next bind.
     */
    public void updateLayout(int columnCount, int itemWidth) {
        this.itemWidth = itemWidth;

        if (this.columnCount != columnCount) {
            this.columnCount = columnCount;
            notifyDataSetChanged();
        }
    }

    public void setPacks(List<StickerPack> packs) {
        // Swaps the list reference only, with no notify call, so visible rows change once the
        // adapter is next refreshed.
        this.packs = packs;
    }

    public interface OnPackClickListener {
        void onPackClick(StickerPack pack, int position);
    }
}
