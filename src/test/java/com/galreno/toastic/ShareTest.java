package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import com.galreno.morningdj.R;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.main.ActivityMain;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    /** The device has an app that takes shared videos. */
    private static void installFacebook() throws Exception {
        // The component and its intent filter are added to Robolectric's package manager, so
        // queries for ACTION_SEND with a video type resolve to it.
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(facebook);
        IntentFilter videos = new IntentFilter(Intent.ACTION_SEND);
        videos.addDataType("video/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(facebook, videos);
    }

    @Test
    public void anAudioPostIsSharedAsAVideoOfItsPictureAndCounted() throws Exception {
        Backend.reset();
        ParseUser me = Fixtures.user("1000001", "Morning Tester");
        ParseObject post = Fixtures.post("audio", "public", "share me");
        // The post's media is replaced with the bytes of a recorded sound file. The shared video
        // must then last 2.0 s within 0.3 s, the same as that sound.
        File sound = Device.recordSound(RuntimeEnvironment.getApplication().getCacheDir() + "/song.m4a", 2, 523);
        post.put("media", Fixtures.file("song.m4a", Files.readAllBytes(sound.toPath())));
        post.save();
        installFacebook();

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.home).performClick();
        // The feed loads asynchronously, so the test waits until a cell with the text "share me"
        // exists before pressing its share button.
        Screens.idleUntil(() -> !HomeTest.withText(main.findViewById(R.id.home_scrollView), "share me").isEmpty());
        HomeTest.cellOf(main.findViewById(R.id.home_scrollView), "share me").findViewById(R.id.content_share).performClick();
        // The first item of the newest alert dialog is chosen as the share target.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent shared = Screens.nextStarted(shadowOf(main));
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.facebook.katana", shared.getComponent().getPackageName());
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galreno.fileprovider", stream.getAuthority());
        // The content URI's last segment names the generated video inside the app's files
        // directory under ShareFile.
        File video = new File(main.getFilesDir() + "/ShareFile/" + stream.getLastPathSegment());
        assertEquals(2.0, Device.duration(video.getPath()), 0.3);
        // The share count is updated in the background, so the post is fetched again until it
        // reads 1.
        Screens.idleUntil(() -> post.fetch().getInt("shareCount") == 1);
    }

    @Test
    public void aNewlyUploadedAudioIsOfferedForSharingAsAVideo() throws Exception {
        Backend.reset();
        Fixtures.user("1000001", "Morning Tester");
        installFacebook();
        // The main screen goes to the background and comes back twice before the upload.
        ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class).setup();
        // The exactly-one check on the "Share with..." dialog further down depends on this: after
        // two trips through the background, the broadcast must still produce a single dialog.
        screen.pause().stop().restart().start().resume().pause().stop().restart().start().resume();
        ActivityMain main = screen.get();
        // The take and its picture, where the app records them.
        File dir = new File(ToasticApplication.ROOT_DIR_PATH);
        dir.mkdirs();
        File sound = Device.recordSound(dir + "/take.m4a", 2, 440);
        File cover = new File(dir, "cover.png");
        Files.write(cover.toPath(), Fixtures.png(0xFF43A047));

        // What the describe screen sends once the upload has started.
        main.sendBroadcast(new Intent("ActivityVideoDescribe").putExtra("mediaType", "audio")
                .putExtra("videoPath", sound.getPath()).putExtra("musicPath", sound.getPath()).putExtra("imagePath", cover.getPath()));
        // Running the main looper once delivers the broadcast to the main screen's receiver.
        Screens.idleUntil(() -> true);
        assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof
                android.app.AlertDialog && "Share with...".equals(String.valueOf(shadowOf((android.app.AlertDialog) shown).getTitle()))).count());
        Screens.shot(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "share_new_post");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent shared = Screens.nextStarted(shadowOf(main));
        assertEquals("com.facebook.katana", shared.getComponent().getPackageName());
        // The app's files reach the other app through its content provider.
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galreno.fileprovider", stream.getAuthority());
        // Here the shared video is looked up in the app's root directory, not in the ShareFile
        // folder used by the first test.
        File video = new File(ToasticApplication.ROOT_DIR_PATH, stream.getLastPathSegment());
        assertEquals(2.0, Device.duration(video.getPath()), 0.3);

        // A new video post is offered as it is.
        main.sendBroadcast(new Intent("ActivityVideoDescribe").putExtra("mediaType", "video")
                .putExtra("videoPath", video.getPath()).putExtra("musicPath", "").putExtra("imagePath", cover.getPath()));
        // For mediaType "video" with an empty musicPath, the existing video is offered as it is,
        // and the assertion below checks that it is still shared through the provider.
        Screens.idleUntil(() -> true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("com.galreno.fileprovider", ((Uri) Screens.nextStarted(shadowOf(main))
                .getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }
}
