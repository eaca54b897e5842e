/*
 * Sets a frame layout's height from the width it is offered. It takes 4:3 height-to-width in
 * portrait and 3:4 in landscape, then passes that height as an exact spec to FrameLayout's own
 * measuring.
 */
package com.dalvavex.sdk.live.widget.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RatioFrameLayout extends FrameLayout {
    public RatioFrameLayout(Context context) {
        super(context);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //重新定义宽高的mode和size
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, width 720 gives 960 in portrait, and width 1280 gives 960 in landscape;
        // integer division truncates. The width's mode is ignored, so an UNSPECIFIED spec of size
        // 0 yields height 0.
        int height = 4 * width / 3;
        // Orientation comes from the resource configuration, not from this view's own width and
        // height.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = 3 * width / 4;
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
