/*
 * Shows status files as a grid of thumbnail cards sized from the screen. Each bind starts a
 * background thread that reads the entry's name and URI, as a DocumentFile on API R and newer or
 * as a File through ZipExtractor below it. That thread posts back to the UI thread to show the
 * thumbnail, mark videos with a play icon and open PlayStatusActivity on tap. The UI step runs
 * only if the holder still sits at the position it was bound for.
 */
package app.status2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.status.PlayStatusActivity;

import java.io.File;
import java.util.ArrayList;

import util.ZipExtractor;

/**
 * Grid of status thumbnails. On API R and newer the list must hold DocumentFile entries, and below it
 * File entries, to match the cast in loadStatus.
 */
public class StatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<Object> files;
    private final Activity activity;
    /**
     * One params object, computed once in the constructor, is shared by every card.
     */
    private final LinearLayout.LayoutParams thumbnailParams;

    public StatusAdapter(Activity activity, ArrayList<Object> files) {
        this.activity = activity;
        this.files = files;

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // Roughly half the screen wide and under a third tall: a 1080 by 2340 pixel display gives
        // 532 by 698.
        thumbnailParams = new LinearLayout.LayoutParams((int) (width / 2.03), (int) (height / 3.35));
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public long getItemId(int i) {
        // Returns the default id, so no stable ids are produced here.
        return super.getItemId(i);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            StatusViewHolder statusViewHolder = (StatusViewHolder) holder;

            statusViewHolder.cardView.setLayoutParams(thumbnailParams);

            // The file is resolved off the main thread; the thumbnail is then shown on it
            Runnable loadStatus = () -> loadStatus(position, statusViewHolder, holder);

            // A new thread starts on every bind, including repeated binds of the same position
            // while scrolling.
            new Thread(loadStatus).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadStatus(int position, StatusViewHolder statusViewHolder, RecyclerView.ViewHolder holder) {
        String fileName;
        Uri fileUri;
        // The branch must match how the list was filled, or the cast throws ClassCastException on
        // the worker thread, where the try in onBindViewHolder does not reach.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DocumentFile file = ((DocumentFile) files.get(position));
            fileName = file.getName();
            fileUri = file.getUri();
        } else {
            File file = (File) files.get(position);
            fileName = file.getName();
            fileUri = ZipExtractor.getFileUri(file);
        }

        // Entries without a name get no thumbnail and no click handler. A holder rebound to
        // another position meanwhile is left to that position's own load.
        if (fileName != null) {
            activity.runOnUiThread(() -> {
                // The layout position is compared on the UI thread after loading finished; if the
                // holder was rebound elsewhere meanwhile, this result is dropped.
                if (holder.getLayoutPosition() == position) showThumbnail(fileName, statusViewHolder, fileUri, holder);
            });
        }
    }

    private void showThumbnail(String fileName, StatusViewHolder statusViewHolder, Uri fileUri, RecyclerView.ViewHolder holder) {
        // Only names ending exactly in ".mp4", case-sensitive, show the play icon.
        statusViewHolder.playButtonView.setVisibility(fileName.endsWith(".mp4") ? View.VISIBLE : View.GONE);
        Glide.with(activity).load(fileUri).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(statusViewHolder.imageView);
        holder.itemView.setOnClickListener(v -> openPlayStatus(fileUri, v));
    }

    private void openPlayStatus(Uri uri, View v) {
        Intent intent = new Intent(activity, PlayStatusActivity.class);
        intent.setData(uri);
        // Every status opened from this grid sets this boolean extra to true.
        intent.putExtra("is_from_whatsapp", true);
        activity.startActivity(intent);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, final int i) {
        View view = LayoutInflater.from(activity).inflate(R.layout.card_row, viewGroup, false);
        return new StatusViewHolder(view);
    }

    public static class StatusViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView imageView;
        ImageView playButtonView;

        StatusViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.mainCard);
            imageView = itemView.findViewById(R.id.mainImageView);
            playButtonView = itemView.findViewById(R.id.playButtonImage);

        }
    }
}
