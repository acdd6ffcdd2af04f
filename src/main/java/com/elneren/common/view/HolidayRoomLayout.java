/*
 * A compound view that inflates the holiday room picker layout into itself as its own children
 * when built from XML.
 */
package com.elneren.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elneren.common.R;

public class HolidayRoomLayout extends LinearLayout {

	public HolidayRoomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.holiday_room_picker, this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

}
