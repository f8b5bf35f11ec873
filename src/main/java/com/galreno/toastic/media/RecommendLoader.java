/*
 * Loads UserRecommend rows with their user pointer fetched and sends those users to a Handler
 * under the "recommend" key. Both outcomes send a message with what left at 0. On a query error
 * the message has no data, so the receiver has to allow for a missing "recommend" entry.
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
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class RecommendLoader {

	public void loadRecommendUsers(final Handler handler) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("UserRecommend");
		query.include("user");
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				Message msg = new Message();
				if (e == null) {
					int numbers = objects.size();
					ArrayList<ParseUser> recommendList = new ArrayList<ParseUser>();
					for (int i = 0; i < numbers; i++) {

						// The user was fetched with the row by the include above, so it can be
						// shown without a further query.
						recommendList.add(objects.get(i).getParseUser("user")); // get
																				// a
																				// list
																				// of
																				// users
					}
					Bundle bundle = new Bundle();
					bundle.putSerializable("recommend", recommendList);
					msg.setData(bundle);
					handler.sendMessage(msg);
				} else {
					LogUtil.error("debug", "getRecommendUser has ParseException");
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		});
	}

}
