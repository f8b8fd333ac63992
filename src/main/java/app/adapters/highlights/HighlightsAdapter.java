/*
 * Lists the users of the stories tray, each with a circle-cropped picture, user name and real
 * name; a tap reports the row's UserModel to the UserClickListener. The adapter owns its list,
 * which starts empty, and setItems replaces its content and redraws every row.
 */
package app.adapters.highlights;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.model.UserModel;

import java.util.ArrayList;

import callbacks.UserClickListener;

/** The stories tray: one row per user with a story; a tap opens that user's stories. */
public class HighlightsAdapter extends RecyclerView.Adapter<HighlightsAdapter.UserViewHolder> {
    private final Context context;
    private final UserClickListener listener;
    /**
     * Owned by the adapter and empty at first, so nothing shows until setItems is called.
     */
    private final ArrayList<UserModel> items = new ArrayList<>();

    public HighlightsAdapter(Context context, UserClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Copies the users into the owned list, so later changes to the caller's list do not reach the
     * adapter; notifyDataSetChanged redraws all rows since any of them may differ. A null argument
     * throws at addAll.
     */
    public void setItems(ArrayList<UserModel> users) {
        items.clear();
        items.addAll(users);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(context).inflate(R.layout.item_story_user, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        UserModel user = items.get(position);
        // circleCrop makes Glide draw the picture as a circle, whatever its source shape.
        Glide.with(context).load(user.getImage()).circleCrop().into(holder.image);
        holder.userName.setText(user.getUserName());
        holder.realName.setText(user.getRealName());
        // Each bind installs a listener for the user bound now, so a recycled row reports its new
        // user.
        holder.itemView.setOnClickListener(v -> listener.onStoriesCLick(user));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class UserViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView userName;
        final TextView realName;

        UserViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.storyUserImage);
            userName = view.findViewById(R.id.storyUserName);
            realName = view.findViewById(R.id.storyUserRealName);
        }
    }
}
