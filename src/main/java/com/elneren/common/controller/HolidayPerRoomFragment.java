/*
 * Holiday screen for a single room: the temperature or on/off state is edited on the copy. On OK,
 * the live room is set to temporary mode with that temperature, the room list is refreshed, the
 * request is sent and the screen closes. The room is kept as JSON in the arguments so the screen
 * can be rebuilt.
 */
package com.elneren.common.controller;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.elneren.common.R;
import com.elneren.common.model.Room;

import java.util.Calendar;

public class HolidayPerRoomFragment extends HolidayFragment {

	private static final String ROOM_KEY = "room";

	public HolidayPerRoomFragment(Room room) {
		super(room);
		Bundle arguments = new Bundle();
		// Arguments survive when the screen is rebuilt, while the fields set by super(room) do
		// not.
		arguments.putString(ROOM_KEY, new Gson().toJson(room));
		setArguments(arguments);
	}

	/**
	 * The fragment manager recreates the screen with this constructor; onCreateView then finds the
	 * room again from the arguments.
	 */
	public HolidayPerRoomFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Switching actors show only the on/off buttons. All other rooms show only the temperature
		// controls.
		if (!roomCopy.isSwitchingActor()) {
			roomSwitchingActorContainer.setVisibility(View.GONE);
			pointTemperatureTextView.setText(roomCopy
					.getPointTemperatureString());
		} else {
			roomTemperatureContainer.setVisibility(View.GONE);
			roomSwitchingActorContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// When the screen is rebuilt, the copy comes from the arguments, which hold the room as it
		// was when the fragment was built. The live room is looked up again by id so that OK
		// changes the app's own object.
		if (savedInstanceState != null) {
			roomCopy = new Gson().fromJson(getArguments().getString(ROOM_KEY), Room.class);
			room = mainActivity.getMainFragment().getApp().getRoomById(roomCopy.getId());
		}
		Button forwardButton = (Button) view
				.findViewById(R.id.go_forward_to_room_choice_button);
		forwardButton.setText(getString(R.string.ok_button));

		return view;
	}

	@Override
	public void onClick(View v) {

		int i = v.getId();
		if (i == R.id.go_forward_to_room_choice_button) {

			Calendar maxDate = Calendar.getInstance();
			maxDate.set(maxDate.get(Calendar.YEAR) + DATE_PICKER_YEARS_TO_ADD,
					maxDate.get(Calendar.MONTH),
					maxDate.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

			Calendar minDate = Calendar.getInstance();

			// Same range check as the per-house screen: strictly after now and before the limit
			// one year ahead.
			if (minDate.getTime().before(getPickerDate())
					&& maxDate.getTime().after(getPickerDate())) {

				String datePicked = createDateString();

				Log.i("### dev", "Date Picked:" + datePicked);

				// The live room is updated locally first, so the list shows the new mode and
				// temperature without waiting for the server.
				room.setControlMode("Temporary");
				room.setPointTemperature(roomCopy.getPointTemperature());
				mainActivity.getMainFragment().getRoomAdapter()
						.notifyDataSetChanged();
				requestSetRoomToTemporary(room, datePicked);

				FragmentManager fragmentManager = mainActivity
						.getSupportFragmentManager();
				fragmentManager.beginTransaction().remove(this).commit();

			} else {
				final AlertDialog alertDialog = new AlertDialog.Builder(
						this.getActivity()).create();

				alertDialog.setTitle(getString(R.string.error_holiday_date_title));
				alertDialog.setMessage(getString(R.string.error_holiday_date_message));
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.error_holiday_date_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								alertDialog.dismiss();
							}
						});
				alertDialog.show();
			}
		} else {
			super.onClick(v);
		}
	}

}
