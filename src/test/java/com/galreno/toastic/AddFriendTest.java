/*
 * Drives the add-friend screen from start to finish against the test backend. It seeds three
 * users, one of them recommended, and opens the screen inside the main activity. It then checks
 * the recommended list, following and unfollowing from the row's box, name search with and without
 * hits, and the invite chooser. Each check that depends on the backend or a redraw waits through
 * Screens.idleUntil for the expected state instead of asserting at once.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.main.ActivityMain;
import com.galreno.toastic.media.ObjectIdCache;
import com.galreno.toastic.profile.FragmentAddFriend;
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
public class AddFriendTest {

    @Test
    public void recommendedPeopleAreFollowedSearchedAndFriendsInvited() throws Exception {
        Backend.reset();
        ParseUser dj = Fixtures.user("2001", "DJ One");
        Fixtures.recommend(dj);
        Fixtures.user("2002", "Daybreak Sam");
        Fixtures.user("1000001", "Morning Tester");

        // Nothing in the app opens this screen; it is opened here the way the app opens screens.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.getSupportFragmentManager().beginTransaction().hide(main.getFragment("FragmentGlobalSearch")).commit();
        main.createFragment("com.galreno.toastic.profile", FragmentAddFriend.class.getSimpleName(), null);
        // Before any search only the recommended user is listed, so the list holds exactly one
        // row.
        Screens.idleUntil(() -> main.findViewById(R.id.listview) != null
                && ((ListView) main.findViewById(R.id.listview)).getChildCount() == 1);
        ListView list = (ListView) main.findViewById(R.id.listview);
        assertEquals("DJ One", ((TextView) list.getChildAt(0).findViewById(R.id.left_content_text)).getText().toString());
        View follow = list.getChildAt(0).findViewById(R.id.right_content_checkbox);
        follow.performClick();
        ObjectIdCache followed = new ObjectIdCache(RuntimeEnvironment.getApplication());
        // A follow shows up in the local ObjectIdCache, whose hasUserObjectId answers 1 once the
        // DJ's object id is stored.
        Screens.idleUntil(() -> followed.hasUserObjectId(dj.getObjectId()) == 1);
        // A second tap on the same box unfollows.
        follow.performClick();
        // The unfollow is seen on the backend as one UserRelationShip row whose status is 2, so
        // the relationship row stays and only its status changes.
        Screens.idleUntil(() -> ParseQuery.getQuery("UserRelationShip").whereEqualTo("status", 2).count() == 1);

        SearchView box = SearchTest.find(main.getWindow().getDecorView(), SearchView.class);
        // Submitting with true runs the search; the lower-case "daybreak" must still find
        // "Daybreak Sam", so the match ignores case.
        box.setQuery("daybreak", true);
        Screens.idleUntil(() -> list.getChildCount() == 1 && "Daybreak Sam".equals(
                ((TextView) list.getChildAt(0).findViewById(R.id.left_content_text)).getText().toString()));
        box.setQuery("nobody at all", true);
        // A query that matches nobody shows the no_result view instead of any rows.
        Screens.idleUntil(() -> main.findViewById(R.id.no_result).isShown());

        // Clicking layout1 must start a chooser, the share sheet, whose wrapped send intent
        // carries the app's store address as its text.
        main.findViewById(R.id.layout1).performClick();
        Intent invite = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
        Intent link = invite.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.galreno.morningdj", link.getStringExtra(Intent.EXTRA_TEXT));
    }
}
