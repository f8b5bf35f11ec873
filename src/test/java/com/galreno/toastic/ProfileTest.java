/*
 * Tests the profile screen against two fixture users: a DJ with one public and one private audio
 * post, and the tester, created last. Counters stored on the user records (followerCount,
 * followingCount, wakeCount) are read back from the backend through count. Rows of the
 * UserRelationShip class hold each follow, with its own wake count and status. Profiles open
 * through openProfile, which hides the global search fragment and creates a FragmentProfile for
 * the given user. The tests then poll views and backend until the expected state shows.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.main.ActivityMain;
import com.galreno.toastic.main.FragmentProfile;
import com.galreno.toastic.media.ObjectIdCache;
import com.galreno.toastic.media.RelationshipHandler;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    private ParseUser dj;
    private ParseUser me;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        dj = Fixtures.user("2001", "DJ One");
        Fixtures.post("audio", "public", "dj public");
        Fixtures.post("audio", "private", "dj private");
        // The tester is created after the DJ's posts; the wake test calls Fixtures.user for it
        // again so that its follow and wake come after the nameless user's.
        me = Fixtures.user("1000001", "Morning Tester");
    }

    /**
     * Fetches a fresh copy of the user by object id, so the number reflects the backend and not
     * the local object passed in.
     */
    private static int count(ParseUser user, String field) throws Exception {
        return ParseQuery.getUserQuery().get(user.getObjectId()).getInt(field);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Uses HomeTest.withText with "dj p", a prefix shared by "dj public" and "dj private". A
     * result of 1 therefore means only one of the two posts is listed.
     */
    private static int shownPosts(View view) {
        return HomeTest.withText(view, "dj p").size();
    }

    /** As a tap on a face opens a profile: the tab hides, the profile opens over it. */
    static void openProfile(ActivityMain main, ParseUser user) {
        // Hides the FragmentGlobalSearch fragment first, then opens the profile by its package and
        // simple class name, passing the user as fragment arguments.
        main.getSupportFragmentManager().beginTransaction().hide(main.getFragment("FragmentGlobalSearch")).commit();
        main.createFragment("com.galreno.toastic.main", FragmentProfile.class.getSimpleName(), new FragmentArgs(user));
    }

    @Test
    public void anotherUsersProfileShowsPublicPostsAndFollowsUnfollowsAndRefollows() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        openProfile(main, dj);
        View page = main.findViewById(R.id.activity_main_container_second);
        // Another user's profile lists one of the DJ's two posts; the public one, by the test's
        // name.
        Screens.idleUntil(() -> page.findViewById(R.id.profile_name) != null && shownPosts(page) == 1);
        assertEquals("DJ One", text(page, R.id.profile_name));
        Screens.shot(main, "profile_other");

        View follow = page.findViewById(R.id.profile_addfriend_button);
        follow.performClick();
        // Three clicks on one button: follow, unfollow, follow again. Each click waits for both
        // counters on the backend before the next. The single UserRelationShip row at the end
        // shows that refollowing does not add a second row.
        Screens.idleUntil(() -> count(dj, "followerCount") == 1 && count(me, "followingCount") == 1);
        follow.performClick();
        Screens.idleUntil(() -> count(dj, "followerCount") == 0 && count(me, "followingCount") == 0);
        follow.performClick();
        Screens.idleUntil(() -> count(dj, "followerCount") == 1);
        assertEquals(1, ParseQuery.getQuery("UserRelationShip").count());

        // The followers list names the follower.
        page.findViewById(R.id.profile_followers_tab).performClick();
        // The followers tab lists exactly one row, naming the tester.
        Screens.idleUntil(() -> {
            ListView list = (ListView) main.findViewById(R.id.follow_listview);
            return list != null && list.getChildCount() == 1;
        });
        ListView list = (ListView) main.findViewById(R.id.follow_listview);
        assertEquals("Morning Tester", text(list.getChildAt(0), R.id.left_content_text));
    }

    @Test
    public void aWakeCountsForTheDjAndShowsInTheWakeList() throws Exception {
        // Someone without a profile name woke up to the DJ first, twice; the list leaves them out.
        ParseUser nameless = Fixtures.user("4001", "Nameless");
        // Dropping userName and saving leaves this user with no name on the backend.
        nameless.remove("userName");
        nameless.save();
        // The nameless user follows the DJ and wakes to them twice. woken copies wakes because the
        // lambda needs an effectively final value.
        new RelationshipHandler().addRelationship(dj);
        Screens.idleUntil(() -> count(dj, "followerCount") == 1);
        for (int wakes = 1; wakes <= 2; wakes++) {
            new RelationshipHandler().updateWakeCount("2001");
            int woken = wakes;
            Screens.idleUntil(() -> count(dj, "wakeCount") == woken);
        }
        // Recreating the tester makes it the one acting. Its follow brings followerCount to 2, and
        // its one wake brings the DJ's wakeCount to 3 (2 + 1).
        me = Fixtures.user("1000001", "Morning Tester");
        new RelationshipHandler().addRelationship(dj);
        Screens.idleUntil(() -> count(dj, "followerCount") == 2);
        new RelationshipHandler().updateWakeCount("2001");
        Screens.idleUntil(() -> count(dj, "wakeCount") == 3);
        // The tester's relationship row keeps its own wake count of 1 and a last wake date, apart
        // from the DJ's total.
        ParseObject row = ParseQuery.getQuery("UserRelationShip").whereEqualTo("user1", me).getFirst();
        assertEquals(1, row.getInt("wakeCount"));
        assertNotNull(row.getDate("lastWakeUpDate"));

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The DJ is reloaded from the backend so the profile opens with wakeCount 3 rather than
        // the stale fixture object.
        openProfile(main, ParseQuery.getUserQuery().get(dj.getObjectId()));
        View page = main.findViewById(R.id.activity_main_container_second);
        // The header shows the total "3". The wake list still has a single row, the tester's,
        // because the nameless follower is left out.
        Screens.idleUntil(() -> page.findViewById(R.id.profile_wake) != null && text(page, R.id.profile_wake).equals("3"));
        page.findViewById(R.id.profile_wake_tab).performClick();
        Screens.idleUntil(() -> {
            ListView list = (ListView) main.findViewById(R.id.follow_listview);
            return list != null && list.getChildCount() == 1;
        });
        View mine = ((ListView) main.findViewById(R.id.follow_listview)).getChildAt(0);
        assertEquals("Morning Tester", text(mine, R.id.left_content_text1));
        // "1 time" comes from the tester's own row, not from the DJ's total of 3.
        assertEquals("1 time", text(mine, R.id.left_content_text3));
    }

    @Test
    public void eachPullOnAProfileWithoutPostsEndsItsSpinner() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.myprofile).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.profile_swipeRefreshLayout) != null);
        // Gives the profile's first load time to land before the pulls start.
        Screens.settle(500);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.profile_swipeRefreshLayout);
        FragmentProfile profile = (FragmentProfile) main.getSupportFragmentManager()
                .findFragmentByTag(FragmentProfile.class.getSimpleName());
        // Two pulls in a row. Each sets the spinner, calls onRefresh and runs three seconds of
        // main-looper time. With no posts to load, the spinner must be off after the second pull
        // as well as the first.
        for (int pull = 0; pull < 2; pull++) {
            // What the layout does on a pull: its spinner turns, then it asks for the reload.
            swipe.setRefreshing(true);
            profile.onRefresh();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Screens.settle(500);
            assertFalse(swipe.isRefreshing());
        }
    }

    @Test
    public void aFollowingListLongerThanTheScreenKeepsWhatIsUnfollowed() throws Exception {
        ParseUser[] djs = new ParseUser[12];
        // Twelve DJs with ids "3010" to "3021" ("30" + 10 through 21).
        for (int i = 0; i < djs.length; i++) djs[i] = Fixtures.user("30" + (10 + i), "Dj " + i);
        me = Fixtures.user("1000001", "Morning Tester");
        // One follow after another: Parse's SDK can deadlock when a follow starts while the
        // last one's user save runs.
        ObjectIdCache cache = new ObjectIdCache(RuntimeEnvironment.getApplication());
        // Each follow waits until ObjectIdCache reports the DJ's id (hasUserObjectId returns 1)
        // before the next one starts.
        for (ParseUser each : djs) {
            new RelationshipHandler().addRelationship(each);
            Screens.idleUntil(() -> cache.hasUserObjectId(each.getObjectId()) == 1);
        }
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Opening the tester's own profile gives the following tab, which lists all twelve DJs.
        openProfile(main, ParseUser.getCurrentUser());
        View page = main.findViewById(R.id.activity_main_container_second);
        Screens.idleUntil(() -> page.findViewById(R.id.profile_following_tab) != null);
        page.findViewById(R.id.profile_following_tab).performClick();
        ListView[] list = new ListView[1];
        Screens.idleUntil(() -> (list[0] = (ListView) main.findViewById(R.id.follow_listview)) != null
                && list[0].getChildCount() > 0);
        Screens.settle(1000); // each load the screen started has landed
        // A last visible position below 11 means not all 12 rows fit on screen, so scrolling
        // reuses row views.
        assertTrue(list[0].getLastVisiblePosition() < 11);
        String unfollowed = text(list[0].getChildAt(0), R.id.left_content_text);
        // Tapping the first row's checkbox unfollows that DJ, and one relationship row moves to
        // status 2.
        list[0].getChildAt(0).findViewById(R.id.right_content_checkbox).performClick();
        Screens.idleUntil(() -> ParseQuery.getQuery("UserRelationShip").whereEqualTo("status", 2).count() == 1);
        // After scrolling down and back, the checks confirm there is still one status-2 row and
        // the first row still names the unfollowed DJ. Only that row is unchecked; every other
        // shown row stays checked.
        Screens.scrollDownAndBack(list[0]);
        Screens.shot(main, "following_list");
        assertEquals(1, ParseQuery.getQuery("UserRelationShip").whereEqualTo("status", 2).count());
        assertEquals(unfollowed, text(list[0].getChildAt(0), R.id.left_content_text));
        for (int row = 0; row < list[0].getChildCount(); row++) {
            assertEquals(row != 0, ((android.widget.CheckBox) list[0].getChildAt(row).findViewById(R.id.right_content_checkbox)).isChecked());
        }
    }
}
