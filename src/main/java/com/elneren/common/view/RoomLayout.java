/*
 * Shows one Room as a row with its set-point temperature, Auto/Permanently mode buttons, on/off
 * switching buttons, window status and per-device error rows. Each click writes straight into the
 * bound Room and then asks the shared RoomAdapter to redraw. The constructor inflates room_item
 * into this layout and gets the adapter and resources from the MainActivity. onFinishInflate then
 * finds the child views, prepares the drawables and registers this as the click listener.
 * initRoomAndErrors must bind a Room before any click, layout pass or other public method, since
 * they all read the room field. The first global layout stores the content container's height in
 * the Room and in the animator, which animateView and collapseView use to expand and collapse that
 * container.
 */
package com.elneren.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elneren.common.R;
import com.elneren.common.adapter.RoomAdapter;
import com.elneren.common.controller.HolidayPerRoomFragment;
import com.elneren.common.controller.MainActivity;
import com.elneren.common.controller.MainFragment;
import com.elneren.common.helper.CustomAnimator;
import com.elneren.common.model.Devices;
import com.elneren.common.model.Room;

/**
 * Room Düzeni
 * onFinishInflate daha sonra çağrılmaktadır
 */
public class RoomLayout extends LinearLayout implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {


    /**
     * Full opacity for Drawable.setAlpha, whose range is 0 to 255; applied to the mode icon of the
     * selected mode button.
     */
    private static final int ENABLED_ALPHA = 255;
    /**
     * Alpha for the icon of the mode button that is not selected; the constructor replaces this
     * default of 60 with R.integer.disabled_alpha.
     */
    private int disabledAlpha = 60;
    private Button autoButton, manualButton, onButton, offButton;
    private ImageButton minusButton, plusButton;
    private LinearLayout contentContainer, modeContainer, switchingActorContainer;
    private RelativeLayout setTemperatureContainer;
    private LinearLayout errorContainer;
    private LinearLayout roomTitleContainer;
    private TextView roomTitleTv, pointTemperatureTextView;
    /**
     * Inflates the divider and the error rows into errorContainer.
     */
    private final LayoutInflater layoutInflater;
    private final RoomAdapter roomAdapter;
    private final Resources resources;
    private MainActivity mainActivity;
    private ImageView windowImageView;

    /**
     * These two drawables are attached to the auto and manual buttons, so setAlpha on them changes
     * what those buttons show.
     */
    private Drawable autoDefaultDrawable;
    private Drawable manualDefaultDrawable;
    private Drawable windowOpenDrawable;
    private Drawable windowNotInitialized;

    /**
     * Null until initRoomAndErrors runs.
     */
    private Room room;


    /**
     * Last known full height of contentContainer: set on the first layout, read back from the
     * animator on collapse and handed to it again on expand.
     */
    private int height;
    private CustomAnimator customAnimator;


    private final Handler handler = new Handler();

    public RoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaches the children of room_item directly to this LinearLayout, so the findViewById
        // calls in onFinishInflate find them.
        inflate(context, R.layout.room_item, this);


        // Takes the activity from MainActivity's static accessor, not from the context argument.
        mainActivity = MainActivity.getMainActivity().get();
        MainFragment mainFragment = mainActivity.getMainFragment();


        layoutInflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        roomAdapter = mainFragment.getRoomAdapter();
        resources = mainActivity.getResources();
        this.disabledAlpha = resources.getInteger(R.integer.disabled_alpha);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // initDrawables must run before initButtons, because initButtons attaches the auto and
        // manual drawables to their buttons.
        initViews();
        initDrawables();
        initButtons();

        minusButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        autoButton.setOnClickListener(this);
        manualButton.setOnClickListener(this);
        onButton.setOnClickListener(this);
        offButton.setOnClickListener(this);
        // A title click toggles expand and collapse; checkForNoDevices removes this listener
        // again.
        roomTitleContainer.setOnClickListener(this);

        // onGlobalLayout uses the animator, so it is created here, before the first layout pass.
        customAnimator = new CustomAnimator();
    }


    private void initViews() {
        // yükseklik ölçümü için layout dinleyicisi
        contentContainer = (LinearLayout) findViewById(R.id.content_container);
        // Lets onGlobalLayout measure the container once; that method unregisters itself after it
        // runs.
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
        //Temperatur kontrollerinin durduğu yer
        setTemperatureContainer = (RelativeLayout) findViewById(R.id.room_temperature_container_rl);
        //Modlar: kapalı, açık, manuel vs.... hepsinin bulunduğu yer
        modeContainer = (LinearLayout) findViewById(R.id.room_mode_container);
        //IBD
        errorContainer = (LinearLayout) findViewById(R.id.error_container);
        //ON- OFF buttons container
        switchingActorContainer = (LinearLayout) findViewById(R.id.room_switching_actor_container);
        roomTitleTv = (TextView) findViewById(R.id.room_title_tv);
        pointTemperatureTextView = (TextView) findViewById(R.id.room_point_temperature_tv);
        roomTitleContainer = (LinearLayout) findViewById(R.id.room_title_container);
        windowImageView = (ImageView) findViewById(R.id.window_iv);

    }

    private void initDrawables() {
        // mutated, so their alpha is this row's own and not shared with the other rows
        autoDefaultDrawable = resources.getDrawable(R.drawable.ic_auto_selector).mutate();
        manualDefaultDrawable = resources.getDrawable(R.drawable.ic_manu_selector).mutate();
        // Not mutated, since their alpha is never changed.
        windowOpenDrawable = resources.getDrawable(R.drawable.ic_window_open_black);
        windowNotInitialized = resources.getDrawable(R.drawable.ic_window_sensor_error_black);
    }

    private void initButtons() {
        minusButton = (ImageButton) findViewById(R.id.room_minus_bt);
        plusButton = (ImageButton) findViewById(R.id.room_plus_bt);
        autoButton = (Button) findViewById(R.id.room_auto_bt);
        // Puts the icon at the left of the text, sized to its intrinsic bounds.
        autoButton.setCompoundDrawablesWithIntrinsicBounds(autoDefaultDrawable, null, null, null);
        manualButton = (Button) findViewById(R.id.room_manual_bt);
        manualButton.setCompoundDrawablesWithIntrinsicBounds(manualDefaultDrawable, null, null, null);
        onButton = (Button) findViewById(R.id.room_switching_actor_on_bt);
        offButton = (Button) findViewById(R.id.room_switching_actor_off_bt);
    }

    /**
     * The chosen button becomes selected and not clickable, so tapping the active mode again does
     * nothing. The other button becomes clickable again. With auto chosen, the auto icon gets
     * alpha 255 and the manual icon gets disabledAlpha, 60 by default.
     */
    private void setModeButtonState(Button selectedButton) {
        resetModeButtons();
        selectedButton.setSelected(true);
        selectedButton.setClickable(false);

        if (selectedButton == autoButton) {
            autoDefaultDrawable.setAlpha(ENABLED_ALPHA);
            manualDefaultDrawable.setAlpha(disabledAlpha);
        } else if (selectedButton == manualButton) {
            autoDefaultDrawable.setAlpha(disabledAlpha);
            manualDefaultDrawable.setAlpha(ENABLED_ALPHA);
        }
    }

    private void resetModeButtons() {
        autoButton.setClickable(true);
        manualButton.setClickable(true);
        autoButton.setSelected(false);
        manualButton.setSelected(false);
    }

    /**
     * Same selected and not-clickable pattern as the mode buttons, but the icons keep their alpha.
     */
    private void setSwitchButtonState(Button selectedButton) {
        resetSwitchButtons();
        selectedButton.setSelected(true);
        selectedButton.setClickable(false);
    }

    private void resetSwitchButtons() {
        onButton.setClickable(true);
        offButton.setClickable(true);
        onButton.setSelected(false);
        offButton.setSelected(false);
    }

    @Override
    public void onClick(View v) {

        // Every click listener in this row is this object, so the view ID picks the action.
        int buttonID = v.getId();

        if (buttonID == R.id.room_minus_bt) {
            // A manual step leaves Temporary mode. For example, a Temporary room tapped on minus
            // becomes Permanently, and its lowered point temperature is copied into the room
            // setting.
            if ("Temporary".equals(room.getControlMode()))
                room.setControlMode("Permanently");
            room.decreasePointTemperature();
            room.getRoomSetting().setTemperature(room.getPointTemperature());
            setRoomPulsing();
        } else if (buttonID == R.id.room_plus_bt) {
            if ("Temporary".equals(room.getControlMode()))
                room.setControlMode("Permanently");
            room.increasePointTemperature();
            room.getRoomSetting().setTemperature(room.getPointTemperature());
            setRoomPulsing();
        } else if (buttonID == R.id.room_auto_bt) {
            // Entering Auto first loads the room's current auto temperature as its point
            // temperature.
            room.setPointTemperature(room.getCurrentAutoTemperature());
            room.setControlMode("Auto");
            setModeButtonState(autoButton);
            setRoomPulsing();
        } else if (buttonID == R.id.room_manual_bt) {
            room.setControlMode("Permanently");
            setModeButtonState(manualButton);
            setRoomPulsing();
        } else if (buttonID == R.id.room_switching_actor_on_bt) {
            // Switching rooms use fixed ON and OFF temperatures; setSwitchForRoom later maps the
            // stored value back to a button through the threshold.
            room.setPointTemperature(Room.SWITCHING_ACTOR_TEMPERATURE_ON);
            room.getRoomSetting().setTemperature(room.getPointTemperature());
            setSwitchButtonState(onButton);
            setRoomPulsing();

        } else if (buttonID == R.id.room_switching_actor_off_bt) {
            room.setPointTemperature(Room.SWITCHING_ACTOR_TEMPERATURE_OFF);
            room.getRoomSetting().setTemperature(room.getPointTemperature());
            setSwitchButtonState(offButton);
            setRoomPulsing();
        } else if (buttonID == R.id.room_title_container) {
            // The error tool button gets this listener in buildErrorView; the fragment is added
            // over android.R.id.content under a fixed tag.
            animateView();
        } else if (buttonID == R.id.room_error_tool_button) {
            HolidayPerRoomFragment holidayPerRoomFragment = new HolidayPerRoomFragment(room);
            ((MainActivity) getContext()).getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, holidayPerRoomFragment, "fragmentHolidayTag").commit();

        }

    }

    /**
     * Marks the room as pulsing and notifies the adapter, so the list rebinds its rows.
     */
    private void setRoomPulsing() {
        room.setPulsing(true);
        roomAdapter.notifyDataSetChanged();
    }

    /**
     * Only "Auto" selects the auto button; every other mode, Temporary included, selects manual.
     * The control mode must be non-null.
     */
    public void setModeForRoom() {
        if (room.getControlMode().equals("Auto"))
            setModeButtonState(autoButton);
        else
            setModeButtonState(manualButton);
    }

    /**
     * A value equal to the threshold counts as on. NaN fails both comparisons and leaves the
     * buttons as they are.
     */
    public void setSwitchForRoom() {
        float pointT = room.getPointTemperature();
        if (pointT >= Room.SWITCHING_ACTOR_THRESHOLD) {
            setSwitchButtonState(onButton);
        } else if (pointT < Room.SWITCHING_ACTOR_THRESHOLD) {
            setSwitchButtonState(offButton);
        }
    }

    /**
     * Hides the temperature controls in favour of the on/off buttons, then lets the animator show
     * the content according to the room's expanded flag.
     */
    public void showSwitchingActor() {
        if (null != switchingActorContainer) {
            switchingActorContainer.setVisibility(VISIBLE);
        }
        setTemperatureContainer.setVisibility(GONE);
        customAnimator.show(contentContainer, room.isExpanded());
    }

    /**
     * Undoes showSwitchingActor: the on/off buttons go and the temperature controls return.
     */
    public void resetSwitchingActor() {
        if (null != switchingActorContainer) {
            switchingActorContainer.setVisibility(GONE);
        }
        setTemperatureContainer.setVisibility(VISIBLE);
        customAnimator.show(contentContainer, room.isExpanded());
    }

    public void showContainer() {
        customAnimator.show(contentContainer, room.isExpanded());
    }

    /**
     * An uninitialised shutter contact takes priority over an open window; with neither, the
     * controls are restored.
     */
    public void updateWindowViews() {
        if (room.isShutterContactNotInitialized()) {
            Log.w("### dev", "room ID >> " + room.getId() + ", isShutterContactNotInitialized() == true");
            showWindowStatus(windowNotInitialized);
        } else if (room.isWindowOpen()) {
            Log.w("### dev", "room ID >> " + room.getId() + ", isWindowOpen() == true");
            showWindowStatus(windowOpenDrawable);
        } else {
            resetWindow();
        }
    }

    /**
     * Only acts when the room has no devices; it changes nothing when devices are present.
     */
    public void checkForNoDevices() {
        if (room.getDevices().size() <= 0) {
            Log.w("### dev", "room ID >> " + room.getId() + ", has no devices");
            if (room.isExpanded()) {
                collapseView();
            }
            // Without this listener the title no longer expands the row, so the collapse above
            // stays in place.
            roomTitleContainer.setOnClickListener(null); // disable collapsing
            modeContainer.setVisibility(GONE);
            minusButton.setVisibility(INVISIBLE);
            plusButton.setVisibility(INVISIBLE);
            errorContainer.setVisibility(INVISIBLE);
            // Plus and minus are INVISIBLE, not GONE, so their space in the layout is kept.
            pointTemperatureTextView.setText("---");
        }
    }

    /**
     * Reverses showWindowStatus for the buttons and the window icon.
     */
    private void resetWindow() {
        autoButton.setEnabled(true);
        manualButton.setEnabled(true);
        minusButton.setVisibility(VISIBLE);
        plusButton.setVisibility(VISIBLE);
        windowImageView.setVisibility(View.GONE);
        windowImageView.setImageDrawable(null);
    }

    /**
     * While the window icon shows, the mode buttons are disabled and plus/minus are hidden, so the
     * setting can't be changed from this row.
     */
    private void showWindowStatus(Drawable windowStatusDrawable) {

        autoButton.setEnabled(false);
        manualButton.setEnabled(false);
        minusButton.setVisibility(INVISIBLE);
        plusButton.setVisibility(INVISIBLE);
        windowImageView.setImageDrawable(windowStatusDrawable);
        windowImageView.setVisibility(View.VISIBLE);
        pointTemperatureTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
    }


    //Tıklanan odaları yukarı doğru açıp kapamaya yarar
    private void animateView() {


        // On collapse the animator's current height is saved, and on expand that saved value goes
        // back into the animator, so the container reopens to its earlier size.
        if (room.isExpanded()) {
            customAnimator.animate(contentContainer, 500, CustomAnimator.COLLAPSE);
            height = customAnimator.getHeight();
            contentContainer.startAnimation(customAnimator);
            room.setExpanded(false);
        } else {
            customAnimator.animate(contentContainer, 500, CustomAnimator.EXPAND);
            customAnimator.setHeight(height);
            contentContainer.startAnimation(customAnimator);
            room.setExpanded(true);
        }
    }

    /**
     * Same steps as the collapse branch of animateView, used when a room has no devices.
     */
    private void collapseView() {
        customAnimator.animate(contentContainer, 500, CustomAnimator.COLLAPSE);
        height = customAnimator.getHeight();
        contentContainer.startAnimation(customAnimator);
        room.setExpanded(false);
    }

    //Initialize room and errors (IBD), according to room devices
    public void initRoomAndErrors(Room room) {
        // The room is stored first, because initErrors reads it.
        this.room = room;
        initErrors();
    }


    /**
     * Initialize errors, according to room devices
     */
    private void initErrors() {

        // Rows are rebuilt on every bind, so repeated binds don't pile up rows.
        errorContainer.removeAllViews();

        // The divider is the container's first child, above every error row.
        layoutInflater.inflate(R.layout.divider, errorContainer);
        int isHolidayCount = 0;
        // Temporary mode adds a holiday row with the tool button; isHolidayCount 1 then keeps the
        // tool button off every device row.
        if (room.getControlMode().equals("Temporary")) {
            buildErrorView(resources.getString(R.string.error_holiday), "", R.drawable.ic_holiday_mode, true);
            isHolidayCount = 1;
        }

        if (room.getErrorDevices().size() > 0) {
            int errorIdx = 0;
            for (Devices device : room.getErrorDevices()) {
                // Only the first error device, and only its first error row, gets the tool button.
                // For example, with no holiday row, a device with low battery and a radio error
                // shows the button on the battery row only; later devices get none.
                boolean addToolTip = isHolidayCount == 0 && errorIdx == 0;
                if (device.getState().isBatteryLow()) {
                    buildErrorView(device.getName(), resources.getString(R.string.error_battery_low), R.drawable.ic_low_bat_black, addToolTip);
                    addToolTip = false;
                }
                // getRadioState and getStateInfo must be non-null, since equals is called on them.
                if (device.getRadioState().equals("Error")) {
                    buildErrorView(device.getName(), resources.getString(R.string.error_transmit), R.drawable.ic_funk_error_black, addToolTip);
                    addToolTip = false;
                }
                if (device.getStateInfo().equals("NotInitialized")) {
                    buildErrorView(device.getName(), resources.getString(R.string.error_not_valid), R.drawable.ic_error_black, addToolTip);
                }

                errorIdx++;
            }
        } else if (isHolidayCount == 0) {
            buildErrorView();
        }
    }

    private void buildErrorView(String deviceName, String errorMessageText, int errorIcon, boolean addToolTip) {

        // Inflated without a parent, so the row root gets default layout params when added below;
        // its children keep theirs.
        final View errorView = layoutInflater.inflate(R.layout.room_error, null);
        TextView deviceNameTextView = (TextView) errorView.findViewById(R.id.room_error_device_tv);
        TextView errorTextView = (TextView) errorView.findViewById(R.id.room_error_message_tv);
        ImageView messageImage = (ImageView) errorView.findViewById(R.id.room_error_iv);
        messageImage.setImageResource(errorIcon);
        deviceNameTextView.setText(deviceName);
        errorTextView.setText(errorMessageText);

        if (addToolTip) {
            ImageButton infoButton = (ImageButton) errorView.findViewById(R.id.room_error_tool_button);

            // The listener is set even when the button stays hidden because the window is open.
            if (!room.isWindowOpen()) {
                infoButton.setVisibility(VISIBLE);
            }

            infoButton.setOnClickListener(this);
        }

        // With an empty message, such as the holiday row, the weights become 30 for the message
        // and 70 for the device name, so the name gets the wider share.
        if (errorMessageText.length() <= 0) {
            LinearLayout.LayoutParams layoutParamsErrorMsg = (LinearLayout.LayoutParams) errorTextView.getLayoutParams();
            layoutParamsErrorMsg.weight = 30f;
            errorTextView.setLayoutParams(layoutParamsErrorMsg);
            LinearLayout.LayoutParams layoutParamsDevice = (LinearLayout.LayoutParams) deviceNameTextView.getLayoutParams();
            layoutParamsDevice.weight = 70f;
            deviceNameTextView.setLayoutParams(layoutParamsDevice);
        }
        errorContainer.addView(errorView);
    }

    private void buildErrorView() {

        // No text or icon is set here; the row keeps what the room_error layout gives it.
        final View errorView = layoutInflater.inflate(R.layout.room_error, null);
        ImageButton infoButton = (ImageButton) errorView.findViewById(R.id.room_error_tool_button);

        if (!room.isWindowOpen()) {
            infoButton.setVisibility(VISIBLE);
        }

        infoButton.setOnClickListener(this);
        errorContainer.addView(errorView);

    }

    //Overridden methods:

    @Override
    public void onGlobalLayout() {

        // A height of 0, for example when the container is collapsed, falls back to the height
        // saved earlier in the room; a positive height is saved for later.
        height = contentContainer.getHeight();
        if (height > 0) {
            room.setContainerHeight(height);
        } else {
            height = room.getContainerHeight();
        }
        customAnimator.setHeight(height);
        // removeOnGlobalLayoutListener exists only from JELLY_BEAN (API 16), so older versions use
        // the older name.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            contentContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

    }


}
