/*
 * Lets a fragment ask WhatsApp to add a sticker pack. It uses the same intent as
 * StickerBaseActivity and starts it for a result with request code ADD_PACK, so WhatsApp's answer
 * arrives in this fragment's onActivityResult.
 */
package com.elrivik.tamilandastickers.sticker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * A fragment that can hand a sticker pack to WhatsApp (cf. StickerBaseActivity for activities).
 */
public class BaseStickerFragment extends Fragment {
    public static final int ADD_PACK = 200;

    public void addStickerPackToWhatsApp(Context context, String identifier, String stickerPackName) {
        Intent intent = StickerBaseActivity.createIntentToAddStickerPack(identifier, stickerPackName);
        try {
            // Throws ActivityNotFoundException when no installed app handles the WhatsApp action;
            // a long toast is shown instead of letting the app crash.
            startActivityForResult(intent, ADD_PACK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "WhatsApp is not installed or is too old to add sticker packs.", Toast.LENGTH_LONG).show();
        }
    }
}
