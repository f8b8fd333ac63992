/*
 * Builds one page of a step-by-step help screen in code, choosing its content from an integer
 * index that newInstance stores in the fragment arguments. onCreateView inflates a layout and
 * appends views to its inner LinearLayout. Index 0 gets two lines of text around a tappable black
 * card with a play icon that opens a video, then an illustration. Index 1 gets one line and an
 * illustration, indexes 2 and 3 get one line only, and any other index shows an error line. Pixel
 * sizes come from dpToPx, which needs the fragment attached to an activity.
 */
package app.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.elrivik.kada.R;

public class HelpDetailFragment extends Fragment {
    public static HelpDetailFragment newInstance(int index) {
        HelpDetailFragment fragment = new HelpDetailFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // With no parent container the fragment supplies no view, so nothing is built.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.help_detail_fragment, container, false);
        // Black is used for all text here and also fills the video card in case 0.
        int textColor = requireActivity().getResources().getColor(android.R.color.black);
        LinearLayout root = view.findViewById(R.id.layout);

        TextView text1 = new TextView(requireActivity());
        text1.setTextColor(textColor);
        text1.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));

        TextView text2 = new TextView(requireActivity());
        text2.setTextColor(textColor);
        text2.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));

        // pseudo holds only the play icon inside the video card. image holds the step
        // illustration, which is added after the switch for cases 0 and 1 only.
        AppCompatImageView image = new AppCompatImageView(requireActivity());
        AppCompatImageView pseudo = new AppCompatImageView(requireActivity());
        image.setPadding(0, dpToPx(16), 0, dpToPx(16));

        switch (getIndex()) {
            case 0:
                text1.setText(requireActivity().getResources().getString(R.string.help_step_1_line_1));
                text2.setText(requireActivity().getResources().getString(R.string.help_step_1_line_2));
                image.setImageResource(R.drawable.how_to);
                pseudo.setImageResource(R.drawable.ic_yt_play);
                root.addView(text1);
                LinearLayout pseudoLinearLayout = new LinearLayout(requireActivity());
                CardView card = new CardView(requireActivity());
                // The whole card, not just the icon, is the tap target.
                card.setOnClickListener(this::openVideo);
                // The card spans the full width and is 150dp tall. Its inner layout fills it and
                // centres the icon.
                card.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(150)));
                card.setRadius(16);
                card.setCardBackgroundColor(textColor);
                LinearLayout pseudoInternalLayout = new LinearLayout(requireActivity());
                pseudoInternalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                pseudoInternalLayout.setGravity(Gravity.CENTER);
                pseudoInternalLayout.addView(pseudo);
                card.addView(pseudoInternalLayout);
                pseudoLinearLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
                pseudoLinearLayout.addView(card);
                root.addView(pseudoLinearLayout);
                root.addView(text2);
                break;
            case 1:
                text1.setText(requireActivity().getResources().getString(R.string.help_step_2_line_1));
                image.setImageResource(R.drawable.sticker_disappear);
                root.addView(text1);
                break;
            // These cases return early, so the illustration view, which has no image set for them,
            // is never added.
            case 2:
                text1.setText(requireActivity().getResources().getString(R.string.help_step_3_line_1));
                root.addView(text1);
                return view;
            case 3:
                text1.setText(requireActivity().getResources().getString(R.string.help_step_4_line_1));
                root.addView(text1);
                return view;
            default:
                text1.setText("Something went wrong");
                root.addView(text1);
                return view;
        }

        // Only cases 0 and 1 reach this line, because they break instead of returning. The
        // illustration therefore sits below the text, and in case 0 below the card and the second
        // line too.
        root.addView(image);

        return view;
    }

    /**
     * Sends an ACTION_VIEW intent for a fixed web address, leaving the system to pick the app that
     * opens it.
     */
    private void openVideo(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/23XB2FMVXrM"));
        startActivity(intent);
    }

    /**
     * Converts density-independent pixels to pixels using the activity's display metrics, and the
     * cast drops any fraction. At density 2.0, 16dp gives 32; at density 1.5, 8dp gives 12.
     */
    int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, requireActivity().getResources().getDisplayMetrics());
    }

    /**
     * Falls back to 0, the first step, when the arguments hold no index.
     */
    public int getIndex() {
        Bundle bundle = getArguments();
        return bundle.getInt("index", 0);
    }
}
