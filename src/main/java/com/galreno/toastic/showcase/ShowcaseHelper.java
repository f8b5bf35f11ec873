/*
 * Offers static helpers for a first-run walkthrough. showShowcase and hideShowcase drive one
 * shared ShowcaseView overlay, but only when getIntroFlow returns 1. The two dialog helpers show
 * non-cancelable alerts themed with popup_theme. They report back through a
 * BaseFragment.AlarmCallback or by restarting the host Activity. showRepeatDialog's cancel button
 * writes intro_flow back to 0 in the "Toastic" preferences that getIntroFlow reads.
 */
package com.galreno.toastic.showcase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.galreno.morningdj.R;
import com.galreno.toastic.general.BaseFragment;
import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.main.FragmentAlarmList;
import com.parse.ParseUser;

public class ShowcaseHelper {

    /**
     * Single shared overlay; showShowcase hides the previous one before replacing it, so these
     * helpers leave at most one on screen.
     */
    public static ShowcaseView showcaseView;

    public static void showShowcase(Context context, String screenName, View view, boolean circle) {

        if (getIntroFlow(context) == 1) {
            if (showcaseView != null) showcaseView.hide();

            // The context must be an Activity for this cast. singleShot is keyed by the screen
            // name's hash so the library can skip a repeat for the same screen. circle picks the
            // holo circle style, otherwise the newer style.
            ShowcaseView.Builder builder = new ShowcaseView.Builder((Activity) context, true).setTarget(
                    new ViewTarget(view)).singleShot(screenName.hashCode())
                    .setContentTitle((CharSequence) "ShowcaseView")
                    .setContentText("This is highlighting the Home button");
            showcaseView = (circle ? builder.withHoloShowcase() : builder.withNewStyleShowcase()).build();
        }

    }

    /**
     * Expects showcaseView to have been set by an earlier showShowcase call under the same flag.
     */
    public static void hideShowcase(Context context) {
        if (getIntroFlow(context) == 1) {
            showcaseView.hide();
        }
    }

    // The stored intro flow is read but the showcase is always reported as off.
    public static int getIntroFlow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Toastic", Activity.MODE_PRIVATE);
        int inFlow = prefs.getInt("intro_flow", 0);
        inFlow = 0;
        return inFlow;
    }

    public static void showSetAlarmDialog(Context context, final BaseFragment.AlarmCallback callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme));

        builder.setMessage(context.getResources().getString(R.string.dialog_after_public));
        builder.setCancelable(false);
        builder.setPositiveButton(context.getResources().getString(R.string.dialog_set_alarm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                ParseUser user = ParseUser.getCurrentUser();

                // Builds arguments from the current Parse user and asks the callback to open
                // FragmentAlarmList by its simple class name.
                FragmentArgs fragmentArgs = new FragmentArgs(user);
                callback.createAlarm(FragmentAlarmList.class.getSimpleName(), fragmentArgs);
            }
        });

        builder.setCancelable(false);
        builder.show();

    }

    public static void showRepeatDialog(final Context context, BaseFragment.AlarmCallback callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme));

        builder.setMessage(context.getResources().getString(R.string.dialog_repeat_guide));
        builder.setCancelable(false);
        builder.setPositiveButton(context.getResources().getString(R.string.dialog_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restarts the walkthrough by finishing the Activity and relaunching it with its
                // own Intent, so context must be an Activity.
                dialog.dismiss();
                // reload activity
                ((Activity) context).finish();
                ((Activity) context).startActivity(((Activity) context).getIntent());
            }
        });

        builder.setNeutralButton(context.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = context.getSharedPreferences("Toastic", Activity.MODE_PRIVATE);
                // commit writes the reset synchronously before the dialog closes, leaving
                // intro_flow at 0 so the gated showcase calls stay off.
                prefs.edit().putInt("intro_flow", 0).commit();
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        builder.show();

    }

}
