/*
 * Draws a face-capture overlay only while the image view has no drawable: a dark mask outside a
 * centered circle, a caption cap at the top of the circle, and a circular progress bar split into
 * one arc per step. Callers set the step count with setMaxStep and move through steps with
 * setCurrentStepIndex, which resets progress to 0. They feed progress 0–100 through
 * setProgressWithAnimation. updatePass switches the bar's glow between blue and red.
 */
package com.dalvavex.sdk.live.widget.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.dalvavex.sdk.live.widget.R;

public class FaceFrameView extends AppCompatImageView {
    /**
     * 进度弧段之间的间隔角度
     */
    private final int cut = 5;
    /**
     * 进度条的背景色：灰色
     */
    private final int PROGRESSBAR_BG_COLOR = Color.parseColor("#c3c3c3");
    /**
     * 进度条的颜色:蓝色
     */
    private final int PROGRESSBAR_COLOR = Color.parseColor("#006cff");
    /*
    总步骤
     */
    private int maxStep = 1;

    /**
     * 分步动作，分步动作角度
     */
    private int stepAngle = 360;
    /**
     * 当前进行第几步,从0开始
     */
    private int currentStepIndex = 0;
    /**
     * Percent of the current step that is done, 0–100; onDraw scales it by stepAngle.
     */
    private int progress = 0;
    /**
     * Circle diameter in pixels, two thirds of the shorter side; it stays 0 until onSizeChanged
     * runs.
     */
    private int diameter;
    private boolean isPass = true;
    /**
     * 当前动作步骤题目
     */
    private String actionName;

    public FaceFrameView(Context context) {
        super(context);
    }

    public FaceFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            float startX = getWidth() / 2 - diameter / 2;
            float startY = getHeight() / 2 - diameter / 2;
            float endX = getWidth() / 2 + diameter / 2;
            float endY = getHeight() / 2 + diameter / 2;
            RectF oval = new RectF(startX, startY, endX, endY);
            paint.setColor(Color.parseColor("#B2000000"));
            paint.setStyle(Paint.Style.FILL);
            // With FILL and useCenter false, this fills the cap between the arc and its chord,
            // from -138° through -42° across the top of the circle, behind the caption.
            canvas.drawArc(oval, -138, 96, false, paint);
            if (!TextUtils.isEmpty(actionName)) {
                paint.setColor(Color.WHITE);
                paint.setTextSize(diameter / 15);
                paint.setTextAlign(Paint.Align.CENTER);
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                float baseline = ((fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom);
                // Centers the text vertically at diameter/11 below the circle's top; for example,
                // diameter 480 gives text size 32 centered about 43 px down.
                float y = getHeight() / 2 - diameter / 2 + diameter / 11 + baseline;
                canvas.drawText(actionName, getWidth() / 2, y, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(diameter * 2);
            paint.setColor(getResources().getColor(R.color.jy_black));
            // A stroke 2×diameter wide on radius 1.5×diameter−1 spans radii from diameter/2−1 out
            // to 2.5×diameter−1, darkening everything outside the circle.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, diameter + diameter / 2 - 1, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(diameter / 4);
            paint.setColor(getResources().getColor(R.color.jy_black));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setColor(PROGRESSBAR_BG_COLOR);
            paint.setStrokeWidth(10);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The shadow gives the grey track and the arcs a blue glow while passing and a red
            // glow otherwise.
            paint.setShadowLayer(20, 0, 0, isPass ? PROGRESSBAR_COLOR : Color.RED);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, diameter / 2, paint);
            paint.setColor(PROGRESSBAR_COLOR);
            if (currentStepIndex > 0) {
                for (int i = 0; i < currentStepIndex; i++) {
                    // Arcs start at 90° (the bottom) and run clockwise. With maxStep 3, stepAngle
                    // is 120, so finished step 0 covers 90–205° and step 1 covers 210–325°.
                    canvas.drawArc(oval, 90 + i * stepAngle, stepAngle - cut, false, paint);
                }
            }
            // With stepAngle 120, progress 50 sweeps 60−5 = 55°. Progress 4 or less makes the
            // sweep 0 or negative, so it clamps to 0.
            canvas.drawArc(oval, 90 + currentStepIndex * stepAngle, Math.max(0, stepAngle * progress / 100 - cut), false, paint);
        }
    }


    // 获取ImageView的自定义尺寸
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // For example, a 720×960 view gives diameter 480.
        diameter = 2 * Math.min(w, h) / 3;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
        postInvalidate();
    }

    public void setMaxStep(int maxStep) {
        // Counts below 1 become 1. Integer division means 7 steps get 51° each, leaving 3° of the
        // circle unused. No redraw is requested here.
        this.maxStep = Math.max(maxStep, 1);
        stepAngle = 360 / this.maxStep;
    }


    public void setCurrentStepIndex(int currentStepIndex) {
        // Capped at the last step using the current maxStep, so call setMaxStep first.
        this.currentStepIndex = Math.min(maxStep - 1, currentStepIndex);
        progress = 0;
        postInvalidate();
    }

    public void setProgressWithAnimation(int progress) {
        // Skips animating when already at the target. Otherwise the value moves linearly from the
        // current progress over 350 ms, and every step redraws through setProgress.
        if (this.progress == progress) return;
        // ObjectAnimator finds the public getProgress (the start value) and setProgress by name
        // through reflection, so renaming or removing them breaks the animation.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "progress", progress);
        objectAnimator.setDuration(350);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.start();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void updatePass(boolean isPass) {
        this.isPass = isPass;
        postInvalidate();
    }
}
