/*
 * Runs the intro screen: swipeable pages with a dot indicator, a login button that hands Facebook
 * sign-in to FacebookLoginHelper, and an automatic jump onward when a Parse user linked to
 * Facebook already exists. onActivityResult must forward Facebook's result to ParseFacebookUtils
 * so the login started by the helper can complete. The screen also logs the Base64 form of the SHA
 * digest of each signing certificate.
 */
package com.galreno.toastic.init;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.galreno.morningdj.R;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.intro.CirclePageIndicator;
import com.galreno.toastic.intro.IntroPagerAdapter;
import com.galreno.toastic.widget.LogUtil;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ActivityIntro extends Activity {
	private boolean loggedIn = false;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this call, the Facebook login launched from this activity never reaches the
		// helper's LogInCallback.
		ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.layout_intro);

		ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
		IntroPagerAdapter adapter = new IntroPagerAdapter(this);
		viewpager.setAdapter(adapter);

		viewpager.setCurrentItem(1);

		CirclePageIndicator cri = (CirclePageIndicator) findViewById(R.id.indicator);
		cri.setViewPager(viewpager);

		viewpager.setCurrentItem(0);
		
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Each certificate is digested separately and logged at error level. With
			// Base64.DEFAULT, the logged text ends in a newline.
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				LogUtil.error("MY KEY HASH:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
				}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// loggedIn holds network availability, not login state. It is re-read on every tap, so the
		// tap uses the current value.
		loggedIn = ToasticApplication.isNetworkAvailable(ActivityIntro.this);
		Button loginLouout = (Button) findViewById(R.id.intro_loginlogout);
		loginLouout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Login starts only if the network is up and the provider is "facebook"; otherwise a
				// network error toast is shown.
				loggedIn = ToasticApplication.isNetworkAvailable(ActivityIntro.this);
				if(loggedIn && ToasticApplication.LOGIN_PROVIDER.equals("facebook")){
					// The helper's constructor first runs its own linked-user check, so with a
					// linked user it navigates away before login starts.
					FacebookLoginHelper facebookLogin = new FacebookLoginHelper(ActivityIntro.this);
					facebookLogin.startFacebookLogin();
				} else {
					Toast.makeText(ActivityIntro.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
			
		// The helper is created only for its constructor side effect: it fetches user info, opens
		// ActivityMain and finishes this activity.
		ParseUser currentUser = ParseUser.getCurrentUser();
		if (currentUser != null && ParseFacebookUtils.isLinked(currentUser)) {
			new FacebookLoginHelper(ActivityIntro.this);
        }
		
	}

}
