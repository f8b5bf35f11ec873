/*
 * Reads and writes a media item's comments on Parse and reports each result to the caller's
 * Handler as a Message. Posting is a chain: sendComment saves the new comment, then on success
 * adds it to the media's "comment" relation and calls updateMedia to save the media, which sends
 * what=1 when that save succeeds; a failure at either save sends what=0.
 */
package com.galreno.toastic.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galreno.toastic.widget.LogUtil;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class MediaCommentService {
	public void loadComments(final ParseObject media, final Handler handler) {
		ParseRelation<ParseObject> relation = media.getRelation("comment");
		ParseQuery<ParseObject> query = relation.getQuery();
		// Including "user1" fetches each commenter's user object along with the comments, which
		// come newest first.
		query.include("user1");
		query.orderByDescending("createdAt");
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				// On error the same kind of message goes out with no data bundle, so the receiver
				// tells success from failure by whether "comment" is present, not by what.
				Message msg = new Message();
				if (e == null) {							
					Bundle bundle = new Bundle(); 
					bundle.putSerializable("comment", (ArrayList<ParseObject>) objects); 
					msg.setData(bundle); 
					handler.sendMessage(msg);
				} else {
					LogUtil.error("debug", "getComment has ParseException");
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}

		});
	}
	
	public void sendComment(final ParseObject media, String content, final Handler handler) {
		
		final ParseObject comment = new ParseObject("MediaComment");
		comment.put("user1", ParseUser.getCurrentUser());
		comment.put("user2", media.getParseUser("user"));
		comment.put("media", media);
		comment.put("content", content);
		comment.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				Message msg = new Message();
				if (null == e) {
					// The relation is changed only after the comment save succeeded, and the
					// change is stored only when updateMedia saves the media.
					ParseRelation<ParseObject> relation = media
							.getRelation("comment");
					relation.add(comment);
					updateMedia(media,handler);
				} else {
					msg.what = 0;
					handler.sendMessage(msg);
					LogUtil.info("debug", "sendComment error");
				}
			}
		});
	}
		
	public void updateMedia(ParseObject media, final Handler handler) {
		media.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				Message msg = new Message();
				if (null == e) {
					msg.what = 1;
					handler.sendMessage(msg);
					LogUtil.info("debug", "done");
				} else {
					msg.what = 0;
					handler.sendMessage(msg);
					LogUtil.info("debug", "sendComment error");
				}
			}

		});
	}
}
