/*
 * Plain holder for one device's reported data. Other shown code reads its fields by string: Room
 * matches deviceType against "WallMountedThermostat", "HeatingThermostat" and "ShutterContact" and
 * checks the fourth character of serialNumber. The error filters in Room and House test radioState
 * for "Error" and stateInfo for "NotInitialized". Those checks call equals on these strings, so
 * the strings must not be null.
 */
package com.elneren.common.model;

public class Devices {

    private String deviceType;
    private int radioAddress;
    private String serialNumber;
    private String name;
    private String radioState;
    private String stateInfo;

    private State state;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getRadioState() {
        return radioState;
    }

    public void setRadioState(String radioState) {
        this.radioState = radioState;
    }

    public String getStateInfo() {
        return stateInfo;
    }

    public void setStateInfo(String stateInfo) {
        this.stateInfo = stateInfo;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public int getRadioAddress() {
        return radioAddress;
    }

    public void setRadioAddress(int radioAddress) {
        this.radioAddress = radioAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
