/*
 * A Robolectric test of the wake dialog. A relationship and a wake count are first set up for user
 * 2001 through RelationshipHandler, and the test waits until the backend shows both. Starting the
 * main screen then brings up a dialog with the count and the faces that woke, and tapping a face
 * opens that user's profile in the main screen's second container. A second start of the main
 * screen shows no dialog.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.main.ActivityMain;
import com.galreno.toastic.media.RelationshipHandler;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WakeDialogTest {

    @Test
    public void newWakesShowOnceWithTheFacesThatWokeAndAFaceOpensTheProfile() throws Exception {
        Backend.reset();
        ParseUser dj = Fixtures.user("2001", "DJ One");
        Fixtures.user("2002", "Fan");
        new RelationshipHandler().addRelationship(dj);
        // The handler writes to the backend asynchronously, so the test polls until the
        // UserRelationShip row exists.
        Screens.idleUntil(() -> ParseQuery.getQuery("UserRelationShip").count() == 1);
        // The fan's alarm played the DJ's post.
        new RelationshipHandler().updateWakeCount("2001");
        Screens.idleUntil(() -> ParseQuery.getUserQuery().get(dj.getObjectId()).getInt("wakeCount") == 1);
        Fixtures.user("2001", "DJ One");

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The dialog appears some time after the screen starts, so the test polls until it is
        // showing.
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The count shown matches the wakeCount of 1 written above.
        assertEquals("1", ((TextView) dialog.findViewById(R.id.text_wake_count)).getText().toString());
        Screens.shot(dialog.getWindow().getDecorView(), "wake_dialog");
        dialog.findViewById(R.id.image1).performClick();
        // The first face belongs to the fan, so its profile name must read Fan.
        Screens.idleUntil(() -> main.findViewById(R.id.activity_main_container_second).findViewById(R.id.profile_name) != null
                && "Fan".equals(((TextView) main.findViewById(R.id.activity_main_container_second)
                        .findViewById(R.id.profile_name)).getText().toString()));

        // Seen once: the next start shows no dialog.
        ShadowDialog.reset();
        // ShadowDialog was reset just before, so any dialog from this second start would become
        // the latest one.
        Robolectric.buildActivity(ActivityMain.class).setup();
        // The pause gives a dialog time to appear if one were going to, so the null below means
        // none appeared.
        Screens.settle(1500);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
