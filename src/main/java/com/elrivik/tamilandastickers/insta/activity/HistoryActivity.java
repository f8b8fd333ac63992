/*
 * Builds the history grid once, in onCreate. collect walks the InstaSaver folder under the public
 * Downloads directory. The found files are sorted by last-modified time and wrapped as FilesModel
 * entries, each flagged as video by an .mp4 name. HistoryAdapter loads each entry with Glide and
 * shows a play icon on videos. An empty-state text appears when nothing was found.
 */
package com.elrivik.tamilandastickers.insta.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.model.FilesModel;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * History screen: a grid of everything saved under Download/InstaSaver (the .users avatars
 * aside), newest first; a tap opens PreviewActivity on the whole list at that file.
 */
public final class HistoryActivity extends AppCompatActivity {

    public HistoryActivity() {
        // The view cache created here is not kept.
        new LinkedHashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        showHistory();
    }

    private void showHistory() {
        List<File> saved = new ArrayList<>();
        File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "InstaSaver");
        collect(root, saved, true);
        // Compares b against a, so the order is descending: a file modified at 2000 ms comes
        // before one modified at 1000 ms.
        saved.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        ArrayList<FilesModel> files = new ArrayList<>();
        for (File file : saved) {
            // Video detection goes by file name only and is case-sensitive, so "clip.MP4" is
            // treated as an image.
            files.add(new FilesModel(Uri.fromFile(file), file.getName().endsWith(".mp4")));
        }
        RecyclerView list = findViewById(R.id.historyList);
        list.setLayoutManager(new GridLayoutManager(this, 3));
        list.setAdapter(new HistoryAdapter(files));
        // With no InstaSaver folder, collect adds nothing, the grid is empty and only the
        // empty-state text shows.
        findViewById(R.id.tvNoHistory).setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Adds the visible files of dir and, one level down, of its visible folders. */
    private static void collect(File dir, List<File> out, boolean descend) {
        // listFiles returns null when dir is missing, is not a directory, or cannot be read; that
        // case counts as empty.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Hidden entries are skipped, whether files or folders, which is how the .users folder
            // is left out.
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isFile()) {
                out.add(child);
            } else if (descend) {
                collect(child, out, false);
            }
        }
    }

    private final class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<FilesModel> files;

        HistoryAdapter(ArrayList<FilesModel> files) {
            this.files = files;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(HistoryActivity.this).inflate(R.layout.item_history_file, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FilesModel file = files.get(position);
            Glide.with(HistoryActivity.this).load(file.getUri()).into((ImageView) holder.itemView.findViewById(R.id.imgViewFile));
            holder.itemView.findViewById(R.id.imgViewPlay).setVisibility(file.isVideo() ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(view -> {
                Intent intent = new Intent(HistoryActivity.this, PreviewActivity.class);
                // Every tap sends the full list, so the preview can move through all files
                // starting from the tapped one.
                intent.putParcelableArrayListExtra("preview_obj", files);
                // The position is read when the click happens, not when the row was bound, so it
                // reflects where the holder is now.
                intent.putExtra("preview_pos", holder.getAdapterPosition());
                intent.putExtra("is_from_whatsapp", false);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
    }
}
