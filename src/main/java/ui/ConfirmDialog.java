/*
 * Wraps an AlertDialog.Builder with chained setters that forward to it at once; show builds and
 * displays a new dialog on each call, so setters called afterwards do not change one already
 * shown.
 */
package ui;

import android.app.Dialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/** A yes/no dialog whose button listeners receive the dialog itself. */
public class ConfirmDialog {
    public interface OnButtonClickListener {
        void onClick(Dialog dialog);
    }

    private final AlertDialog.Builder builder;

    public ConfirmDialog(Context context) {
        this.builder = new AlertDialog.Builder(context);
    }

    public ConfirmDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ConfirmDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public ConfirmDialog setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public ConfirmDialog setPositiveButton(String text, OnButtonClickListener listener) {
        // The platform passes a DialogInterface; casting it to Dialog lets listeners work with the
        // dialog, which the button click also closes.
        builder.setPositiveButton(text, (dialog, which) -> listener.onClick((Dialog) dialog));
        return this;
    }

    public ConfirmDialog setNegativeButton(String text, OnButtonClickListener listener) {
        builder.setNegativeButton(text, (dialog, which) -> listener.onClick((Dialog) dialog));
        return this;
    }

    public Dialog show() {
        return builder.show();
    }
}
