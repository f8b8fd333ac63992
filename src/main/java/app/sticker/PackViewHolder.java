/*
 * Holds the views of one sticker pack row, looked up once by id so PackListAdapter can fill them
 * on each bind.
 */
package app.sticker;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivik.kada.R;

public class PackViewHolder extends RecyclerView.ViewHolder {
    /**
     * The whole row, which the adapter uses as the tap target for opening pack details.
     */
    final View rootView;
    final TextView publisherView;
    final TextView fileSizeView;
    final TextView titleView;
    final LinearLayout addButtonContainer;
    /**
     * Public unlike the other fields, so code outside this package can reach the preview row.
     */
    public final LinearLayout stickerImagesLayout;
    final ImageView animationIndicator;

    PackViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        titleView = itemView.findViewById(R.id.sticker_pack_title);
        publisherView = itemView.findViewById(R.id.sticker_pack_publisher);
        fileSizeView = itemView.findViewById(R.id.sticker_pack_filesize);
        // The adapter clears and refills this container with the add, added or lock icon on every
        // bind.
        addButtonContainer = itemView.findViewById(R.id.add_button_view);
        stickerImagesLayout = itemView.findViewById(R.id.sticker_packs_list_item_image_list);
        animationIndicator = itemView.findViewById(R.id.sticker_pack_animation_indicator);
    }
}
