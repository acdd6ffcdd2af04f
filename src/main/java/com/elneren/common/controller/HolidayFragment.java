/*
 * Base screen for picking a holiday end date, end time and temperature, shared by the per-house
 * and per-room screens. Edits go to a clone of the room, and every temperature change is also
 * stored in shared preferences as the holiday temperature. onCreateView inflates the layout, runs
 * initElements and then wires the buttons. Subclasses handle the forward button, read the picked
 * moment with getPickerDate or createDateString, and send it with requestSetRoomToTemporary.
 */
package com.elneren.common.controller;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.elneren.common.R;
import com.elneren.common.backend.ApiClient;
import com.elneren.common.model.Room;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class HolidayFragment extends Fragment implements View.OnClickListener{

	/**
	 * Minutes snap to multiples of this value, so only :00 and :30 remain.
	 */
	private static final int TIME_PICKER_INTERVAL = 30;
	/**
	 * Set while the listener changes the minute itself, so the change event fired by that call is
	 * not snapped a second time.
	 */
	private boolean ignoreTimeChangedEvent = false;
	protected Room room;
	/**
	 * Working copy that the plus, minus and on/off buttons change. This class never writes to room
	 * itself.
	 */
	protected Room roomCopy;
	protected static final int DATE_PICKER_YEARS_TO_ADD = 1;
	protected MainActivity mainActivity;

	protected TextView pointTemperatureTextView;
	protected LinearLayout roomSwitchingActorContainer;
	protected RelativeLayout roomTemperatureContainer;
    protected Button onButton;
    protected Button offButton;
	private ViewGroup rootView;
	private DatePicker datepicker;
	private TimePicker timePicker;

	public HolidayFragment(Room room){
		try {
			this.room = room;
			this.roomCopy = (Room) room.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	public HolidayFragment(){
		this(new Room());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(
				R.layout.holiday_content, container, false);

		// initElements must run before any click can arrive, because it sets mainActivity, which
		// onClick and setRoomPulsing use.
		initElements();

        registerButtonEvents();
		return rootView;
	}

    private void registerButtonEvents() {
        Button backButton = (Button) rootView
                .findViewById(R.id.go_back_to_main_view_button);
        Button forwardButton = (Button) rootView
                .findViewById(R.id.go_forward_to_room_choice_button);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);

        ImageButton roomMinusButton = (ImageButton) rootView
                .findViewById(R.id.room_minus_bt);
        ImageButton roomPlusButton = (ImageButton) rootView
                .findViewById(R.id.room_plus_bt);
        roomMinusButton.setOnClickListener(this);
        roomPlusButton.setOnClickListener(this);
		onButton = (Button) rootView
                .findViewById(R.id.room_switching_actor_on_bt);
		offButton = (Button) rootView
                .findViewById(R.id.room_switching_actor_off_bt);
		onButton.setOnClickListener(this);
		offButton.setOnClickListener(this);
    }

	private void initElements() {
		mainActivity = MainActivity.getMainActivity().get();
		roomTemperatureContainer = (RelativeLayout) rootView
				.findViewById(R.id.room_temperature_container_rl);
		roomSwitchingActorContainer = (LinearLayout) rootView
				.findViewById(R.id.room_switching_actor_container);
		roomSwitchingActorContainer.setVisibility(View.GONE);
		pointTemperatureTextView = (TextView) rootView
				.findViewById(R.id.room_point_temperature_tv);

		datepicker = (DatePicker) rootView.findViewById(R.id.datePicker);
		timePicker = (TimePicker) rootView.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				if (ignoreTimeChangedEvent) {
					return;
				}

				// snap the minute to the picker interval
				int minuteMod = minute % TIME_PICKER_INTERVAL;
				// Example: minute 17 has floor 0 and snaps to 30. Minute 45 has floor 30 and
				// ceiling 60, which wraps to 0.
				if (minuteMod != 0) {
					int minuteFloor = minute - minuteMod;
					// minuteMod is nonzero here, so minute never equals minuteFloor and the
					// ceiling is always the floor plus the interval.
					int minuteCeil = minuteFloor
							+ (minute == minuteFloor ? 0 : TIME_PICKER_INTERVAL);

					if (minuteCeil == 60) {
						minuteCeil = 0;
					}

					ignoreTimeChangedEvent = true;
					timePicker.setCurrentMinute(minuteCeil);
					ignoreTimeChangedEvent = false;
				}
			}
		});


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			Calendar maxDate = Calendar.getInstance();
			// Calendar.set keeps today's month and day, so the upper limit is the same date one
			// year ahead at 23:59:59.
			maxDate.set(maxDate.get(Calendar.YEAR)
					+ DATE_PICKER_YEARS_TO_ADD, maxDate.get(Calendar.MONTH),
					maxDate.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

			datepicker.setMaxDate(maxDate.getTimeInMillis());


			Calendar minDate = Calendar.getInstance();
			// The lower bound is one second before now. A negative second rolls back into the
			// previous minute in the lenient Calendar, so today stays within range.
			minDate.set(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH),
					minDate.get(Calendar.DAY_OF_MONTH),
					minDate.get(Calendar.HOUR_OF_DAY),
					minDate.get(Calendar.MINUTE),
					minDate.get(Calendar.SECOND) - 1);

			datepicker.setMinDate(minDate.getTimeInMillis());

			Calendar initialTimeObj = Calendar.getInstance();

			// The hour starts at the next hour once it is past half past. For example, at 14:40
			// the picker shows 15, and at 14:20 it stays at 14.
			if (initialTimeObj.get(Calendar.MINUTE) > 30) {
				timePicker
						.setCurrentHour(initialTimeObj.get(Calendar.HOUR_OF_DAY) + 1);
			} else {
				timePicker
						.setCurrentHour(initialTimeObj.get(Calendar.HOUR_OF_DAY));
			}

		}
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		// Plus and minus change only the copy, then refresh the shown value and the stored holiday
		// temperature.
		if (i == R.id.room_minus_bt) {
			roomCopy.decreasePointTemperature();
			setRoomPulsing();

		} else if (i == R.id.room_plus_bt) {
			roomCopy.increasePointTemperature();
			setRoomPulsing();

		} else if (i == R.id.go_back_to_main_view_button) {
			// Back removes this overlay without applying anything, so room keeps its old values.
			FragmentManager fragmentManager = mainActivity
					.getSupportFragmentManager();
			fragmentManager.beginTransaction().remove(this).commit();
		} else if (i == R.id.room_switching_actor_on_bt) {
			// Switching actors are driven by fixed on and off temperatures. The two buttons work
			// as a pair, with exactly one of them selected after a press.
			roomCopy.setPointTemperature(Room.SWITCHING_ACTOR_TEMPERATURE_ON);
			setRoomPulsing();
			offButton.setSelected(false);
			onButton.setSelected(true);

		} else if (i == R.id.room_switching_actor_off_bt) {
			roomCopy.setPointTemperature(Room.SWITCHING_ACTOR_TEMPERATURE_OFF);
			setRoomPulsing();
			offButton.setSelected(true);
			onButton.setSelected(false);

		} 
	}

	/**
	 * Builds the picked moment as text with milliseconds and a numeric zone offset. Calendar.set
	 * leaves the seconds and milliseconds untouched, so those come from the current time, not from
	 * the pickers.
	 */
	protected String createDateString() {

		Calendar calendar = Calendar.getInstance();
		calendar.set(datepicker.getYear(), datepicker.getMonth(),
				datepicker.getDayOfMonth(), timePicker.getCurrentHour(),
				timePicker.getCurrentMinute());

		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ");
		return format.format(calendar.getTime());

	}

	/**
	 * Returns the same moment as createDateString, as a Date, for the range checks in the
	 * subclasses.
	 */
	protected Date getPickerDate() {

		Calendar calendar = Calendar.getInstance();
		calendar.set(datepicker.getYear(), datepicker.getMonth(),
				datepicker.getDayOfMonth(), timePicker.getCurrentHour(),
				timePicker.getCurrentMinute());

		return calendar.getTime();

	}
	
	/**
	 * Each edit writes the copy's temperature into preferences. The per-house screen and the room
	 * chooser read the holiday temperature from there.
	 */
	private void setRoomPulsing() {
		roomCopy.setPulsing(true);
		pointTemperatureTextView.setText(roomCopy.getPointTemperatureString());
		mainActivity.getSharedPreferencesHelper().setHolidayTemperature(roomCopy.getPointTemperature());
	}

	protected void requestSetRoomToTemporary(Room room,
											 String newDate) {
		float newPointTemperature = 0;
		// A room whose id is zero or less takes the stored holiday temperature. Other rooms send
		// their own point temperature.
		if (room.getId() <= 0) {
			newPointTemperature = mainActivity.getSharedPreferencesHelper().getHolidayTemperature();
		} else {
			newPointTemperature = room.getPointTemperature();
		}
		
		
		ApiClient.setRoomTemporaryMode(room.getId(), newPointTemperature,
				newDate, mainActivity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] response) {
						Log.i("### dev", "requestSetRoomToTemporary, response >> "
								+ new String(response));
						Log.i("### dev",
								"requestSetRoomToTemporary, statusCode >> "
										+ statusCode);
						// Runs asynchronously after the server accepts the change, and restarts
						// the timed polling.
						mainActivity.getPollingThread().restartTimedPolling();
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
						// A failure is only logged, and any local change made before the request
						// stays as it is.
						Log.e("### dev",
								"requestSetRoomToTemporary, onFailure , statusCode >> "
										+ statusCode);
						Log.e("### dev",
								"requestSetRoomToTemporary, onFailure >> "
										+ e);
					}
				});
	}

}
