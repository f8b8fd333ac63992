// Stand-in for jackandphantom's RoundedImage (com.jackandphantom.circularimageview; no registry
// serves it): an AppCompat image view clipped to an oval (a circle when square).
package com.jackandphantom.circularimageview;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImage extends AppCompatImageView {

    public RoundedImage(Context context) {
        super(context);
        clipToOval();
    }

    public RoundedImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        clipToOval();
    }

    private void clipToOval() {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }
}
