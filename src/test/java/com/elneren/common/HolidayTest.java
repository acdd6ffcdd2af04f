/*
 * Tests the holiday flow. A room's or the house's error tool button opens a screen tagged
 * fragmentHolidayTag, where a date, a time and either a temperature or on/off are chosen. For the
 * house, a room chooser tagged fragmentRoomTag follows. Each test logs in to the demo account,
 * drives pickers and buttons, then checks the app's model and, after waitFor, the room as the
 * portal stores it. Helpers set the pickers relative to today, format days as the date prefix of
 * temporaryUntil, and check the date error dialog. Back navigation and recreation of both screens
 * are covered as well.
 */
package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.elneren.common.controller.HolidayPerHouseFragment;
import com.elneren.common.controller.HolidayPerRoomFragment;
import com.elneren.common.controller.HolidayRoomChooserFragment;
import com.elneren.common.model.Room;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HolidayTest extends AppTestBase {

    private Fragment fragment(String tag) {
        // Idles first, so a fragment added or removed by the last click is committed before the
        // lookup.
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Sets the pickers to the given day from today at the given time. */
    private static Calendar pick(View holiday, int daysFromToday, int hour, int minute) {
        // Calendar.add carries into month and year, so a day added to a month's last day gives the
        // next month's first.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        ((DatePicker) holiday.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Hour and minute go through the picker's setters, so any rounding rule the picker has is
        // applied here too.
        TimePicker time = holiday.findViewById(R.id.timePicker);
        time.setHour(hour);
        time.setMinute(minute);
        // Returned so a test can compare the chosen day with the date the portal stores.
        return day;
    }

    private static String day(Calendar day) {
        // The pattern matches the date part of temporaryUntil, which tests check as a prefix
        // before "T" and the time.
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    private static void assertDateErrorShown() {
        // Takes the last dialog shown in this test, which must be the error AlertDialog.
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof AlertDialog && error.isShowing());
        // android.R.id.message is the text view in which an AlertDialog shows its message.
        assertEquals(context().getString(R.string.error_holiday_date_message), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void holidayForOneRoomMarksItTemporaryAndSendsTheDate() {
        launchLoggedIn("demo", "demo123");
        row(1).findViewById(R.id.room_error_tool_button).performClick();
        View holiday = fragment("fragmentHolidayTag").getView();
        assertTrue(fragment("fragmentHolidayTag") instanceof HolidayPerRoomFragment);
        assertEquals("OK", text(holiday, R.id.go_forward_to_room_choice_button));
        // Row 1 is the kitchen, room id 2. Its holiday screen starts at the room's current set
        // point.
        assertEquals("19.5°", text(holiday, R.id.room_point_temperature_tv));

        // The picker does not keep the minutes as passed in: 45 reads back as 0, and a later 10
        // reads back as 30. The portal then receives 10:30.
        Calendar tomorrow = pick(holiday, 1, 10, 45);
        TimePicker time = holiday.findViewById(R.id.timePicker);
        assertEquals(0, time.getMinute());
        assertEquals(10, time.getHour());
        time.setMinute(10);
        assertEquals(30, time.getMinute());
        holiday.findViewById(R.id.room_plus_bt).performClick();
        // Plus raises the set point by half a degree, from 19.5 to 20.0.
        assertEquals("20.0°", text(holiday, R.id.room_point_temperature_tv));

        holiday.findViewById(R.id.go_forward_to_room_choice_button).performClick();
        // The screen closes as soon as it is confirmed, before the portal has answered.
        assertNull(fragment("fragmentHolidayTag"));
        Room kitchen = activity.getMainFragment().getApp().getRoomById(2);
        assertEquals("Temporary", kitchen.getControlMode());
        assertEquals(20.0f, kitchen.getPointTemperature(), 0);
        assertEquals("Holiday", text(row(1), R.id.room_error_device_tv));
        // The change reaches the portal only when it is pushed, so the stored room is polled until
        // its mode becomes Temporary.
        waitFor(() -> portalRoom(2).get("controlMode").getAsString().equals("Temporary"));
        assertEquals(20.0f, portalRoom(2).get("setPointTemperature").getAsFloat(), 0);
        // Only the date, hour and minute are compared. Seconds and whatever follows are left open.
        assertTrue(portalRoom(2).get("temporaryUntil").getAsString().startsWith(day(tomorrow) + "T10:30:"));

        // changing a room on holiday makes it permanent
        row(1).findViewById(R.id.room_minus_bt).performClick();
        assertEquals("Permanently", kitchen.getControlMode());
    }

    @Test
    public void holidayForASwitchingActorSendsOnOrOff() {
        launchLoggedIn("demo", "demo123");
        row(4).findViewById(R.id.room_error_tool_button).performClick();
        View holiday = fragment("fragmentHolidayTag").getView();
        // Row 4 is the hall, room id 5, which has a switching actor. Its holiday screen shows
        // on/off buttons in place of the temperature control.
        assertEquals(View.VISIBLE, holiday.findViewById(R.id.room_switching_actor_container).getVisibility());
        assertEquals(View.GONE, holiday.findViewById(R.id.room_temperature_container_rl).getVisibility());
        pick(holiday, 2, 8, 0);
        holiday.findViewById(R.id.room_switching_actor_off_bt).performClick();
        holiday.findViewById(R.id.go_forward_to_room_choice_button).performClick();
        waitFor(() -> portalRoom(5).get("controlMode").getAsString().equals("Temporary"));
        // Off reaches the portal as a set point, here 15.0.
        assertEquals(15.0f, portalRoom(5).get("setPointTemperature").getAsFloat(), 0);
    }

    @Test
    public void aDateNotInTheFutureShowsTheDateErrorAndBackCloses() {
        launchLoggedIn("demo", "demo123");
        row(0).findViewById(R.id.room_error_tool_button).performClick();
        View holiday = fragment("fragmentHolidayTag").getView();
        // Today at 00:00 is already past, so the date check rejects it.
        pick(holiday, 0, 0, 0);
        holiday.findViewById(R.id.go_forward_to_room_choice_button).performClick();
        assertDateErrorShown();
        // After the error the screen stays open, and room id 1 keeps its Auto mode.
        assertNotNull(fragment("fragmentHolidayTag"));
        assertEquals("Auto", activity.getMainFragment().getApp().getRoomById(1).getControlMode());

        // Back closes the screen without sending anything.
        holiday.findViewById(R.id.go_back_to_main_view_button).performClick();
        assertNull(fragment("fragmentHolidayTag"));
    }

    @Test
    public void holidayForTheHouseSendsTheStoredTemperatureForTickedRooms() {
        launchLoggedIn("demo", "demo123");
        // The house has its own error container and tool button, and these open the per-house
        // variant.
        activity.findViewById(R.id.error_house_container).findViewById(R.id.room_error_tool_button).performClick();
        View holiday = fragment("fragmentHolidayTag").getView();
        assertTrue(fragment("fragmentHolidayTag") instanceof HolidayPerHouseFragment);
        // The house screen starts from a holiday temperature kept in shared preferences. Minus
        // lowers it by 0.5 and stores 20.5 at once.
        assertEquals("21.0°", text(holiday, R.id.room_point_temperature_tv));
        holiday.findViewById(R.id.room_minus_bt).performClick();
        assertEquals(20.5f, activity.getSharedPreferencesHelper().getHolidayTemperature(), 0);

        pick(holiday, 0, 0, 0);
        holiday.findViewById(R.id.go_forward_to_room_choice_button).performClick();
        assertDateErrorShown();
        // With a past date the room chooser is not opened.
        assertNull(fragment("fragmentRoomTag"));

        Calendar tomorrow = pick(holiday, 1, 18, 0);
        holiday.findViewById(R.id.go_forward_to_room_choice_button).performClick();
        Fragment chooser = fragment("fragmentRoomTag");
        assertTrue(chooser instanceof HolidayRoomChooserFragment);
        ListView rooms = chooser.getView().findViewById(R.id.holyday_room_listview);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < rooms.getAdapter().getCount(); i++) {
            offered.add(((Room) rooms.getAdapter().getItem(i)).getName());
        }
        // no switching actor (Hall), no open window (Bedroom)
        assertEquals(List.of("Living room", "Kitchen", "Bathroom", "Attic"), offered);

        // back shows the holiday screen again; forward again
        chooser.getView().findViewById(R.id.holiday_room_back_button).performClick();
        // The chooser's back button removes only the chooser. The holiday screen keeps its picked
        // date, so forward works again without picking it anew.
        assertNull(fragment("fragmentRoomTag"));
        holiday.findViewById(R.id.go_forward_to_room_choice_button).performClick();
        chooser = fragment("fragmentRoomTag");
        rooms = chooser.getView().findViewById(R.id.holyday_room_listview);
        // Ticks indices 0 and 2 of the offered list, Living room and Bathroom, which are room ids
        // 1 and 4.
        rooms.getAdapter().getView(0, null, rooms).findViewById(R.id.holiday_room_box).performClick();
        rooms.getAdapter().getView(2, null, rooms).findViewById(R.id.holiday_room_box).performClick();
        // a row drawn again shows its tick
        assertTrue(((CheckBox) rooms.getAdapter().getView(2, null, rooms).findViewById(R.id.holiday_room_box)).isChecked());

        // OK closes both screens and sends only the ticked rooms.
        chooser.getView().findViewById(R.id.holiday_room_ok_button).performClick();
        assertNull(fragment("fragmentRoomTag"));
        assertNull(fragment("fragmentHolidayTag"));
        waitFor(() -> portalRoom(1).get("controlMode").getAsString().equals("Temporary")
                && portalRoom(4).get("controlMode").getAsString().equals("Temporary"));
        // Ticked rooms get the stored 20.5. The kitchen, id 2, was not ticked and keeps its
        // Permanently mode.
        assertEquals(20.5f, portalRoom(1).get("setPointTemperature").getAsFloat(), 0);
        assertTrue(portalRoom(4).get("temporaryUntil").getAsString().startsWith(day(tomorrow) + "T18:00:"));
        assertEquals("Permanently", portalRoom(2).get("controlMode").getAsString());
        assertEquals("Temporary", activity.getMainFragment().getApp().getRoomById(1).getControlMode());
    }

    /** Recreates the screen as after a rotation, the activation dialog closed, and waits for the house. */
    private void rotate() {
        // the refused activation dialog is not rebuilt from saved state
        waitFor(() -> isShown("productActivationDialogFragment"));
        activity.dismissProductActivationDialog();
        recreate();
        // Waits on the same sign of a loaded house as launchLoggedIn, so rows can be bound again
        // after recreation.
        waitFor(() -> activity.getMainFragment().getRoomAdapter() != null);
    }

    @Test
    public void holidayScreensKeepTheirRoomAndDateWhenRecreated() {
        launchLoggedIn("demo", "demo123");
        row(1).findViewById(R.id.room_error_tool_button).performClick();
        // Commits the holiday screen before recreation, so it is part of the saved fragment state.
        idle();
        rotate();
        // After recreation the holiday screen is found again under its tag and still sends for the
        // kitchen, room id 2.
        View holiday = fragment("fragmentHolidayTag").getView();
        pick(holiday, 1, 9, 0);
        holiday.findViewById(R.id.go_forward_to_room_choice_button).performClick();
        waitFor(() -> portalRoom(2).get("controlMode").getAsString().equals("Temporary"));

        activity.findViewById(R.id.error_house_container).findViewById(R.id.room_error_tool_button).performClick();
        holiday = fragment("fragmentHolidayTag").getView();
        // The house holiday goes two days ahead at 09:00. The chooser opened next is recreated,
        // and the date must survive into what the portal stores.
        Calendar later = pick(holiday, 2, 9, 0);
        holiday.findViewById(R.id.go_forward_to_room_choice_button).performClick();
        idle();
        rotate();
        View chooser = fragment("fragmentRoomTag").getView();
        ListView rooms = chooser.findViewById(R.id.holyday_room_listview);
        rooms.getAdapter().getView(0, null, rooms).findViewById(R.id.holiday_room_box).performClick();
        // Only index 0, Living room (id 1), is ticked.
        chooser.findViewById(R.id.holiday_room_ok_button).performClick();
        waitFor(() -> portalRoom(1).get("controlMode").getAsString().equals("Temporary"));
        assertTrue(portalRoom(1).get("temporaryUntil").getAsString().startsWith(day(later) + "T09:00:"));
    }

    @Test
    public void backKeyClosesTheChooserThenTheHolidayScreenThenTheApp() {
        launchLoggedIn("demo", "demo123");
        activity.findViewById(R.id.error_house_container).findViewById(R.id.room_error_tool_button).performClick();
        View holiday = fragment("fragmentHolidayTag").getView();
        pick(holiday, 1, 12, 0);
        holiday.findViewById(R.id.go_forward_to_room_choice_button).performClick();
        assertNotNull(fragment("fragmentRoomTag"));

        // Back first pops the chooser, then the holiday screen. Only when neither is shown does
        // back finish the activity.
        activity.onBackPressed();
        assertNull(fragment("fragmentRoomTag"));
        assertNotNull(fragment("fragmentHolidayTag"));
        activity.onBackPressed();
        assertNull(fragment("fragmentHolidayTag"));
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
