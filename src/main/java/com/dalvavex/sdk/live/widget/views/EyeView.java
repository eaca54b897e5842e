/*
 * Gives a view a looping two-frame background animation made from the drawables jy_eyes_1 and
 * jy_eyes_2. Every constructor builds it, so the animation is present however the view is created.
 */
package com.dalvavex.sdk.live.widget.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class EyeView extends View {
    public EyeView(Context context) {
        super(context);
        initBackground(context);
    }

    public EyeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground(context);
    }

    public EyeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBackground(context);
    }

    public EyeView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initBackground(context);
    }

    private void initBackground(Context context) {
        AnimationDrawable frameAnimation = new AnimationDrawable();
        frameAnimation.setOneShot(false);
        for (int i = 1; i <= 2; i++) {
            // The resource is looked up by name at runtime, so renaming a drawable is not caught
            // at compile time; getIdentifier then returns 0 and getDrawable throws.
            int id = context.getResources().getIdentifier("jy_eyes_" + i, "drawable", context.getPackageName());
            Drawable drawable = context.getResources().getDrawable(id);
            // Each frame lasts 500 ms, so with setOneShot(false) the two frames alternate and the
            // cycle repeats every second.
            frameAnimation.addFrame(drawable, 500);
        }
        setBackground(frameAnimation);
    }
}
