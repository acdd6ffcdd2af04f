/*
 * Unit checks, without an activity, of rules inside the Room and House models, which Gson parses
 * from JSON built here. They cover half-degree steps of the set point with OFF at 4.5 and ON at
 * 30.5, which rooms count as switching actors, which devices count as errors, and where window
 * state comes from. room() and device() assemble the JSON text that Gson reads, so the field names
 * in them must match the models' JSON names.
 */
package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elneren.common.model.Devices;
import com.elneren.common.model.House;
import com.elneren.common.model.Room;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Always uses id 1; devices are raw JSON objects joined into the array, and none gives an
     * empty array.
     */
    private static Room room(float setPoint, String... devices) {
        return new Gson().fromJson("{\"id\":1,\"setPointTemperature\":" + setPoint + ",\"devices\":[" + String.join(",", devices) + "]}", Room.class);
    }

    /**
     * The name is set to the serial, so tests identify devices by getName().
     */
    private static String device(String type, String serial, String radioState, String stateInfo, boolean batteryLow) {
        return "{\"deviceType\":\"" + type + "\",\"serialNumber\":\"" + serial + "\",\"name\":\"" + serial + "\",\"radioState\":\""
                + radioState + "\",\"stateInfo\":\"" + stateInfo + "\",\"state\":{\"batteryLow\":" + batteryLow + "}}";
    }

    private static String thermostat(String serial) {
        return device("HeatingThermostat", serial, "Ok", "Valid", false);
    }

    @Test
    public void pointTemperatureStepsByHalfADegreeBetweenOffAndOn() {
        Room room = room(30.0f);
        // Stepping 30.0 up by 0.5 gives 30.5, which is shown as ON.
        room.increasePointTemperature();
        assertEquals("ON", room.getPointTemperatureString());
        room.setRoomSettingChanged(false);
        // At ON a further step keeps 30.5 and flags no change, so the top is a fixed limit.
        room.increasePointTemperature();
        assertEquals(30.5f, room.getPointTemperature(), 0);
        assertFalse(room.isRoomSettingChanged());

        room = room(5.0f);
        // Stepping 5.0 down gives 4.5, which is shown as OFF and flagged as changed; a further
        // step keeps 4.5.
        room.decreasePointTemperature();
        assertEquals("OFF", room.getPointTemperatureString());
        assertTrue(room.isRoomSettingChanged());
        room.decreasePointTemperature();
        assertEquals(4.5f, room.getPointTemperature(), 0);
        room.setPointTemperature(21.5f);
        // Within range, the string is the value followed by a degree sign.
        assertEquals("21.5°", room.getPointTemperatureString());
    }

    @Test
    public void switchingActorNeedsASwitchSerialAndNoWallThermostat() {
        // Thermostats whose serial starts with ABC and then 9, 8 or 7 count, while 6 and a
        // three-character serial do not. A wall-mounted thermostat in the room, a non-thermostat
        // with such a serial, or no devices at all each give false.
        assertTrue(room(20, thermostat("ABC9000001")).isSwitchingActor());
        assertTrue(room(20, thermostat("ABC8000001")).isSwitchingActor());
        assertTrue(room(20, thermostat("ABC7000001")).isSwitchingActor());
        assertFalse(room(20, thermostat("ABC6000001")).isSwitchingActor());
        assertFalse(room(20, thermostat("AB9")).isSwitchingActor());
        assertFalse(room(20, thermostat("ABC9000001"), device("WallMountedThermostat", "WTH0000001", "Ok", "Valid", false)).isSwitchingActor());
        assertFalse(room(20, device("ShutterContact", "ABC9000001", "Ok", "Valid", false)).isSwitchingActor());
        assertFalse(room(20).isSwitchingActor());
    }

    @Test
    public void errorDevicesHaveARadioErrorALowBatteryOrNoInitialisation() {
        List<Devices> devices = new ArrayList<>();
        // The four devices are: a radio error, a healthy one, a low battery, and one not
        // initialised.
        for (String json : new String[]{device("A", "radio", "Error", "Valid", false), device("A", "fine", "Ok", "Valid", false),
                device("A", "battery", "Ok", "Valid", true), device("A", "new", "Ok", "NotInitialized", false)}) {
            devices.add(new Gson().fromJson(json, Devices.class));
        }
        House house = new House();
        house.setDevices(devices);
        Room room = room(20);
        room.setDevices(devices);
        // House and Room give the same three error devices in input order, leaving out the healthy
        // one.
        for (List<Devices> errors : List.of(house.getErrorDevices(), room.getErrorDevices())) {
            assertEquals(3, errors.size());
            assertEquals("radio", errors.get(0).getName());
            assertEquals("battery", errors.get(1).getName());
            assertEquals("new", errors.get(2).getName());
        }
    }

    @Test
    public void windowStateComesFromShutterContactsOnly() {
        // The thermostat claims windowOpen, yet isWindowOpen is false, because only shutter
        // contacts count and this one is not initialised.
        Room room = room(20, device("ShutterContact", "SHC0000001", "Ok", "NotInitialized", false),
                "{\"deviceType\":\"HeatingThermostat\",\"serialNumber\":\"x\",\"stateInfo\":\"Valid\",\"state\":{\"windowOpen\":true}}");
        assertTrue(room.isShutterContactNotInitialized());
        assertFalse(room.isWindowOpen());
    }
}
