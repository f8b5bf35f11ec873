// Stand-in for Facebook SDK 3's Graph API request (see Session): the "me" request answers with
// the open session's identity, on the main thread; a closed session gets an authentication error.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session == null || !session.isOpened()) {
                    callback.onCompleted(null, new Response(new FacebookRequestError(
                            FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION, "session is closed")));
                } else {
                    callback.onCompleted(new GraphUser(session.getUserId(), session.getUserName(), session.getEmail()),
                            new Response(null));
                }
            }
        });
    }
}
