/*
 * Wraps each bitmap the image loader delivers in a drawable that fills a rounded rectangle through
 * a bitmap shader and, when the border width is positive, strokes a coloured outline along the
 * same curve. The radius, width and colour are fixed at construction and read by every drawable
 * this displayer makes, so all its images share one look.
 */
package com.galreno.toastic.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows a loaded image with rounded corners (a radius of half the side or more makes it round)
 * and a border of the given width and colour.
 */
public class RoundedBorderDisplayer implements BitmapDisplayer {

	private final float radius;
	private final float border;
	private final int color;

	public RoundedBorderDisplayer(float radius, float border, int color) {
		this.radius = radius;
		this.border = border;
		this.color = color;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		imageAware.setImageDrawable(new RoundedDrawable(bitmap));
	}

	private class RoundedDrawable extends Drawable {
		private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Bitmap bitmap;

		RoundedDrawable(Bitmap bitmap) {
			this.bitmap = bitmap;
			imagePaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(border);
			borderPaint.setColor(color);
		}

		@Override
		public void draw(Canvas canvas) {
			RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			// The radius is capped at half the shorter side: a 100 by 60 bitmap asked for radius
			// 50 gets 30, which rounds the short ends fully.
			float r = Math.min(radius, Math.min(rect.width(), rect.height()) / 2);
			canvas.drawRoundRect(rect, r, r, imagePaint);
			if (border > 0) {
				// A stroke straddles its path, so insetting by half its width keeps the whole
				// border inside the bitmap; a width of 4 turns 0,0 to 100,60 into 2,2 to 98,58.
				rect.inset(border / 2, border / 2);
				canvas.drawRoundRect(rect, r, r, borderPaint);
			}
		}

		@Override
		public int getIntrinsicWidth() {
			return bitmap.getWidth();
		}

		@Override
		public int getIntrinsicHeight() {
			return bitmap.getHeight();
		}

		@Override
		public void setAlpha(int alpha) {
			// Alpha and colour filters reach only the image paint, so the border keeps its own
			// colour and opacity.
			imagePaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			imagePaint.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
