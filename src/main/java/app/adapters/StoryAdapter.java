/*
 * Shows stories as image cells, each loaded with Glide from the story's file path. A tapped cell
 * reports its position through a Kotlin function callback. addStories adopts the caller's list
 * when the adapter is empty, otherwise appends to the current list, then redraws all cells. Each
 * bind hides the play image and sets a click listener that captures the bound position.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.model.StoryModel;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.StoryViewHolder> {

    /**
     * Takes the tapped position; its Unit result is ignored.
     */
    @NotNull
    private final Function1<Integer, Unit> callback;

    @NotNull
    private final Context context;

    /**
     * After the first addStories on an empty adapter this is the caller's list, so later appends
     * add to that same list.
     */
    @NotNull
    private ArrayList<StoryModel> stories;

    public final class StoryViewHolder extends RecyclerView.ViewHolder {

        @NotNull
        private ImageView fileImage;

        @NotNull
        private ImageView playImage;

        public StoryViewHolder(@NotNull View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
            View fileView = view.findViewById(R.id.imgViewFile);
            Intrinsics.checkNotNullExpressionValue(fileView, "itemView.findViewById(R.id.imgViewFile)");
            this.fileImage = (ImageView) fileView;
            View playView = view.findViewById(R.id.imgViewPlay);
            Intrinsics.checkNotNullExpressionValue(playView, "itemView.findViewById(R.id.imgViewPlay)");
            this.playImage = (ImageView) playView;
        }

        @NotNull
        public final ImageView getFileImage() {
            return this.fileImage;
        }

        @NotNull
        public final ImageView getPlayImage() {
            return this.playImage;
        }
    }

    /**
     * The cast to Function1<Integer, Unit> holds because a function that accepts any supertype of
     * Integer also accepts Integer.
     */
    public StoryAdapter(@NotNull Context context, @NotNull Function1<? super Integer, Unit> callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.context = context;
        this.callback = (Function1<Integer, Unit>) callback;
        this.stories = new ArrayList<>();
    }

    /**
     * Boxes the position and passes it to the callback.
     */
    private static final void onStoryClicked(StoryAdapter storyAdapter, int i, View view) {
        Intrinsics.checkNotNullParameter(storyAdapter, "this$0");
        storyAdapter.callback.invoke(Integer.valueOf(i));
    }

    public final void addStories(@NotNull ArrayList<StoryModel> arrayList) {
        Intrinsics.checkNotNullParameter(arrayList, "list");
        if (this.stories.isEmpty()) {
            this.stories = arrayList;
        } else {
            this.stories.addAll(arrayList);
        }
        // A full redraw rebinds every cell, so each click listener gets a fresh position.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NotNull StoryViewHolder storyViewHolder, int i) {
        Intrinsics.checkNotNullParameter(storyViewHolder, "holder");
        StoryModel storyModel = this.stories.get(i);
        Intrinsics.checkNotNullExpressionValue(storyModel, "stories[position]");
        // The play image is hidden on every bind, whatever the story holds.
        storyViewHolder.getPlayImage().setVisibility(View.GONE);
        RequestBuilder<Drawable> request = Glide.with(this.context).load(storyModel.getFilePath());
        RequestBuilder<Drawable> requestBuilder = request.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        Drawable placeholder = ContextCompat.getDrawable(this.context, R.drawable.img_placeholder);
        requestBuilder.placeholder(placeholder).into(storyViewHolder.getFileImage());
        // The lambda captures i, the position at bind time, not the holder's current adapter
        // position.
        storyViewHolder.itemView.setOnClickListener(view -> onStoryClicked(this, i, view));
    }

    @Override
    @NotNull
    public StoryViewHolder onCreateViewHolder(@NotNull ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_history_file, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new StoryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.stories.size();
    }
}
