/*
 * Exercises the main screen's search page for people and for hashtags. setUp saves three posts
 * tagged #sunrise, two public and one private, adds three users and opens search from the main
 * screen's menu. search types into the first SearchView in the window and waits for a non-empty
 * result list. One test finds a user by name and opens the profile, the other finds the tag and
 * lists only its public posts.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SearchView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.main.ActivityMain;
import com.galreno.toastic.media.TagHandler;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        Fixtures.user("2001", "DJ One");
        String[][] posts = { { "public", "up #sunrise" }, { "public", "again #sunrise" }, { "private", "hidden #sunrise" } };
        // Each post's tags are saved and the loop then waits until there is exactly one MediaTag
        // row whose mediaCount equals the number saved so far (1, 2, then 3). Each update
        // therefore finishes before the next one starts.
        for (int i = 0; i < posts.length; i++) {
            new TagHandler().saveMediaTags(Fixtures.post("audio", posts[i][0], posts[i][1]));
            final int tagged = i + 1;
            Screens.idleUntil(() -> {
                java.util.List<ParseObject> tags = ParseQuery.getQuery("MediaTag").find();
                return tags.size() == 1 && tags.get(0).getInt("mediaCount") == tagged;
            });
        }
        Fixtures.user("2002", "Daybreak Sam");
        Fixtures.user("1000001", "Morning Tester");
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // A condition that is already true makes idleUntil skip its loop and run the main looper
        // exactly once.
        Screens.idleUntil(() -> true);
        shadowOf(main).clickMenuItem(R.id.action_search);
        Screens.idleUntil(() -> main.findViewById(R.id.hashtag_textview) != null);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match in child order, or null when there is none.
     */
    static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private ListView search(String words) throws Exception {
        SearchView box = find(main.getWindow().getDecorView(), SearchView.class);
        // The pauses before and after the query let pending work on the main looper run, so the
        // list is built before the test reads its rows.
        Screens.settle(500);
        box.setQuery(words, true);
        ListView list = (ListView) main.findViewById(R.id.listview);
        // setQuery with submit true runs the search, and the test waits until the list has an
        // adapter with at least one row.
        Screens.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        Screens.settle(500);
        return list;
    }

    @Test
    public void aNameFindsThePersonAndOpensTheProfile() throws Exception {
        ListView list = search("dj");
        // Lower-case "dj" yields one row, and the profile opened next is for "DJ One", so the name
        // match ignores case.
        assertEquals(1, list.getAdapter().getCount());
        Screens.shot(main, "search_users");
        list.performItemClick(list.getChildAt(0), 0, 0);
        Screens.idleUntil(() -> main.findViewById(R.id.profile_name) != null);
        assertEquals("DJ One", ((TextView) main.findViewById(R.id.profile_name)).getText().toString());
    }

    @Test
    public void aHashtagOpensItsPublicPosts() throws Exception {
        // The hashtag tab is selected first, so "SUN" in upper case is matched against tags, not
        // names.
        main.findViewById(R.id.hashtag_textview).performClick();
        ListView list = search("SUN");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        GridView[] grid = new GridView[1];
        Screens.idleUntil(() -> (grid[0] = (GridView) main.findViewById(R.id.activity_main_container_second)
                .findViewById(R.id.globalsearch_cell)) != null && grid[0].getAdapter() != null);
        // Of the three #sunrise posts only the two public ones reach the grid.
        assertEquals(2, grid[0].getAdapter().getCount());
        Screens.shot(main, "search_hashtag");
        grid[0].performItemClick(grid[0].getChildAt(0), 0, 0);
        Screens.idleUntil(() -> main.findViewById(R.id.profile_cell_name) != null);
        // Tapping the first post opens a cell that shows its author's name.
        assertEquals("DJ One", ((TextView) main.findViewById(R.id.profile_cell_name)).getText().toString());
    }
}
