/*
 * Runs the app for a fixed wall-clock time while advancing the main looper in 50 ms steps, then
 * dumps each visible screen. The screens are any started notice activity, the main window, and
 * each showing dialog fragment, named by its tag. show() prints the visible texts depth-first and
 * draws the view into a PNG.
 */
package com.elneren.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (not part of the test run): the portal stand-in and the app, MainActivity launched as
 * Android launches it, in Robolectric. With -Duser=NAME -Dpassword=WORD it types them into the
 * login dialog. Prints the app's log and the texts on screen and writes screen pictures to
 * target/screen-*.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // Sends the app's android.util.Log output to the console.
        ShadowLog.stream = System.out;
        launch();
        // Launching may start another activity; it is built from the same intent so that its
        // screen can be dumped too.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            Activity notice = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            show("notice", notice.getWindow().getDecorView());
        }
        if (System.getProperty("user") != null) {
            // The password defaults to empty, which the login dialog rejects with a field error.
            typeLogin(System.getProperty("user"), System.getProperty("password", ""));
        }
        // Runtime comes from -Dseconds, 8 by default; 8 gives 8000 ms, about 80 rounds of 50 ms
        // looper time plus 50 ms real sleep.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 8) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // The real sleep lets background threads, such as network requests, run between looper
            // steps.
            Thread.sleep(50);
        }
        show("main", activity.getWindow().getDecorView());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without a dialog, or with one that is not showing, are skipped.
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                show(fragment.getTag(), dialog.getWindow().getDecorView());
            }
        }
    }

    private static void show(String name, View root) throws IOException {
        System.out.println("=== screen " + name + ":");
        printTexts(root);
        // A view not laid out has width or height 0, which Bitmap.createBitmap rejects, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Writes into a target directory under the working directory, which must exist; dialog
        // screens are named by fragment tag.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
