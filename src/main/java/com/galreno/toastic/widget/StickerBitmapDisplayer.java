package com.galreno.toastic.widget;

/** The rounded displayer under the name the post cells use for stickers. */
public class StickerBitmapDisplayer extends RoundedBorderDisplayer {

	public StickerBitmapDisplayer(float radius, float border, int color) {
		super(radius, border, color);
	}
}
