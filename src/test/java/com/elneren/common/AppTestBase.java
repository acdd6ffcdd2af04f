/*
 * Base for the Robolectric tests. Before each test it opens a PortalStandIn on the base URL from
 * the app's string resource, and closes it after. It launches MainActivity through the package's
 * launch intent, then drives the UI through helpers that find dialogs by tag, fill in the login
 * dialog and bind room rows. The portal, controller and activity fields are shared by all helpers.
 * launch or launchLoggedIn must run before any helper that reads activity, and recreate swaps in
 * the new instance. Tests that expect a portal answer use waitFor rather than a single idle.
 */
package com.elneren.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elneren.common.controller.MainActivity;
import com.elneren.common.model.App;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import portal.PortalStandIn;

/**
 * Starts the portal stand-in and the app as Android starts its launcher activity, and runs the
 * main looper while the app waits for the portal.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected PortalStandIn portal;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startPortal() throws IOException {
        // Boolean.getBoolean reads the JVM system property "log". When it is "true", for example
        // with -Dlog=true, Android log output is printed to standard out.
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        // Uses the same string resource the app reads for its portal base URL, so the test portal
        // and the app agree on the address.
        portal = new PortalStandIn(context().getString(R.string.EQPortalBaseURL));
    }

    @After
    public void stopPortal() throws IOException {
        // JUnit runs this after every test, even a failed one, so each test starts with a new
        // portal.
        portal.close();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected MainActivity launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // setup() takes the activity through create, start, resume and visible. The idle that
        // follows runs work those steps posted, such as fragment transactions.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Recreates the activity as Android does after a rotation. */
    protected void recreate() {
        // The old activity is destroyed and a new one is built from its saved state. The field is
        // re-read because it would otherwise still point at the destroyed instance.
        controller.recreate();
        activity = controller.get();
        idle();
    }

    protected static void idle() {
        // Runs every task due on the paused main looper without moving its clock, so delayed tasks
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock in step with the real one, until the condition holds, at
     * most fifteen seconds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // nanoTime is monotonic, so the 15 s limit holds even if the wall clock changes. Each pass
        // moves the looper clock 20 ms and then sleeps 20 ms. This keeps the looper clock roughly
        // in step with real time, so delayed tasks fire about when portal answers on other threads
        // arrive.
        for (long end = System.nanoTime() + 15_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when the condition stayed false for the whole limit.
        fail("timed out");
    }

    protected DialogFragment dialog(String tag) {
        // Null when no fragment has this tag. The cast throws if the tag belongs to a fragment
        // that is not a DialogFragment.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected boolean isShown(String tag) {
        DialogFragment dialog = dialog(tag);
        // A dialog fragment can exist before its Dialog is built, or after it is hidden. A null at
        // either step counts as not shown.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    /** Types into the login dialog and sends it, as a user does. */
    protected void typeLogin(String name, String password) {
        // Throws a NullPointerException when the login dialog is not present.
        View view = dialog("loginDialogFragment").getView();
        ((EditText) view.findViewById(R.id.login_name_et)).setText(name);
        ((EditText) view.findViewById(R.id.login_password_et)).setText(password);
        // The click runs the send listener at once, but the portal answers later, which is why
        // launchLoggedIn waits afterwards.
        view.findViewById(R.id.login_send_bt).performClick();
    }

    protected App app() {
        return activity.getMainFragment().getApp();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A room's row as the list binds it. */
    protected View row(int position) {
        // A null convertView makes the adapter build a fresh row from the current model instead of
        // reusing a view.
        return activity.getMainFragment().getRoomAdapter().getView(position, null, (ListView) activity.findViewById(R.id.list));
    }

    /** A room of the demo account as the portal holds it now. */
    protected JsonObject portalRoom(int id) {
        // Reads the demo account's house as the portal stores it, so tests can see what the app
        // has sent.
        for (JsonElement room : portal.house("demo").getAsJsonArray("rooms")) {
            if (room.getAsJsonObject().get("id").getAsInt() == id) {
                return room.getAsJsonObject();
            }
        }
        throw new AssertionError("no room " + id);
    }

    protected MainActivity launchLoggedIn(String name, String password) {
        launch();
        typeLogin(name, password);
        // A room adapter that is no longer null is the sign that the house has been loaded after
        // login.
        waitFor(() -> activity.getMainFragment().getRoomAdapter() != null);
        return activity;
    }
}
