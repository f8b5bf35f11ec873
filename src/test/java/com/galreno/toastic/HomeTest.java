/*
 * Drives the main activity's home feed against the local backend: which posts it lists, paging,
 * opening a profile, likes and comments, the more menu's actions, playback and alarms. setUp makes
 * posts for three users, signs in as the last, follows the first through RelationshipHandler, and
 * waits until ObjectIdCache knows that follow. It then marks the recommend dialog as already
 * shown, starts the activity and switches to Home. Tests read the feed through shownPosts() and
 * find a post's cell with cellOf(), which climbs from the description to the nearest ancestor
 * holding a like button.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.alarm.AlarmDatabase;
import com.galreno.toastic.deskclock.Alarm;
import com.galreno.toastic.deskclock.AlarmScheduler;
import com.galreno.toastic.main.ActivityMain;
import com.galreno.toastic.main.FragmentHome;
import com.galreno.toastic.media.ObjectIdCache;
import com.galreno.toastic.media.RelationshipHandler;
import com.galreno.toastic.media.UploadJobDb;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    private ActivityMain main;
    private ParseObject djPost;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        ParseUser dj = Fixtures.user("2001", "DJ One");
        djPost = Fixtures.post("audio", "public", "dj public");
        // The more menu's look-up on this post later opens a link ending in
        // field-keywords=Sunrise, so this name must match that assertion.
        djPost.put("musicName", "Sunrise");
        djPost.save();
        // A private post by a user who will be followed, which the feed must leave out.
        Fixtures.post("audio", "private", "dj private");
        Fixtures.user("2002", "Stranger");
        // The feed must leave out this public post because its owner is never followed.
        Fixtures.post("audio", "public", "stranger public");
        // Signed in last, this user owns "my own" and is the one who follows the DJ below.
        Fixtures.user("1000001", "Morning Tester");
        Fixtures.post("audio", "private", "my own");
        new RelationshipHandler().addRelationship(dj);
        ObjectIdCache cache = new ObjectIdCache(RuntimeEnvironment.getApplication());
        // The follow is recorded in the background, and the feed is built from the cache, so wait
        // until hasUserObjectId returns 1 for the DJ before the activity starts.
        Screens.idleUntil(() -> cache.hasUserObjectId(dj.getObjectId()) == 1);
        // The recommend dialog has been shown before.
        RuntimeEnvironment.getApplication().getSharedPreferences("Toastic", 0).edit().putBoolean("HadRecommended", true).commit();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The activity does not open on Home, so every test starts with this click.
        main.findViewById(R.id.home).performClick();
    }

    private List<String> shownPosts() {
        List<String> texts = new ArrayList<>();
        collect(main.findViewById(R.id.home_scrollView), texts);
        return texts;
    }

    /** What the refresh layout calls when the user pulls the feed down, and its wait before the reload. */
    private void pullToRefresh() {
        ((FragmentHome) main.getSupportFragmentManager().findFragmentByTag(FragmentHome.class.getSimpleName())).onRefresh();
        // Advancing the main looper by three seconds runs tasks posted with up to that delay,
        // which covers the reload that follows onRefresh.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** The views under root that show the text; none while root is not there yet. */
    static ArrayList<View> withText(View root, String text) {
        ArrayList<View> matches = new ArrayList<>();
        // With a null root the list stays empty, so an idleUntil check can call this before the
        // screen exists without throwing.
        if (root != null) root.findViewsWithText(matches, text, View.FIND_VIEWS_WITH_TEXT);
        return matches;
    }

    /** The post cell that shows the description. */
    static View cellOf(View root, String description) {
        // get(0) throws when nothing shows the text yet, so callers wait for the feed before
        // asking for a cell.
        View cell = withText(root, description).get(0);
        while (cell.findViewById(R.id.content_like) == null) cell = (View) cell.getParent();
        return cell;
    }

    private static void collect(View view, List<String> texts) {
        // isShown() leaves out descriptions in hidden views, so only what the user would see is
        // counted.
        if (view instanceof TextView && view.getId() == R.id.description && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are visited in index order, so the list follows the feed from top to bottom,
        // which the newest-first assertions rely on.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void theFeedShowsFollowedPublicPostsAndMineNewestFirst() throws Exception {
        Screens.idleUntil(() -> shownPosts().size() == 2);
        // Newest first: "my own" was made after "dj public", and the DJ's private post and the
        // unfollowed user's post are absent.
        assertEquals(List.of("my own", "dj public"), shownPosts());
        Screens.shot(main, "home");
    }

    @Test
    public void aPullReloadsTenPostsAndTheBottomLoadsTheNextPage() throws Exception {
        Screens.idleUntil(() -> shownPosts().size() == 2);
        // Eleven posts newer than everything already shown, so "more 11" is the newest.
        for (int i = 1; i <= 11; i++) Fixtures.post("audio", "public", "more " + i);
        // An upload an earlier run left behind shows in front of the posts.
        new UploadJobDb(RuntimeEnvironment.getApplication()).insertJob("333", "/gone.mp4", "/gone.png", "/gone.mp4",
                "Old take", "public", "audio", "left behind");
        pullToRefresh();
        // A reload shows ten posts: of the 13 now visible to this user, that is "more 11" down to
        // "more 2", which pushes "dj public" off the first page.
        Screens.idleUntil(() -> shownPosts().size() == 10);
        assertEquals("more 11", shownPosts().get(0));
        assertFalse(shownPosts().contains("dj public"));

        View feed = main.findViewById(R.id.home_scrollView);
        // The first child holds the whole feed, so its height scrolls to the bottom.
        feed.scrollTo(0, ((ViewGroup) feed).getChildAt(0).getHeight());
        // Lifting a finger at the bottom is what asks for the next page; scrolling alone does not.
        feed.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        Screens.settle(300);
        // 13 is the first page of ten plus the three older posts, in the order asserted next.
        Screens.idleUntil(() -> shownPosts().size() == 13);
        assertEquals(List.of("more 1", "my own", "dj public"), shownPosts().subList(10, 13));
    }

    @Test
    public void aPostsFaceOpensItsOwnersProfile() throws Exception {
        Screens.idleUntil(() -> shownPosts().size() == 2);
        cellOf(main.findViewById(R.id.home_scrollView), "dj public").findViewById(R.id.profile_cell_sticker).performClick();
        View page = main.findViewById(R.id.activity_main_container_second);
        Screens.idleUntil(() -> page.findViewById(R.id.profile_name) != null);
        assertEquals("DJ One", ((TextView) page.findViewById(R.id.profile_name)).getText().toString());
        // The profile opens in the second container and hides the feed.
        assertFalse(main.findViewById(R.id.home_scrollView).isShown());
    }

    @Test
    public void aLikeAndACommentReachTheServerAndItsCounts() throws Exception {
        Screens.idleUntil(() -> shownPosts().size() == 2);
        View cell = cellOf(main.findViewById(R.id.home_scrollView), "dj public");
        cell.findViewById(R.id.content_like).performClick();
        // The count changes on screen right away, before the server has the like, which is polled
        // next.
        assertEquals("1 Like", ((TextView) cell.findViewById(R.id.like_count)).getText().toString());
        Screens.idleUntil(() -> djPost.fetch().getInt("likeCount") == 1);

        cell.findViewById(R.id.content_comment).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.comment_edit) != null);
        ((EditText) main.findViewById(R.id.comment_edit)).setText("good morning!");
        main.findViewById(R.id.comment_send).performClick();
        ListView comments = (ListView) main.findViewById(R.id.comment_listview);
        // Both counts are checked so the row is laid out before its text is read.
        Screens.idleUntil(() -> comments.getAdapter().getCount() == 1 && comments.getChildCount() == 1);
        assertEquals("good morning!", ((TextView) comments.getChildAt(0).findViewById(R.id.content_text2)).getText().toString());
        Screens.idleUntil(() -> djPost.fetch().getInt("commentCount") == 1);
        Screens.shot(main, "comments");
        // Exactly one comment row on the server, so sending did not save twice.
        assertEquals(1, ParseQuery.getQuery("MediaComment").whereEqualTo("media", djPost).count());
    }

    @Test
    public void theMoreMenuMakesMyPostPublicDeletesItAndReportsOrLooksUpOthers() throws Exception {
        Screens.idleUntil(() -> shownPosts().size() == 2);
        View feed = main.findViewById(R.id.home_scrollView);
        View before = cellOf(feed, "my own");
        pullToRefresh();
        // A refresh rebuilds the cells, so wait for a new cell object; cells taken before it would
        // no longer be on screen.
        Screens.idleUntil(() -> shownPosts().size() == 2 && cellOf(feed, "my own") != before);
        View mine = cellOf(feed, "my own");
        // The private marker of the refreshed cell, watched as the post's privacy flips.
        View marker = mine.findViewById(R.id.profile_cell_private);
        ParseObject myPost = ParseQuery.getQuery("Media").whereEqualTo("description", "my own").getFirst();

        String me = ParseUser.getCurrentUser().getObjectId();
        int publicBefore = ParseQuery.getUserQuery().get(me).getInt("publicMediaCount");
        // The counts before the change, so the checks below hold whatever earlier steps set them
        // to.
        int privateBefore = ParseQuery.getUserQuery().get(me).getInt("privateMediaCount");
        mine.findViewById(R.id.content_more).performClick();
        // On one's own post, item 1 flips the privacy; it runs twice below, to public and back to
        // private.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Screens.idleUntil(() -> "public".equals(myPost.fetch().getString("privacy")));
        // My counts follow: one more public post, one less private.
        Screens.idleUntil(() -> ParseQuery.getUserQuery().get(me).getInt("publicMediaCount") == publicBefore + 1);
        assertEquals(privateBefore - 1, ParseQuery.getUserQuery().get(me).getInt("privateMediaCount"));
        Screens.idleUntil(() -> marker.getVisibility() != View.VISIBLE);
        mine.findViewById(R.id.content_more).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Screens.idleUntil(() -> marker.getVisibility() == View.VISIBLE);
        assertEquals("private", myPost.fetch().getString("privacy"));

        mine.findViewById(R.id.content_more).performClick();
        // Item 0 on one's own post deletes it, which takes it offline instead of removing the row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Screens.idleUntil(() -> !myPost.fetch().getBoolean("isOnline"));

        View djs = cellOf(main.findViewById(R.id.home_scrollView), "dj public");
        djs.findViewById(R.id.content_more).performClick();
        // On someone else's post, item 1 starts a look-up of its musicName and item 0 opens the
        // report dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().endsWith("field-keywords=Sunrise"));
        djs.findViewById(R.id.content_more).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        android.app.Dialog report = ShadowDialog.getLatestDialog();
        ((RadioButton) report.findViewById(R.id.radio_sex)).setChecked(true);
        Screens.shot(report.getWindow().getDecorView(), "report");
        report.findViewById(R.id.okay).performClick();
        Screens.idleUntil(() -> ParseQuery.getQuery("MediaReport").whereEqualTo("media", djPost).count() == 1);
        // Only one report exists, so an unfiltered getFirst reads it.
        assertEquals("sex", ParseQuery.getQuery("MediaReport").getFirst().getString("describe"));
        assertEquals("Thank you for your report", ShadowToast.getTextOfLatestToast());

        // The delete left Home to reload: when it is shown again, a post made meanwhile shows.
        Fixtures.post("audio", "public", "made meanwhile");
        main.findViewById(R.id.globalsearch).performClick();
        // Leaving Home and coming back is what triggers the reload that the delete asked for.
        main.findViewById(R.id.home).performClick();
        Screens.idleUntil(() -> shownPosts().contains("made meanwhile"));
    }

    /** Taps the post's picture once its cover has loaded; the players the cell made, main player first. */
    private List<MediaPlayer> tapToPlay(View cell) throws Exception {
        // Every source reports 3 seconds of media, prepared 10 ms after the request.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        List<MediaPlayer> players = new ArrayList<>();
        // Players are collected in creation order, so index 0 is the first player the cell makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            // EMULATE makes calls in the wrong state fail as a device's player does, which the
            // cell's start-then-prepare order depends on.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        TextureView texture = (TextureView) cell.findViewById(R.id.profile_cell_textureview);
        // The device hands the cell its surface once the view is drawn.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        // The progress bar goes away once the cover has loaded, and a tap before then would not
        // play.
        Screens.idleUntil(() -> cell.findViewById(R.id.profile_cell_media_progressbar).getVisibility() == View.GONE);
        texture.performClick();
        // A device's player answers start() before prepare with an error, and takes a source after
        // that error; the cell prepares its media then.
        for (MediaPlayer player : players) shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
        // Gives the preparation delay and the start time to run.
        Screens.settle(500);
        return players;
    }

    @Test
    public void aTapPlaysThePostAndTheNextTapPausesIt() throws Exception {
        Screens.idleUntil(() -> shownPosts().size() == 2);
        View cell = cellOf(main.findViewById(R.id.home_scrollView), "dj public");
        MediaPlayer player = tapToPlay(cell).get(0);
        View playButton = cell.findViewById(R.id.profile_cell_playbutton);
        assertTrue(player.isPlaying());
        assertEquals(View.INVISIBLE, playButton.getVisibility());
        // The main player plays the post's own media file.
        assertEquals(DataSource.toDataSource(djPost.getParseFile("media").getUrl()), shadowOf(player).getDataSource());
        // The cell's top plus its parent's top is its offset in the feed, so the screenshot shows
        // the playing cell.
        main.findViewById(R.id.home_scrollView).scrollTo(0, ((View) cell.getParent()).getTop() + cell.getTop());
        Screens.shot(main, "playing");

        // A second tap on the same picture pauses, and the play button comes back.
        cell.findViewById(R.id.profile_cell_textureview).performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, playButton.getVisibility());
    }

    @Test
    public void aVideoWithASongPlaysWithTheSongsPreview() throws Exception {
        Screens.idleUntil(() -> shownPosts().size() == 2);
        // Changed after the feed loaded; the tap must still pick up the new type and preview URL.
        djPost.put("type", "videoStream");
        djPost.put("previewUrl", "http://127.0.0.1:1338/preview/1.m4a");
        djPost.save();
        List<MediaPlayer> players = tapToPlay(cellOf(main.findViewById(R.id.home_scrollView), "dj public"));
        assertTrue(players.get(0).isPlaying());
        // A videoStream post plays through two players at once, the second on the song's preview.
        assertTrue(players.get(1).isPlaying());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:1338/preview/1.m4a"), shadowOf(players.get(1)).getDataSource());
    }

    @Test
    public void aPostsAlarmButtonSetsAnAlarmThatRingsWithThatPost() throws Exception {
        Screens.idleUntil(() -> shownPosts().size() == 2);
        cellOf(main.findViewById(R.id.home_scrollView), "dj public").findViewById(R.id.profile_cell_setalarm).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.editalarm_sticker) != null);
        // Saving the editor without changes creates the alarm.
        shadowOf(main).clickMenuItem(R.id.edit_done);
        Screens.idleUntil(() -> AlarmScheduler.getAlarmsCursor(RuntimeEnvironment.getApplication()).getCount() == 1);
        android.database.Cursor alarms = AlarmScheduler.getAlarmsCursor(RuntimeEnvironment.getApplication());
        alarms.moveToFirst();
        // The alarm's id links the scheduler's row to the app's own alarm database.
        int id = new Alarm(alarms).id;
        AlarmDatabase db = new AlarmDatabase(RuntimeEnvironment.getApplication());
        assertEquals("singlemedia", db.getType(id));
        assertEquals(djPost.getObjectId(), db.getMediaObjectId(id));
        // The media URL is filled in later than the other fields, so it is polled.
        Screens.idleUntil(() -> db.getMediaUrl(id).endsWith("media.m4a"));
        assertEquals("2001", db.getUniqueId(id));
    }

    @Test
    public void aTapOnAnAlarmOpensItInTheEditor() throws Exception {
        Alarm alarm = new Alarm();
        alarm.enabled = true;
        alarm.hour = 18;
        alarm.minutes = 5;
        alarm.label = "gym";
        AlarmScheduler.addAlarm(RuntimeEnvironment.getApplication(), alarm);
        AlarmDatabase db = new AlarmDatabase(RuntimeEnvironment.getApplication());
        // The alarm belongs to the signed-in user's uniqueId and has the "myself" type.
        db.saveAlarm(alarm.id, "1000001", "", "", "", "audio", "myself", "", "");
        main.findViewById(R.id.alarmlist).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.alarmlist_listview) != null
                && ((ListView) main.findViewById(R.id.alarmlist_listview)).getChildCount() == 1);
        ListView list = (ListView) main.findViewById(R.id.alarmlist_listview);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Screens.idleUntil(() -> main.findViewById(R.id.editalarm_time) != null);
        // 18:05 is shown as 06:05 with the PM box checked.
        assertEquals("06:05", ((TextView) main.findViewById(R.id.editalarm_time)).getText().toString());
        assertTrue(((android.widget.CheckBox) main.findViewById(R.id.editalarm_pm_icon)).isChecked());
        assertEquals("gym", ((EditText) main.findViewById(R.id.editalarm_note_content)).getText().toString());
        ((EditText) main.findViewById(R.id.editalarm_note_content)).setText("gym, then work");
        shadowOf(main).clickMenuItem(R.id.edit_done);
        Screens.idleUntil(() -> "gym, then work".equals(AlarmScheduler.getAlarm(RuntimeEnvironment.getApplication(), alarm.id).label));
        // Editing changed the existing alarm instead of adding a second one.
        assertEquals(1, AlarmScheduler.getAlarmsCursor(RuntimeEnvironment.getApplication()).getCount());
    }
}
