/*
 * Checks through the running activity how polled portal state and local room edits are combined.
 * It covers the poll intervals, a pending change that expires after its linger time, a room the
 * portal has replaced under a new id, the delay before a change reaches the portal, and a
 * temporary-mode room edited behind the app's back. Tests read the app's model through app() and
 * the portal's copy through portalRoom(). refresh() forces one state update and waits until the
 * new model is on screen.
 */
package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elneren.common.model.App;
import com.elneren.common.model.Room;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules behind refresh, merge and the sending of room changes, through the app. */
public class MergeRulesTest extends AppTestBase {

    private void click(int position, int id) {
        row(position).findViewById(id).performClick();
    }

    private float portalSetPoint(int id) {
        return portalRoom(id).get("setPointTemperature").getAsFloat();
    }

    /**
     * Waits for a new App instance, not just any change, and for the adapter's first item to be
     * that instance's first room, so assertions see the merged model that the list shows.
     */
    private void refresh() {
        App before = app();
        activity.performCubeStateUpdate();
        waitFor(() -> app() != before && activity.getMainFragment().getRoomAdapter().getItem(0) == app().getRooms().get(0));
    }

    @Test
    public void pollsFollowTheIntervalsAndStayOnTheLast() throws Exception {
        launchLoggedIn("demo", "demo123");
        List<String> polls = new ArrayList<>();
        // Each simulated second the log is scanned afresh for "poll time >> " entries, whose
        // prefix is 13 characters long. The loop stops at four entries or after 60 seconds.
        for (int second = 0; second < 60 && polls.size() < 4; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
            polls.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("### dev")) {
                if (item.msg.startsWith("poll time >> ")) {
                    polls.add(item.msg.substring(13));
                }
            }
        }
        // The configured intervals of 5000, 10000 and 30000 ms are used in turn, and the last one
        // repeats.
        assertEquals(List.of("5000", "10000", "30000", "30000"), polls);
    }

    @Test
    public void aPendingChangePastItsLingerTimeGivesWayToThePortal() {
        launchLoggedIn("demo", "demo123");
        click(0, R.id.room_plus_bt);
        // With the linger time set a minute in the past, well beyond the 30000 ms linger, the
        // pending +0.5 step expires, so the refresh takes the portal's 21.0 over the local 21.5.
        app().getRoomById(1).getRoomSetting().setRoomSettingLingerTime(System.currentTimeMillis() - 60_000);
        refresh();
        assertEquals(21.0f, app().getRoomById(1).getPointTemperature(), 0);
    }

    @Test
    public void aRoomReplacedUnderANewIdGivesWayToThePortalsRoom() {
        launchLoggedIn("demo", "demo123");
        // the stored model still holds a room that the portal has replaced: same count, other id
        Gson gson = new Gson();
        // The sixth room becomes a copy of room 6 with id 99, so the room count still matches the
        // portal and only the ids differ. The replace depends on Gson writing "id":6 followed by a
        // comma.
        app().getRooms().set(5, gson.fromJson(gson.toJson(app().getRoomById(6)).replace("\"id\":6,", "\"id\":99,"), Room.class));
        refresh();
        // The merge drops room 99, takes the portal's room 6 and does not log out.
        assertNull(app().getRoomById(99));
        assertEquals("Attic", app().getRoomById(6).getName());
        assertFalse(isShown("loginDialogFragment"));
    }

    @Test
    public void aChangeIsSentOnlyAfterThePushInterval() throws Exception {
        launchLoggedIn("demo", "demo123");
        click(0, R.id.room_plus_bt);
        // request ticks run, but the push interval (2 s) has not passed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Thread.sleep(300);
        // After 1.5 s the portal still holds 21.0; 21.5 arrives only once the 2000 ms push
        // interval has passed.
        assertEquals(21.0f, portalSetPoint(1), 0);
        waitFor(() -> portalSetPoint(1) == 21.5f);
    }

    @Test
    public void aTemperatureChangeOfATemporaryRoomIsNotSentByTheRequestThread() throws Exception {
        launchLoggedIn("demo", "demo123");
        Room kitchen = app().getRoomById(2);
        // The room is edited directly in the model as a temporary-mode room. After more than the 2
        // s push interval plus another looper second, the portal must still hold 19.5.
        kitchen.setControlMode("Temporary");
        kitchen.setPointTemperature(23.0f);
        kitchen.getRoomSetting().setTemperature(23.0f);
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Thread.sleep(300);
        idle();
        assertEquals(19.5f, portalSetPoint(2), 0);
    }
}
