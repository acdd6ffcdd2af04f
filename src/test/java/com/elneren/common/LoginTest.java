/*
 * Drives the login flow of the launched activity against the portal on the test machine. It covers
 * field checks, a first login that stores the credentials and loads six rooms, an account with
 * empty state, a login dialog recreated with its activity, a wrong password, a closed portal, and
 * automatic logins from stored credentials. Each test starts with launch() or launchLoggedIn().
 * Because login and state requests finish asynchronously, each test then waits on dialog tags and
 * on the main fragment's model.
 */
package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.elneren.common.controller.LoginDialogFragment;
import com.elneren.common.helper.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import portal.PortalStandIn;

public class LoginTest extends AppTestBase {

    /**
     * True only when the main fragment holds an App model and the list view R.id.list has an
     * adapter, so tests wait on the model and its display together.
     */
    private boolean houseLoaded() {
        return activity.getMainFragment().getApp() != null
                && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null;
    }

    @Test
    public void newUserLogsInAndTheHouseLoads() {
        launch();
        // The first login dialog cannot be cancelled; compare failedAutomaticLoginLogsOut, where a
        // dialog shown after a logout can.
        assertFalse(dialog("loginDialogFragment").isCancelable());

        // With both fields empty, both get an error and the dialog stays open.
        typeLogin("", "");
        idle();
        EditText name = dialog("loginDialogFragment").getView().findViewById(R.id.login_name_et);
        EditText password = dialog("loginDialogFragment").getView().findViewById(R.id.login_password_et);
        assertNotNull(name.getError());
        assertNotNull(password.getError());
        assertTrue(isShown("loginDialogFragment"));

        // A name alone clears the name error, but the password error remains and no user is stored
        // as known yet.
        typeLogin("demo", "");
        idle();
        assertNull(name.getError());
        assertNotNull(password.getError());
        assertFalse(new SharedPreferencesHelper(activity).isUserKnown());

        typeLogin("demo", "demo123");
        // A valid login closes the dialog, loads the house and is followed by the activation check
        // dialog, and only then are the credentials in the shared preferences.
        waitFor(() -> houseLoaded() && isShown("productActivationDialogFragment"));
        SharedPreferencesHelper preferences = activity.getSharedPreferencesHelper();
        assertEquals("demo", preferences.getUsername());
        assertEquals("demo123", preferences.getPassword());
        // The demo account's house is expected to hold six rooms.
        assertEquals(6, activity.getMainFragment().getApp().getRooms().size());
        assertFalse(isShown("loginDialogFragment"));
    }

    @Test
    public void aNameBeyondLatin1LogsInAndAnEmptyStateShowsNoHouse() throws Exception {
        launch();
        // Characters such as ł lie outside ISO-8859-1, and the portal reads body bytes as
        // ISO-8859-1 and then decodes them as UTF-8, so this login succeeds only if name and
        // password arrive intact as UTF-8.
        typeLogin("łucja", "ciepło");
        // the activation check follows only an accepted login
        waitFor(() -> isShown("productActivationDialogFragment"));
        assertEquals("łucja", activity.getSharedPreferencesHelper().getUsername());
        // this account has no house yet, so its state is empty
        waitFor(() -> ShadowLog.getLogsForTag("### dev").stream().anyMatch(log -> log.msg.equals("parseJsonTask, called")));
        // The half-second sleep and the looper idle give the work logged as parseJsonTask time to
        // end, so a null adapter afterwards means the empty state built no room list rather than
        // that parsing had not finished.
        Thread.sleep(500);
        idle();
        assertNull(activity.getMainFragment().getRoomAdapter());
        assertFalse(isShown("loginDialogFragment"));
    }

    @Test
    public void aRecreatedLoginDialogStillLogsIn() {
        launch();
        // The activity is rebuilt while the login dialog is up; the restored dialog must still log
        // in and must then be removed from the fragment manager, not merely hidden.
        recreate();
        typeLogin("demo", "demo123");
        waitFor(() -> houseLoaded() && isShown("productActivationDialogFragment"));
        idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof LoginDialogFragment));
    }

    @Test
    public void wrongPasswordOpensTheErrorDialogWhoseButtonLogsOut() {
        launch();
        // A wrong password gets the portal's AUTHENTICATION_FAILED status and leads to the error
        // dialog rather than back to login, and the credentials are not stored.
        typeLogin("demo", "wrong");
        waitFor(() -> isShown("errorDialogFragment"));
        assertFalse(isShown("loginDialogFragment"));
        assertFalse(activity.getSharedPreferencesHelper().isUserKnown());

        // The error dialog's button logs out, which brings the login dialog back.
        dialog("errorDialogFragment").getView().findViewById(R.id.error_bt).performClick();
        idle();
        assertTrue(isShown("loginDialogFragment"));
        assertFalse(isShown("errorDialogFragment"));
    }

    @Test
    public void anyOtherLoginFailureGoesBackToTheLoginDialog() throws Exception {
        launch();
        // With the portal closed, the login request cannot connect; this is not an authentication
        // failure, so the login dialog returns without the error dialog.
        portal.close();
        typeLogin("demo", "demo123");
        idle();
        // Right after typing, the login dialog is closed while the request runs; it comes back
        // only once the failure arrives.
        assertFalse(isShown("loginDialogFragment"));
        waitFor(() -> isShown("loginDialogFragment"));
        assertFalse(isShown("errorDialogFragment"));
    }

    @Test
    public void knownUserLogsInByItselfAndAgainWhenTheSessionIsRefused() throws Exception {
        launchLoggedIn("demo", "demo123");
        // The first activity is destroyed so that the second launch starts from the stored
        // credentials alone.
        controller.pause().stop().destroy();

        launch();
        // A known user gets no login dialog, because the login happens by itself.
        assertFalse(isShown("loginDialogFragment"));
        waitFor(() -> houseLoaded() && isShown("productActivationDialogFragment"));

        // a restarted portal knows no session: the state request is refused and the app logs in again
        portal.close();
        portal = new PortalStandIn(context().getString(R.string.EQPortalBaseURL));
        // Clearing the rooms means the later size check proves that a fresh state arrived after
        // the refused request and the repeated login.
        activity.getMainFragment().getApp().getRooms().clear();
        activity.performCubeStateUpdate();
        waitFor(() -> activity.getMainFragment().getApp().getRooms().size() == 6);
        assertFalse(isShown("loginDialogFragment"));
    }

    @Test
    public void failedAutomaticLoginLogsOut() {
        launchLoggedIn("demo", "demo123");
        controller.pause().stop().destroy();
        // The stored password no longer matches the portal's, so the automatic login on the next
        // launch fails and logs out.
        activity.getSharedPreferencesHelper().savePassword("changed");

        launch();
        waitFor(() -> isShown("loginDialogFragment"));
        // After a logout the login dialog is cancelable, unlike the first one in
        // newUserLogsInAndTheHouseLoads.
        assertTrue(dialog("loginDialogFragment").isCancelable());
    }
}
