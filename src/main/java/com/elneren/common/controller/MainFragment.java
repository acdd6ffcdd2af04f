/*
 * Drives the main screen: a list of rooms under a house header, an advertisement banner, and the
 * backend calls behind them. Control runs from login or tryLogin to requestMaxCubeState. Its
 * response is parsed off the UI thread by parseJsonTask into the backend field, merged with the
 * stored app model, and handed to initViews on the UI thread. The app and backend fields are
 * shared by these steps. The app model is persisted as JSON through SharedPreferencesHelper and
 * reloaded lazily by getApp. Room commands send the app model's point temperature and, on success,
 * restart the activity's timed polling.
 */
package com.elneren.common.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.elneren.common.R;
import com.elneren.common.adapter.RoomAdapter;
import com.elneren.common.backend.ApiClient;
import com.elneren.common.helper.SharedPreferencesHelper;
import com.elneren.common.model.App;
import com.elneren.common.model.Backend;
import com.elneren.common.model.Configuration;
import com.elneren.common.model.House;
import com.elneren.common.model.ProductActivation;
import com.elneren.common.model.Room;
import com.elneren.common.model.RoomSetting;
import com.elneren.common.view.HouseLayout;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

public class MainFragment extends Fragment {

    private MainActivity mainActivity;
    private ListView listView;
    /**
     * Model shown in the list; null until getApp loads it from storage or a parsed response
     * replaces it.
     */
    private App app;
    /**
     * Model parsed from the latest state response; written by the background task and merged into
     * app there.
     */
    private Backend backend;
    private HouseLayout houseLayout;
    private RoomAdapter roomAdapter;
    private SharedPreferencesHelper sharedPreferencesHelper;
    private ProgressBar progressBar;
    private ImageView advertisementBanner;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.main_content, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        // The activity comes from MainActivity.getMainActivity(), and the preferences helper is
        // taken from the activity rather than built here.
        mainActivity = MainActivity.getMainActivity().get();
        sharedPreferencesHelper = mainActivity.getSharedPreferencesHelper();
        progressBar = view.findViewById(R.id.progress_bar);
        advertisementBanner = view.findViewById(R.id.main_fragment_advertisement_banner_image);
        // The listener is never removed, so the height is recomputed after every layout pass.
        // Setting the params requests another layout, so they are set only when the height changes.
        final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // scale the banner height to keep the aspect ratio of its drawable
                    final int width = MainFragment.this.advertisementBanner.getWidth() + 2;
                    final int imageWidth = MainFragment.this.advertisementBanner.getDrawable().getIntrinsicWidth();
                    final int height = (width * MainFragment.this.advertisementBanner.getDrawable().getIntrinsicHeight())/imageWidth;
                    final ViewGroup.LayoutParams params = MainFragment.this.advertisementBanner.getLayoutParams();
                    if (params.height != height) {
                        params.height = height;
                        MainFragment.this.advertisementBanner.setLayoutParams(params);
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Visibility and the click listener are reset first, so each start reflects the current
        // region check; outside the region the banner stays hidden and does nothing when tapped.
        advertisementBanner.setVisibility(ImageView.GONE);
        advertisementBanner.setOnClickListener(null);
        if (Configuration.isInTargetRegion(getResources())) {
            advertisementBanner.setVisibility(ImageView.VISIBLE);
            advertisementBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/exchange-offer"));
                    startActivity(browserIntent);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    private void initViews() {
        // The adapter is null only on the first call; the house header is added before setAdapter,
        // the order ListView requires on older platform versions, and its reference is kept for
        // later refreshes.
        if (listView.getAdapter() == null) {
            Log.w("### dev","adapter is null");
            houseLayout = (HouseLayout)View.inflate(mainActivity, R.layout.house, null);
            listView.addHeaderView(houseLayout);
            roomAdapter = new RoomAdapter(getActivity(),getApp().getRooms());
            listView.setAdapter(roomAdapter);
        } else {
            Log.w("### dev","adapter setRowItems");
            // Later calls keep the same adapter and header, swap in the current rooms and redraw
            // both.
            roomAdapter.setRowItems(getApp().getRooms());
            roomAdapter.notifyDataSetChanged();
            houseLayout.initHouseAndErrors();
        }
    }

    /**
     * Full login: on success the response body becomes the session token, then the product
     * activation check and the state request both start without waiting on each other.
     */
    public void login() {
        progressBar.setVisibility(View.VISIBLE);
        Log.i("### dev","SP name >> "+ sharedPreferencesHelper.getUsername());
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                final String response = new String(responseBody);
                Log.i("### dev","automatic login LIVE, response received");
                Log.i("### dev","automatic login LIVE, statusCode >> "+ statusCode);
                ApiClient.setSessionToken(response);
                checkProductActivation();
                requestMaxCubeState();
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
                // Any login failure hides the progress bar and logs the user out through the
                // activity.
                progressBar.setVisibility(View.INVISIBLE);
                Log.w("### dev","automatic login LIVE, onFailure , statusCode >> "+ statusCode);
                Log.w("### dev","automatic login LIVE, onFailure >> "+ error);
                mainActivity.logout();
            }

        };
        ApiClient.login(mainActivity,sharedPreferencesHelper.getUsername(), sharedPreferencesHelper.getPassword(),handler);

    }

    /**
     * Login used to renew the session after a failed state request; unlike login it skips the
     * product activation check.
     */
    public void tryLogin() {
        progressBar.setVisibility(View.VISIBLE);
        Log.i("### dev","SP name >> "+ sharedPreferencesHelper.getUsername());
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                final String response = new String(responseBody);
                Log.i("### dev","automatic login LIVE, response received");
                Log.i("### dev","automatic login LIVE, statusCode >> "+ statusCode);
                ApiClient.setSessionToken(response);
                // If this state request fails again, tryLogin runs again, so the two keep
                // alternating while logins succeed and state requests fail.
                MainFragment.this.requestMaxCubeState();

            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
                progressBar.setVisibility(View.INVISIBLE);
                Log.w("### dev","automatic login LIVE, onFailure , statusCode >> "+ statusCode);
                Log.w("### dev","automatic login LIVE, onFailure >> "+ error);
                mainActivity.logout();

            }

        };
        ApiClient.login(mainActivity,sharedPreferencesHelper.getUsername(), sharedPreferencesHelper.getPassword(),handler);
    }

    public void checkProductActivation() {
        Log.i("### dev","checkProductActivation(), called >> ");
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                final String response = new String(responseBody);
                Log.w("### dev","checkProductActivation, response >> "+ response);
                productActivation(response);
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
                // A failed check only dismisses any activation dialog and logs.
                mainActivity.dismissProductActivationDialog();
                Log.w("### dev","checkProductActivation, onFailure , statusCode >> "+ statusCode);
                Log.e("### dev","checkProductActivation, onFailure >> "+ error);
            }

        };
        ApiClient.productActivation(handler);
    }

    private void productActivation(final String response) {
        try {
            final Gson gson = new Gson();
            final ProductActivation productActivation = gson.fromJson(response, ProductActivation.class);

            // The dialog is shown only when the parsed flag asks to inform about expiry; otherwise
            // the result is dropped.
            boolean productHasExpired = productActivation.isInformAboutExpiry();

            if(productHasExpired) {
                mainActivity.showProductActivationDialog().setProductActivation(productActivation);
            }

        } catch (final Exception e) {
            Log.e("### dev", "error on parsing productActivation, from backend >> ", e);
        }

    }

    public void requestMaxCubeState() {
        Log.i("### dev","requestMaxCubeState(), called >> ");
        // The spinner appears only for a user not yet known; for a known user the stored model
        // stays on screen during the request.
        if(!sharedPreferencesHelper.isUserKnown()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                // Polling and request threads start before parsing, and the spinner is hidden as
                // soon as the task is started, not when it ends.
                mainActivity.startPollingThread();
                mainActivity.startRequestThread();
                Log.i("### dev","requestMaxCubeState, statusCode >> "+ statusCode);
                final String response = new String(responseBody);

                new parseJsonTask(response).execute();
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
                Log.w("### dev","requestMaxCubeState, onFailure , statusCode >> "+ statusCode);
                Log.w("### dev","requestMaxCubeState, onFailure >> "+ error);
                Log.w("### dev","start auto login, session token expired");
                progressBar.setVisibility(View.INVISIBLE);
                // Any failure is treated as an expired session and answered with tryLogin, which
                // calls this method again on success.
                tryLogin();
            }

        };
        ApiClient.maxCubeState(handler);

    }

    public void requestSetRoomToPermanent(final int roomId) {
        // Reads the app field directly, so the model must already be loaded and hold a room with
        // this id; the room's current point temperature is what gets sent.
        final Room room = app.getRoomById(roomId);
        final float pointTemperature = room.getPointTemperature();

        Log.i("### dev","requestSetRoomToPermanent, with Temperature >> " +pointTemperature);

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                Log.i("### dev","requestSetRoomToPermanent, response >> "+ new String(responseBody));
                Log.i("### dev","requestSetRoomToPermanent, statusCode >> "+ statusCode);
                // Restarting timed polling makes the next poll follow the command; failures are
                // only logged and the local model is not rolled back.
                mainActivity.getPollingThread().restartTimedPolling();
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
                Log.w("### dev","requestSetRoomToPermanent, onFailure , statusCode >> "+ statusCode);
                Log.w("### dev","requestSetRoomToPermanent, onFailure >> "+ error);
            }

        };
        ApiClient.setRoomPermanentMode(roomId,pointTemperature,mainActivity,handler);
    }

    /**
     * Switches the room to auto mode without sending a temperature; success also restarts timed
     * polling.
     */
    public void requestSetRoomToAuto(final int roomId) {
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                Log.i("### dev","requestSetRoomToAuto, response >> "+ new String(responseBody));
                Log.i("### dev","requestSetRoomToAuto, statusCode >> "+ statusCode);
                mainActivity.getPollingThread().restartTimedPolling();
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
                Log.w("### dev","requestSetRoomToAuto, onFailure , statusCode >> "+ statusCode);
                Log.w("### dev","requestSetRoomToAuto, onFailure >> "+ error);
            }

        };
        ApiClient.setRoomAutoMode(roomId,mainActivity,handler);
    }
    /**
     * Same flow as requestSetRoomToPermanent, but it requests auto mode together with the room's
     * point temperature.
     */
    public void requestSetRoomToAutoWithTemperature(final int roomId) {
        final Room room = app.getRoomById(roomId);
        final float pointTemperature = room.getPointTemperature();

        Log.i("### dev","requestSetRoomToAutoWithTemperature, with Temperature >> " +pointTemperature);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                Log.i("### dev","requestSetRoomToAutoWithTemperature, response >> "+ new String(responseBody));
                Log.i("### dev","requestSetRoomToAutoWithTemperature, statusCode >> "+ statusCode);
                mainActivity.getPollingThread().restartTimedPolling();
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
                Log.w("### dev","requestSetRoomToAutoWithTemperature, onFailure , statusCode >> "+ statusCode);
                Log.w("### dev","requestSetRoomToAutoWithTemperature, onFailure >> "+ error);
            }

        };
        ApiClient.setRoomAutoModeWithTemperature(roomId,pointTemperature,mainActivity,handler);
    }



    /**
     * Parses a state response in doInBackground and refreshes the views in onPostExecute, which
     * runs on the UI thread; the background part writes the fragment's backend, app and stored
     * data.
     */
    private class parseJsonTask extends AsyncTask<Void,Void,Boolean> {
        private String response;

        public parseJsonTask(final String response) {
            Log.i("### dev","parseJsonTask, called");
            this.response = response;
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            try {
                final Gson gson = new Gson();
                // The parsed model replaces the backend field before anything else reads it.
                backend = gson.fromJson(response, Backend.class);

                // Room settings are built before the merge, so the later comparisons and transfers
                // find one on each backend room.
                createRoomSettingsForAllBackendRooms();
                App app = getApp();

                if(backend != null) {

                    // Without a stored model the backend response becomes the app model as is,
                    // which also serves a changed user.
                    if(app == null ){
                        // The changed-user flag is cleared here as well, since this path already
                        // uses the backend model.
                        sharedPreferencesHelper.setUserChanged(false);
                        saveBackendResponseAndCreateAppModel();
                    }else {
                        // Either replaces app with the backend model for a changed user, or copies
                        // expanded states and heights from app onto the backend rooms.
                        checkForChangedUser();

                        // The status date is taken from the app model before any replacement
                        // below.
                        mainActivity.setLastStatusDate(getApp().getCubeLastPing().getDate());

                        Log.i("### dev", "BackendDate: "+backend.getCubeLastPing().getDate().getHours()+":"+backend.getCubeLastPing().getDate().getMinutes());

                        // After a user change, app already equals the backend, so the ping dates
                        // match and this is false; it is true only when the backend's last ping is
                        // strictly later.
                        if(isAppOutdated(backend.getCubeLastPing().getDate(), getApp().getCubeLastPing().getDate())) {
                            Log.d("### dev", "app is outdated");


                            // checkForRoomUpdates looks up each backend room in the app by id, so
                            // it runs only when both lists have the same size, and skips a room the
                            // app does not have. Otherwise the backend model is taken unchanged.
                            if(getApp().getRooms().size() == backend.getRooms().size()) {
                                checkForRoomUpdates();
                            }else {
                                Log.w("### dev", "app and backend room size is different, use the backend model" );
                            }


                            // Serializing backend and parsing the result as App gives a separate
                            // object graph, so later changes to app do not touch backend; the same
                            // JSON is stored.
                            String backendR =new Gson().toJson(backend);
                            MainFragment.this.app = new Gson().fromJson(backendR, App.class);
                            sharedPreferencesHelper.saveData(backendR);

                        } else {
                            // When the dates match or one is missing, the app model stays in use,
                            // along with any room settings the user changed.
                            Log.d("### dev", "the app, is not outdated, use the app model" );
                        }

                    }
                }
            } catch (Exception e) {
                Log.e("### dev", "error parsing the JSON from backend >> ", e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean parsed) {
            // True means parsing finished without an exception, including when the response parsed
            // to null. Only an exception leads to logout; without any model there is nothing to show.
            if (parsed && getApp() != null) {
                initViews();
            } else if (!parsed) {
                mainActivity.logout();
            }
        }
    }


    /**
     * Stores the backend model as JSON and builds app from the same JSON; used when no app model
     * existed.
     */
    private void saveBackendResponseAndCreateAppModel() {
        sharedPreferencesHelper.saveData(new Gson().toJson(backend));
        String backendR =new Gson().toJson(backend);
        this.app = new Gson().fromJson(backendR, App.class);
    }

    /**
     * Gives each backend room a new RoomSetting holding its own id, the backend control mode and
     * the configured linger interval, replacing any setting from parsing.
     */
    private void createRoomSettingsForAllBackendRooms() {
        if(backend != null) {
            for(Room r : backend.getRooms()) {
                final RoomSetting roomSetting = new RoomSetting(r.getId());
                r.setRoomSetting( roomSetting);
                final String backendControlMode = r.getControlMode();

                r.getRoomSetting().setControlMode(backendControlMode);
                r.getRoomSetting().setRoomSettingLingerTimeInterval(Configuration.getConfigLingerTimeInMillis());
                Log.i("### dev", "backend room Id >> " + r.getId()+ ", control mode >> " +backendControlMode);
            }
        }
    }

    /**
     * Chooses between replacing app entirely and keeping app while carrying its view states over;
     * the flag is reset before the replacement, so it applies to one response only.
     */
    private void checkForChangedUser() {
        if(sharedPreferencesHelper.isUserChanged()) {
            sharedPreferencesHelper.setUserChanged(false);
            Log.w("### dev", "User changed, the backend model is used" );
            final String backendResponses =new Gson().toJson(backend);
            app = new Gson().fromJson(backendResponses, App.class);
            sharedPreferencesHelper.saveData(backendResponses);
        } else {
            Log.w("### dev", "User not changed, transfer view states" );
            transferViewContainerStates();
        }
    }

    /**
     * Runs for an outdated response with equal room counts and, for each changed room, decides
     * whether the app's pending setting survives the replacement of app that follows.
     */
    private void checkForRoomUpdates() {
        long cubeTime = backend.getCubeLastPing().getDate().getTime();
        for(Room backendRoom : backend.getRooms()) {
            final Room appRoom = getApp().getRoomById(backendRoom.getId());
            if (appRoom == null) {
                continue;
            }
            final long lingerTime = appRoom.getRoomSetting().getRoomSettingLingerTime();
            // Both times are epoch milliseconds: a linger time of 1,000,060,000 against a ping of
            // 1,000,000,000 gives 60,000, so the change is still within its linger time.
            final long difference = lingerTime - cubeTime;
            Log.d("### dev", "time difference >> "+ difference);

            Log.d("### dev", "appRoom.getRoomSetting().getTemperature() >> "+ appRoom.getRoomSetting().getTemperature());
            Log.d("### dev", "backendRoom.getPointTemperature() >> "+ backendRoom.getPointTemperature());
            Log.d("### dev", "appRoom.getRoomSetting().getControlMode() >> "+ appRoom.getRoomSetting().getControlMode());
            Log.d("### dev", "backendRoom.getControlMode() >> "+ backendRoom.getControlMode());
            // Only rooms the user changed in the app are candidates; the others keep the backend
            // values.
            if (appRoom.isRoomSettingChanged()) {
                Log.w("### dev", "room setting changed, roomId >> " + appRoom.getId());
                if (lingerTime >= cubeTime) {
                    // If the backend already reports the app's temperature and control mode, the
                    // change has arrived and nothing is copied; otherwise the app setting is
                    // copied, so the replacement of app keeps it.
                    if (backendRoom.getPointTemperature() == appRoom.getRoomSetting().getTemperature()  && backendRoom.getControlMode().equals(appRoom.getRoomSetting().getControlMode())) {
                        Log.w("### dev", "changes equals backend response, keep the backend model");

                    }   else {
                        Log.w("### dev", "app changes, not in backend response, for roomId >>" + appRoom.getId());
                        transferRoomSettingsToBackendModel(appRoom);
                    }
                } else {
                    // Once the ping is past the linger time, the backend room wins even if it
                    // differs.
                    Log.w("### dev", "linger-time is over, keep the backend room");
                }
            } else {
                Log.w("### dev", "room setting not changed, room Id >> " +appRoom.getId());
            }
        }
    }


    /**
     * Copies one app room's pending state onto the backend room with the same id; if no backend
     * room has that id, nothing changes.
     */
    private void transferRoomSettingsToBackendModel(final Room appRoom) {
        Log.w("### dev", "transferRoomSettingsToBackendModel, called");
        final int appRoomId  = appRoom.getId();
        Log.i("### dev", "appRoomId >> " +appRoomId);
        Room backendRoom = backend.getRoomById(appRoomId);
        if(backendRoom != null ) {
            // The backend room takes the app's RoomSetting object itself, so the setting writes
            // that follow land on that shared object.
            backendRoom.setRoomSetting(appRoom.getRoomSetting());
            final long lingerTimeOfApp =appRoom.getRoomSetting().getRoomSettingLingerTime();
            backendRoom.getRoomSetting().setRoomSettingLingerTime(lingerTimeOfApp);
            backendRoom.setPointTemperature(appRoom.getPointTemperature());
            // Point temperature is written to both the room and its setting.
            backendRoom.getRoomSetting().setTemperature(appRoom.getPointTemperature());
            backendRoom.setControlMode(appRoom.getControlMode());
            backendRoom.setRoomSettingChanged(appRoom.isRoomSettingChanged());
            backendRoom.setPulsing(appRoom.isPulsing());

        }
    }

    /**
     * Carries the expanded flag and container height from app onto backend, for the house and for
     * each room matched by id, so replacing app with backend keeps the screen layout; rooms
     * unknown to app keep their parsed values.
     */
    private void transferViewContainerStates() {
        if(app != null && backend != null) {
            House app_h = app.getHouse();
            House backend_h = backend.getHouse();
            if(backend_h != null && app_h != null ) {
                backend_h.setExpanded(app_h.isExpanded());
                backend_h.setContainerHeight(app_h.getContainerHeight());
            }

            if(backend.getRooms() != null) {
                for (Room room : backend.getRooms()) {
                    final int roomId = room.getId();
                    Room appRoom = app.getRoomById(roomId);
                    if (appRoom != null) {
                        boolean isExpanded = appRoom.isExpanded();
                        int height = appRoom.getContainerHeight();
                        room.setExpanded(isExpanded);
                        room.setContainerHeight(height);
                    }
                }
            }
        }

    }

    /**
     * A missing date on either side counts as not outdated, which keeps the app model. Example: a
     * backend ping at 10:05 against an app ping at 10:00 is outdated, and equal times are not.
     */
    private boolean isAppOutdated(Date backendDate, Date appDate) {
        return backendDate != null && appDate != null && backendDate.after(appDate);
    }


    /**
     * Persists the current app model as JSON; does nothing before a model exists.
     */
    public  void saveAppIfNeeded() {
        if(app != null) {
            sharedPreferencesHelper.saveData(new Gson().toJson(app));
        }
    }


    /**
     * Loads app lazily from stored JSON on first use and caches it; it may run before
     * onCreateView, so the activity and preferences helper are looked up here if still null.
     */
    public App getApp() {
        if(app == null ) {
            if(sharedPreferencesHelper== null){
                if(mainActivity == null) {
                    mainActivity = MainActivity.getMainActivity().get();
                }
                sharedPreferencesHelper = mainActivity.getSharedPreferencesHelper();
            }
            final String jsonString = sharedPreferencesHelper.getData();
            // Nothing is parsed when the stored text is empty, and app stays null.
            if(!jsonString.equals("")) {
                Log.i("### dev", "there is a Json app saved in SharedPreferences, create app model");
                try {
                    app =new Gson().fromJson(jsonString, App.class);
                }catch (Exception e) {
                    Log.w("### dev", "json is mal formed >> ", e);
                    // Unreadable stored JSON is overwritten with an empty string so later calls
                    // skip it; app stays null and the caller gets null.
                    sharedPreferencesHelper.saveData("");
                }
            }


        }
        return app;
    }

    /**
     * Null until initViews has run once.
     */
    public RoomAdapter getRoomAdapter() {
        return roomAdapter;
    }

}
