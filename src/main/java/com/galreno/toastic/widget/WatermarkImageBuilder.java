package com.galreno.toastic.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.FileOutputStream;

/** Copies of images with the app's name in the bottom right corner, for sharing. */
public final class WatermarkImageBuilder {

	private static final String MARK = "MorningDJ";

	private WatermarkImageBuilder() {
	}

	/**
	 * Writes the marked copy beside the image, as <path up to its last '.'>mark.png, and returns
	 * its path; the image's own path when it can't be read or written.
	 */
	public static String createWatermarkedImage(String imagePath) {
		Bitmap source = BitmapFactory.decodeFile(imagePath);
		if (source == null) {
			return imagePath;
		}
		Bitmap marked = source.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(marked);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
		paint.setTextSize(Math.max(12, marked.getWidth() / 16f));
		paint.setTextAlign(Paint.Align.RIGHT);
		float margin = paint.getTextSize() / 2;
		canvas.drawText(MARK, marked.getWidth() - margin, marked.getHeight() - margin, paint);
		String markedPath = imagePath.substring(0, imagePath.lastIndexOf('.')) + "mark.png";
		try {
			FileOutputStream out = new FileOutputStream(markedPath);
			marked.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return markedPath;
		} catch (Exception e) {
			LogUtil.error("WatermarkImageBuilder", e.toString());
			return imagePath;
		}
	}
}
