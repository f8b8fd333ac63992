package com.elrivik.tamilandastickers.utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The layout manager of the sticker pack list; StickersFragment sets its orientation and reads the
 * first visible row from it.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    /**
     * Adds nothing to LinearLayoutManager; it lays out vertically until StickersFragment changes
     * that.
     */
    public CustomLinearLayoutManager(Context context) {
        super(context);
    }
}
