/*
 * Wraps a TooltipBuilder's content in a padded, rounded frame, measures it and drops it from the
 * anchor in a PopupWindow, offset by the builder's alignment. show dismisses any tooltip it still
 * holds first, so one instance shows one tooltip at a time; tapping the frame also dismisses it.
 */
package tooltip;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * Shows a TooltipBuilder's content in a PopupWindow next to an anchor view: below it when there is
 * room, otherwise above it. Tapping outside dismisses it.
 */
public class TooltipPopup {
    private final Activity activity;
    private PopupWindow popupWindow;

    public TooltipPopup(Activity activity) {
        this.activity = activity;
    }

    public void show(TooltipBuilder builder, View anchor) {
        dismiss();
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);

        FrameLayout container = new FrameLayout(activity);
        GradientDrawable background = new GradientDrawable();
        background.setColor(builder.backgroundColor);
        background.setCornerRadius(4 * density);
        container.setBackground(background);
        container.setPadding(padding * 2, padding, padding * 2, padding);
        // addView throws when the view already has a parent, as happens when the same builder is
        // shown again, so the content is detached first.
        if (builder.contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) builder.contentView.getParent()).removeView(builder.contentView);
        }
        container.addView(builder.contentView);
        container.setOnClickListener(v -> dismiss());

        // The frame is measured without limits to get its natural width, which the alignment
        // offsets need before the popup exists.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        container.measure(unspecified, unspecified);
        int width = container.getMeasuredWidth();

        int xOffset;
        // Example with a 200 px anchor and a 120 px tooltip: END gives 80 so the right edges meet,
        // and CENTER gives 40; a tooltip wider than the anchor gets a negative offset.
        switch (builder.alignment) {
            case START:
                xOffset = 0;
                break;
            case END:
                xOffset = anchor.getWidth() - width;
                break;
            case CENTER:
            default:
                xOffset = (anchor.getWidth() - width) / 2;
                break;
        }

        popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setClippingEnabled(true);
        popupWindow.showAsDropDown(anchor, xOffset, 0, Gravity.START);

        if (builder.animation != TooltipBuilder.Animation.NONE) {
            float shift = 16 * density * (builder.animation == TooltipBuilder.Animation.FROM_TOP ? -1 : 1);
            container.setAlpha(0f);
            container.setTranslationY(shift);
            container.animate().alpha(1f).translationY(0f).setDuration(250).start();
        }
    }

    public void dismiss() {
        if (popupWindow != null) {
            // The reference is cleared even when nothing was dismissed, so a later show starts
            // fresh.
            if (popupWindow.isShowing() && !activity.isFinishing()) {
                popupWindow.dismiss();
            }
            popupWindow = null;
        }
    }
}
