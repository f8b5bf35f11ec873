package com.galreno.toastic;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.main.ActivityMain;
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
    public void theOneTimeRecommendationFollowsAPickedUser() throws Exception {
        Backend.reset();
        ParseUser stranger = Fixtures.user("2002", "Stranger");
        Fixtures.recommend(stranger);
        Fixtures.user("1000001", "Morning Tester");
        // A new user's feed: nothing followed, nothing posted.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.home).performClick();
        Screens.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_now_pick).performClick();
        Screens.idleUntil(() -> {
            ListView list = (ListView) main.findViewById(R.id.follow_listview);
            return list != null && list.getChildCount() == 1;
        });
        ListView list = (ListView) main.findViewById(R.id.follow_listview);
        assertEquals("Stranger", ((TextView) list.getChildAt(0).findViewById(R.id.left_content_text)).getText().toString());
        list.getChildAt(0).findViewById(R.id.right_content_checkbox).performClick();
        Screens.idleUntil(() -> ParseQuery.getQuery("UserRelationShip").whereEqualTo("user2", stranger)
                .whereEqualTo("status", 3).count() == 1);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Toastic", 0).getBoolean("HadRecommended", false));
    }

    @Test
    public void anEmptyFeedShowsTheHintThatOpensGlobalSearch() throws Exception {
        Backend.reset();
        Fixtures.user("1000001", "Morning Tester");
        RuntimeEnvironment.getApplication().getSharedPreferences("Toastic", 0).edit().putBoolean("HadRecommended", true).commit();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.home).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.layout_no_follow_user) != null);
        Screens.shot(main, "home_empty");
        main.findViewById(R.id.layout_no_follow_user).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.globalsearch_cell).isShown());
        assertFalse(main.findViewById(R.id.home_scrollView).isShown());
    }
}
