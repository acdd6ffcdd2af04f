/*
 * Development helpers that stand in for live backend data. writeJsonToSdCard dumps a JSON string
 * to a fixed file on external storage. createTestChanges appends a synthetic device to the last
 * room of a Backend, chosen by a static counter that only incrementTestCounter advances.
 * getBuildTestProductString returns a fixed product JSON text. The counter must be incremented
 * before createTestChanges has any effect.
 */
package com.elneren.common.test;

import android.util.Log;

import com.elneren.common.model.Backend;
import com.elneren.common.model.Devices;
import com.elneren.common.model.Room;
import com.elneren.common.model.State;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class TestHelper {

	/**
	 * Starts at 0, so createTestChanges changes nothing until incrementTestCounter has run at
	 * least once.
	 */
	private static int testCounter;
	
	
	/**
	 * Overwrites the same path on every call. Any exception is logged and swallowed, so the caller
	 * gets no failure signal.
	 */
	public static void writeJsonToSdCard(String json) {
		try {

			File file = new File("/sdcard/backend_file_new.json");
			file.createNewFile();

			FileOutputStream fOut = new FileOutputStream(file);
			OutputStreamWriter myOutWriter =
					new OutputStreamWriter(fOut);
			myOutWriter.append(json);

			// Closing the writer flushes its buffered characters to fOut, so it must close before
			// fOut.
			myOutWriter.close();

			fOut.close();
		} catch (Exception e) {
			Log.e("### dev", "error writing response to SdCard  >> ", e);
		}
	}
	
	
	public static void createTestChanges(Backend backend) {
	
		// Always edits the last room. With an empty room list, get(-1) throws
		// IndexOutOfBoundsException.
		Room room = backend.getRooms().get(backend.getRooms().size() - 1);
		
		// Counter 1 adds one thermostat and renames the room. Counters 2, 3 and up each add one
		// more shutter contact per call.
		if (testCounter == 1 ) {
			
			Devices device = new Devices();
			device.setDeviceType("WallMountedThermostat");
			device.setName("Wandthermostat NEU");
			State state = new State();
			state.setBatteryLow(false);
			state.setSetPointTemperature(21.00f);
			state.setTransmitError(false);
			device.setState(state);
			device.setSerialNumber("IEQ0493671");
			device.setRadioState("Ok");
			device.setStateInfo("Valid");
			
			room.getDevices().add(device);
			
			Log.i("### dev", "device name >> " + room.getDevices().get(room.getDevices().size() - 1).getName());
			Log.i("### dev", "device type >> " + room.getDevices().get(room.getDevices().size() - 1).getDeviceType());
			room.setName("Test Room");
			
		}
		else if (testCounter > 1) {
			Devices device = new Devices();
			device.setDeviceType("ShutterContact");
			device.setName("window Test");
			device.setStateInfo("Valid");
			device.setRadioAddress(354645);
			device.setSerialNumber("dgrdfh");
			device.setRadioState("Ok");
			State state = new State();
			state.setBatteryLow(false);
			state.setSetPointTemperature(21.00f);
			state.setTransmitError(false);
			device.setState(state);
			
			room.getDevices().add(device);
			Log.i("### dev", "device name >> " + room.getDevices().get(room.getDevices().size() - 1).getName());
			Log.i("### dev", "device type >> " + room.getDevices().get(room.getDevices().size() - 1).getDeviceType());
		}
	}


	public static void incrementTestCounter() {
		testCounter++;
	}
	
	
	/**
	 * The informationText value is itself a JSON string, escaped inside the outer object.
	 */
	public static String getBuildTestProductString () {
		String test = "{\n"
						+ "\"activated\":true,\n"
						+ "\"activationDate\":\"2013-04-08T10:26:02\",\n"
						+ "\"expiryDate\":\"2013-04-10T10:26:02\",\n"
						+ "\"daysTillExpiry\":0,\n"
						+ "\"informAboutExpiry\":true,\n"
						+ "\"webShopURI\":\"http://www.shop.example\",\n"
						+ "\"businessName\":\"Example Shop\",\n"
						+ "\"informationText\":\"{}\"\n"
					+ "}";
		return test;
	}
	
}
