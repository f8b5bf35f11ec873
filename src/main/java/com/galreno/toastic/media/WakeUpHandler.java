/*
 * Records that the current user was woken by a media item. It reads the media from the local pin
 * group "Mediaalarm" with its owner included, then queues a "UserWakeUp" row linking the owner
 * (user1), the current user (user2) and the media.
 */
package com.galreno.toastic.media;

import com.galreno.toastic.widget.LogUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

public class WakeUpHandler{
	public void createWakeUp(final String mediaObjectId)
	{
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Media");
		query.include("user");
		// Only pinned copies are searched; a media not pinned under this group ends in the logged
		// error, and no row is made.
		query.fromPin("Mediaalarm");
		query.getInBackground(mediaObjectId, new GetCallback<ParseObject>(){

			@Override
			public void done(final ParseObject media, ParseException e) {
				if(e==null)
				{
					ParseObject wakeup = new ParseObject("UserWakeUp");
				    wakeup.put("user1",media.getParseUser("user"));
				    wakeup.put("user2",ParseUser.getCurrentUser());
				    wakeup.put("media",media);
				    wakeup.saveEventually();
				}
				else
				{
					LogUtil.info("debug", "alarm wake up query error" +e);
				}
			}
			
		});
				
	}

}
