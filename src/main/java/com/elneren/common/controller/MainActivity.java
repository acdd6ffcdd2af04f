/*
 * Hosts the main fragment and the dialogs for login, no internet, product activation, errors and
 * imprint, and ties the backend threads to the activity lifecycle. onCreate publishes the activity
 * through a static weak reference, loads Configuration from resources, and creates or recovers the
 * fragments. onResume registers a connectivity receiver and either starts a login or shows the
 * no-internet dialog; onPause stops both threads and unregisters the receiver. A known user is
 * logged in automatically through the main fragment, and otherwise through LoginDialogFragment,
 * whose callback here requests the cube state. Other classes reach the activity through
 * getMainActivity to show dialogs or start threads.
 */
package com.elneren.common.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.elneren.common.R;
import com.elneren.common.backend.PollingThread;
import com.elneren.common.backend.RequestThread;
import com.elneren.common.helper.SharedPreferencesHelper;
import com.elneren.common.model.Configuration;

import java.lang.ref.WeakReference;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements LoginDialogFragment.OnLoginListener {

    private MainFragment mainFragment;
    private LoginDialogFragment loginDialogFragment;
    private ErrorNoInternetDialogFragment errorNoInternetDialogFragment;
    private ProductActivationDialogFragment productActivationDialogFragment;
    private ErrorDialogFragment errorDialogFragment;
    private ImprintDialogFragment imprintDialogFragment;
    private PollingThread pollingThread;
    private RequestThread requestThread;
    private SharedPreferencesHelper sharedPreferencesHelper;
    /**
     * This static reference is shared with the fragments and the threads. Being weak, it does not
     * keep a destroyed activity alive, and callers must check get() for null.
     */
    private static WeakReference<MainActivity> mainActivity;
    /**
     * This stays null until onCreateOptionsMenu runs. setLastStatusDate dereferences it.
     */
    private Menu menu;

    private ConnectivityReceiver connectivityReceiver;
    private IntentFilter intentFilter;
    private ConnectivityManager connectivityManager;

    /**
     * onResume sets this to true. The receiver then skips the broadcast that arrives right after
     * registering and clears the flag on every broadcast.
     */
    private boolean isResumed;

    private static final String ERROR_DIALOG_FRAGMENT_TAG = "errorDialogFragment";
    private static final String LOGIN_DIALOG_FRAGMENT_TAG = "loginDialogFragment";
    private static final String PRODUCT_ACTIVATION_DIALOG_FRAGMENT_TAG = "productActivationDialogFragment";
    private static final String ERROR_NO_INTERNET_DIALOG_FRAGMENT_TAG = "errorNoInternetDialogFragment";
    private static final String IMPRINT_DIALOG_FRAGMENT_TAG = "imprintDialogFragment";
    private static final String MAIN_FRAGMENT_TAG = "mainFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set first: fragments that super.onCreate restores take both when they attach
        mainActivity = new WeakReference<>(this);
        sharedPreferencesHelper = new SharedPreferencesHelper(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_fragment);
        Resources res = getResources();

        // The static Configuration is refilled from resources on every creation, before the
        // threads below are built.
        Configuration.setConfigBaseUrl(getString(R.string.EQPortalBaseURL));
        Configuration.setConfigPushInterval(res.getInteger(R.integer.EQPushInterval));
        Configuration.setConfigLingerTime(res.getInteger(R.integer.EQRoomSettingLingerTime));
        Configuration.setConfigPeriodicPolls(res.getIntArray(R.array.EQPollIntervals));
        Configuration.setActionBarImprintEnabled(res.getBoolean(R.bool.actionbarImprintEnabled));

        if (pollingThread == null) {
            pollingThread = new PollingThread(mainActivity.get());
            Log.w("### dev", "new pollingThread instantiation");
        }

        if (requestThread == null) {
            requestThread = new RequestThread(mainActivity.get());
            Log.w("### dev", "new requestThread instantiation");
        }

        // A null bundle means a fresh start. The main fragment is added under its tag so that a
        // later recreation can find it, while the dialogs are only created here, not shown.
        if (savedInstanceState == null) {
            mainFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mainFragment, MAIN_FRAGMENT_TAG).commit();
            loginDialogFragment = getLoginDialogFragment();
            errorNoInternetDialogFragment = new ErrorNoInternetDialogFragment();
            productActivationDialogFragment = new ProductActivationDialogFragment();
            errorDialogFragment = new ErrorDialogFragment();
            imprintDialogFragment = new ImprintDialogFragment();
        } else {
            // recreated: the fragment manager has restored the fragments, so the fields take those
            mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
            // restoredOr returns the instance the fragment manager recovered for the tag. A new
            // fragment is used only when none is found.
            loginDialogFragment = restoredOr(LOGIN_DIALOG_FRAGMENT_TAG, new LoginDialogFragment());
            errorNoInternetDialogFragment = restoredOr(ERROR_NO_INTERNET_DIALOG_FRAGMENT_TAG, new ErrorNoInternetDialogFragment());
            productActivationDialogFragment = restoredOr(PRODUCT_ACTIVATION_DIALOG_FRAGMENT_TAG, new ProductActivationDialogFragment());
            errorDialogFragment = restoredOr(ERROR_DIALOG_FRAGMENT_TAG, new ErrorDialogFragment());
            imprintDialogFragment = restoredOr(IMPRINT_DIALOG_FRAGMENT_TAG, new ImprintDialogFragment());
        }

        if (Configuration.isActionBarImprintEnabled()){
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The NotificationActivity opens on top on each creation until the helper reports end of
        // life as accepted.
        if(!sharedPreferencesHelper.isEndOfLifeAccepted()){
            Intent intent = new Intent(this, NotificationActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mainActivity == null) {
            mainActivity = new WeakReference<>(this);
        }

        isResumed = true;

        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
        }

        if (intentFilter == null) {
            intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        }

        // Each registration here is paired with the unregister in onPause. Unregistering a
        // receiver that is not registered throws IllegalArgumentException, so the pair must stay
        // balanced.
        registerReceiver(connectivityReceiver, intentFilter);
        // Every resume decides again between login and the no-internet dialog.
        showDialogWithCheck();

        if(pollingThread != null) { pollingThread.restartTimedPolling(); }
        Log.i("### dev", "onResume(), called");
    }

    @Override
    protected void onPause() {
        if (pollingThread != null) {
            pollingThread.stopHandlerThread();
        }
        if (requestThread != null) {
            requestThread.stopHandlerThread();
        }
        if (connectivityReceiver != null) {
            // Clearing the stored state makes the next broadcast after resume compare against
            // null, so the first real network state triggers a check again.
            connectivityReceiver.resetDetailedState();
            unregisterReceiver(connectivityReceiver);
        }
        // getMainFragment creates and attaches a main fragment if none is held, so a fragment
        // always saves here.
        getMainFragment().saveAppIfNeeded();
        Log.i("### dev", "onPause(), called");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i("### dev", "onDestroy(), called");
        if (pollingThread != null) {
            Log.w("### dev", "onDestroy(), destroy pollingThread");
            pollingThread.destroy();
        }
        if (requestThread != null) {
            Log.w("### dev", "onDestroy(), destroy requestThread");
            requestThread.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_list, menu);
        //Set menu item to private scope to access date and time
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both checks run independently, and the item is always passed on to the superclass as
        // well.
        if (id == R.id.logout_item_abs) {
            logout();
        }
        if (id == android.R.id.home && Configuration.isActionBarImprintEnabled()){
            showImprintDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A known user logs in without the dialog, through the main fragment; an unknown user gets the
     * login dialog.
     */
    private void startLogIn() {
        if (sharedPreferencesHelper.isUserKnown()) {
            startAutomaticLogin();
        } else {
            showLoginDialog();
        }
    }

    private void startAutomaticLogin() {
        mainFragment.login();
    }

    /**
     * Without a network, both threads stop and the login dialog is swapped for the no-internet
     * dialog. With a network, that dialog is dismissed and login starts.
     */
    private void showDialogWithCheck() {
        if (isInternetAvailable()) {
            dismissNoInternetDialog();
            startLogIn();
        } else {
            if (pollingThread != null) { pollingThread.stopHandlerThread(); }
            if (requestThread != null) { requestThread.stopHandlerThread(); }
            dismissLoginDialog();
            showNoInternetDialog();
        }
    }

    /**
     * Only the polling thread is stopped here. The error dialog is dismissed in both branches, and
     * the login dialog opens only when a network exists.
     */
    public void logout() {
        if (isInternetAvailable()) {
            pollingThread.stopHandlerThread();
            showLoginDialog();
            dismissErrorDialog();
        } else {
            showNoInternetDialog();
            dismissErrorDialog();
        }
    }

    public void showLoginDialog() {
        try {
            // The isAdded check keeps a second show from adding the same fragment twice. Any
            // exception thrown by show is logged instead of propagated.
            if (!getLoginDialogFragment().isAdded() && getMainActivity().get() != null) {
                getLoginDialogFragment().show(getSupportFragmentManager(), LOGIN_DIALOG_FRAGMENT_TAG);
            }
        } catch (Exception e) {
            Log.e("### dev", "Exception on showDialog >> ", e);
        }
    }

    public void dismissLoginDialog() {
        // The getter creates the fragment when needed, so the check reduces to visibility. A
        // dialog that is added but not yet visible is left alone.
        if ((getLoginDialogFragment() != null) && loginDialogFragment.isVisible()) {
            getLoginDialogFragment().dismiss();
            Log.i("### dev", "loginDialogFragment dismiss");
        }
    }

    public void showErrorDialogFragment() {
        // Polling is stopped before the error dialog appears. Unlike the login dialog, this one is
        // checked with isVisible, not isAdded.
        pollingThread.stopHandlerThread();
        if (!errorDialogFragment.isVisible()) {
            errorDialogFragment.show(getSupportFragmentManager(), ERROR_DIALOG_FRAGMENT_TAG);
        }
    }

    public void dismissErrorDialog() {
        if ((errorDialogFragment != null) && errorDialogFragment.isVisible()) {
            errorDialogFragment.dismiss();
            Log.i("### dev", "errorDialogFragment dismiss");
        }
    }

    public void showImprintDialog() {
        pollingThread.stopHandlerThread();
        if (!imprintDialogFragment.isVisible()) {
            imprintDialogFragment.show(getSupportFragmentManager(), IMPRINT_DIALOG_FRAGMENT_TAG);
        }
    }

    /**
     * The dialog fragment is returned so the caller can work with it directly.
     */
    public ProductActivationDialogFragment showProductActivationDialog() {
            if (!productActivationDialogFragment.isVisible()) {
                productActivationDialogFragment.show(getSupportFragmentManager(), PRODUCT_ACTIVATION_DIALOG_FRAGMENT_TAG);
            }
        return productActivationDialogFragment;
    }

    public void dismissProductActivationDialog() {
        if ((productActivationDialogFragment != null) && productActivationDialogFragment.isVisible()) {
            productActivationDialogFragment.dismiss();
            Log.i("### dev", "productActivationDialogFragment dismiss");
        }
    }

    public void showNoInternetDialog() {
        if (!errorNoInternetDialogFragment.isAdded() && getMainActivity().get() != null) {
            errorNoInternetDialogFragment.show(getSupportFragmentManager(),ERROR_NO_INTERNET_DIALOG_FRAGMENT_TAG);
        }
    }

    public void dismissNoInternetDialog() {
        if ((errorNoInternetDialogFragment != null) && errorNoInternetDialogFragment.isVisible()) {
            errorNoInternetDialogFragment.dismiss();
            Log.i("### dev", "errorNoInternetDialogFragment dismiss");
        }
    }

    public void startPollingThread() {
        // Starts the thread only when it is not running, so repeated calls do not restart polling.
        if(!pollingThread.isRunning()) {
            Log.i("### dev", "startPollingThread(), called");
            pollingThread.startPollingMaxCubeState();
        }
    }

    public void startRequestThread() {
        if(!requestThread.isRunning()) {
            Log.i("### dev", "startRequestThread(), called");
            requestThread.startRequestThread();
        }
    }

    public SharedPreferencesHelper getSharedPreferencesHelper() {
        return sharedPreferencesHelper;
    }

    public MainFragment getMainFragment() {
        // Falls back to a new fragment that replaces the content. It is committed without
        // MAIN_FRAGMENT_TAG, so a later findFragmentByTag with that tag does not return it.
        if (mainFragment == null) {
            mainFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mainFragment).commit();
        }
        return mainFragment;
    }

    private LoginDialogFragment getLoginDialogFragment() {
        if (loginDialogFragment == null) {
            loginDialogFragment = new LoginDialogFragment();
        }
        return loginDialogFragment;
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T restoredOr(String tag, T fragment) {
        Fragment restored = getSupportFragmentManager().findFragmentByTag(tag);
        return restored != null ? (T) restored : fragment;
    }

    public static WeakReference<MainActivity> getMainActivity() {
        return mainActivity;
    }

    public PollingThread getPollingThread() {
        return pollingThread;
    }

    @Override
    public void onLogin() {
        if (mainFragment != null) {
            mainFragment.requestMaxCubeState();
        }
    }

    public void performCubeStateUpdate() {
        if (mainFragment != null) {
            mainFragment.requestMaxCubeState();
        }
    }

    public boolean isInternetAvailable() {
        // The system service is fetched lazily and kept. The receiver also relies on this field
        // being set, which happens through showDialogWithCheck in onResume.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }
        // Only checks that a default network exists, not that it is connected.
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * Reacts to connectivity broadcasts only when the detailed network state changes. For example,
     * after resume the sticky broadcast is skipped; a later CONNECTED state differs from null, so
     * it is stored and the check runs; a repeated CONNECTED is ignored. A broadcast with no active
     * network changes nothing.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {

        private static final String ACTION = ConnectivityManager.CONNECTIVITY_ACTION;
        private NetworkInfo.DetailedState detailedState;

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null || !intent.getAction().equals(ACTION)) {
                return;
            }

            // the sticky broadcast delivered right after registering in onResume is ignored
            if (!isResumed) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && detailedState != networkInfo.getDetailedState()) {
                    detailedState = networkInfo.getDetailedState();
                    showDialogWithCheck();
                }
            }
            isResumed = false;
        }

        public void resetDetailedState () {
            detailedState = null;
        }
    }

    @Override
    public void onBackPressed() {
        Fragment roomFragment = getSupportFragmentManager().findFragmentByTag("fragmentRoomTag");
        if (roomFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(roomFragment).commit();
        }else{
            Fragment holidayFragment = getSupportFragmentManager().findFragmentByTag("fragmentHolidayTag");
            if (holidayFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(holidayFragment).commit();
            }else{
                finish();
            }
        }
    }

    /**
     * Both overlays are removed in separate transactions, each only if it is present.
     */
    public void removeAllOverlayFragments(){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragmentRoomTag");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        fragment = getSupportFragmentManager().findFragmentByTag("fragmentHolidayTag");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    //allows FragmentRoom to set the last timestamp
    public void setLastStatusDate(final Date date) {
        // menu has to be inflated before this is called. The title is set on the UI thread, so the
        // method can be called from other threads.
        final MenuItem menuItem = menu.findItem(R.id.status_date);
        if (menuItem != null) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("### dev","StatusDateUpdated: ");
                    // Hours and minutes are padded to two digits. For example, 9:05 becomes
                    // "Status 09:05" and 14:30 becomes "Status 14:30".
                    String time = "Status " + ((date.getHours() >= 10) ? "" : "0") + date.getHours() + ":" + ((date.getMinutes() >= 10) ? "" : "0") + date.getMinutes();
                    Log.i("### dev", "UpdateVals: " + time);
                    menuItem.setTitle(time);
                }
            });
        }
    }
}
