/*
 * A collapsible house panel. onFinishInflate wires the title and the three mode buttons to this
 * view, loads the house from the main fragment's app, and fills an error list with rows for device
 * faults. On the first layout pass it records the content height, which the animator uses to
 * expand and collapse the panel when the title is clicked. The mode buttons rewrite every room's
 * control mode and set point, then notify the room adapter. The constructor needs MainActivity to
 * be available, and onFinishInflate needs the app to be loaded.
 */
package com.elneren.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elneren.common.R;
import com.elneren.common.controller.HolidayPerHouseFragment;
import com.elneren.common.controller.MainActivity;
import com.elneren.common.controller.MainFragment;
import com.elneren.common.helper.CustomAnimator;
import com.elneren.common.model.App;
import com.elneren.common.model.Devices;
import com.elneren.common.model.House;
import com.elneren.common.model.Room;
import com.elneren.common.model.State;

import java.util.ArrayList;
import java.util.List;

public class HouseLayout extends LinearLayout implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
	
	
	private 	LinearLayout 				contentContainer;
 	private 	LinearLayout 				errorContainer;
 	private 	House 						house;
 	private 	OnHouseModeChangedListener 	onHouseModeChangedListener;
 	/**
 	 * The content height is shared between layout measurement and animation. Collapsing saves the
 	 * animator's height here, and expanding feeds it back.
 	 */
 	private 	int 						height;
	private final	LayoutInflater 			layoutInflater;
	private 	CustomAnimator 				customAnimator;
	private 	Resources 					resources;
 	private final	MainFragment 			mainFragment;
 	
	
	public HouseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflate(context, R.layout.house_item, this);
		
		// The activity comes from MainActivity.getMainActivity(), not from the constructor's
		// context.
		MainActivity mainActivity = MainActivity.getMainActivity().get();
		mainFragment = mainActivity.getMainFragment();
		layoutInflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This row is replaced in onFinishInflate by the container found in the inflated layout.
		errorContainer = (LinearLayout) layoutInflater.inflate(R.layout.room_error, null);
		customAnimator = new CustomAnimator();
		resources = mainActivity.getResources();
		
	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		contentContainer = (LinearLayout) findViewById(R.id.house_content_container);
		// Height is only valid after layout, so it is read in onGlobalLayout, which then
		// unregisters this listener.
		contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		errorContainer = (LinearLayout) findViewById(R.id.error_house_container);
		
		TextView mTitleTv = (TextView) findViewById(R.id.house_title_tv);
		Button mAutoBt = (Button) findViewById(R.id.house_auto_bt);
		Button mEcoBt = (Button) findViewById(R.id.house_eco_bt);
		Button mComfortBt = (Button) findViewById(R.id.house_comfort_bt);
		
		mTitleTv.setOnClickListener(this);
		mAutoBt.setOnClickListener(this);
		mEcoBt.setOnClickListener(this);
		mComfortBt.setOnClickListener(this);
		
		// house must be set here, because the next line reads its expanded flag.
		initHouseAndErrors();
		
		customAnimator.show(contentContainer, house.isExpanded());
		
	}


	@Override
	public void onClick(View v) {
		// One listener serves the title, the mode buttons and the tool button inside error rows.
		int id = v.getId();
		if (id == R.id.house_auto_bt) {
			setHouseMode("Auto");
		}
		else if (id == R.id.house_eco_bt) {
			setHouseMode("Eco");
		}
		else if (id == R.id.house_comfort_bt) {
			setHouseMode("Comfort");
		}
		else if (id == R.id.house_title_tv) {
			Log.i("### dev", "house title clicked");
			animateView();
		}
		else if (id == R.id.room_error_tool_button) {
			MainActivity mainActivity = (MainActivity) getContext();
			// Adds the holiday fragment over the activity's content. This assumes the context is a
			// MainActivity.
			mainActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HolidayPerHouseFragment(), "fragmentHolidayTag").commit();
		}
	}
	
	
	/**
	 * Collapsing stores the animator's height before starting, and expanding restores that value,
	 * so the panel grows back to its former size over 500 ms.
	 */
	private void animateView() {
		Log.i("### dev", "animate view >> house expanded >> " + house.isExpanded());
		if (house.isExpanded()) {
			customAnimator.animate(contentContainer, 500, CustomAnimator.COLLAPSE);
			height = customAnimator.getHeight();
			contentContainer.startAnimation(customAnimator);
			house.setExpanded(false);
		}
		else {
			customAnimator.animate(contentContainer, 500, CustomAnimator.EXPAND);
			customAnimator.setHeight(height);
			contentContainer.startAnimation(customAnimator);
			house.setExpanded(true);
		}
		Log.i("### dev", "after animate view >> house expanded >> " + house.isExpanded());
	}


	/**
	 * If the app is null, the house and the error rows stay as they were.
	 */
	public void initHouseAndErrors() {
		App app = mainFragment.getApp();
		if (app != null) {
			house = app.getHouse();
			initErrors();
		}
	}

	
	/**
	 * Rebuilds all rows from scratch. One device can add up to three rows: battery, radio and
	 * state info.
	 */
	private void initErrors() {
		
		boolean isLast;
		
		errorContainer.removeAllViews();
		
		// An empty error list yields a single row with only the tool button visible.
		if (house.getErrorDevices().size() <= 0) {
			buildErrorView();
		}
		
		for (Devices errorDevice : house.getErrorDevices()) {
			
			State state = errorDevice.getState();
			
			isLast = false;
			// isLast is true for every row of the last device. For example, if that device has low
			// battery and a radio error, both of its rows show the tool button.
			if (house.getErrorDevices().indexOf(errorDevice) == house.getErrorDevices().size() - 1) {
				isLast = true;
			}
			
			if (state.isBatteryLow()) {
				buildErrorView(errorDevice.getName(), resources.getString(R.string.error_battery_low), R.drawable.ic_low_bat_black, isLast);
			}
			// A null radio state or state info would throw here.
			if (errorDevice.getRadioState().equals("Error")) {
				buildErrorView(errorDevice.getName(), resources.getString(R.string.error_transmit), R.drawable.ic_funk_error_black, isLast);
			}
			if (errorDevice.getStateInfo().equals("NotInitialized")) {
				buildErrorView(errorDevice.getName(), resources.getString(R.string.error_not_valid), R.drawable.ic_error_black, isLast);
			}
		}
		
		
	}
	
	
	/**
	 * Each call inflates a new row without a parent, so layout params come from addView.
	 */
	private void buildErrorView(String nameString, String messageString, int iconInt, boolean isLast) {
		
				View errorView = layoutInflater.inflate(R.layout.room_error, null);

				TextView mDeviceTv = (TextView) errorView.findViewById(R.id.room_error_device_tv);
				TextView mErrorMessageTv = (TextView) errorView.findViewById(R.id.room_error_message_tv);
				ImageView mImage = (ImageView) errorView.findViewById(R.id.room_error_iv);
				if (isLast) {
					ImageButton mToolButton = (ImageButton) errorView.findViewById(R.id.room_error_tool_button);
					mToolButton.setVisibility(View.VISIBLE);
					mToolButton.setOnClickListener(this);
				}

				mImage.setImageResource(iconInt);
				mDeviceTv.setText(nameString);
				mErrorMessageTv.setText(messageString);

				errorContainer.addView(errorView);	
	}
	
	
	private void buildErrorView() {
		View errorView = layoutInflater.inflate(R.layout.room_error, null);
		ImageButton mToolButton = (ImageButton) errorView.findViewById(R.id.room_error_tool_button);
		mToolButton.setVisibility(View.VISIBLE);
		mToolButton.setOnClickListener(this);
		errorContainer.addView(errorView);
	}
	
	
	private void setHouseMode(String mode) {
		
		List<Room> rooms;
		
		// The listener is fetched lazily from the room adapter on the first mode change.
		if (onHouseModeChangedListener == null) {
			onHouseModeChangedListener = mainFragment.getRoomAdapter();
		}
		
		rooms = mainFragment.getApp().getRooms();
		
		// With no rooms, the loop is skipped but the listener is still notified.
		if (rooms == null) {
			rooms = new ArrayList<Room>();
		}
			
		for (Room room : rooms) {
			
			// Every room is marked pulsing, even if the mode string matches no branch.
			room.setPulsing(true);
			
			if (mode.equals("Auto")) {
				room.setControlMode("Auto");
				room.setPointTemperature(room.getCurrentAutoTemperature());
			}
			else if (mode.equals("Eco")) {
				// Eco and Comfort fix the temperature permanently and also copy it into the room
				// setting, while Auto only uses the current auto temperature.
				room.setControlMode("Permanently");
				room.setPointTemperature(room.getEcoTemperature());
				room.getRoomSetting().setTemperature(room.getPointTemperature());
			}
			else if (mode.equals("Comfort")) {
				room.setControlMode("Permanently");
				room.setPointTemperature(room.getComfortTemperature());
				room.getRoomSetting().setTemperature(room.getPointTemperature());
			}

		}
		
		onHouseModeChangedListener.onHouseModeChanged();
		
	}


	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onGlobalLayout() {
		height = contentContainer.getHeight();
		
		// A zero height, such as when collapsed, falls back to the height stored on the house, so
		// a later expand still has a target.
		if (height > 0) {
			house.setContainerHeight(height);
		}
		else {
			height = house.getContainerHeight();
		}
		customAnimator.setHeight(height);
		
		// The listener is removed so this runs once per registration. Before Jelly Bean only the
		// older method name exists.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			contentContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
		else {
			contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	}
	
	
	/**
	 * Implemented by the main fragment's room adapter, which is called after each house-wide mode
	 * change.
	 */
	public interface OnHouseModeChangedListener {
		public void onHouseModeChanged();
	}

}
