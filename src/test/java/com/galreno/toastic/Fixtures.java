package com.galreno.toastic;

import android.graphics.Bitmap;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** People and posts on the local backend, made as the app makes them, for a test to start from. */
public final class Fixtures {

    private Fixtures() {
    }

    /** Signs in (and up, the first time) as the Facebook stand-in would, with a profile. */
    public static ParseUser user(String id, String name) throws Exception {
        Map<String, String> auth = new HashMap<>();
        auth.put("id", id);
        auth.put("access_token", "stub-" + id);
        ParseUser user = ParseUser.logInWithInBackground("facebook", auth).waitForCompletion(20, TimeUnit.SECONDS)
                ? ParseUser.getCurrentUser() : null;
        if (user.getString("uniqueId") == null) {
            user.put("uniqueId", id);
            user.put("userName", name);
            user.put("describe", "");
            user.put("sticker", file("sticker.png", png(0xFF3B5998)));
            user.save();
        }
        return user;
    }

    public static ParseFile file(String name, byte[] data) throws Exception {
        ParseFile file = new ParseFile(name, data);
        file.save();
        return file;
    }

    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Puts the user on the list of people the app recommends following. */
    public static void recommend(ParseUser user) throws Exception {
        ParseObject recommend = new ParseObject("UserRecommend");
        recommend.put("user", user);
        recommend.save();
    }

    /** A post of the current user's, as the uploader saves one. */
    public static ParseObject post(String type, String privacy, String description) throws Exception {
        ParseUser owner = ParseUser.getCurrentUser();
        ParseObject media = new ParseObject("Media");
        media.put("user", owner);
        media.put("uniqueId", owner.getString("uniqueId"));
        media.put("type", type);
        media.put("privacy", privacy);
        media.put("isOnline", true);
        media.put("description", description);
        media.put("image", file("image.png", png(0xFFFB8C00)));
        media.put("smallPhoto", file("small.png", png(0xFFFB8C00)));
        media.put("media", file("media.m4a", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' }));
        media.put("likeCount", 0);
        media.put("commentCount", 0);
        media.save();
        return media;
    }
}
