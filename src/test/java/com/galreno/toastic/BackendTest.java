package com.galreno.toastic;

import static org.junit.Assert.*;

import com.galreno.toastic.media.ObjectIdCache;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    @Test
    public void signsInAndSaves() throws Exception {
        Map<String, String> auth = new HashMap<>();
        auth.put("id", "100");
        auth.put("access_token", "stub-100");
        ParseUser user = ParseUser.logInWithInBackground("facebook", auth).waitForCompletion(20, java.util.concurrent.TimeUnit.SECONDS) ? null : null;
        assertNotNull(ParseUser.getCurrentUser());
        ParseObject o = new ParseObject("Media");
        o.put("uniqueId", "u1");
        o.save();
        assertEquals(1, ParseQuery.getQuery("Media").whereEqualTo("objectId", o.getObjectId()).find().size());
        ObjectIdCache cache = new ObjectIdCache(RuntimeEnvironment.getApplication());
        cache.saveUserObjectId("abc");
        assertEquals(1, cache.hasUserObjectId("abc"));
    }

    @Test
    public void second() throws Exception {
        assertNotNull(RuntimeEnvironment.getApplication());
    }
}
