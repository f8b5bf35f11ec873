/*
 * Tests the audio recording screen opened from ActivityMain's arc menu. take() checks the record
 * button on, writes sound into the output path of the screen's MediaRecorder, and checks it off
 * again. The private fields nextMenuItem and recorder.mediaRecorder are read by reflection to see
 * the Next item and the microphone. The tests cover takes joined into one track, the track passed
 * to the video screen, the microphone released when leaving or tapping Next mid-take, and the
 * thirty-second limit.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galreno.morningdj.R;
import com.galreno.toastic.audio.ActivityAudioRecoder;
import com.galreno.toastic.main.ActivityMain;
import com.galreno.toastic.video.ActivityVideoRecoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordAudioTest {

    private ActivityController<ActivityAudioRecoder> screen;
    private ActivityAudioRecoder recorder;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        Fixtures.user("1000001", "Morning Tester");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Two arc-menu taps, first child then second, start the audio recorder. The started intent
        // is then built into a real activity with setup.
        main.arcMenu.getChildAt(0).performClick();
        main.arcMenu.getChildAt(1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAudioRecoder.class.getName(), open.getComponent().getClassName());
        screen = Robolectric.buildActivity(ActivityAudioRecoder.class, open).setup();
        recorder = screen.get();
    }

    /** One take: the button starts it, the microphone writes, the button ends it. */
    private void take(double seconds, int hertz) throws Exception {
        CheckBox button = (CheckBox) recorder.findViewById(R.id.audio_record_center_button);
        button.performClick();
        // The path is read from the microphone after the button has started the take.
        String takePath = shadowOf(microphone()).getOutputPath();
        Device.recordSound(takePath, seconds, hertz);
        button.performClick();
        // Next shows once the take is saved.
        assertFalse(nextItem().isVisible());
        // Next is still hidden right after the take; the poll waits until the take's file has been
        // consumed and Next shows.
        Screens.idleUntil(() -> !new File(takePath).exists() && nextItem().isVisible());
    }

    private MenuItem nextItem() throws Exception {
        // Reflection ties these helpers to the field names nextMenuItem, recorder and
        // mediaRecorder; renaming any of them makes getDeclaredField throw NoSuchFieldException.
        Field next = ActivityAudioRecoder.class.getDeclaredField("nextMenuItem");
        next.setAccessible(true);
        return (MenuItem) next.get(recorder);
    }

    /** The MediaRecorder the screen's recorder is recording with. */
    private MediaRecorder microphone() throws Exception {
        Field audio = ActivityAudioRecoder.class.getDeclaredField("recorder");
        audio.setAccessible(true);
        Object audioRecorder = audio.get(recorder);
        Field mic = audioRecorder.getClass().getDeclaredField("mediaRecorder");
        mic.setAccessible(true);
        return (MediaRecorder) mic.get(audioRecorder);
    }

    @Test
    public void takesAreAppendedInOrderAndNextOpensTheVideoScreenWithTheNamedTrack() throws Exception {
        // A turn of the phone makes the screen anew; it still records.
        recorder = screen.recreate().get();
        // Takes of 1 and 2 seconds are joined into one track, checked below as about 3 seconds
        // within 0.2.
        take(1, 440);
        take(2, 880);
        View next = recorder.findViewById(R.id.next);
        // Without a name, Next only shows a toast. With a name, it starts ActivityVideoRecoder
        // with trackName, musicSource "local" and musicPath.
        next.performClick();
        assertEquals("Please name your track", ShadowToast.getTextOfLatestToast());
        ((EditText) recorder.findViewById(R.id.audio_record_songname)).setText("Sunrise hum");
        next.performClick();

        Intent video = shadowOf(recorder).getNextStartedActivity();
        assertEquals(ActivityVideoRecoder.class.getName(), video.getComponent().getClassName());
        assertEquals("Sunrise hum", video.getStringExtra("trackName"));
        assertEquals("local", video.getStringExtra("musicSource"));
        String track = video.getStringExtra("musicPath");
        assertEquals(3.0, Device.duration(track), 0.2);
        Screens.shot(recorder, "record_audio");
    }

    @Test
    public void leavingWhileRecordingFreesTheMicrophone() throws Exception {
        ((CheckBox) recorder.findViewById(R.id.audio_record_center_button)).performClick();
        MediaRecorder mic = microphone();
        Device.recordSound(shadowOf(mic).getOutputPath(), 1, 440);
        // The activity is paused, stopped and destroyed while recording; the microphone captured
        // before that must end released.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
    }

    @Test
    public void nextTappedWhileASecondTakeRunsFreesItsMicrophoneAndStopsItsTimer() throws Exception {
        CheckBox button = (CheckBox) recorder.findViewById(R.id.audio_record_center_button);
        button.performClick();
        Device.recordSound(shadowOf(microphone()).getOutputPath(), 1, 440);
        // The second take starts before the first one's save lands, so Next shows while it runs.
        button.performClick();
        button.performClick();
        MediaRecorder mic = microphone();
        Screens.idleUntil(() -> nextItem().isVisible());
        ((EditText) recorder.findViewById(R.id.audio_record_songname)).setText("Sunrise hum");
        recorder.findViewById(R.id.next).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
        // After Next, 31 seconds of looper time pass; the time label reads "30 Sec".
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        assertEquals("30 Sec", ((android.widget.TextView) recorder.findViewById(R.id.audio_record_time)).getText().toString());
    }

    @Test
    public void aTrackStopsAtThirtySecondsAndTakesNoMore() throws Exception {
        CheckBox button = (CheckBox) recorder.findViewById(R.id.audio_record_center_button);
        button.performClick();
        String takePath = shadowOf(microphone()).getOutputPath();
        Device.recordSound(takePath, 1, 440);
        // 31 seconds of looper time pass the 30-second limit: the button is unchecked and the
        // label reads "00 Sec". Once the take's file is gone, a new tap stays unchecked and shows
        // the limit toast.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        assertFalse(button.isChecked());
        assertEquals("00 Sec", ((android.widget.TextView) recorder.findViewById(R.id.audio_record_time)).getText().toString());
        Screens.idleUntil(() -> !new File(takePath).exists());
        button.performClick();
        assertFalse(button.isChecked());
        assertEquals("Time limit : 30 sec", ShadowToast.getTextOfLatestToast());
    }
}
