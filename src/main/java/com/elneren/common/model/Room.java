/*
 * Models one room as the app sees it: temperatures and control mode, its devices, and view-layer
 * state. Changes made through the set-point and control-mode methods raise roomSettingChanged.
 * Control-mode changes are also pushed into the attached RoomSetting, which batches them into cube
 * requests. Device queries scan the devices list by type string, so that list must be set before
 * any of them run.
 */
package com.elneren.common.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A room; its children are devices.
 */
public class Room implements Cloneable {

    /**
     * Set-point range: values at or below MIN read as OFF and values at or above MAX read as ON.
     * The step methods move by TEMPERATURE_STEP within this range.
     */
    private static final transient float MIN_TEMPERATURE = 4.5F;
    private static final transient float MAX_TEMPERATURE = 30.5F;
    private static final transient float TEMPERATURE_STEP = 0.5F;
    private static final transient String CELSIUS_STRING = "°";

    /**
     * Serial checks read the character at index 3, which needs at least four characters.
     */
    private static final transient int SERIAL_FOURTH_CHARACTER_INDEX = 3;
    private static final transient int SERIAL_MIN_LENGTH = 4;

    /**
     * Fourth serial characters that mark a heating thermostat as a switching actor in
     * isSwitchingActor.
     */
    private static final transient Character SERIAL_FOURTH_CHARACTER_SWITCH = '9';
    private static final transient Character SERIAL_FOURTH_CHARACTER_BCA_2 = '8';
    private static final transient Character SERIAL_FOURTH_CHARACTER_BCA_1 = '7';

    public static final transient float SWITCHING_ACTOR_THRESHOLD = 20.0F;
    public static final transient float SWITCHING_ACTOR_TEMPERATURE_OFF = 15.0F;
    public static final transient float SWITCHING_ACTOR_TEMPERATURE_ON = 25.0F;
    public static final transient int ON = 1;
    public static final transient int OFF = 0;

    private int id;

    private String name;

    private float ecoTemperature;

    private float comfortTemperature;

    private boolean temperatureControllable;

    private List<Devices> devices;

    private String controlMode;

    private float setPointTemperature;

    private float actualTemperature;

    private float currentAutoTemperature;

    private boolean setPointTemperatureValid;

    /**
     * added properties for view layer, use with the caution!
     */
    private boolean isExpanded;
    private boolean isPulsing;
    private int containerHeight;

    /**
     * Buffer that turns control-mode changes into cube requests; setControlMode needs it to be
     * non-null.
     */
    private RoomSetting roomSetting;

    /* Shutter contacts */
    private boolean stateDirty;
    private boolean stateChanged;
    /**
     * Scratch list reused by getShutterContacts; it is transient, so serializers that honor the
     * modifier skip it.
     */
    private transient List<Devices> shutterContacts;

    /**
     * Raised by set-point and control-mode changes; only setRoomSettingChanged clears it.
     */
    private boolean roomSettingChanged;

    /* Checbox handling */
    private boolean isCheckBoxChecked;


    /**
     * Devices stay null here, so they must be set before any device query; rooms start expanded
     * and unchecked.
     */
    public Room() {
        this.shutterContacts = new ArrayList<Devices>();
        this.isExpanded = true;
        this.isCheckBoxChecked = false;
    }

    public float getPointTemperature() {
        return setPointTemperature;
    }

    /**
     * Converts Room point temperature value to a String representation.
     *
     * @return pointTemperature
     */
    public String getPointTemperatureString() {

        String pointTemperature;

        // For example 4.5 gives "OFF", 30.5 gives "ON" and 21.5 gives "21.5°"; both bounds are
        // inclusive.
        if (setPointTemperature <= MIN_TEMPERATURE) {
            pointTemperature = "OFF";
        } else if (setPointTemperature >= MAX_TEMPERATURE) {
            pointTemperature = "ON";
        } else {
            pointTemperature = String.valueOf(setPointTemperature) + CELSIUS_STRING;
        }

        return pointTemperature;
    }

    /**
     * Sets the temperature to given one and marks the room setting as changed.
     */
    public void setPointTemperature(float setPointTemperature) {
        this.setPointTemperature = setPointTemperature;
        // Only the flag is raised; unlike setControlMode, the value is not forwarded to
        // roomSetting.
        this.roomSettingChanged = true;
    }

    public void increasePointTemperature() {
        // The bound is checked before adding, so 30.0 steps to 30.5 and then stops; the flag is
        // raised only when a step happens.
        if (this.setPointTemperature < MAX_TEMPERATURE) {
            this.setPointTemperature += TEMPERATURE_STEP;
            this.roomSettingChanged = true;
        }
    }

    public void decreasePointTemperature() {
        // Mirror of the increase: 5.0 steps to 4.5 and further calls leave it there.
        if (this.setPointTemperature > MIN_TEMPERATURE) {
            this.setPointTemperature -= TEMPERATURE_STEP;
            this.roomSettingChanged = true;
        }
    }

    public float getEcoTemperature() {
        return ecoTemperature;
    }

    public String getActualTemperatureString() {

        String temperatureString = "";
        // A reading of exactly 0.0 is treated as absent and yields an empty string; otherwise
        // 19.5, for example, gives "19.5°".
        if (actualTemperature != 0.0F) {
            temperatureString = String.valueOf(actualTemperature) + CELSIUS_STRING;
        }

        return temperatureString;
    }

    public int getId() {
        return id;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        Log.d("### dev", "######### setControlMode(" + controlMode + ") #########");
        this.controlMode = controlMode;
        // Forwards the mode so RoomSetting can schedule a request; this throws if no RoomSetting
        // has been attached.
        this.roomSetting.setControlMode(controlMode);
        this.roomSettingChanged = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getComfortTemperature() {
        return comfortTemperature;
    }

    public List<Devices> getDevices() {
        return devices;
    }

    public void setDevices(List<Devices> devices) {
        this.devices = devices;
    }

    public float getCurrentAutoTemperature() {
        return currentAutoTemperature;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public int getContainerHeight() {
        return containerHeight;
    }

    public void setContainerHeight(int containerHeight) {
        this.containerHeight = containerHeight;
    }

    public boolean isPulsing() {
        return isPulsing;
    }

    public void setPulsing(boolean isPulsing) {
        this.isPulsing = isPulsing;
    }

    public RoomSetting getRoomSetting() {
        return roomSetting;
    }

    public void setRoomSetting(RoomSetting roomSetting) {
        this.roomSetting = roomSetting;
    }

    public boolean isRoomSettingChanged() {
        return roomSettingChanged;
    }

    public void setRoomSettingChanged(boolean roomSettingChanged) {
        this.roomSettingChanged = roomSettingChanged;
    }

    /**
     * Clones and creates a new Room with clones values.
     *
     * @return Cloned room.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares the devices list,
        // shutterContacts and roomSetting with the original.
        return super.clone();
    }

    public void setCheckBoxChecked(boolean isCheckBoxChecked) {
        this.isCheckBoxChecked = isCheckBoxChecked;
    }

    public boolean isCheckBoxChecked() {
        return isCheckBoxChecked;
    }

    /**
     * Determines if the room is of Switching Actor type.
     */
    public boolean isSwitchingActor() {
        // Any wall-mounted thermostat vetoes the result, whatever order the devices come in.
        boolean isWallMountedThermostat = false;
        boolean isSwitchingActorDevice = false;
        String serialNumber;

        for (Devices device : devices) {
            if (device.getDeviceType().equals("WallMountedThermostat")) {
                isWallMountedThermostat = true;
            } else if (device.getDeviceType().equals("HeatingThermostat")) {

                serialNumber = device.getSerialNumber();
                // Length is checked first so charAt(3) cannot run past the end. For example, a
                // serial whose fourth character is '7' counts, while a three-character serial is
                // skipped.
                if (serialNumber.length() >= SERIAL_MIN_LENGTH &&
                        (serialNumber.charAt(SERIAL_FOURTH_CHARACTER_INDEX) == SERIAL_FOURTH_CHARACTER_SWITCH
                                || serialNumber.charAt(SERIAL_FOURTH_CHARACTER_INDEX) == SERIAL_FOURTH_CHARACTER_BCA_1
                                || serialNumber.charAt(SERIAL_FOURTH_CHARACTER_INDEX) == SERIAL_FOURTH_CHARACTER_BCA_2)) {
                    isSwitchingActorDevice = true;
                }
            }
        }

        // True only with no wall thermostat and at least one matching heating thermostat; an empty
        // device list gives false.
        return !isWallMountedThermostat && isSwitchingActorDevice;
    }

    /**
     * Checks if at least one shutter contact in the room is window open.
     */
    public boolean isWindowOpen() {

        boolean isWindowOpen = false;
        // Goes through getShutterContacts, which refills the shared scratch list on each call.
        List<Devices> shuttercontacts = getShutterContacts();
        State state;

        // Every contact's State is read even after a match, so each contact needs a non-null
        // State.
        for (Devices shutterContact : shuttercontacts) {
            state = shutterContact.getState();
            if (state.isWindowOpen()) {
                isWindowOpen = true;
            }
        }
        return isWindowOpen;
    }

    /**
     * Checks if at least one shutter contact in the room is not initialized.
     */
    public boolean isShutterContactNotInitialized() {

        boolean isNotInitialized = false;
        List<Devices> shuttercontacts = getShutterContacts();
        String stateInfo;

        for (Devices shutterContact : shuttercontacts) {
            stateInfo = shutterContact.getStateInfo();
            // Every contact's stateInfo must be non-null, since equals is called on it.
            if (stateInfo.equals("NotInitialized")) {
                isNotInitialized = true;
            }
        }
        return isNotInitialized;
    }

    /**
     * Creates a list of shutter contacts and returns it with only shutter contacts inside.
     */
    private List<Devices> getShutterContacts() {

        // Clearing first keeps out entries from earlier calls. Callers get the same list object
        // each time, so a later call rewrites what they hold.
        shutterContacts.clear();
        for (Devices device : devices) {
            if (device.getDeviceType().equals("ShutterContact")) {

                shutterContacts.add(device);
            }
        }
        return shutterContacts;
    }

    /**
     * Returns the devices that have a radio error, a low battery or are not initialized.
     */
    public List<Devices> getErrorDevices() {

        // Same rule as House.getErrorDevices, applied to this room's devices. Because the checks
        // short-circuit, radioState must be non-null, and state and stateInfo must be non-null
        // whenever the earlier checks fail.
        List<Devices> errorDevices = new ArrayList<Devices>();

        for (Devices device : devices) {

            State state = device.getState();
            if (device.getRadioState().equals("Error")
                    || state.isBatteryLow()
                    || device.getStateInfo().equals("NotInitialized")) {
                errorDevices.add(device);
            }
        }
        return errorDevices;
    }
}
