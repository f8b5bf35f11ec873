/*
 * Files a MediaReport row linking the current user, the reported media and the given reason;
 * saveEventually queues it when offline, and the callback logs completion whatever the outcome.
 */
package com.galreno.toastic.media;

import com.galreno.toastic.widget.LogUtil;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class MediaReporter {
	public void reportMedia(ParseObject media, String reasonText) {
		ParseObject report = new ParseObject("MediaReport");
		report.put("user", ParseUser.getCurrentUser());
		report.put("media", media);
		report.put("describe", reasonText);
		report.saveEventually(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				LogUtil.info("Dana", "reportMedia done");
			}
		});
	}
}
