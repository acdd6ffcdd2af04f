/*
 * Debounces one room's temperature and control-mode edits into a single cube request. Each setter
 * reschedules requestTime through configureStartTime and raises a change flag when the value
 * differs. Once requestTime has passed, buildRequest sends one request through the main fragment,
 * chosen by the flags and the mode, and then clears both flags. Nothing here calls buildRequest,
 * so its owner must call it repeatedly.
 */
package com.elneren.common.model;

import android.util.Log;

import com.elneren.common.controller.MainActivity;
import com.elneren.common.controller.MainFragment;

/**
 * In every room there is one RoomSetting flag which handles the changed
 * setPointTemperature and/or ControlMode. This RoomSetting is a buffer,
 * which regulates how frequently requests are send to the cube.
 */
public class RoomSetting {

    private long roomSettingLingerTime;
    private long roomSettingLingerTimeInterval;

    private int roomId;

    /**
     * Sentinels: -1 makes any first real temperature count as a change, and the empty mode makes
     * the first mode call adopt it without flagging a change.
     */
    private float temperature = -1.0F;
    private String controlMode = "";


    /**
     * -1 means never scheduled; buildRequest ignores negative times, and the first setter call
     * replaces this value.
     */
    private long requestTime = -1L;


    private boolean temperatureChanged = false;
    private boolean modeChanged = false;

    public RoomSetting(int roomId) {
        this.roomId = roomId;
        // Copies the configured linger duration in milliseconds; setChangedTimeWithInterval later
        // overwrites it with an absolute time.
        roomSettingLingerTime = Configuration.getConfigLingerTimeInMillis();
    }

    public void setTemperature(float temperature) {

        configureStartTime();
        if (temperature != this.temperature) {
            Log.w("### dev", "setTemperature, called, temperatureChanged");
            this.temperature = temperature;
            this.temperatureChanged = true;

            // roomSettingLingerTimeInterval stays 0 until set, which makes the linger time simply
            // now.
            setChangedTimeWithInterval(roomSettingLingerTimeInterval);
        }
    }

    public void setControlMode(String controlMode) {

        configureStartTime();

        // The first mode seen becomes the baseline, so the check below finds no change and
        // modeChanged stays false.
        if (this.controlMode.equals("")) {
            this.controlMode = controlMode;
        }

        if (!controlMode.equals(this.controlMode)) {
            Log.w("### dev", "setControlMode, called, modeChanged");
            this.controlMode = controlMode;
            this.modeChanged = true;

            setChangedTimeWithInterval(roomSettingLingerTimeInterval);
        }
    }

    /**
     * If no request is pending, schedules one after the push interval.
     * A pending request due within one second is postponed to one second from now.
     */
    private void configureStartTime() {

        long currentTime = System.currentTimeMillis();

        // Example with a 5000 ms push interval: at 10000 with nothing pending, requestTime becomes
        // 15000. A call at 14500 leaves 500 ms, so requestTime moves to 15500. A call at 12000
        // leaves it alone, and so does one at exactly 15000.
        if (currentTime > requestTime || requestTime == 0) {

            requestTime = System.currentTimeMillis() + Configuration.getConfigPushIntervalInMillis();

        } else if (currentTime < requestTime && requestTime - currentTime <= Configuration.ONE_SECOND_IN_MILLIS) {

            requestTime = System.currentTimeMillis() + Configuration.ONE_SECOND_IN_MILLIS;
        }
    }

    public void buildRequest() {

        long currentTime = System.currentTimeMillis();

        // Fires only when the request is due and was ever scheduled. requestTime is not reset, so
        // later calls pass this check again but send nothing until a flag is raised.
        if (requestTime <= currentTime && requestTime >= 0) {

            MainFragment fragment = MainActivity.getMainActivity().get().getMainFragment();
            // A temperature change wins over a mode change. In Temporary mode nothing is sent, yet
            // both flags are still cleared.
            if (temperatureChanged) {

                if (this.controlMode.equals("Auto")) {
                    fragment.requestSetRoomToAutoWithTemperature(roomId);

                } else if (!this.controlMode.equals("Temporary")) {
                    fragment.requestSetRoomToPermanent(roomId);
                }

            } else if (modeChanged) {

                if (this.controlMode.equals("Auto")) {
                    fragment.requestSetRoomToAuto(roomId);

                } else if (!this.controlMode.equals("Temporary")) {

                    fragment.requestSetRoomToPermanent(roomId);
                }
            }

            this.modeChanged = false;
            this.temperatureChanged = false;
        }
    }

    public void setChangedTimeWithInterval(long interval) {
        roomSettingLingerTime = System.currentTimeMillis() + interval;
    }

    public void setRoomSettingLingerTime(long roomSettingTime) {
        this.roomSettingLingerTime = roomSettingTime;
    }

    public long getRoomSettingLingerTime() {
        return roomSettingLingerTime;
    }

    public int getRoomId() {
        return roomId;
    }

    public float getTemperature() {
        return temperature;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setRoomSettingLingerTimeInterval(long roomSettingLingerTimeInterval) {
        this.roomSettingLingerTimeInterval = roomSettingLingerTimeInterval;
    }
}
