/*
 * Wraps a private SharedPreferences file holding the login name and password, a data string stored
 * under the username as its key, a holiday temperature and an end-of-life flag. The constructor
 * clears the whole file whenever the stored version differs from VERSION_NUMBER, then writes the
 * current one. One editor is created per instance and reused by every write. saveUsername also
 * tracks, in memory, whether the name differs from the last one this instance saw.
 */
package com.elneren.common.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SharedPreferencesHelper {

    private static final String MAX_PREFERENCES = "MAX_PREFERENCES";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_VERSION = "version";
    /**
     * Raising this wipes all stored values on the next construction, because the version check in
     * the constructor no longer matches.
     */
    private static final int VERSION_NUMBER = 1;
    private static final String KEY_HOLIDAY_TEMPERATURE = "holiday_temperature";
    private static final String KEY_END_OF_LIFE_ACCEPTED ="KEY_END_OF_LIFE_ACCEPTED";

    private String lastUserName = "";
    private final SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private boolean userChanged;

    public SharedPreferencesHelper(Context context) {
        sharedPreferences = context.getSharedPreferences(MAX_PREFERENCES, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // reset data if different version number
        if (sharedPreferences.getInt(KEY_VERSION, -1) != VERSION_NUMBER)
            resetData();
    }

    public boolean isUserKnown() {
        return !sharedPreferences.getString(KEY_USERNAME, "").equals("");
    }

    public String getUsername() {
        return sharedPreferences.getString(KEY_USERNAME, "");
    }

    public String getPassword() {
        return sharedPreferences.getString(KEY_PASSWORD, "");
    }

    /*
    * get data by username
     */
    public String getData() {
        // The record is keyed by whatever username is stored now, so saveUsername has to run
        // before saveData for the data to land under the right user.
        return sharedPreferences.getString(getUsername(), "");
    }

    /*
    * get holiday temperature
    * set default to 21 if none is stored yet
     */
    public float getHolidayTemperature() {
        // -1 marks a missing value, and 21 is then written and read back. A stored -1 would
        // therefore also be replaced by 21.
        float temp = sharedPreferences.getFloat(KEY_HOLIDAY_TEMPERATURE, -1);

        if (-1 == temp) {
            setHolidayTemperature(21);
            temp = sharedPreferences.getFloat(KEY_HOLIDAY_TEMPERATURE, -1);
        }

        return temp;
    }

    /*
        return true if username changed
        -> user logged out or logged in with different user
     */
    public boolean isUserChanged() {
        return userChanged;
    }

    public void setUserChanged(boolean userChanged) {
        this.userChanged = userChanged;
    }

    /*
    * check if user is the same, remember whether it changed
    * and store the username
     */
    public void saveUsername(String username) {
        Log.w(Constant.DEV, "lastUserName >> " + lastUserName);
        Log.w(Constant.DEV, "username from saveUserName, call >> " + username);
        // lastUserName lives only in this instance and starts empty, so the first save of a
        // non-empty name on a new helper always counts as a change.
        if (lastUserName.equals(username)) {
            Log.w(Constant.DEV, "User changed false");
            userChanged = false;
        } else {
            Log.w(Constant.DEV, "User changed true");
            userChanged = true;
            lastUserName = username;
        }

        // put username into sharedPreferences
        editor.putString(KEY_USERNAME, username);
        editor.apply();
    }

    public void savePassword(String password) {
        editor.putString(KEY_PASSWORD, password);
        editor.apply();
    }

    /*
    * save data by username
     */
    public void saveData(String data) {
        Log.i(Constant.DEV, "saveData to Sp");
        editor.putString(getUsername(), data);
        editor.apply();
    }

    public void setHolidayTemperature(float temp) {
        editor.putFloat(KEY_HOLIDAY_TEMPERATURE, temp);
        editor.apply();
    }

    private void resetData() {
        Log.w(Constant.DEV, "reset Sp data, version number >> " + VERSION_NUMBER);

        // clear all data
        editor.clear();

        // set version
        editor.putInt(KEY_VERSION, VERSION_NUMBER);

        editor.apply();
    }

    public void setAcceptedEndOfLife() {
        // Uses commit, which writes synchronously, unlike the apply calls elsewhere, which write
        // in the background.
        editor.putBoolean(KEY_END_OF_LIFE_ACCEPTED, true).commit();
    }

    public boolean isEndOfLifeAccepted() {
        return sharedPreferences.getBoolean(KEY_END_OF_LIFE_ACCEPTED, false);
    }
}
