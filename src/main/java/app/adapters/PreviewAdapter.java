/*
 * Shows one post as a list of rows: a single image or video, or one row per slide when the post
 * has slide items. Each row binds either an image through Glide or a VideoView that starts playing
 * the display URL. When a video is prepared, an info listener is installed. Each info event stores
 * that MediaPlayer in the adapter and applies the shared mute flag. On the first rendered frame it
 * also hides the spinner and turns on looping. A click on a row then flips mute on the last player
 * stored. Rows start playback when attached to the window and pause when detached.
 */
package app.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.model.instamodel.FeedModel;

import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import kotlin.text.StringsKt;

public final class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PreviewViewHolder> {
    private Context context;
    /**
     * The post shown; its slide items, when not null, decide the row count and the content of each
     * row.
     */
    private FeedModel feedModel;
    /**
     * Starts at 1 and is overwritten by getItemCount with the slide count, so the branch in
     * onBindViewHolder depends on getItemCount having run first.
     */
    private int itemCount;
    /**
     * The player of the video that most recently reported info; null until then and shared by all
     * rows, so the mute toggle reaches only that one player.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Shared mute state, false at start; every video info event applies it, so a video that starts
     * after the user muted stays silent.
     */
    private boolean muted;

    public PreviewAdapter(@NotNull Context context, @NotNull FeedModel feedModel) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(feedModel, "feedModel");
        this.context = context;
        this.feedModel = feedModel;
        this.itemCount = 1;
    }

    /**
     * Runs from the VideoView's prepared listener and only hands the rest of the work to that
     * player's info events.
     */
    private static final void onFeedVideoPrepared(PreviewAdapter previewAdapter, PreviewViewHolder previewViewHolder, MediaPlayer mediaPlayer) {
        Intrinsics.checkNotNullParameter(previewAdapter, "this$0");
        Intrinsics.checkNotNullParameter(previewViewHolder, "$holder");
        mediaPlayer.setOnInfoListener((player, what, extra) -> onFeedVideoInfo(previewAdapter, previewViewHolder, player, what, extra));
    }

    /**
     * Each info event, not only the first, re-registers the player and reapplies mute; returning
     * true marks the event as handled.
     */
    private static final boolean onFeedVideoInfo(PreviewAdapter previewAdapter, PreviewViewHolder previewViewHolder, MediaPlayer mediaPlayer, int i, int i2) {
        Intrinsics.checkNotNullParameter(previewAdapter, "this$0");
        Intrinsics.checkNotNullParameter(previewViewHolder, "$holder");
        previewAdapter.setMediaPlayer(mediaPlayer);
        if (previewAdapter.isMuted()) {
            mediaPlayer.setVolume(0.0f, 0.0f);
        }
        // 3 means the first video frame has been rendered
        if (i == 3) {
            // INVISIBLE hides the spinner but keeps its space in the layout.
            previewViewHolder.getProgressBar().setVisibility(View.INVISIBLE);
            // Looping makes the video restart on its own after each end.
            mediaPlayer.setLooping(true);
        }
        return true;
    }

    /**
     * Same steps as onFeedVideoPrepared, but it routes info events to onSlideVideoInfo.
     */
    private static final void onSlideVideoPrepared(PreviewAdapter previewAdapter, PreviewViewHolder previewViewHolder, MediaPlayer mediaPlayer) {
        Intrinsics.checkNotNullParameter(previewViewHolder, "$holder");
        mediaPlayer.setOnInfoListener((player, what, extra) -> onSlideVideoInfo(previewAdapter, previewViewHolder, player, what, extra));
    }

    private static final boolean onSlideVideoInfo(PreviewAdapter previewAdapter, PreviewViewHolder previewViewHolder, MediaPlayer mediaPlayer, int i, int i2) {
        Intrinsics.checkNotNullParameter(previewViewHolder, "$holder");
        // Slide videos register their player like feed videos, so the volume toggle reaches them.
        previewAdapter.setMediaPlayer(mediaPlayer);
        if (previewAdapter.isMuted()) {
            mediaPlayer.setVolume(0.0f, 0.0f);
        }
        // Events other than the first rendered frame stop here, after the player is stored and
        // mute is applied.
        if (i != 3) {
            return true;
        }
        previewViewHolder.getProgressBar().setVisibility(View.INVISIBLE);
        mediaPlayer.setLooping(true);
        return true;
    }

    /**
     * Throws until a video has reported info, so a volume click before that fails.
     */
    @NotNull
    public final MediaPlayer getMediaPlayer() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            return mediaPlayer;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mediaPlayer");
        throw null;
    }

    public final boolean isMuted() {
        return this.muted;
    }

    /**
     * The branch is picked by itemCount, not by whether slides exist. With 1, the row uses the
     * post's own display and thumbnail URLs, so a post with a single slide shows the post's URLs.
     * With more, the slide at this position is used. Example: 3 slides make getItemCount return 3,
     * and row 2 binds slide 2.
     */
    @Override
    public void onBindViewHolder(@NotNull PreviewViewHolder previewViewHolder, int i) {
        Intrinsics.checkNotNullParameter(previewViewHolder, "holder");
        new MediaController(this.context).setAnchorView(previewViewHolder.getVideoView());
        if (this.itemCount == 1) {
            String displayUrl = this.feedModel.getDisplayUrl();
            Intrinsics.checkNotNullExpressionValue(displayUrl, "feed.displayUrl");
            // Video is detected by a case-sensitive ".mp4" suffix on the display URL; anything
            // else is bound as an image.
            if (StringsKt.endsWith(displayUrl, ".mp4", false)) {
                previewViewHolder.getImageView().setVisibility(View.INVISIBLE);
                previewViewHolder.getVideoHolder().setVisibility(View.VISIBLE);
                previewViewHolder.getVolumeIcon().setVisibility(View.VISIBLE);
                try {
                    previewViewHolder.getImageView().setVisibility(View.INVISIBLE);
                    previewViewHolder.getProgressBar().setVisibility(View.VISIBLE);
                    previewViewHolder.getVideoHolder().setVisibility(View.VISIBLE);
                    Uri uri = Uri.parse(this.feedModel.getDisplayUrl());
                    Intrinsics.checkNotNullExpressionValue(uri, "parse(feed.displayUrl)");
                    previewViewHolder.getVideoView().setMediaController(null);
                    previewViewHolder.getVideoView().setVideoURI(uri);
                    previewViewHolder.getVideoView().start();
                    previewViewHolder.getVideoView().setOnPreparedListener(player -> onFeedVideoPrepared(this, previewViewHolder, player));
                    return;
                } catch (Exception e) {
                    return;
                }
            } else {
                previewViewHolder.getImageView().setVisibility(View.VISIBLE);
                previewViewHolder.getVideoHolder().setVisibility(View.INVISIBLE);
                previewViewHolder.getVolumeIcon().setVisibility(View.INVISIBLE);
                // This adapter keeps the default single view type, so a recycled holder may have
                // been playing a video; playback stops before the image is shown.
                previewViewHolder.getVideoView().stopPlayback();
                RequestBuilder<Drawable> request = Glide.with(this.context).load(this.feedModel.getThumbnailUrl());
                RequestBuilder<Drawable> requestBuilder = request.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                Drawable placeholder = ContextCompat.getDrawable(this.context, R.drawable.img_placeholder);
                requestBuilder.placeholder(placeholder).into(previewViewHolder.getImageView());
                return;
            }
        } else {
            // The position indexes the slide list directly; itemCount came from that list's size,
            // so the index is in range.
            String slideDisplayUrl = this.feedModel.getSliderItems().get(i).getDisplayUrl();
            Intrinsics.checkNotNullExpressionValue(slideDisplayUrl, "feed.sliderItems[position].displayUrl");
            if (StringsKt.endsWith(slideDisplayUrl, ".mp4", false)) {
                previewViewHolder.getImageView().setVisibility(View.INVISIBLE);
                previewViewHolder.getVideoHolder().setVisibility(View.VISIBLE);
                previewViewHolder.getVolumeIcon().setVisibility(View.VISIBLE);
                try {
                    previewViewHolder.getImageView().setVisibility(View.INVISIBLE);
                    previewViewHolder.getProgressBar().setVisibility(View.VISIBLE);
                    previewViewHolder.getVideoHolder().setVisibility(View.VISIBLE);
                    Uri slideUri = Uri.parse(this.feedModel.getSliderItems().get(i).getDisplayUrl());
                    Intrinsics.checkNotNullExpressionValue(slideUri, "parse(feed.sliderItems[position].displayUrl)");
                    previewViewHolder.getVideoView().setMediaController(null);
                    previewViewHolder.getVideoView().setVideoURI(slideUri);
                    previewViewHolder.getVideoView().start();
                    previewViewHolder.getVideoView().setOnPreparedListener(player -> onSlideVideoPrepared(this, previewViewHolder, player));
                    return;
                } catch (Exception e) {
                    // Unlike the single-post branch, a slide failure logs the exception message;
                    // String.valueOf turns a null message into "null".
                    Log.d("PreviewAdapter", String.valueOf(e.getMessage()));
                    return;
                }
            } else {
                previewViewHolder.getImageView().setVisibility(View.VISIBLE);
                previewViewHolder.getVideoHolder().setVisibility(View.INVISIBLE);
                previewViewHolder.getVolumeIcon().setVisibility(View.INVISIBLE);
                previewViewHolder.getVideoView().stopPlayback();
                RequestBuilder<Drawable> slideRequest = Glide.with(this.context).load(this.feedModel.getSliderItems().get(i).getThumbnailUrl());
                RequestBuilder<Drawable> slideRequestBuilder = slideRequest.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                Drawable slidePlaceholder = ContextCompat.getDrawable(this.context, R.drawable.img_placeholder);
                slideRequestBuilder.placeholder(slidePlaceholder).into(previewViewHolder.getImageView());
                return;
            }
        }
    }

    @Override
    @NotNull
    public PreviewViewHolder onCreateViewHolder(@NotNull ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        // All rows share one layout holding both the image and the video views; binding toggles
        // which one is visible.
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_preview, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new PreviewViewHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(@NotNull PreviewViewHolder previewViewHolder) {
        Intrinsics.checkNotNullParameter(previewViewHolder, "holder");
        // Resumes the row's video when it scrolls back into view.
        previewViewHolder.getVideoView().start();
        super.onViewAttachedToWindow(previewViewHolder);
    }

    @Override
    public void onViewDetachedFromWindow(@NotNull PreviewViewHolder previewViewHolder) {
        Intrinsics.checkNotNullParameter(previewViewHolder, "holder");
        // Pausing on detach keeps rows that are off screen from playing; the shared player and the
        // mute flag stay as they are.
        previewViewHolder.getVideoView().pause();
        super.onViewDetachedFromWindow(previewViewHolder);
    }

    /**
     * Called from the info listeners with each reporting player; the last call wins.
     */
    public final void setMediaPlayer(@NotNull MediaPlayer mediaPlayer) {
        Intrinsics.checkNotNullParameter(mediaPlayer, "<set-?>");
        this.mediaPlayer = mediaPlayer;
    }

    public final void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public int getItemCount() {
        // Has a side effect: it stores the slide count in itemCount, which onBindViewHolder reads.
        // With no slide items it returns the stored value, which is 1 unless a slide count was
        // stored before.
        if (this.feedModel.getSliderItems() != null) {
            int size = this.feedModel.getSliderItems().size();
            this.itemCount = size;
            return size;
        }
        int count = this.itemCount;
        return count;
    }

    /**
     * Finds its five views once and wires two clicks: the image consumes its own clicks, and the
     * item view flips mute.
     */
    public final class PreviewViewHolder extends RecyclerView.ViewHolder {

        @NotNull
        private ImageView imageView;
        @NotNull
        private ProgressBar progressBar;

        @NotNull
        private View videoHolder;

        @NotNull
        private VideoView videoView;

        @NotNull
        private ImageView volumeIcon;

        public PreviewViewHolder(@NotNull View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
            View previewImage = view.findViewById(R.id.imageViewPreview);
            Intrinsics.checkNotNullExpressionValue(previewImage, "itemView.findViewById(R.id.imageViewPreview)");
            this.imageView = (ImageView) previewImage;
            View previewVideo = view.findViewById(R.id.videoViewPreview);
            Intrinsics.checkNotNullExpressionValue(previewVideo, "itemView.findViewById(R.id.videoViewPreview)");
            this.videoView = (VideoView) previewVideo;
            View holderView = view.findViewById(R.id.videoHolder);
            Intrinsics.checkNotNullExpressionValue(holderView, "itemView.findViewById(R.id.videoHolder)");
            this.videoHolder = holderView;
            View progress = view.findViewById(R.id.progressBar);
            Intrinsics.checkNotNullExpressionValue(progress, "itemView.findViewById(R.id.progressBar)");
            this.progressBar = (ProgressBar) progress;
            View volume = view.findViewById(R.id.imgVolume);
            Intrinsics.checkNotNullExpressionValue(volume, "itemView.findViewById(R.id.imgVolume)");
            this.volumeIcon = (ImageView) volume;
            this.imageView.setOnClickListener(clickedView -> onImageClicked(clickedView));
            // Only clicks that a child such as the image does not consume reach this listener.
            view.setOnClickListener(clickedView -> onItemClicked(PreviewAdapter.this, this, clickedView));
        }

        // Consumes clicks on the image so they do not reach the item view
        private static final void onImageClicked(View view) {
        }

        /**
         * Flips the shared mute flag and player volume between 0 and 1 and swaps the icon of this
         * row only; does nothing until a video has registered its player.
         */
        private static final void onItemClicked(PreviewAdapter previewAdapter, PreviewViewHolder previewViewHolder, View view) {
            Intrinsics.checkNotNullParameter(previewAdapter, "this$0");
            Intrinsics.checkNotNullParameter(previewViewHolder, "this$1");
            ImageView volumeIcon;
            int iconResId;
            // Reads the field directly instead of calling getMediaPlayer, which would throw while
            // no player is stored.
            if (previewAdapter.mediaPlayer == null) {
                return;
            }
            if (previewAdapter.isMuted()) {
                // Volume 1.0 is full level and 0.0 is silence on both channels; the flag changes
                // together with the volume, so later info events reapply the same state.
                previewAdapter.getMediaPlayer().setVolume(1.0f, 1.0f);
                previewAdapter.setMuted(false);
                volumeIcon = previewViewHolder.volumeIcon;
                iconResId = R.drawable.ic_volume_up;
            } else {
                previewAdapter.getMediaPlayer().setVolume(0.0f, 0.0f);
                previewAdapter.setMuted(true);
                volumeIcon = previewViewHolder.volumeIcon;
                iconResId = R.drawable.ic_volume_off;
            }
            // The icon shows the new state: ic_volume_up after unmuting, ic_volume_off after
            // muting.
            volumeIcon.setImageResource(iconResId);
        }

        @NotNull
        public final ImageView getImageView() {
            return this.imageView;
        }

        @NotNull
        public final ProgressBar getProgressBar() {
            return this.progressBar;
        }

        @NotNull
        public final View getVideoHolder() {
            return this.videoHolder;
        }

        @NotNull
        public final VideoView getVideoView() {
            return this.videoView;
        }

        @NotNull
        public final ImageView getVolumeIcon() {
            return this.volumeIcon;
        }
    }
}
