/*
 * Plain holder for a device's reported state flags and set-point. Room.isWindowOpen reads
 * windowOpen, and the error filters in Room and House read batteryLow, so a device's State must be
 * present whenever those paths reach it.
 */
package com.elneren.common.model;

public class State {

    private boolean transmitError;
    private boolean batteryLow;
    private boolean windowOpen;
    private float setPointTemperature;

    public boolean isTransmitError() {
        return transmitError;
    }

    public void setTransmitError(boolean transmitError) {
        this.transmitError = transmitError;
    }

    public boolean isBatteryLow() {
        return batteryLow;
    }

    public void setBatteryLow(boolean batteryLow) {
        this.batteryLow = batteryLow;
    }

    public boolean isWindowOpen() {
        return windowOpen;
    }

    public void setWindowOpen(boolean windowOpen) {
        this.windowOpen = windowOpen;
    }

    public float getSetPointTemperature() {
        return setPointTemperature;
    }

    public void setSetPointTemperature(float setPointTemperature) {
        this.setPointTemperature = setPointTemperature;
    }
}
