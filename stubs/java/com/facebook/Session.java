// Stand-in for Facebook SDK 3's Session (Facebook's sign-in service can't be reached here): an
// open session holds the identity that the app's settings name (facebook_stub_id,
// facebook_stub_name, facebook_stub_email) and the access token the backend's stand-in accepts.
package com.facebook;

import android.content.Context;

public class Session {

    public interface StatusCallback {
        void call(Session session, boolean opened, Exception exception);
    }

    private static Session active;

    private final String userId;
    private final String userName;
    private final String email;
    private String accessToken;

    Session(String userId, String userName, String email) {
        this.userId = userId;
        this.userName = userName;
        this.email = email;
        this.accessToken = "stub-" + userId;
    }

    private static String setting(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    /** Opens a session for the identity the settings name; null when they name none. */
    public static Session openActiveSession(Context context, boolean allowLoginUi, StatusCallback callback) {
        String id = setting(context, "facebook_stub_id");
        if (id == null || id.isEmpty()) {
            return null;
        }
        active = new Session(id, setting(context, "facebook_stub_name"), setting(context, "facebook_stub_email"));
        if (callback != null) {
            callback.call(active, true, null);
        }
        return active;
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    public boolean isOpened() {
        return accessToken != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUserId() {
        return userId;
    }

    String getUserName() {
        return userName;
    }

    String getEmail() {
        return email;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
    }
}
