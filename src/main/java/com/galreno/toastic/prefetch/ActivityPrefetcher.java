package com.galreno.toastic.prefetch;

import android.app.Activity;

import com.galreno.morningdj.R;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.media.SocialSync;
import com.galreno.toastic.widget.FileUtils;
import com.galreno.toastic.widget.LogUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * What the main screen fetches ahead when it opens: the signed-in user's follows and likes into
 * the local cache, the notification count, and the Top-50 feed the music search lists.
 */
public class ActivityPrefetcher {

	private final Activity activity;

	public ActivityPrefetcher(Activity activity) {
		this.activity = activity;
	}

	public void prefetch() {
		SocialSync.syncFollowing(activity);
		SocialSync.syncLikes(activity);
		SocialSync.listenNotifications();
		final String feedUrl = activity.getString(R.string.top50_feed_url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadTop50(feedUrl);
			}
		}).start();
	}

	/** Writes the feed to CONFIG_DIR_PATH/Top50.xml, through a part file so readers never see half. */
	static void downloadTop50(String feedUrl) {
		File part = new File(ToasticApplication.CONFIG_DIR_PATH + "Top50.xml.part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			FileUtils.writeFile(connection.getInputStream(), part);
			part.renameTo(new File(ToasticApplication.CONFIG_DIR_PATH + "Top50.xml"));
		} catch (Exception e) {
			LogUtil.error("ActivityPrefetcher", "Top50 feed: " + e);
		}
	}
}
