// Stand-in for ParseFacebookUtils (not served; Facebook is a sign-in service): logging in opens
// the stand-in Facebook session and signs in to Parse with its authData, so the user is a real
// Parse user of the backend, whose own stand-in accepts the token.
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {

    private ParseFacebookUtils() {
    }

    public static void logIn(Collection<String> permissions, Activity activity, final LogInCallback callback) {
        Session session = Session.openActiveSession(activity, true, null);
        if (session == null) {
            callback.done(null, null);
            return;
        }
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", session.getUserId());
        authData.put("access_token", session.getAccessToken());
        ParseUser.logInWithInBackground("facebook", authData).continueWith(new Continuation<ParseUser, Void>() {
            @Override
            public Void then(Task<ParseUser> task) {
                Exception error = task.getError();
                callback.done(task.getResult(), error == null ? null
                        : error instanceof ParseException ? (ParseException) error
                        : new ParseException(ParseException.OTHER_CAUSE, error.getMessage()));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /** The stand-in signs in without leaving the app: there is no result to finish. */
    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked("facebook");
    }

    public static Session getSession() {
        return Session.getActiveSession();
    }
}
