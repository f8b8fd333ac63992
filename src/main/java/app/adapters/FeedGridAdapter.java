/*
 * Shows feed posts as grid cells. Each cell loads a thumbnail with Glide and uses icons to mark
 * video, multi-item and selected posts. addFeeds grows the list and reports only the appended
 * range, and onBindViewHolder reads the list and the selectedItems map by position. A cell click
 * goes from the holder to the adapter. Outside selection mode it passes the position and post to
 * the callback's onFeedClicked. In selection mode it flips that position in selectedItems, rebinds
 * the cell, then reports the new state through onFeedSelectionChanged. Positions are the keys for
 * both the list and the selection map, so the two must stay in step.
 */
package app.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.model.instamodel.FeedModel;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import constants.MediaType;
import kotlin.text.StringsKt;

public final class FeedGridAdapter extends RecyclerView.Adapter<FeedGridAdapter.FeedGridViewHolder> {

    @NotNull
    private final Context context;

    @NotNull
    private final FeedGridCallback callback;
    /**
     * Size of feeds after the last addFeeds call, starting at 0; it is the start index of the next
     * range reported as inserted.
     */
    private int lastCount;
    @NotNull
    private List<FeedModel> feeds;
    /**
     * Read on every cell click to choose between opening and toggling; while false, clicks never
     * touch selectedItems.
     */
    private boolean selectionMode;

    /**
     * Maps position to selected state; SparseBooleanArray.get returns false for a position never
     * put, so unselected cells need no entry.
     */
    @NotNull
    private final SparseBooleanArray selectedItems;

    /**
     * Receiver of cell clicks; both methods get the adapter position and the post stored at that
     * position.
     */
    public interface FeedGridCallback {
        void onFeedClicked(int i, FeedModel feedModel);
        void onFeedSelectionChanged(boolean selected, int i, FeedModel feedModel);
    }

    /**
     * Looks up its five views once at construction and wires the click on the main layout, so a
     * bind only changes visibility and images.
     */
    public final class FeedGridViewHolder extends RecyclerView.ViewHolder {

        @NotNull
        private ConstraintLayout mainLayout;

        @NotNull
        private ImageView multiImageIcon;

        @NotNull
        private ImageView playIcon;

        @NotNull
        private ImageView selectedIcon;

        @NotNull
        private ImageView thumbnail;

        public FeedGridViewHolder(@NotNull View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
            View thumbnailView = view.findViewById(R.id.iv_main_thumbnail);
            Intrinsics.checkNotNullExpressionValue(thumbnailView, "itemView.findViewById(R.id.iv_main_thumbnail)");
            this.thumbnail = (ImageView) thumbnailView;
            View playView = view.findViewById(R.id.iv_play_icon);
            Intrinsics.checkNotNullExpressionValue(playView, "itemView.findViewById(R.id.iv_play_icon)");
            this.playIcon = (ImageView) playView;
            View multiImageView = view.findViewById(R.id.iv_multi_Image_icon);
            Intrinsics.checkNotNullExpressionValue(multiImageView, "itemView.findViewById(R.id.iv_multi_Image_icon)");
            this.multiImageIcon = (ImageView) multiImageView;
            View layoutView = view.findViewById(R.id.iv_main_lyt);
            Intrinsics.checkNotNullExpressionValue(layoutView, "itemView.findViewById(R.id.iv_main_lyt)");
            this.mainLayout = (ConstraintLayout) layoutView;
            View selectedView = view.findViewById(R.id.imageViewSelected);
            Intrinsics.checkNotNullExpressionValue(selectedView, "itemView.findViewById(R.id.imageViewSelected)");
            this.selectedIcon = (ImageView) selectedView;
            // The listener reads getAdapterPosition at click time rather than a bound index, so it
            // follows the cell if positions shift.
            this.mainLayout.setOnClickListener(clickedView -> onItemClicked(FeedGridAdapter.this, this, clickedView));
        }

        // In selection mode a click toggles the item's selection, otherwise it opens the item
        private static final void onItemClicked(FeedGridAdapter feedGridAdapter, FeedGridViewHolder feedGridViewHolder, View view) {
            Intrinsics.checkNotNullParameter(feedGridAdapter, "this$0");
            Intrinsics.checkNotNullParameter(feedGridViewHolder, "this$1");
            if (!feedGridAdapter.selectionMode) {
                feedGridAdapter.getCallback().onFeedClicked(feedGridViewHolder.getAdapterPosition(), feedGridAdapter.feeds.get(feedGridViewHolder.getAdapterPosition()));
                return;
            }
            // A position with no entry reads false, so the first click stores true and the second
            // click stores false again.
            feedGridAdapter.selectedItems.put(feedGridViewHolder.getAdapterPosition(), !feedGridAdapter.selectedItems.get(feedGridViewHolder.getAdapterPosition()));
            // Rebinding the cell makes onBindViewHolder show or hide the selected icon from the
            // new map value.
            feedGridAdapter.notifyItemChanged(feedGridViewHolder.getAdapterPosition());
            // The state passed here is read back from the map after the toggle, so the callback
            // always sees the new value.
            feedGridAdapter.getCallback().onFeedSelectionChanged(feedGridAdapter.selectedItems.get(feedGridViewHolder.getAdapterPosition()), feedGridViewHolder.getAdapterPosition(), feedGridAdapter.feeds.get(feedGridViewHolder.getAdapterPosition()));
        }

        @NotNull
        public final ImageView getMultiImageIcon() {
            return this.multiImageIcon;
        }

        @NotNull
        public final ImageView getPlayIcon() {
            return this.playIcon;
        }

        @NotNull
        public final ImageView getSelectedIcon() {
            return this.selectedIcon;
        }

        @NotNull
        public final ImageView getThumbnail() {
            return this.thumbnail;
        }
    }

    /**
     * Starts with an empty list and no selection, with lastCount at 0.
     */
    public FeedGridAdapter(@NotNull Context context, @NotNull FeedGridCallback feedGridCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(feedGridCallback, "callback");
        this.context = context;
        this.callback = feedGridCallback;
        this.feeds = new ArrayList<>();
        this.selectedItems = new SparseBooleanArray();
    }

    /**
     * Adopts the caller's list when empty, so later appends mutate that list; then reports the
     * items added since the previous size as inserted.
     */
    public final void addFeeds(@NotNull List<FeedModel> list) {
        Intrinsics.checkNotNullParameter(list, "updatedFeeds");
        if (this.feeds.isEmpty()) {
            this.feeds = list;
        } else {
            this.feeds.addAll(list);
        }
        // Example: with 20 feeds and 10 added, this passes 20 and 10, and lastCount becomes 30.
        notifyItemRangeInserted(this.lastCount, this.feeds.size() - this.lastCount);
        this.lastCount = this.feeds.size();
    }

    @NotNull
    public final FeedGridCallback getCallback() {
        return this.callback;
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public void onBindViewHolder(@NotNull FeedGridViewHolder feedGridViewHolder, int i) {
        Intrinsics.checkNotNullParameter(feedGridViewHolder, "holder");
        FeedModel feedModel = this.feeds.get(i);
        RequestBuilder<Drawable> request = Glide.with(this.context).load(feedModel.getThumbnailUrl());
        Drawable placeholder = ContextCompat.getDrawable(this.context, R.drawable.img_placeholder);
        request.placeholder(placeholder).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(feedGridViewHolder.getThumbnail());
        String displayUrl = feedModel.getDisplayUrl();
        Intrinsics.checkNotNullExpressionValue(displayUrl, "file.displayUrl");
        // The suffix check is case-sensitive: a display URL ending in ".mp4" shows the play icon,
        // one ending in ".MP4" does not.
        if (StringsKt.endsWith(displayUrl, ".mp4", false)) {
            feedGridViewHolder.getPlayIcon().setVisibility(View.VISIBLE);
        }
        if (feedModel.getSliderItems() != null) {
            // With two or more slides, the first slide's type picks the icon: an image first shows
            // the multi-image icon, anything else shows the play icon; a single slide shows
            // neither here.
            if (feedModel.getSliderItems().size() > 1) {
                (feedModel.getSliderItems().get(0).getItemType() == MediaType.MEDIA_TYPE_IMAGE ? feedGridViewHolder.getMultiImageIcon() : feedGridViewHolder.getPlayIcon()).setVisibility(View.VISIBLE);
            }
            RequestBuilder<Drawable> slideRequest = Glide.with(this.context).load(feedModel.getSliderItems().get(0).getThumbnailUrl());
            Drawable slidePlaceholder = ContextCompat.getDrawable(this.context, R.drawable.img_placeholder);
            slideRequest.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).placeholder(slidePlaceholder).into(feedGridViewHolder.getThumbnail());
        }
        // Both branches set the selected icon, so a rebound cell matches selectedItems for its
        // position.
        if (this.selectedItems.get(i)) {
            feedGridViewHolder.getSelectedIcon().setVisibility(View.VISIBLE);
        } else {
            feedGridViewHolder.getSelectedIcon().setVisibility(View.GONE);
        }
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    @NotNull
    public FeedGridViewHolder onCreateViewHolder(@NotNull ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        View view = LayoutInflater.from(this.context).inflate(R.layout.ic_profile_item, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new FeedGridViewHolder(view);
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public int getItemCount() {
        return this.feeds.size();
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public long getItemId(int i) {
        return i;
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public int getItemViewType(int i) {
        return i;
    }
}
