package com.galreno.toastic.widget;

import android.widget.RelativeLayout;

/** Sizes views as fractions of the screen, whose size the screens set first. */
public final class ScreenLayoutHelper {

	public static int screenWidth;
	public static int screenHeight;
	public static int density;

	private ScreenLayoutHelper() {
	}

	/**
	 * A box of widthFraction of the screen's width by heightFraction of its height, centred
	 * across and topFraction of the height from the top. With square 1 it is a square whose side
	 * is sideFraction of the box's shorter side.
	 */
	public static RelativeLayout.LayoutParams createLayoutParams(double widthFraction, double heightFraction,
			double sideFraction, double topFraction, int square) {
		int width = (int) (screenWidth * widthFraction);
		int height = (int) (screenHeight * heightFraction);
		if (square == 1) {
			width = height = (int) (Math.min(width, height) * sideFraction);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.topMargin = (int) (screenHeight * topFraction);
		return params;
	}
}
