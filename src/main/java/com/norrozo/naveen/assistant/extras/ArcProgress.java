/*
 * Draws a 270-degree gauge from two paints that are set up once in the constructor. Each setter
 * stores its value and calls invalidate, so the next onDraw repaints the track, the filled sweep
 * and both texts from the current fields.
 */
package com.norrozo.naveen.assistant.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norrozo.naveen.assistant.R;

/**
 * An arc gauge open at the bottom: the arc fills with the progress (0-100), the percentage stands
 * in the middle and the bottom text under it.
 */
public class ArcProgress extends View {

    /**
     * A 270-degree sweep leaves a 90-degree gap, centred on the bottom of the view.
     */
    private static final float ARC_ANGLE = 270f;

    private int progress;
    private String bottomText = "";
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(12 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(getResources().getColor(android.R.color.black));
    }

    public int getProgress() {
        return progress;
    }

    /** Called by ObjectAnimator through the "progress" property too. */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public String getBottomText() {
        return bottomText;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by the stroke width so that the thick rounded stroke stays inside the view instead
        // of being clipped at its edges.
        float inset = arcPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Canvas angles run clockwise from three o'clock, so the start is 90 + 45 = 135 degrees
        // (lower left) and the sweep ends at 135 + 270 = 405, which is 45 degrees (lower right).
        float start = 90f + (360f - ARC_ANGLE) / 2f;
        arcPaint.setColor(getResources().getColor(R.color.arcUnfinished));
        canvas.drawArc(bounds, start, ARC_ANGLE, false, arcPaint);
        arcPaint.setColor(getResources().getColor(R.color.arcFinished));
        // The filled sweep is in proportion to progress: at 50 it covers 270 * 50 / 100 = 135
        // degrees over the full track drawn just before it.
        canvas.drawArc(bounds, start, ARC_ANGLE * progress / 100f, false, arcPaint);

        // Text sizes follow the view's height, so the percentage is a fifth of the height and the
        // bottom text a twelfth.
        textPaint.setTextSize(getHeight() / 5f);
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f, textPaint);
        textPaint.setTextSize(getHeight() / 12f);
        canvas.drawText(bottomText, getWidth() / 2f, getHeight() - inset * 2, textPaint);
    }
}
