package com.galreno.toastic.widget;

/** The rounded displayer under the name the alarm and people lists use. */
public class RoundedBitmapDisplayer extends RoundedBorderDisplayer {

	public RoundedBitmapDisplayer(float radius, float border, int color) {
		super(radius, border, color);
	}
}
