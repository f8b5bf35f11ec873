/*
 * Robolectric tests of posting an audio track with a cover picture. Each test makes its own files,
 * opens the describe screen with an intent, presses done, and then polls the Parse backend and the
 * main screen until the upload has landed. They also check the fields the Media row gets, the tag
 * row taken from the text, and that Home shows the new post. The last test puts two unfinished
 * jobs in UploadJobDb before the main screen starts; one is cancelled and one retried from its
 * Home cell.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.galreno.morningdj.R;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.main.ActivityMain;
import com.galreno.toastic.media.UploadJobDb;
import com.galreno.toastic.video.ActivityVideoDescribe;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes views draw real pixels, which the screenshots taken in these tests
 * need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

    /**
     * Runs before each test, so every test starts from a reset backend and user 1000001; that id
     * is the uniqueId checked on the uploaded post.
     */
    @Before
    public void setUp() throws Exception {
        Backend.reset();
        Fixtures.user("1000001", "Morning Tester");
    }

    /** A track of that many seconds recorded on the device, or (0 s) a picture, in the app's folder. */
    private static String madeFile(String name, int seconds) throws Exception {
        String path = ToasticApplication.ROOT_DIR_PATH + name;
        // A fresh test may not have the folder yet; if it already exists, mkdirs returns false and
        // nothing else changes.
        new File(ToasticApplication.ROOT_DIR_PATH).mkdirs();
        // For any positive length, the path given back by the recording is returned rather than
        // the one built here.
        if (seconds > 0) return Device.recordSound(path, seconds, 660).getPath();
        FileOutputStream out = new FileOutputStream(path);
        out.write(Fixtures.png(0xFF43A047));
        out.close();
        return path;
    }

    /** The describe screen as the video screen opens it for a photo with a recorded track, with the text typed. */
    private static ActivityVideoDescribe describe(String sound, String image, String track, String text) {
        // The same sound path is passed as both videoPath and musicPath, and mediaType is audio,
        // because the post is a recorded track, not a video.
        Intent describe = new Intent(RuntimeEnvironment.getApplication(), ActivityVideoDescribe.class)
                .putExtra("videoPath", sound).putExtra("imagePath", image).putExtra("musicPath", sound)
                .putExtra("trackName", track).putExtra("mediaType", "audio");
        // setup() runs the activity up to resumed, so the text field exists before the text is
        // typed into it.
        ActivityVideoDescribe screen = Robolectric.buildActivity(ActivityVideoDescribe.class, describe).setup().get();
        ((EditText) screen.findViewById(R.id.describe_text)).setText(text);
        return screen;
    }

    @Test
    public void describedPostIsUploadedWithItsFilesAndTagsAndHomeShowsIt() throws Exception {
        // One post is stored first, so Home has cells and the Media count to wait for below is 2,
        // not 1.
        Fixtures.post("audio", "public", "earlier post");
        // The main screen is opened before the upload so that it is running when the upload
        // finishes.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        String sound = madeFile("Record_1.mp4", 2);
        String image = madeFile("cover.png", 0);

        ActivityVideoDescribe screen = describe(sound, image, "Sunrise hum", "good morning #wakeup");
        Screens.shot(screen, "describe");
        // Pressing done hands the post to the upload and closes the describe screen, which the
        // next line checks.
        screen.findViewById(R.id.edit_done).performClick();
        assertTrue(screen.isFinishing());

        // The upload runs off the test thread, so the test polls the backend instead of asserting
        // at once.
        Screens.idleUntil(() -> ParseQuery.getQuery("Media").count() == 2);
        // The earlier post is also in Media, so the new row is found by its music name.
        ParseObject post = ParseQuery.getQuery("Media").whereEqualTo("musicName", "Sunrise hum").getFirst();
        assertEquals("audio", post.getString("type"));
        assertEquals("public", post.getString("privacy"));
        assertEquals("good morning #wakeup", post.getString("description"));
        assertEquals("Sunrise hum", post.getString("musicName"));
        assertEquals("1000001", post.getString("uniqueId"));
        // The stored media file must match the recorded track byte for byte.
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File(sound).toPath()), post.getParseFile("media").getData());
        assertNotNull(post.getParseFile("image").getData());
        // The hashtag in the description, #wakeup, must give exactly one MediaTag row.
        Screens.idleUntil(() -> ParseQuery.getQuery("MediaTag").whereEqualTo("tagName", "#wakeup").count() == 1);

        // The broadcast took the main screen to Home, where the post shows.
        Screens.idleUntil(() -> !HomeTest.withText(main.findViewById(R.id.home_scrollView), "good morning #wakeup").isEmpty());
        Screens.shot(main, "uploaded_home");
    }

    @Test
    public void aNewUsersFirstUploadEndsOnHomeWithoutACell() throws Exception {
        // No posts and no follows: Home shows its hint, so no upload cell is drawn.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.home).performClick();
        // The no-follow hint appears only for a user with no posts and no follows, which this new
        // user is.
        Screens.idleUntil(() -> main.findViewById(R.id.layout_no_follow_user) != null);
        String sound = madeFile("Record_3.mp4", 1);
        String image = madeFile("first.png", 0);
        describe(sound, image, "First hum", "my first morning").findViewById(R.id.edit_done).performClick();

        // The count is 1 here because, unlike the first test, no earlier post was stored.
        Screens.idleUntil(() -> ParseQuery.getQuery("Media").count() == 1);
        Screens.idleUntil(() -> !HomeTest.withText(main.findViewById(R.id.home_scrollView), "my first morning").isEmpty());
        // A finished upload leaves no job behind in UploadJobDb.
        assertTrue(new UploadJobDb(RuntimeEnvironment.getApplication()).getAllHashCodes().isEmpty());
        Screens.shot(main, "first_upload_home");
    }

    @Test
    public void uploadsLeftBehindCanBeRetriedOrCancelledFromHome() throws Exception {
        // The earlier post makes Home draw its list, where the left-behind uploads show as cells.
        Fixtures.post("audio", "public", "earlier post");
        String sound = madeFile("Record_2.mp4", 1);
        String image = madeFile("cover2.png", 0);
        // Two uploads that an earlier run of the app did not finish.
        UploadJobDb jobs = new UploadJobDb(RuntimeEnvironment.getApplication());
        // The jobs are stored directly, as a run that stopped before uploading would leave them;
        // 111 and 222 are their keys.
        jobs.insertJob("111", sound, image, sound, "Old take", "public", "audio", "left behind");
        jobs.insertJob("222", sound, image, sound, "Other take", "public", "audio", "never mind");

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.home).performClick();
        // The reload button of a left-behind cell appears only after Home has read the jobs, so
        // the test waits until it is shown.
        Screens.idleUntil(() -> main.findViewById(R.id.mediascroll_reload) != null
                && main.findViewById(R.id.mediascroll_reload).isShown());
        Screens.shot(main, "uploads_left");
        // The reload button's grandparent holds the cells. The assertions below treat child 0 as
        // job 111 and child 1 as job 222.
        android.view.ViewGroup cells = (android.view.ViewGroup) main.findViewById(R.id.mediascroll_reload).getParent().getParent();
        int before = cells.getChildCount();
        cells.getChildAt(1).findViewById(R.id.mediascroll_cancel).performClick();
        // Cancelling removes that cell at once, so the cell count drops by one.
        assertEquals(before - 1, cells.getChildCount());
        cells.getChildAt(0).findViewById(R.id.mediascroll_reload).performClick();
        Screens.idleUntil(() -> ParseQuery.getQuery("Media").whereEqualTo("description", "left behind").count() == 1);
        // Once the retry has landed, neither the retried nor the cancelled job is left in the
        // store.
        Screens.idleUntil(() -> new UploadJobDb(RuntimeEnvironment.getApplication()).getAllHashCodes().isEmpty());
        // The cancelled job must never reach the backend.
        assertEquals(0, ParseQuery.getQuery("Media").whereEqualTo("description", "never mind").count());
    }
}
