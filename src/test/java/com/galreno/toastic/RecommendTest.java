/*
 * Covers the home feed of a new user who follows no one. When HadRecommended is unset, tapping
 * home shows a recommendation dialog whose pick button lists recommended users to follow. When it
 * is set, the empty feed shows a hint that opens global search instead. Follows made from the
 * recommended list are counted as UserRelationShip rows with status 3, and unfollows as status 2.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.main.ActivityMain;
import com.galreno.toastic.media.ObjectIdCache;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecommendTest {

    @Test
    public void theOneTimeRecommendationFollowsPickedUsersWhoStayFollowedWhenTheListScrolls() throws Exception {
        Backend.reset();
        // Twelve strangers with ids "2010" to "2021", each recommended, then the tester who sees
        // the list.
        ParseUser[] strangers = new ParseUser[12];
        for (int i = 0; i < strangers.length; i++) {
            strangers[i] = Fixtures.user("20" + (10 + i), "Stranger " + i);
            Fixtures.recommend(strangers[i]);
        }
        Fixtures.user("1000001", "Morning Tester");
        // A new user's feed: nothing followed, nothing posted.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.home).performClick();
        // Polls until a dialog exists and shows, since getLatestDialog can be null before one is
        // made.
        Screens.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Screens.settle(500);
        Screens.shot(dialog.getWindow().getDecorView(), "recommend_dialog");
        dialog.findViewById(R.id.button_now_pick).performClick();
        ListView[] list = new ListView[1];
        Screens.idleUntil(() -> (list[0] = (ListView) main.findViewById(R.id.follow_listview)) != null
                && list[0].getChildCount() > 0);
        // The list replaces the home scroll view, which is no longer shown.
        assertFalse(main.findViewById(R.id.home_scrollView).isShown());
        Screens.settle(1000); // each load the screen started has landed
        // With 12 strangers, a last visible position below 11 means the list is longer than the
        // screen.
        assertTrue("longer than the screen", list[0].getLastVisiblePosition() < strangers.length - 1);
        ObjectIdCache cache = new ObjectIdCache(RuntimeEnvironment.getApplication());
        // Taps the first two rows. The stranger is found from the number after "Stranger " in the
        // row text: "Stranger 5" picks strangers[5], and the cache must hold that id before the
        // next tap.
        for (int row = 0; row < 2; row++) {
            list[0].getChildAt(row).findViewById(R.id.right_content_checkbox).performClick();
            String name = ((TextView) list[0].getChildAt(row).findViewById(R.id.left_content_text)).getText().toString();
            String id = strangers[Integer.parseInt(name.substring("Stranger ".length()))].getObjectId();
            // The next tap once this follow has landed: Parse's SDK can deadlock when a follow
            // starts while the last one's user save runs.
            Screens.idleUntil(() -> cache.hasUserObjectId(id) == 1);
        }
        assertEquals(2, ParseQuery.getQuery("UserRelationShip").whereEqualTo("status", 3).count());
        // Down past them and back: the rows they leave are bound to other people.
        Screens.scrollDownAndBack(list[0]);
        Screens.shot(main, "recommended_list");
        // After scrolling there are still two status-3 rows and no unfollows. Of the first three
        // rows, only the two followed are checked.
        assertEquals(2, ParseQuery.getQuery("UserRelationShip").whereEqualTo("status", 3).count());
        assertEquals(0, ParseQuery.getQuery("UserRelationShip").whereEqualTo("status", 2).count());
        for (int row = 0; row < 3; row++) {
            assertEquals(row < 2, ((android.widget.CheckBox) list[0].getChildAt(row).findViewById(R.id.right_content_checkbox)).isChecked());
        }
        // The flag ends up set, so the recommendation is not offered again.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Toastic", 0).getBoolean("HadRecommended", false));
    }

    @Test
    public void anEmptyFeedShowsTheHintThatOpensGlobalSearch() throws Exception {
        Backend.reset();
        Fixtures.user("1000001", "Morning Tester");
        // Setting the flag beforehand skips the dialog, so the empty-feed hint appears.
        RuntimeEnvironment.getApplication().getSharedPreferences("Toastic", 0).edit().putBoolean("HadRecommended", true).commit();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.home).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.layout_no_follow_user) != null);
        Screens.shot(main, "home_empty");
        main.findViewById(R.id.layout_no_follow_user).performClick();
        // The hint's tap shows the global search cell and hides the home scroll view.
        Screens.idleUntil(() -> main.findViewById(R.id.globalsearch_cell).isShown());
        assertFalse(main.findViewById(R.id.home_scrollView).isShown());
    }
}
