/*
 * Runs a query built by the caller for the three most recently updated rows and sends their user1
 * users to a Handler under "newWakeList". setLimit and orderByDescending change the caller's query
 * object itself. A query error, or an exception while building the list, is only printed, so in
 * those cases the handler gets no message.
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

public class WakeListLoader {

	public void loadWakeList(ParseQuery<ParseObject> query,
			Handler handler) {
		query.setLimit(3);
		query.orderByDescending("updatedAt");
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				Message msg = new Message();
				if (e == null) {
					try {
						ArrayList<ParseObject> objectsWakeList = new ArrayList<ParseObject>();
						ArrayList<ParseUser> newWakeList = new ArrayList<ParseUser>();
						LogUtil.info("objects.size", objects.size() + " ");
						for (int i = 0; i < objects.size(); i++) {

							// Only the user1 pointer is read. No include is added here, so its
							// fields are present only if the caller's query includes user1.
							newWakeList
									.add(objects.get(i).getParseUser("user1"));
						}
						Bundle bundle = new Bundle();
						bundle.putSerializable("newWakeList", newWakeList);
						msg.setData(bundle);
						handler.sendMessage(msg);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else {
					e.printStackTrace();
				}
			}
		});
	}
}
