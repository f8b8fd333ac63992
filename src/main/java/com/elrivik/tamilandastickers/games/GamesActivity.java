/*
 * Shows a two-column grid of Banner entries handed in by the launching Intent. The "title" extra
 * becomes the action bar title, and the "games_list" extra is read as a serialized Banner array
 * and given to a BannerAdapter.
 */
package com.elrivik.tamilandastickers.games;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.banner.BannerAdapter;

import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.model.Banner;

import java.util.Objects;

public class GamesActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    Banner[] banners;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        String title = getIntent().getStringExtra("title");
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
        // The extra has to have been stored as a Banner[], or this cast throws ClassCastException.
        // A missing extra yields null, which is passed on to the adapter.
        banners = (Banner[]) getIntent().getSerializableExtra("games_list");
        recyclerView.setAdapter(new BannerAdapter(banners));

    }
}
