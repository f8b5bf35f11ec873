// Stand-in for the SeekArc widget (outside code that no registry serves), written from the
// app's calls: a circular seek bar whose progress runs once round the dial.
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekArc extends View {

    /** onProgressChanged on each move by the user, and when a touch starts and ends. */
    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    /** Steps once round: twelve hours of twelve five-minute steps. */
    private int max = 144;
    private int progress;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(Color.rgb(0x2A, 0xA7, 0xE8));
        setArcWidth(4);
        setProgressWidth(4);
    }

    public void setArcWidth(int width) {
        arcPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setProgressWidth(int width) {
        progressPaint.setStrokeWidth(width);
        invalidate();
    }

    /** Moves the arc only: the listener hears the user's moves. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(max - 1, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    private RectF arcBounds() {
        float inset = Math.max(arcPaint.getStrokeWidth(), progressPaint.getStrokeWidth());
        float side = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
        return new RectF(left, top, left + side, top + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF bounds = arcBounds();
        canvas.drawArc(bounds, -90, 360, false, arcPaint);
        canvas.drawArc(bounds, -90, 360f * progress / max, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (listener != null) listener.onStartTrackingTouch(this);
            moveTo(event.getX(), event.getY());
            return true;
        case MotionEvent.ACTION_MOVE:
            moveTo(event.getX(), event.getY());
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (listener != null) listener.onStopTrackingTouch(this);
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** The angle clockwise from the top of the dial picks the step. */
    private void moveTo(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        if (angle < 0) angle += 360;
        setProgress((int) (angle / 360 * max));
        if (listener != null) listener.onProgressChanged(this, progress, true);
    }
}
