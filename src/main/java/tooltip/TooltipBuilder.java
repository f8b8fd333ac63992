package tooltip;

import android.graphics.Color;
import android.view.View;

/**
 * Describes a tooltip for TooltipPopup: its content view, background colour, horizontal alignment
 * to the anchor and the way it appears.
 */
public class TooltipBuilder {

    public enum Alignment {
        START, CENTER, END
    }

    public enum Animation {
        NONE, FROM_TOP, FROM_BOTTOM
    }

    View contentView;
    /**
     * Defaults are a black background, centred alignment and no animation.
     */
    int backgroundColor = Color.BLACK;
    Alignment alignment = Alignment.CENTER;
    Animation animation = Animation.NONE;

    public TooltipBuilder setContentView(View contentView) {
        this.contentView = contentView;
        return this;
    }

    public TooltipBuilder setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public TooltipBuilder setAlignment(Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    public TooltipBuilder setAnimation(Animation animation) {
        this.animation = animation;
        return this;
    }

    /**
     * Checks that a content view was given.
     */
    public TooltipBuilder build() {
        // build() hands back the same object. It exists to fail early, because TooltipPopup.show
        // reads contentView without a null check.
        if (contentView == null) {
            throw new IllegalStateException("a tooltip needs a content view");
        }
        return this;
    }
}
