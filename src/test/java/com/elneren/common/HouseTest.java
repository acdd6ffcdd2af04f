/*
 * Tests the main house screen after a demo login. It checks how rooms, errors and modes from the
 * portal are shown, that the status line follows polling, and that a newer state keeps unsent
 * local changes and expansion states. It also checks that room and house buttons reach the portal
 * after the push, that house and room sections collapse and reopen with height animations, and
 * that logout and another login replace the model. Portal checks go through portalRoomIs inside
 * waitFor, because changes are sent later.
 */
package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.elneren.common.model.Room;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HouseTest extends AppTestBase {

    private boolean portalRoomIs(int id, String mode, float temperature) {
        JsonObject room = portalRoom(id);
        // Exact float comparison works here because the values used are halves, which a float
        // holds exactly.
        return room.get("controlMode").getAsString().equals(mode) && room.get("setPointTemperature").getAsFloat() == temperature;
    }

    private static void finishAnimation(View view) {
        // Drives the animation by hand. The first getTransformation starts it at now, and the
        // second, one duration later, applies the final step. That final step sets the end height
        // and visibility.
        Animation animation = view.getAnimation();
        long now = AnimationUtils.currentAnimationTimeMillis();
        animation.getTransformation(now, new Transformation());
        animation.getTransformation(now + animation.getDuration(), new Transformation());
    }

    @Test
    public void houseAndRoomsShowThePortalsState() {
        launchLoggedIn("demo", "demo123");
        assertEquals("House", text(activity.findViewById(R.id.list), R.id.house_title_tv));
        ViewGroup houseErrors = activity.findViewById(R.id.error_house_container);
        // The house shows one error: the eco switch's low battery.
        assertEquals(1, houseErrors.getChildCount());
        assertEquals("Eco switch", text(houseErrors, R.id.room_error_device_tv));
        assertEquals("Battery low", text(houseErrors, R.id.room_error_message_tv));
        assertEquals(View.VISIBLE, houseErrors.findViewById(R.id.room_error_tool_button).getVisibility());

        View living = row(0);
        assertEquals("Living room", text(living, R.id.room_title_tv));
        assertEquals("20.5°", text(living, R.id.room_actual_temperature_tv));
        assertEquals("21.0°", text(living, R.id.room_point_temperature_tv));
        assertTrue(living.findViewById(R.id.room_auto_bt).isSelected());
        assertEquals(View.GONE, living.findViewById(R.id.window_iv).getVisibility());

        View kitchen = row(1);
        assertTrue(kitchen.findViewById(R.id.room_manual_bt).isSelected());
        assertEquals(View.VISIBLE, kitchen.findViewById(R.id.window_iv).getVisibility());
        ViewGroup kitchenErrors = kitchen.findViewById(R.id.error_container);
        assertEquals(3, kitchenErrors.getChildCount()); // divider, battery, not initialised
        assertEquals("Battery low", text(kitchenErrors.getChildAt(1), R.id.room_error_message_tv));
        assertEquals("Not initialised", text(kitchenErrors.getChildAt(2), R.id.room_error_message_tv));

        View bedroom = row(2);
        assertEquals("OFF", text(bedroom, R.id.room_point_temperature_tv));
        assertEquals(View.VISIBLE, bedroom.findViewById(R.id.window_iv).getVisibility());
        // The bedroom shows OFF, and its plus button is INVISIBLE rather than GONE, so it still
        // takes up its space in the row.
        assertEquals(View.INVISIBLE, bedroom.findViewById(R.id.room_plus_bt).getVisibility());
        assertEquals("Transmission error", text(bedroom, R.id.room_error_message_tv));
        // The transmission error hides its tool button, unlike the house's battery error.
        assertEquals(View.INVISIBLE, bedroom.findViewById(R.id.room_error_tool_button).getVisibility());

        assertEquals("ON", text(row(3), R.id.room_point_temperature_tv));

        View hall = row(4);
        assertEquals(View.VISIBLE, hall.findViewById(R.id.room_switching_actor_container).getVisibility());
        assertEquals(View.GONE, hall.findViewById(R.id.room_temperature_container_rl).getVisibility());
        assertTrue(hall.findViewById(R.id.room_switching_actor_on_bt).isSelected());

        View attic = row(5);
        assertEquals("---", text(attic, R.id.room_point_temperature_tv));
        // The attic, room id 6, shows "---" and starts collapsed.
        assertFalse(app().getRoomById(6).isExpanded());

        // The loaded house is kept as JSON in shared preferences, where room names appear quoted.
        assertTrue(activity.getSharedPreferencesHelper().getData().contains("\"Living room\""));
    }

    @Test
    public void pollingShowsTheStatusTimeOfTheCubesLastPing() {
        // Taken before login, so the minute loop below covers every minute from the start of the
        // test up to now.
        long start = System.currentTimeMillis();
        launchLoggedIn("demo", "demo123");
        // the first poll comes after the first interval, 5 s, and shows a ping of this run
        TextView statusItem = activity.findViewById(R.id.status_date);
        waitFor(() -> statusItem.getText().toString().startsWith("Status "));
        String status = statusItem.getText().toString();
        boolean pingOfThisRun = false;
        // start - start % 60000 rounds down to a whole minute, so 125000 ms becomes 120000. Every
        // minute from there to now is formatted as HH:mm, and one must equal the status, which
        // proves the ping came during this run.
        for (long minute = start - start % 60000; minute <= System.currentTimeMillis(); minute += 60000) {
            pingOfThisRun |= status.equals("Status " + new SimpleDateFormat("HH:mm").format(new Date(minute)));
        }
        assertTrue(status, pingOfThisRun);
    }

    @Test
    public void newerStateReplacesTheModelButKeepsPendingChangesAndViewStates() {
        launchLoggedIn("demo", "demo123");
        // Before a new state arrives, three local changes are made: room 2 is renamed, room 3 (row
        // 2) is toggled collapsed, and room 1 gets an unsent plus to 21.5.
        app().getRoomById(2).setName("renamed here");
        row(2).findViewById(R.id.room_title_container).performClick();
        row(0).findViewById(R.id.room_plus_bt).performClick();
        assertEquals(21.5f, app().getRoomById(1).getPointTemperature(), 0);

        // Requests the house again. The wait ends when row 1 has the portal's name "Kitchen"
        // again, so the local rename has been replaced.
        activity.performCubeStateUpdate();
        waitFor(() -> "Kitchen".equals(((Room) activity.getMainFragment().getRoomAdapter().getItem(1)).getName()));
        // The unsent 21.5 survives the replacement, room 3 stays collapsed and room 4 stays
        // expanded.
        assertEquals(21.5f, app().getRoomById(1).getPointTemperature(), 0);
        assertFalse(app().getRoomById(3).isExpanded());
        assertTrue(app().getRoomById(4).isExpanded());
    }

    @Test
    public void roomChangesReachThePortalAfterThePushInterval() {
        launchLoggedIn("demo", "demo123");
        row(0).findViewById(R.id.room_plus_bt).performClick();
        row(1).findViewById(R.id.room_minus_bt).performClick();
        View bedroom = row(2);
        bedroom.findViewById(R.id.room_auto_bt).performClick();
        row(3).findViewById(R.id.room_manual_bt).performClick();
        View hall = row(4);
        hall.findViewById(R.id.room_switching_actor_off_bt).performClick();
        assertFalse(bedroom.findViewById(R.id.room_manual_bt).isSelected());
        assertFalse(hall.findViewById(R.id.room_switching_actor_on_bt).isSelected());
        // Right after the clicks the portal still holds 21.0, because changes wait for the push
        // interval.
        assertTrue(portalRoomIs(1, "Auto", 21.0f));

        // Each row's click maps to one stored room. These are plus on 1, minus on 2 (19.5 to
        // 19.0), auto on 3, manual on 4 with 30.5, and off on the hall, id 5, stored as 15.0.
        waitFor(() -> portalRoomIs(1, "Auto", 21.5f) && portalRoomIs(2, "Permanently", 19.0f)
                && portalRoomIs(3, "Auto", 18.0f) && portalRoomIs(4, "Permanently", 30.5f)
                && portalRoomIs(5, "Permanently", 15.0f));
        assertEquals("Off", text(row(4), R.id.room_switching_actor_off_bt));
        assertTrue(row(4).findViewById(R.id.room_switching_actor_off_bt).isSelected());
    }

    @Test
    public void houseModesSetEveryRoom() {
        launchLoggedIn("demo", "demo123");
        // Eco sets every room locally to Permanently at its eco temperature. The portal is checked
        // on three rooms whose eco value is 17.0.
        activity.findViewById(R.id.house_eco_bt).performClick();
        for (Room room : app().getRooms()) {
            assertEquals("Permanently", room.getControlMode());
            assertEquals(room.getEcoTemperature(), room.getPointTemperature(), 0);
        }
        waitFor(() -> portalRoomIs(1, "Permanently", 17.0f) && portalRoomIs(4, "Permanently", 17.0f) && portalRoomIs(6, "Permanently", 17.0f));

        // Auto and comfort are sent in the same way, with each room's own value.
        activity.findViewById(R.id.house_auto_bt).performClick();
        waitFor(() -> portalRoomIs(1, "Auto", 21.0f) && portalRoomIs(2, "Auto", 20.0f) && portalRoomIs(5, "Auto", 15.0f));
        activity.findViewById(R.id.house_comfort_bt).performClick();
        waitFor(() -> portalRoomIs(2, "Permanently", 21.0f));
    }

    @Test
    public void houseAndRoomTitlesCollapseAndReopenToTheLastHeight() {
        launchLoggedIn("demo", "demo123");
        View houseContent = activity.findViewById(R.id.house_content_container);
        // The height measured before collapsing is the one that expanding later scales from.
        int height = houseContent.getHeight();
        assertTrue(height > 0);

        activity.findViewById(R.id.house_title_tv).performClick();
        finishAnimation(houseContent);
        assertEquals(View.GONE, houseContent.getVisibility());
        assertFalse(app().getHouse().isExpanded());

        activity.findViewById(R.id.house_title_tv).performClick();
        Animation expand = houseContent.getAnimation();
        // Starting the expand animation at start and stepping to half its duration gives an
        // interpolated time of 0.5. The height is then about half the stored one, with a tolerance
        // of 1 for integer truncation: 301 gives 150.
        long start = AnimationUtils.currentAnimationTimeMillis();
        expand.getTransformation(start, new Transformation());
        expand.getTransformation(start + expand.getDuration() / 2, new Transformation());
        assertEquals(View.VISIBLE, houseContent.getVisibility());
        assertEquals(height / 2, houseContent.getLayoutParams().height, 1);
        finishAnimation(houseContent);
        assertTrue(app().getHouse().isExpanded());

        View room = row(0);
        // A room's title container collapses that room's content_container, in the same way as the
        // house title does for the house.
        room.findViewById(R.id.room_title_container).performClick();
        finishAnimation(room.findViewById(R.id.content_container));
        assertEquals(View.GONE, room.findViewById(R.id.content_container).getVisibility());
        assertFalse(app().getRoomById(1).isExpanded());
        // a refresh keeps it collapsed
        assertEquals(View.GONE, row(0).findViewById(R.id.content_container).getVisibility());
    }

    @Test
    public void logoutAndAnotherUsersLoginReplaceTheModel() {
        launchLoggedIn("demo", "demo123");
        // Logout is triggered through its menu item and brings back the login dialog.
        shadowOf(activity).clickMenuItem(R.id.logout_item_abs);
        idle();
        assertTrue(isShown("loginDialogFragment"));

        typeLogin("guest", "guest123");
        // The guest account has a single room, so a count of 1 shows the demo house has been
        // replaced.
        waitFor(() -> activity.getMainFragment().getRoomAdapter().getCount() == 1);
        assertEquals("Studio", app().getRooms().get(0).getName());
        assertEquals("Studio", text(row(0), R.id.room_title_tv));
        // The stored house JSON is now the guest's.
        assertTrue(activity.getSharedPreferencesHelper().getData().contains("\"Studio\""));
    }
}
