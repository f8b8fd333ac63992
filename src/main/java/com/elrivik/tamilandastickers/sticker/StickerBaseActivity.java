/*
 * Builds the intent that asks WhatsApp to add a sticker pack and starts it from an activity.
 * BaseStickerFragment reuses createIntentToAddStickerPack for fragments. The result comes back to
 * onActivityResult under request code ADD_PACK.
 */
package com.elrivik.tamilandastickers.sticker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elrivik.tamilandastickers.StickerContentProvider;

/**
 * An activity that can hand a sticker pack to WhatsApp, which then reads the pack through
 * StickerContentProvider.
 */
public class StickerBaseActivity extends AppCompatActivity {
    public static final int ADD_PACK = 200;

    /**
     * Package-private and static so BaseStickerFragment in the same package can build the
     * identical intent without an activity instance.
     */
    static Intent createIntentToAddStickerPack(String identifier, String stickerPackName) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", identifier);
        // Tells WhatsApp which content provider authority to query for the pack's metadata and
        // files; the identifier must match a pack that provider serves.
        intent.putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY);
        intent.putExtra("sticker_pack_name", stickerPackName);
        return intent;
    }

    protected void addStickerPackToWhatsApp(String identifier, String stickerPackName) {
        Intent intent = createIntentToAddStickerPack(identifier, stickerPackName);
        try {
            // If no app handles the action, the catch below shows a toast instead of crashing.
            startActivityForResult(intent, ADD_PACK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "WhatsApp is not installed or is too old to add sticker packs.", Toast.LENGTH_LONG).show();
        }
    }
}
