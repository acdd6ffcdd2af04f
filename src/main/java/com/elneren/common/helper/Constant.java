/*
 * Holds shared string and number constants: device type, state and radio-state names, ON/OFF
 * values, fragment tags, holiday and mode names, a dash placeholder and glow radius limits.
 * SharedPreferencesHelper uses DEV as its log tag.
 */
package com.elneren.common.helper;

public class Constant {

    /* Devices types */
    public static final String DEVICE_TYPE_SHUTTER_CONTACT = "ShutterContact";
    public static final String DEVICE_TYPE_HEATING_THERMOSTAT = "HeatingThermostat";
    public static final String DEVICE_TYPE_WALL_MOUNTED_THERMOSTAT = "WallMountedThermostat";

    /* State Constants */
    public static final String DEVICE_STATE_INFO_NOT_INITIALIZED = "NotInitialized";
    public static final String DEVICE_STATE_INFO_VALID = "Valid";

    /* RF link state Constants */
    public static final String DEVICE_STATE_RADIO_STATE_ERROR = "Error";
    public static final String DEVICE_STATE_RADIO_STATE_Ok = "Ok";

    /* Shutter contact Constants */
    public static final String OFF = "OFF";
    public static final String ON = "ON";

    /* Date/time format */
    public static final String TIME_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSzzz";

    /* Holiday fragment tags */
    public static final String FRAGMENT_HOLIDAY_ROOMS_TAG = "fragmentRoomTag";
    public static final String FRAGMENT_HOLIDAY_TAG = "fragmentHolidayTag";

    /* Holiday settings */
    public static final String HOLIDAY = "Temporary";
    public static final String PERMANENTLY = "Permanently";

    /* Modes constants */
    public static final String AUTO = "Auto";
    public static final String COMFORT = "Comfort";
    public static final String ECO = "Eco";

    /* Development */
    public static final String DEV = "### dev";

    /* NO_DEVICES_DASH */
    public static final String NO_DEVICES_DASH = "---";

    /* Glow start - min - max radius  */
    public static final float START_GLOW_RADIUS = 2f;
    public static final float MIN_GLOW_RADIUS = 2f;
    public static final float MAX_GLOW_RADIUS = 10f;

}
