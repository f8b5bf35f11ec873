/*
 * Drives the profile editor in ActivityMain under Robolectric with native graphics. Each test
 * starts from a reset backend and one fixture user, opens that user's own profile, and then opens
 * the editor through the action1 menu item. The name test types names into the editor's dialog and
 * reads whether the dialog stayed open and which toast it showed. The sticker test answers the
 * editor's chooser with a generated picture. Both tests finish with the edit_done menu item and
 * poll the user record read back from the backend until the change lands.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.main.ActivityMain;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileEditorTest {

    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        // The backend is reset and the user created before the activity is built, so the activity
        // starts with this user already in place.
        Backend.reset();
        Fixtures.user("1000001", "Morning Tester");
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.myprofile).performClick();
        // Waiting for profile_addfriend_button lets the profile page load before the action1 menu
        // item is clicked.
        Screens.idleUntil(() -> main.findViewById(R.id.profile_addfriend_button) != null);
        shadowOf(main).clickMenuItem(R.id.action1);
        Screens.idleUntil(() -> main.findViewById(R.id.profile_name_layout) != null);
    }

    /**
     * Opens the dialog from the name layout, types into the EditText the shadow reports as the
     * dialog's view, and presses the positive button. If the dialog is still showing, the name was
     * refused and the latest toast text is returned; if the dialog closed, it returns null.
     */
    private String tryName(String name) throws Exception {
        main.findViewById(R.id.profile_name_layout).performClick();
        Screens.idleUntil(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = (EditText) shadowOf(dialog).getView();
        edit.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleUntil(() -> true);
        return dialog.isShowing() ? ShadowToast.getTextOfLatestToast() : null;
    }

    @Test
    public void theNameIsRequiredAtMost250CharactersAndSaved() throws Exception {
        // An empty name is refused. 251 characters is one over the limit, and the message quotes
        // that length; 250 characters passes.
        assertEquals("Please enter a name", tryName(""));
        assertEquals("The name is too long: 251", tryName("x".repeat(251)));
        assertNull(tryName("y".repeat(250)));
        assertNull(tryName("Early Riser"));
        // The accepted name already shows on the editor page in the second container, before
        // anything is saved.
        assertEquals("Early Riser", ((TextView) main.findViewById(R.id.activity_main_container_second).findViewById(R.id.profile_name)).getText().toString());
        Screens.shot(main, "profile_editor");

        // edit_done saves the profile. The first poll reads the user back by object id until
        // userName matches, then the test waits for the "Done" toast.
        shadowOf(main).clickMenuItem(R.id.edit_done);
        Screens.idleUntil(() -> "Early Riser".equals(
                ParseQuery.getUserQuery().get(ParseUser.getCurrentUser().getObjectId()).getString("userName")));
        Screens.idleUntil(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        // Back on the profile, which reloads with the new name.
        Screens.idleUntil(() -> "Early Riser".equals(((TextView) main.findViewById(R.id.activity_main_container)
                .findViewById(R.id.profile_name)).getText().toString()));
    }

    @Test
    public void aPickedPictureBecomesTheSticker() throws Exception {
        // Records the current sticker's file name; the test passes once the saved sticker has a
        // different name.
        String before = ParseUser.getCurrentUser().getParseFile("sticker").getName();
        main.findViewById(R.id.sticker_edit).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real request in EXTRA_INTENT, and that request asks for any image
        // type.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The gallery answers with a picture, as a phone's does.
        File picture = new File(main.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picture);
        // A 480×480 red PNG in the cache directory stands in for the gallery's picture; its file
        // Uri is returned as the chooser's result data.
        Bitmap big = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        big.eraseColor(0xFFE53935);
        big.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(main).clickMenuItem(R.id.edit_done);
        Screens.idleUntil(() -> {
            ParseUser saved = ParseQuery.getUserQuery().get(ParseUser.getCurrentUser().getObjectId());
            return saved.getParseFile("sticker") != null && !saved.getParseFile("sticker").getName().equals(before);
        });
    }
}
