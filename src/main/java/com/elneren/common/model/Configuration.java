/*
 * Keeps app-wide settings in static fields, so every caller shares one copy for the life of the
 * process. The interval setters take seconds and store milliseconds, while the periodic polls are
 * stored in seconds and converted on each read. The linger time must be set before a RoomSetting
 * is built, because its constructor copies it; the push interval is read each time a request is
 * scheduled.
 */
package com.elneren.common.model;

import android.content.res.Resources;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

/**
 * Configuration stores important data to configure the app.
 */
public class Configuration {

    /**
     * Factor used by every seconds-to-milliseconds conversion here and by RoomSetting's one-second
     * window.
     */
    public static final int ONE_SECOND_IN_MILLIS = 1000;

    private static String configBaseUrl;
    private static int configPushInterval;
    private static int configLingerTime;
    private static int[] configPeriodicPolls;
    private static boolean actionBarImprintEnabled;

    public static String getConfigBaseUrl() {
        return configBaseUrl;
    }

    public static void setConfigBaseUrl(String configBaseUrl) {
        Configuration.configBaseUrl = configBaseUrl;
    }

    public static int getConfigPushIntervalInMillis() {
        return configPushInterval;
    }

    /**
     * Sets the push interval from the given value in seconds, converted to milliseconds.
     */
    public static void setConfigPushInterval(int configPushInterval) {
        // For example 5 becomes 5000; inputs above 2147483 seconds overflow the int.
        Configuration.configPushInterval = configPushInterval * ONE_SECOND_IN_MILLIS;
    }

    public static int getConfigLingerTimeInMillis() {
        return configLingerTime;
    }

    /**
     * Sets the linger time from the given value in seconds, converted to milliseconds.
     */
    public static void setConfigLingerTime(int configLingerTime) {
        Configuration.configLingerTime = configLingerTime * ONE_SECOND_IN_MILLIS;
    }

    /**
     * Returns the periodic poll times converted to milliseconds.
     */
    public static int[] getConfigPeriodicPollsInMillis() {

        // Builds a fresh array on each call, so the stored seconds stay untouched;
        // setConfigPeriodicPolls must have run first.
        int[] pollTimes = new int[configPeriodicPolls.length];

        for (int i = 0; i < configPeriodicPolls.length; i++) {
            pollTimes[i] = configPeriodicPolls[i] * ONE_SECOND_IN_MILLIS;
        }

        Log.i("### dev", "pollTimes >> " + Arrays.toString(pollTimes));

        return pollTimes;
    }

    public static void setConfigPeriodicPolls(int[] configPeriodicPolls) {
        // Keeps the caller's array itself, in seconds.
        Configuration.configPeriodicPolls = configPeriodicPolls;
    }

    public static boolean isActionBarImprintEnabled() {
        return actionBarImprintEnabled;
    }

    public static void setActionBarImprintEnabled(boolean actionBarImprintEnabled) {
        Configuration.actionBarImprintEnabled = actionBarImprintEnabled;
    }

    /**
     * Returns false when the device locale's country is PL or IT, and true for every other
     * country.
     */
    public static boolean isInTargetRegion(Resources resources) {

        final String countryPolishCode = new Locale("pl", "PL").getCountry();
        final String countryItalianCode = new Locale("it", "IT").getCountry();
        final String countryCode = resources.getConfiguration().locale.getCountry();

        if (countryCode.equals(countryPolishCode) || countryCode.equals(countryItalianCode)) {
            return false;
        }

        return true;
    }
}
