package ui;

import android.content.Context;

/** The app's progress HUD ({@link ProgressDialog}) under the name its callers use. */
public class ProgressHelper extends ProgressDialog {
    /**
     * Adds nothing of its own. Every behaviour comes from ProgressDialog.
     */
    public ProgressHelper(Context context) {
        super(context);
    }
}
