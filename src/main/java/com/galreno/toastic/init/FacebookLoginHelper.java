/*
 * Drives Facebook sign-in through Parse for a host activity, then moves that activity to
 * ActivityMain. The constructor checks for an already linked Parse user. startFacebookLogin shows
 * a progress dialog and calls ParseFacebookUtils.logIn. Returning users go straight to the main
 * activity. New users have their Parse profile and installation filled from the Graph "me"
 * request, and their profile picture is downloaded, saved as a local PNG and uploaded as the
 * sticker; only after that upload succeeds does the main activity open. Several callbacks share
 * progressDialog and dismiss it on their own paths.
 */
package com.galreno.toastic.init;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.galreno.morningdj.R;
import com.galreno.toastic.general.EventTracker;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.main.ActivityMain;
import com.galreno.toastic.widget.LogUtil;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.facebook.model.GraphUser;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

public class FacebookLoginHelper {
	private Activity activity;
	
	/**
	 * Sizes passed to the profile picture URL in loadProfileImage.
	 */
	private int imageWidth = 672;
	private int imageHeight = 585;
	/**
	 * Created only in startFacebookLogin; it stays null when only the constructor path runs.
	 */
	private Dialog progressDialog;
	/**
	 * The picture request in flight. A new request cancels it, and responses from any other
	 * request are ignored.
	 */
	private ImageRequest profileImageRequest;
	
    public FacebookLoginHelper(Activity activity) {
    	this.activity = activity;
    	checkExistingLogin();
    }

	/**
	 * With a linked user, this starts ActivityMain and finishes the host, so constructing the
	 * helper can end the current screen.
	 */
	private void checkExistingLogin() {
		ParseUser currentUser = ParseUser.getCurrentUser();
		if (currentUser != null && ParseFacebookUtils.isLinked(currentUser)) {
			LogUtil.info("FacebookLogin","init if in");
			// Type 1 only refreshes static fields. The request runs asynchronously and navigation
			// does not wait for it.
			fetchUserInfo(1);
			Intent intent = new Intent(activity, ActivityMain.class);
			activity.startActivity(intent);
			activity.finish();
        }
		LogUtil.info("FacebookLogin","init done");
	}

    public void startFacebookLogin() {
        
    	LogUtil.info("FacebookLogin","loginRequest in");
        progressDialog = ProgressDialog.show(activity, "", "Logging in...", true);
        // Only the email permission is requested; the address is read later from the Graph user.
        List<String> permissions = Arrays.asList("email");
        
        ParseFacebookUtils.logIn(permissions, activity, new LogInCallback() {
            @Override
            	public void done(ParseUser user, ParseException err) {
            	LogUtil.info("FacebookLogin","loginRequest() done");
            	
            	// A null user means login produced no user. The dialog is closed and the host
            	// screen stays open.
            	if (user == null) {
            		if (progressDialog != null && progressDialog.isShowing())
            	    	progressDialog.dismiss();
            		LogUtil.debugLog("debug", "Uh oh. The user cancelled the Facebook login.");
            	}
            	else if (user.isNew()) {
            		LogUtil.debugLog("debug", "User signed up and logged in through Facebook!");
            		
            		// For a new user the dialog stays open here and navigation waits for the
            		// sticker upload in onProfileImageLoaded.
            		fetchUserInfo(0);
            		
            	}
            	else {
            		LogUtil.debugLog("debug", "User logged in through Facebook!");
            		fetchUserInfo(1);
            		if(progressDialog.isShowing()){
            			progressDialog.dismiss();
            		}
            		Intent intent = new Intent(activity, ActivityMain.class);
    				activity.startActivity(intent);
    				activity.finish();
            	}
            }
        });
        
    }

	/**
	 * Logs out of Parse, then clears the Facebook token. If no session is active, one is opened
	 * from the cached token without login UI (false) just so it can be cleared. Clearing the
	 * active session afterwards makes later getActiveSession calls return null.
	 */
	private void confirmLogout() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setTitle(R.string.logout_facebook);
	    builder.setMessage(R.string.logout_message);
	    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });
	    builder.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            ParseUser.logOut();
	            Session session = Session.getActiveSession();
	            if (session != null) {
	                session.closeAndClearTokenInformation();
	            }
	            else {
	                session = Session.openActiveSession(activity, false, null);
	                if (session != null) {
	                    session.closeAndClearTokenInformation();
	                }
	            }
	            Session.setActiveSession(null);

	            dialog.dismiss();
	        }
	    });
	    builder.create().show();
	}

	/**
	 * Type 0 marks a new user whose profile fields are written; any other value only sets the two
	 * static fields.
	 */
	private void fetchUserInfo(int type) {
		LogUtil.info("FacebookLogin", "makeMeRequest in");
		final int facebookLoginType = type;
		Request request = Request.newMeRequest(ParseFacebookUtils.getSession(), new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				LogUtil.info("FacebookLogin", "makeMeRequest onCompleted in");
				
				if (user != null) {
					// parseUserId receives the Facebook display name, and parseSessionToken a
					// local path ROOT_DIR_PATH + uniqueId + "/sticker/mySticker.png".
					// saveStickerLocally later overwrites that path with the one it writes.
					ToasticApplication.parseUserId = user.getName();
					ToasticApplication.parseSessionToken = ToasticApplication.ROOT_DIR_PATH + ParseUser.getCurrentUser().getString("uniqueId") + "/sticker/mySticker.png"; 
					if(facebookLoginType == 0){
						ParseUser user_parse = ParseUser.getCurrentUser();
						// loadProfileImage and saveStickerLocally both read uniqueId from the
						// current user, so these puts must precede loadProfileImage(true).
						user_parse.put("uniqueId", user.getId());
						user_parse.put("userName", ToasticApplication.parseUserId);
						user_parse.put("loginType", "facebook");
						if (user.getProperty("email") != null) {
							user_parse.put("email",(String) user.getProperty("email"));
						}
						user_parse.put("describe", "");
			        	// saveEventually only queues the save; nothing here waits for it.
			        	user_parse.saveEventually();
			        	
			        	ParseInstallation installation = ParseInstallation.getCurrentInstallation();
						installation.put("androidId", ToasticApplication.deviceId);
						installation.saveEventually();

						loadProfileImage(true);
						
						EventTracker analytics = new EventTracker(activity);
						analytics.trackInstall();
					}
					
				} else if (response.getError() != null) {
					// Session errors and other errors show the same toast; only the log line
					// differs.
					if ((response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_RETRY) || (response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION)) {
						LogUtil.debugLog("debug", "The facebook session was invalidated.");
						 
						Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
					}
					else {
						LogUtil.debugLog("debug", "Some other error: " + response.getError().getErrorMessage());
						Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
					} 
				}
				// Runs on success and on error. For a new user it closes the dialog before the
				// picture arrives.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
		request.executeAsync();
		
	}
	
	/**
	 * Passing true accepts a cached redirect; onProfileImageLoaded retries with false when the
	 * response came that way.
	 */
	private void loadProfileImage(boolean allowCachedResponse) {
		ImageRequest request;
		try {
			ImageRequest.Builder requestBuilder = new ImageRequest.Builder(activity, ImageRequest.getProfilePictureUrl(ParseUser.getCurrentUser().getString("uniqueId"), imageHeight, imageWidth));
			request = requestBuilder.setAllowCachedRedirects(allowCachedResponse).setCallerTag(this).
			        setCallback(
			                new ImageRequest.Callback() {
			                    public void onCompleted(ImageResponse response) {
			                        FacebookLoginHelper.this.onProfileImageLoaded(response);
			                    }
			                })
			            .build();
			
			// The old request is cancelled before the field is replaced; otherwise its reference
			// would be lost and its result could still arrive.
			if (profileImageRequest != null) {
		        ImageDownloader.cancelRequest(profileImageRequest);
		    }
		    
		    profileImageRequest = request;
		    ImageDownloader.downloadAsync(request);
			
		} catch (URISyntaxException e1) {
			LogUtil.info("debug", "FacebookLogin:" + e1.toString());
		}
		 
	        
	}
	
	private void onProfileImageLoaded(ImageResponse response) {
	    // The identity check drops responses from cancelled or superseded requests.
	    if (response.getRequest() == profileImageRequest) {
	        profileImageRequest = null;
	        Bitmap responseImage = response.getBitmap();
	        Exception error = response.getError();
	        
            // On error the flow ends: no retry, and the host screen stays.
            if (error != null) {
            	if (progressDialog != null && progressDialog.isShowing()) {
        			progressDialog.dismiss();
        		}
                
                LogUtil.info("debug", "FacebookLogin:" + error.toString());
            }
            else if (response.isCachedRedirect()) {
                // The image came through a cached redirect; request it again without cached
                // redirects, and upload only what that request brings.
                loadProfileImage(false /* allowCachedResponse */);
            }
            else if (responseImage != null) {
            	if(responseImage != null){
            		ByteArrayOutputStream baos = new ByteArrayOutputStream();

            		// The same bitmap is encoded as PNG for upload and separately written to disk
            		// by saveStickerLocally. PNG is lossless, so the quality value 100 has no
            		// effect.
            		responseImage.compress(Bitmap.CompressFormat.PNG, 100, baos); 
            			saveStickerLocally(responseImage);
                		final ParseFile stickerFile = new ParseFile("stickerName.png", baos.toByteArray());
                		stickerFile.saveInBackground(new SaveCallback() {

	        				public void done(ParseException e) {
	        					// The sticker is stored and ActivityMain opens only when the
	        					// upload succeeds; on failure only the dialog is closed.
	        					if (e == null) {
	        						ParseUser user = ParseUser.getCurrentUser();
	        						user.put("sticker", stickerFile);
	                                user.saveEventually();
	                                
	        						progressDialog.dismiss();
	        						Intent intent = new Intent(activity, ActivityMain.class);
	        						activity.startActivity(intent);
	        						activity.finish();
	        					}
	        					if (progressDialog != null && progressDialog.isShowing()) {
		        					progressDialog.dismiss();
		        				}
	        				}
                		});
            	}
            }
	    }
	}
	
	/**
	 * Writes the bitmap to ROOT_DIR_PATH + uniqueId + "/sticker/mySticker.png", creating missing
	 * directories. Any failure is only printed.
	 */
	private void saveStickerLocally(Bitmap bmp) {
		FileOutputStream out = null;
		try {
			File dir = new File(ToasticApplication.ROOT_DIR_PATH + ParseUser.getCurrentUser().getString("uniqueId") + "/sticker/");
		    if (!dir.exists()) dir.mkdirs();
		    
			// Set before the write, so the path is recorded even if writing fails; File.toString
			// supplies the directory path.
			ToasticApplication.parseSessionToken = dir + "/mySticker.png";
			File file = new File(dir, "mySticker.png");
			out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					// After a successful write the stream is already closed and this second close
					// has no effect; on failure it releases the file.
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

}
