package com.galreno.toastic.general;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.galreno.morningdj.R;
import com.galreno.toastic.media.SocialSync;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;

import java.io.File;

/**
 * The app: sets up Parse (with its local datastore) against the server the settings name, the
 * image loader and the folders the media and the config files live in.
 */
public class ToasticApplication extends Application {

	public static final String LOGIN_PROVIDER = "facebook";

	/** Media live at ROOT_DIR_PATH + uniqueId + "/" + type + "/" + name. */
	public static String ROOT_DIR_PATH;
	/** Holds the downloaded config files, such as Top50.xml. */
	public static String CONFIG_DIR_PATH;

	public static String parseUserId;
	public static String parseSessionToken;
	public static String deviceId;

	private static ToasticApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ROOT_DIR_PATH = new File(getExternalFilesDir(null), "MorningDJ").getPath() + "/";
		CONFIG_DIR_PATH = ROOT_DIR_PATH + "config/";
		new File(CONFIG_DIR_PATH).mkdirs();
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		Parse.initialize(new Parse.Configuration.Builder(this).enableLocalDataStore()
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static Context getInstance() {
		return instance;
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Forgets what the last signed-in user's session counted. */
	public static void resetDataCaches() {
		SocialSync.notificationTotal = 0;
	}
}
