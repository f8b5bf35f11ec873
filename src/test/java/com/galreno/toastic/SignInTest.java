package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galreno.toastic.init.ActivityIntro;
import com.galreno.toastic.main.ActivityMain;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import com.galreno.morningdj.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {

    @Before
    public void cleanBackend() throws Exception {
        Backend.reset();
    }

    @Test
    public void logInMakesTheUserAndOpensTheMainScreen() throws Exception {
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        intro.findViewById(R.id.intro_loginlogout).performClick();
        final ShadowActivity shadow = shadowOf(intro);
        final Intent[] next = new Intent[1];
        Screens.idleUntil(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(ActivityMain.class.getName(), next[0].getComponent().getClassName());
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals("1000001", user.getString("uniqueId"));
        assertEquals("Morning Tester", user.getString("userName"));
        assertNotNull(user.getParseFile("sticker"));

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next[0]).setup().get();
        Screens.idleUntil(() -> true);
        Screens.shot(main, "main");
    }
}
