/*
 * Draws a recording progress bar whose full width stands for MAX_MILLIS, with a white mark at
 * MIN_MILLIS and one ending at each pause point. Elapsed time is recordedMillis plus the time
 * since the last START. While in START, onDraw keeps reposting itself so the bar grows every
 * frame.
 */
package com.galreno.toastic.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The recording's bar: it fills over the 30 s a clip may last while recording, stops while
 * paused, and marks each pause; the 3 s minimum is marked too.
 */
public class ProgressView extends View {

	public enum ProgressState {
		START, PAUSE
	}

	public static final int MAX_MILLIS = 30000;
	public static final int MIN_MILLIS = 3000;

	private final Paint barPaint = new Paint();
	private final Paint markPaint = new Paint();
	private final List<Integer> pausePoints = new ArrayList<Integer>();
	private ProgressState state = ProgressState.PAUSE;
	private long recordedMillis;
	private long startedAt;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		barPaint.setColor(Color.rgb(0x2A, 0xA7, 0xE8));
		markPaint.setColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
	}

	public void setCurrentState(ProgressState state) {
		// Ignoring a repeated state stops a second START from resetting startedAt and dropping the
		// time since the first.
		if (state == this.state) {
			return;
		}
		if (state == ProgressState.START) {
			startedAt = SystemClock.uptimeMillis();
		} else {
			// recorded() still sees START here, so the running time is folded in before the state
			// changes.
			recordedMillis = recorded();
		}
		this.state = state;
		invalidate();
	}

	public void addPausePoint(int millis) {
		pausePoints.add(millis);
		invalidate();
	}

	private long recorded() {
		long now = recordedMillis + (state == ProgressState.START ? SystemClock.uptimeMillis() - startedAt : 0);
		return Math.min(now, MAX_MILLIS);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With a 600 px wide view, each millisecond is 0.02 px and the 3 s mark sits at 60 px.
		float perMilli = getWidth() / (float) MAX_MILLIS;
		canvas.drawRect(0, 0, recorded() * perMilli, getHeight(), barPaint);
		float mark = Math.max(2, getHeight() / 4f);
		canvas.drawRect(MIN_MILLIS * perMilli, 0, MIN_MILLIS * perMilli + mark, getHeight(), markPaint);
		for (int point : pausePoints) {
			canvas.drawRect(point * perMilli - mark, 0, point * perMilli, getHeight(), markPaint);
		}
		if (state == ProgressState.START) {
			postInvalidateOnAnimation();
		}
	}
}
