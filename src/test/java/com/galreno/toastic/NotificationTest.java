/*
 * Checks the notification list a user sees after another user likes a post, comments on it and
 * follows them. setUp makes a post as the DJ, signs in as a fan with no picture, and does the
 * three actions in that order through the app's services, waiting for each row to reach the
 * backend. It then signs back in as the DJ. The test opens the list from the menu, expects three
 * rows newest first, checks that the follow row's picture is mostly green, and taps that row to
 * open the fan's profile.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.main.ActivityMain;
import com.galreno.toastic.media.MediaCommentService;
import com.galreno.toastic.media.MediaLikeService;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationTest {

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        ParseUser dj = Fixtures.user("2001", "DJ One");
        ParseObject post = Fixtures.post("audio", "public", "dj public");
        // The fan has no picture.
        ParseUser fan = Fixtures.user("2002", "Fan");
        // Without a sticker, the fan's rows have no profile picture to load.
        fan.remove("sticker");
        fan.save();
        // What the fan does, in this order, through the app's own services.
        new MediaLikeService().likeMedia(post, RuntimeEnvironment.getApplication());
        Screens.idleUntil(() -> ParseQuery.getQuery("MediaLike").count() == 1);
        new MediaCommentService().sendComment(post, "so good", new android.os.Handler());
        Screens.idleUntil(() -> ParseQuery.getQuery("MediaComment").count() == 1);
        new RelationshipHandler().addRelationship(dj);
        Screens.idleUntil(() -> ParseQuery.getQuery("UserRelationShip").count() == 1);
        // Signs back in as the DJ, who owns the post and is followed, so the list is seen from
        // that user's side; the profile is already set, so it is not written again.
        Fixtures.user("2001", "DJ One");
    }

    @Test
    public void likesCommentsAndFollowsShowNewestFirstAndOpenTheProfile() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.home).performClick();
        Screens.idleUntil(() -> true);
        // The notification list opens from the menu item action0.
        shadowOf(main).clickMenuItem(R.id.action0);
        Screens.idleUntil(() -> {
            ListView list = (ListView) main.findViewById(R.id.notification_listview);
            return list != null && list.getChildCount() == 3;
        });
        ListView list = (ListView) main.findViewById(R.id.notification_listview);
        Screens.shot(main, "notifications");
        // Newest first: the follow is row 0, the comment row 1 and the like row 2.
        assertEquals("started following you.", ((TextView) list.getChildAt(0).findViewById(R.id.content_text3)).getText().toString());
        assertEquals("liked your post.", ((TextView) list.getChildAt(2).findViewById(R.id.content_text3)).getText().toString());
        // The follow row shows the (green) follow-back picture, not the load-error one.
        android.widget.ImageView picture = (android.widget.ImageView) list.getChildAt(0).findViewById(R.id.right_content_image);
        Screens.idleUntil(() -> picture.getDrawable() != null);
        android.graphics.Bitmap drawn = Screens.drawn(picture);
        int middle = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
        // The middle pixel's green must exceed its red by more than 60; on failure the message is
        // the colour in hex.
        assertTrue(Integer.toHexString(middle), android.graphics.Color.green(middle) > android.graphics.Color.red(middle) + 60);
        // Tapping the follow row opens the fan's profile in the second container.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Screens.idleUntil(() -> main.findViewById(R.id.activity_main_container_second).findViewById(R.id.profile_name) != null
                && "Fan".equals(((TextView) main.findViewById(R.id.activity_main_container_second).findViewById(R.id.profile_name)).getText().toString()));
    }
}
