/*
 * Draws everything in onDraw from two fields: a white arc covering progress out of mMaxProgress of
 * a full turn, with the progress number centred inside it. Each setter stores its value and calls
 * invalidate, so the change shows on the next frame.
 */
package com.solvevia.playerads.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc shows progress out of a maximum, with the progress number in its centre. It
 * counts down the seconds before a mid-roll.
 */
public class CircularProgressBar extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int mMaxProgress = 100;
    private int progress;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are in density-independent units: at density 2.0 the ring stroke is 6 px and the
        // text is 28 px.
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
    }

    public void setmMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the arc's path, so insetting the oval by half the stroke width
        // keeps the ring's outer edge inside the view.
        float inset = ringPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The arc starts at 12 o'clock (-90 degrees) and sweeps clockwise; the float math gives
        // 216 degrees for progress 3 out of a maximum of 5.
        canvas.drawArc(bounds, -90, 360f * progress / mMaxProgress, false, ringPaint);
        // ascent is negative and descent is positive, so subtracting half their sum lowers the
        // baseline until the glyphs sit centred in the ring.
        float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(progress), bounds.centerX(), baseline, textPaint);
    }
}
