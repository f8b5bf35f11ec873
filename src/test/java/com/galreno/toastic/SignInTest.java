/*
 * Checks the entry screens: logging in from ActivityIntro, skipping straight to the main screen
 * when a user is already linked, the no-network message, ActivityGuide's skip and start buttons,
 * and the main screen's tabs and arc menu. Each test starts from Backend.reset(), and those that
 * need a signed-in user add one before building any activity.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.galreno.toastic.init.ActivityGuide;
import com.galreno.toastic.init.ActivityIntro;
import com.galreno.toastic.main.ActivityMain;
import com.galreno.toastic.video.ActivityVideoRecoder;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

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
        // Login finishes asynchronously, so nextStarted polls until the main screen's start is
        // recorded.
        intro.findViewById(R.id.intro_loginlogout).performClick();
        Intent next = Screens.nextStarted(shadowOf(intro));
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // The new user carries the uniqueId and userName from the login, plus a sticker file.
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals("1000001", user.getString("uniqueId"));
        assertEquals("Morning Tester", user.getString("userName"));
        assertNotNull(user.getParseFile("sticker"));

        // The main screen is built from the exact intent the intro screen sent.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        Screens.idleUntil(() -> true);
        Screens.shot(main, "main");
    }

    @Test
    public void aLinkedUserGoesStraightToTheMainScreen() throws Exception {
        Fixtures.user("1000001", "Morning Tester");
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        // With a user already present, the intro screen starts the main screen and finishes during
        // setup, so no wait is needed.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void withoutNetworkLogInOnlySaysSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a login attempt only shows a toast: no user is created and no
        // screen is started.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        intro.findViewById(R.id.intro_loginlogout).performClick();
        Screens.idleUntil(() -> true);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void theGuideStartsTheIntroFlowOrSkipsIt() throws Exception {
        Fixtures.user("1000001", "Morning Tester");
        ActivityGuide guide = Robolectric.buildActivity(ActivityGuide.class).setup().get();
        guide.findViewById(R.id.skip).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // getInt falls back to 0, so this check cannot tell a stored 0 from a key that was never
        // written.
        assertEquals(0, guide.getSharedPreferences("Toastic", 0).getInt("intro_flow", 0));
        // A second guide instance in the same test shares the "Toastic" preferences, so the start
        // button's value of 1 is read from the same file.
        guide = Robolectric.buildActivity(ActivityGuide.class).setup().get();
        guide.findViewById(R.id.start_button).performClick();
        assertEquals(1, guide.getSharedPreferences("Toastic", 0).getInt("intro_flow", 0));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void theTabsSwitchAndTheArcMenuOpensTheVideoMaker() throws Exception {
        Fixtures.user("1000001", "Morning Tester");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The two arrays are paired by index: each tab must show its matching view, and the
        // selected tab ends fully opaque.
        int[] tabs = { R.id.home, R.id.alarmlist, R.id.myprofile, R.id.globalsearch };
        int[] shown = { R.id.home_scrollView, R.id.alarmlist_listview, R.id.profile_scrollView, R.id.globalsearch_cell };
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // The id is copied into a local variable because the lambda can only capture an
            // effectively final value.
            int view = shown[i];
            Screens.idleUntil(() -> main.findViewById(view) != null && main.findViewById(view).isShown());
            assertEquals(1f, main.findViewById(tabs[i]).getAlpha(), 0.01);
        }
        // The other makers and the alarm editor are opened from the arc menu by their own tests.
        main.arcMenu.getChildAt(0).performClick();
        // Opening the arc menu makes the top layout visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_top_layout).getVisibility());
        Screens.shot(main, "arc_menu");
        // The arc menu's child at index 2 starts the video recording screen.
        main.arcMenu.getChildAt(2).performClick();
        assertEquals(ActivityVideoRecoder.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
