/*
 * Checks a plain launch: the settings read into Configuration, the polling thread, the main
 * fragment placed in the content view, and the login dialog. It also checks the notice activity,
 * which is started at launch until its accept button is pressed; after that, a new MainActivity
 * starts none.
 */
package com.elneren.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elneren.common.controller.MainActivity;
import com.elneren.common.controller.MainFragment;
import com.elneren.common.controller.NotificationActivity;
import com.elneren.common.model.Configuration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

    @Test
    public void launcherActivityReadsItsSettingsAndAddsTheMainScreen() {
        launch();

        assertEquals(context().getString(R.string.EQPortalBaseURL), Configuration.getConfigBaseUrl());
        // These intervals are the ones MergeRulesTest relies on: a 2000 ms push delay, a 30000 ms
        // linger, and polls of 5000, 10000 and then 30000 ms.
        assertEquals(2000, Configuration.getConfigPushIntervalInMillis());
        assertEquals(30000, Configuration.getConfigLingerTimeInMillis());
        assertArrayEquals(new int[]{5000, 10000, 30000}, Configuration.getConfigPeriodicPollsInMillis());
        assertTrue(Configuration.isActionBarImprintEnabled());
        assertTrue(activity.getPollingThread() != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MainFragment);
        assertTrue(isShown("loginDialogFragment"));
    }

    @Test
    public void endOfLifeNoticeShowsUntilAccepted() {
        launch();
        Intent notice = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), notice.getComponent().getClassName());

        // Built from the captured intent so that it gets the extras the main activity sent.
        ActivityController<NotificationActivity> noticeController = Robolectric.buildActivity(NotificationActivity.class, notice).setup();
        noticeController.get().findViewById(R.id.notification_accepted_button).performClick();
        assertTrue(noticeController.get().isFinishing());

        // After acceptance, a fresh MainActivity must not start the notice again and must keep
        // running.
        controller.pause().stop().destroy();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(again.get()).getNextStartedActivity());
        assertFalse(again.get().isFinishing());
    }
}
