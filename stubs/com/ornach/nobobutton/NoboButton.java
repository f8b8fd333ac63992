// Stand-in for NoboButton (com.ornach.nobobutton; no registry serves it): a plain AppCompat button
// (android:text, android:background, drawables from XML); the app only uses View members on it.
package com.ornach.nobobutton;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class NoboButton extends AppCompatButton {

    public NoboButton(Context context) {
        super(context);
    }

    public NoboButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
