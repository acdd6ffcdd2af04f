/*
 * Tests features outside the house and holiday screens. These are the imprint dialog, the
 * no-internet dialog and its recovery, the advertisement banner and its locale rule,
 * NotificationPublisher as a broadcast receiver, the minute stepping of TimePicker5Intervals, and
 * TestHelper's generated changes. Most tests launch the app and act through Robolectric shadows.
 * The publisher, picker and helper tests build their objects against the application context
 * without launching.
 */
package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.elneren.common.controller.NotificationPublisher;
import com.elneren.common.helper.TimePicker5Intervals;
import com.elneren.common.model.Backend;
import com.elneren.common.model.ProductActivation;
import com.elneren.common.model.Room;
import com.elneren.common.test.TestHelper;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;


public class ExtrasTest extends AppTestBase {

    @Test
    public void homeButtonOpensTheImprint() {
        launch();
        // android.R.id.home is the action bar's home item, so this simulates a tap on it as the
        // activity's menu handler receives it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(isShown("imprintDialogFragment"));
        WebView web = dialog("imprintDialogFragment").getView().findViewById(R.id.imprint_web_view);
        // The imprint is given to the WebView as HTML data from a string resource, so the test
        // compares the last loadData content.
        assertEquals(context().getString(R.string.imprint_html), shadowOf(web).getLastLoadData().data);
    }

    @Test
    public void withoutNetworkTheNoInternetDialogShowsUntilTheNetworkIsBack() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is the no-connection state that the app checks for.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Android delivers the last connectivity broadcast when a receiver registers
        context().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        launch();
        // Recreating as well checks that the no-internet state wins again over the login dialog in
        // a rebuilt activity.
        recreate();
        assertTrue(isShown("errorNoInternetDialogFragment"));
        assertFalse(isShown("loginDialogFragment"));
        // Empties the queue of started activities, so the next read returns only the intent from
        // the button click.
        shadowOf(activity).getNextStartedActivity();
        dialog("errorNoInternetDialogFragment").getView().findViewById(R.id.error_no_internet_bt).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Builds a connected Wi-Fi network and sends a plain broadcast for the receiver to react
        // to. idle then lets the dialogs change.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(isShown("errorNoInternetDialogFragment"));
        assertTrue(isShown("loginDialogFragment"));
    }

    @Test
    public void bannerFollowsItsImageAndOpensTheOffer() {
        launch();
        ImageView banner = activity.findViewById(R.id.main_fragment_advertisement_banner_image);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The expected height keeps the image's aspect ratio for a width two pixels wider than the
        // measured one. With a 600×200 image and a width of 300, this gives 302*200/600 = 100
        // after integer division.
        int width = banner.getWidth() + 2;
        assertEquals(width * banner.getDrawable().getIntrinsicHeight() / banner.getDrawable().getIntrinsicWidth(), banner.getHeight());
        // Clears earlier started activities, so the next read is the one the banner click starts.
        shadowOf(activity).getNextStartedActivity();
        banner.performClick();
        assertEquals("https://vendor.example/exchange-offer", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "pl-rPL")
    public void bannerIsHiddenInPoland() {
        launch();
        ImageView banner = activity.findViewById(R.id.main_fragment_advertisement_banner_image);
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(banner.hasOnClickListeners());
    }

    @Test
    public void publisherPostsTheNotificationItCarries() {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs an existing channel, so one is created for the
        // builder's channel id.
        manager.createNotificationChannel(new NotificationChannel("holiday", "Holiday", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context(), "holiday").setContentTitle("Holiday ends").build();
        Intent intent = new Intent(context(), NotificationPublisher.class)
                .putExtra(NotificationPublisher.NOTIFICATION, notification)
                .putExtra(NotificationPublisher.NOTIFICATION_ID, 7)
                .putExtra(NotificationPublisher.NOTIFICATION_NAME, "holiday");
        // Checks that the manifest resolves this explicit intent to a receiver. Otherwise the
        // broadcast would reach nothing and the later assertion would fail without saying why.
        assertFalse(context().getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty());

        context().sendBroadcast(intent);
        idle();
        // The notification is looked up by tag and id, matching the name and id extras the
        // publisher was given.
        assertEquals("Holiday ends", shadowOf(manager).getNotification("holiday", 7).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void fiveMinuteTimePickerStepsItsMinutesByFive() {
        TimePicker5Intervals picker = new TimePicker5Intervals(context(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.timePickerMode, "spinner").build());
        // The framework's minute picker has no public R constant, so its id is looked up by name
        // in the android package.
        NumberPicker minutes = picker.findViewById(context().getResources().getIdentifier("minute", "id", "android"));
        // The minutes picker has indices 0 to 11, each standing for five minutes. Index 3 gives
        // minute 15, and index 11 is shown as "55".
        assertEquals(11, minutes.getMaxValue());
        assertEquals("55", minutes.getDisplayedValues()[11]);
        minutes.setValue(3);
        assertEquals(15, (int) picker.getCurrentMinute());

        // the clock has no minute list to find, so its minutes stay as they are
        TimePicker5Intervals clock = new TimePicker5Intervals(context(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.timePickerMode, "clock").build());
        clock.setMinute(45);
        assertEquals(45, (int) clock.getCurrentMinute());
    }

    @Test
    public void testHelperChangesTheLastRoomAndGivesAnActivationAnswer() {
        // Parses the guest account's house from the portal into the app's Backend model.
        Backend backend = new Gson().fromJson(portal.house("guest"), Backend.class);
        Room studio = backend.getRooms().get(0);
        // TestHelper keeps a counter that decides which change createTestChanges makes. At each
        // step, one more increment leads to one more change on the guest's only room: first
        // nothing added, then a rename and a thermostat, then a shutter contact.
        TestHelper.createTestChanges(backend);
        assertEquals(1, studio.getDevices().size());

        TestHelper.incrementTestCounter();
        TestHelper.createTestChanges(backend);
        assertEquals("Test Room", studio.getName());
        assertEquals("WallMountedThermostat", studio.getDevices().get(1).getDeviceType());

        TestHelper.incrementTestCounter();
        TestHelper.createTestChanges(backend);
        assertEquals("ShutterContact", studio.getDevices().get(2).getDeviceType());

        // Parses the activation answer built by TestHelper. It reports the expiry as due, with
        // zero days left and a web shop address.
        ProductActivation activation = new Gson().fromJson(TestHelper.getBuildTestProductString(), ProductActivation.class);
        assertTrue(activation.isInformAboutExpiry());
        assertEquals(0, activation.getDaysTillExpiry());
        assertNotNull(activation.getWebShopURI());
    }
}
