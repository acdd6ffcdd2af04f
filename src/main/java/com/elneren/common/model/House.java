/*
 * Holds the house-level device list plus two view-layer values, and filters that list for devices
 * that need attention.
 */
package com.elneren.common.model;

import java.util.ArrayList;
import java.util.List;

public class House {

    private List<Devices> devices;

    private int containerHeight;
    /**
     * Defaults to true, so a new house shows expanded until set otherwise.
     */
    private boolean isExpanded = true;

    public List<Devices> getDevices() {
        return devices;
    }

    public void setDevices(List<Devices> devices) {
        this.devices = devices;
    }

    /**
     * Returns the devices that have a radio error, a low battery or are not initialized.
     */
    public List<Devices> getErrorDevices() {

        // Keeps the list order, and any one condition is enough. The checks short-circuit in
        // order, so radioState is always read and must be non-null. State and stateInfo must be
        // non-null whenever the earlier checks fail.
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

    public int getContainerHeight() {
        return containerHeight;
    }

    public void setContainerHeight(int containerHeight) {
        this.containerHeight = containerHeight;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }
}
