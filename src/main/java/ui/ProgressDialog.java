package ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small progress HUD: a spinner with an optional message on a rounded white card. The other
 * progress dialogs of the app (LoadingDialog, MaterialProgressDialog, ProgressHelper, Loader) are
 * this same dialog under their callers' names.
 */
public class ProgressDialog extends Dialog {
    private final TextView messageView;
    private final GradientDrawable background = new GradientDrawable();
    private final float density;

    public ProgressDialog(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        background.setColor(Color.WHITE);
        layout.setBackground(background);
        layout.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setTextColor(Color.BLACK);
        messageView.setPadding(padding, 0, 0, 0);
        // The message stays hidden until setMessage gets non-empty text, so a bare show() displays
        // only the spinner.
        messageView.setVisibility(View.GONE);
        layout.addView(messageView);
        // requestWindowFeature must come before setContentView. Once content is set, the window
        // rejects feature requests with an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        Window window = getWindow();
        if (window != null) {
            // A transparent window lets the rounded white card show through without a square frame
            // behind it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /** Sets the text beside the spinner; an empty message hides it. */
    public ProgressDialog setMessage(String message) {
        messageView.setText(message);
        // Null and "" both hide the text view, so no empty gap is left beside the spinner.
        messageView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    /** Corner radius of the card, in dp. */
    public ProgressDialog setRadius(float radius) {
        // The radius is given in dp and converted here, e.g. 8 becomes 16px at density 2.
        background.setCornerRadius(radius * density);
        return this;
    }

    /** Same as {@link #setRadius(float)}. */
    public ProgressDialog setScale(float scale) {
        return setRadius(scale);
    }

    public void show(String message) {
        // The message is set before showing, so the first frame already has the right layout.
        setMessage(message);
        show();
    }

    public void showDialog() {
        show();
    }
}
