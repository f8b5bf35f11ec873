/*
 * Follows the music-choosing screen from the main activity's arc menu to the video recorder: the
 * top-fifty list, a search with no hits, a search with hits, previewing songs, and choosing one.
 * setUp waits for the Top50.xml file, opens the screen with two arc menu taps, then builds it from
 * the captured intent and recreates it once. The test reads rows through title(), searches by
 * typing and pressing Enter, and reads the screen's private player field by reflection to see
 * previews play and be released.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.audio.ActivitySearchMusic;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.main.ActivityMain;
import com.galreno.toastic.video.ActivityVideoRecoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ActiveKeyboard.class)
public class MusicSearchTest {

    private ActivitySearchMusic music;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        Fixtures.user("1000001", "Morning Tester");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The main screen fetches the Top-50 feed ahead.
        Screens.idleUntil(() -> new File(ToasticApplication.CONFIG_DIR_PATH + "Top50.xml").exists());
        main.arcMenu.getChildAt(0).performClick();
        // Taps on the arc menu's children 0 and then 3 start the screen, which is checked against
        // the captured intent.
        main.arcMenu.getChildAt(3).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySearchMusic.class.getName(), open.getComponent().getClassName());
        // A turn of the phone makes the screen anew.
        music = Robolectric.buildActivity(ActivitySearchMusic.class, open).setup().recreate().get();
        list = (ListView) music.findViewById(R.id.searchmusic_listview);
    }

    private String title(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.left_content_text1)).getText() + " / "
                + ((TextView) list.getChildAt(row).findViewById(R.id.left_content_text2)).getText();
    }

    private void search(String words) throws Exception {
        EditText box = (EditText) music.findViewById(R.id.searchmusic_content);
        box.setText(words);
        // Only the key-down event is sent; the search starts from that alone.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private MediaPlayer player() throws Exception {
        // Reflection on the private field named "player", read again on each call so a player made
        // later is seen.
        Field player = ActivitySearchMusic.class.getDeclaredField("player");
        player.setAccessible(true);
        return (MediaPlayer) player.get(music);
    }

    private String footer() {
        return ((TextView) music.findViewById(R.id.footer_1)).getText().toString();
    }

    @Test
    public void topFiftyThenSearchThenChooseOpensTheVideoScreen() throws Exception {
        Screens.idleUntil(() -> list.getChildCount() > 5);
        assertEquals("Morning Light / The Early Birds", title(0));
        Screens.shot(music, "music_top50");

        search("nothing like this");
        Screens.idleUntil(() -> footer().equals("Nothing found"));
        // Even with nothing found, the adapter still counts one entry.
        assertEquals(1, list.getAdapter().getCount());

        search("early dawn");
        Screens.idleUntil(() -> footer().equals("Results from the music store") && list.getAdapter().getCount() == 3);
        assertEquals("Morning Light / The Early Birds", title(0));
        assertEquals("Sunrise Avenue / The Early Birds", title(1));
        // A preview the player cannot load takes its "Loading" away again.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The device's player can play the previews: one second each.
        for (int song = 1; song <= 5; song++) {
            // Registers previews 1 to 5 with 1000 ms of media and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music, Uri.parse("http://127.0.0.1:1338/preview/" + song + ".wav")),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        list.performItemClick(list.getChildAt(1), 1, 1);
        Screens.idleUntil(() -> player().isPlaying());
        MediaPlayer first = player();
        // Another song while one plays: the first player is let go.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Picking row 0 while row 1 plays must release the first player at once, leaving it in
        // END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        Screens.idleUntil(() -> ((android.widget.CheckBox) list.getChildAt(0).findViewById(R.id.right_checkbox)).isChecked()
                && player().isPlaying());
        Screens.shot(music, "music_chosen");
        music.findViewById(R.id.next).performClick();
        Intent video = shadowOf(music).getNextStartedActivity();
        assertEquals(ActivityVideoRecoder.class.getName(), video.getComponent().getClassName());
        // Row 0's song is chosen, so its title and preview 1.wav are passed on.
        assertEquals("Morning Light", video.getStringExtra("trackName"));
        assertEquals("itune", video.getStringExtra("musicSource"));
        assertEquals("http://127.0.0.1:1338/preview/1.wav", video.getStringExtra("musicPath"));
    }
}
