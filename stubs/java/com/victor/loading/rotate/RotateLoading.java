/*
 * Stand-in for the RotateLoading view library (not served by any registry here): an arc that
 * turns while started and is hidden while stopped.
 */
package com.victor.loading.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RotateLoading extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArc = new RectF();
    private boolean mStarted;
    private float mAngle;

    public RotateLoading(Context context) {
        this(context, null);
    }

    public RotateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6);
        mPaint.setColor(0xFFFFFFFF);
        setVisibility(INVISIBLE);
    }

    public void setLoadingColor(int color) {
        mPaint.setColor(color);
    }

    public void start() {
        mStarted = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void stop() {
        mStarted = false;
        setVisibility(INVISIBLE);
    }

    public boolean isStart() {
        return mStarted;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mStarted) return;
        mArc.set(6, 6, getWidth() - 6, getHeight() - 6);
        canvas.drawArc(mArc, mAngle, 270, false, mPaint);
        mAngle = (mAngle + 10) % 360;
        postInvalidateDelayed(16);
    }
}
