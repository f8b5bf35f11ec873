/*
 * Checks that each of the global search grid's three tabs lists the right public posts while
 * someone other than their owner is signed in. setUp makes four posts as one user, signs in as a
 * second, and only then starts the main activity. shown() turns the grid's adapter into a set of
 * descriptions. The test clicks each tab and waits for that set: the first tab holds only the post
 * with an officialNumber, the second the video, the third the audio and the stream, and the
 * private post appears in none.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.galreno.morningdj.R;
import com.galreno.toastic.globalsearch.GlobalSearchImageAdapter;
import com.galreno.toastic.main.ActivityMain;
import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlobalSearchTest {

    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        Fixtures.user("2001", "DJ One");
        ParseObject official = Fixtures.post("audio", "public", "morning #sunrise");
        // This is the only post with officialNumber set, and the first tab's expected set holds
        // just this one.
        official.put("officialNumber", 1);
        official.save();
        Fixtures.post("video", "public", "a video #sunrise");
        Fixtures.post("stream", "public", "a song");
        Fixtures.post("audio", "private", "just mine");
        // Fixtures.user signs in, so this later call makes this user current, and the posts above
        // now belong to someone else.
        Fixtures.user("1000001", "Morning Tester");
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    private Set<String> shown() throws Exception {
        GridView grid = (GridView) main.findViewById(R.id.globalsearch_cell);
        // The grid has no adapter until the activity has done its loading, so the count loop below
        // would fail on null without this wait.
        Screens.idleUntil(() -> grid.getAdapter() != null);
        Set<String> descriptions = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            descriptions.add(((GlobalSearchImageAdapter) grid.getAdapter()).getMedia(i).getString("description"));
        }
        return descriptions;
    }

    @Test
    public void eachKindShowsItsPublicPosts() throws Exception {
        assertEquals(Set.of("morning #sunrise"), shown());
        Screens.shot(main, "globalsearch");
        main.findViewById(R.id.globalsearch_tab1).performClick();
        // A tab click reloads in the background, so the old set can still show for a while;
        // shown() is read again on every check until it matches.
        Screens.idleUntil(() -> shown().equals(Set.of("a video #sunrise")));
        main.findViewById(R.id.globalsearch_tab2).performClick();
        Screens.idleUntil(() -> shown().equals(Set.of("morning #sunrise", "a song")));
    }
}
