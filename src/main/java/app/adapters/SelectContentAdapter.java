/*
 * Lets the user tick media of one post, keeping a checked flag per position in an array indexed
 * like the content list. Each bind loads a thumbnail, shows a play marker for videos and wires the
 * check box. Each check change rebuilds the whole selection through selected() and reports it to
 * the callback, so the callback gets the full current set rather than a change.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.model.InstaPost;
import com.elrivik.tamilandastickers.insta.model.SelectedContent;

import java.util.ArrayList;
import java.util.List;

/**
 * The media of a post in the download sheet, each with a check box; every change reports the
 * checked items (in post order) as a new ArrayList.
 */
public final class SelectContentAdapter extends RecyclerView.Adapter<SelectContentAdapter.ContentViewHolder> {

    public interface Callback {
        void onSelectionChanged(List<SelectedContent> selectedContent);
    }

    private final Context context;
    private final List<InstaPost.Content> contents;
    private final Callback callback;
    /**
     * Sized once from contents.size() and indexed like contents, so the list must not grow after
     * construction.
     */
    private final boolean[] checked;

    public SelectContentAdapter(Context context, List<InstaPost.Content> contents, Callback callback) {
        this.context = context;
        this.contents = contents;
        this.callback = callback;
        this.checked = new boolean[contents.size()];
    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_select_content, parent, false));
    }

    @Override
    public void onBindViewHolder(ContentViewHolder holder, int position) {
        InstaPost.Content content = contents.get(position);
        // A video shows its thumbnail URL when it has one; otherwise, and for images, the media
        // URL itself is loaded.
        String thumbnail = content.isVideo() && content.getVideoThumbnailUrl() != null
                ? content.getVideoThumbnailUrl() : content.getUrl();
        Glide.with(context).load(thumbnail).into(holder.thumbnail);
        holder.play.setVisibility(content.isVideo() ? View.VISIBLE : View.GONE);
        // The old listener is removed first because setChecked on a recycled holder would
        // otherwise fire it and report a selection change the user never made.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(checked[position]);
        holder.check.setOnCheckedChangeListener((button, isChecked) -> {
            // The position is read when the box changes, not captured at bind time, so it stays
            // right if rows move after binding.
            checked[holder.getAdapterPosition()] = isChecked;
            callback.onSelectionChanged(selected());
        });
        // A tap anywhere on the row toggles the box, which then goes through the listener above
        // like a direct tap.
        holder.itemView.setOnClickListener(view -> holder.check.toggle());
    }

    /**
     * Walks every position in order: with flags {true, false, true} the list holds items 0 and 2,
     * each as its URL and video flag; with none checked it is empty.
     */
    private ArrayList<SelectedContent> selected() {
        ArrayList<SelectedContent> list = new ArrayList<>();
        for (int i = 0; i < contents.size(); i++) {
            if (checked[i]) {
                list.add(new SelectedContent(contents.get(i).getUrl(), contents.get(i).isVideo()));
            }
        }
        return list;
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    public static final class ContentViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final ImageView play;
        final CheckBox check;

        ContentViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.selectThumb);
            play = view.findViewById(R.id.selectPlay);
            check = view.findViewById(R.id.selectCheck);
        }
    }
}
