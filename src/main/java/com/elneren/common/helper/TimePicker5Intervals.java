/*
 * Replaces the minute spinner of a TimePicker with twelve five-minute slots and converts the slot
 * index back to minutes when read.
 */
package com.elneren.common.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

public class TimePicker5Intervals extends TimePicker {
    private boolean fiveMinuteSteps;

    public TimePicker5Intervals(Context context) {
        this(context, null);
    }

    public TimePicker5Intervals(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePicker5Intervals(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
		try {
        // The minute spinner is found through the platform's internal id by reflection. If that
        // lookup fails, the exception is printed and the picker keeps its normal minutes.
        NumberPicker minutePicker = (NumberPicker) findViewById(Class.forName("com.android.internal.R$id").getField("minute").getInt(null));

        if (minutePicker != null) {
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(11);
            minutePicker.setDisplayedValues(new String[]{"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"});
            minutePicker.setOnLongPressUpdateInterval(100);
            fiveMinuteSteps = true;
        }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public Integer getCurrentMinute() {
        // The spinner holds slot indexes 0 to 11, so index 7, labelled 35, returns 7 * 5 = 35.
        return fiveMinuteSteps ? super.getCurrentMinute() * 5 : super.getCurrentMinute();
    }
}
