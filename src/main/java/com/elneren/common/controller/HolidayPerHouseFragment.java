/*
 * Holiday screen for the whole house. It starts from the stored holiday temperature and, once a
 * valid date is picked, passes the date string and the edited copy to the room chooser, which
 * applies them to the rooms the user ticks.
 */
package com.elneren.common.controller;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.elneren.common.R;

import java.util.Calendar;

public class HolidayPerHouseFragment extends HolidayFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so mainActivity and the temperature text view already exist.
		float currentHolidayTemp = mainActivity.getSharedPreferencesHelper()
				.getHolidayTemperature();
		roomCopy.setPointTemperature(currentHolidayTemp);
		pointTemperatureTextView.setText(roomCopy.getPointTemperatureString());
		
		
		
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

			// The picked moment must be strictly after now and before the same date next year at
			// 23:59:59. For example, a time earlier today fails the check and shows the alert
			// instead.
			if (minDate.getTime().before(getPickerDate())
					&& maxDate.getTime().after(getPickerDate())) {

				String datePicked = createDateString();

				Log.i("### dev", "Date Picked:" + datePicked);

				HolidayRoomChooserFragment fragment = new HolidayRoomChooserFragment(
						datePicked, roomCopy);

				// The chooser is added on top of this screen rather than replacing it, so removing
				// the chooser shows this screen again.
				mainActivity
						.getSupportFragmentManager()
						.beginTransaction()
						.add(android.R.id.content, fragment, "fragmentRoomTag")
						.commit();

			} else {
				final AlertDialog alertDialog = new AlertDialog.Builder(
						this.getActivity()).create();

				alertDialog.setTitle(getString(R.string.error_holiday_date_title));
				alertDialog.setMessage(getString(R.string.error_holiday_date_message));
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.error_holiday_date_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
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
