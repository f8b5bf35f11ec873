/*
 * Adds one to a media object's shareCount and saves it in the background.
 */
package com.galreno.toastic.media;

import com.parse.ParseObject;

public class ShareTracker {
	public static void incrementShareCount(ParseObject media) {
		media.increment("shareCount");
		media.saveInBackground();
	}
}
