/*
 * Binds each HighlightsModel of a caller-supplied list to an item_highlight row: the title as text
 * and the cover URL loaded by Glide as a circle. A tap on a row passes that row's model to the
 * listener. Rows are created in onCreateViewHolder, filled in onBindViewHolder and counted from
 * the same list.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.model.HighlightsModel;

import java.util.List;

/**
 * The highlight reels of a profile (cover and title); a tap hands the reel to the listener.
 */
public final class HighlightsAdapter extends RecyclerView.Adapter<HighlightsAdapter.HighlightViewHolder> {

    public interface OnHighlightClickListener {
        void onHighlightClick(HighlightsModel model);
    }

    private final Context context;
    /**
     * The caller's list is held as is, so a change to it shows only after this adapter is
     * notified.
     */
    private final List<HighlightsModel> highlights;
    private final OnHighlightClickListener listener;

    public HighlightsAdapter(Context context, List<HighlightsModel> highlights, OnHighlightClickListener listener) {
        this.context = context;
        this.highlights = highlights;
        this.listener = listener;
    }

    @Override
    public HighlightViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
        // layout's params resolve against it.
        return new HighlightViewHolder(LayoutInflater.from(context).inflate(R.layout.item_highlight, parent, false));
    }

    @Override
    public void onBindViewHolder(HighlightViewHolder holder, int position) {
        HighlightsModel model = highlights.get(position);
        holder.title.setText(model.getTitle());
        Glide.with(context).load(model.getCoverUrl()).apply(RequestOptions.circleCropTransform()).into(holder.cover);
        // The lambda captures the model bound now, so a recycled row gets a new listener for its
        // new model.
        holder.itemView.setOnClickListener(view -> listener.onHighlightClick(model));
    }

    @Override
    public int getItemCount() {
        return highlights.size();
    }

    public static final class HighlightViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;

        HighlightViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.highlightCover);
            title = view.findViewById(R.id.highlightTitle);
        }
    }
}
