/*
 * Fills a grid with one square image view per sticker in the pack. Each image is fetched through
 * Glide from the sticker server at baseUrl plus the pack identifier and file name, sending the
 * ApiConfig auth token and the device udid as headers. The grid's length follows the pack's
 * sticker list, so that list must not change while the grid shows it.
 */
package com.elrivik.tamilandastickers.sticker;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.model.StickerPack;

import device.DeviceInfo;
import util.ApiConfig;

/**
 * The sticker grid of the details screen (cf. the WhatsApp sample's StickerPreviewAdapter). Each
 * cell is a square of cellSize pixels showing one sticker from the sticker server, with the same
 * headers as the list previews; errorResource shows until it loads, or when it fails.
 */
public class StickerImageAdapter extends RecyclerView.Adapter<StickerImageAdapter.StickerViewHolder> {
    private final LayoutInflater layoutInflater;
    private final int errorResource;
    private final int cellSize;
    private final int cellPadding;
    private final StickerPack stickerPack;

    public StickerImageAdapter(LayoutInflater layoutInflater, int errorResource, int cellSize, int cellPadding, StickerPack stickerPack) {
        this.layoutInflater = layoutInflater;
        this.errorResource = errorResource;
        this.cellSize = cellSize;
        this.cellPadding = cellPadding;
        this.stickerPack = stickerPack;
    }

    @NonNull
    @Override
    public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflated layout's root is cast to ImageView, so sticker_pack_list_item_image must
        // have an ImageView as its root.
        ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.sticker_pack_list_item_image, parent, false);
        // Overrides the layout's size so every cell is cellSize by cellSize pixels, with
        // cellPadding on all four sides inside that square.
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = cellSize;
        layoutParams.width = cellSize;
        imageView.setLayoutParams(layoutParams);
        imageView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        return new StickerViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull StickerViewHolder holder, int position) {
        // Cleared first because holders are recycled; otherwise a reused cell would keep the
        // previous sticker when the early return below skips loading.
        holder.stickerPreviewView.setImageResource(errorResource);
        ApiConfig config = ApiConfig.getInstance();
        // Without a token or base URL nothing is requested, and the cell keeps the error image.
        if (config.authToken == null || config.baseUrl == null) {
            return;
        }
        // No separator is inserted after baseUrl. For example, base B, identifier "7" and file
        // "x.webp" give B + "7/x.webp".
        String url = config.baseUrl + stickerPack.identifier + "/" + stickerPack.getStickers().get(position).imageFileName;
        // LazyHeaders attaches the Authorization and udid headers to each image request;
        // GlideUrl's cache key comes from the URL.
        GlideUrl imageModel = new GlideUrl(url,
                new LazyHeaders.Builder()
                        .addHeader("Authorization", config.authToken)
                        .addHeader("udid", DeviceInfo.getInstance().getUdid())
                        .build());
        // errorResource serves both as the placeholder while loading and as the image when loading
        // fails.
        Glide.with(holder.stickerPreviewView.getContext()).load(imageModel).placeholder(errorResource).error(errorResource)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.stickerPreviewView);
    }

    @Override
    public int getItemCount() {
        // A pack whose stickers were never set shows an empty grid rather than throwing.
        return stickerPack.getStickers() == null ? 0 : stickerPack.getStickers().size();
    }

    static class StickerViewHolder extends RecyclerView.ViewHolder {
        final ImageView stickerPreviewView;

        StickerViewHolder(ImageView itemView) {
            super(itemView);
            stickerPreviewView = itemView;
        }
    }
}
