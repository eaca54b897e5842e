/*
 * Gives a view a looping two-frame background animation built from the drawables jy_shake_1 and
 * jy_shake_2. Every constructor builds it, so the animation is present however the view is
 * created.
 */
package com.dalvavex.sdk.live.widget.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class ShakeView extends View {
    public ShakeView(Context context) {
        super(context);
        initBackground(context);
    }

    public ShakeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground(context);
    }

    public ShakeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBackground(context);
    }

    public ShakeView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initBackground(context);
    }

    private void initBackground(Context context) {
        AnimationDrawable frameAnimation = new AnimationDrawable();
        frameAnimation.setOneShot(false);
        for (int i = 1; i <= 2; i++) {
            // The resource is looked up by name at runtime, so a renamed drawable is not caught at
            // compile time; the id comes back 0 and getDrawable throws.
            int id = context.getResources().getIdentifier("jy_shake_" + i, "drawable", context.getPackageName());
            Drawable drawable = context.getResources().getDrawable(id);
            // Each of the two frames shows for 500 ms, and the animation loops, so a full cycle
            // takes one second.
            frameAnimation.addFrame(drawable, 500);
        }
        setBackground(frameAnimation);
    }
}
