/*
 * Lists the rooms a house-wide holiday can apply to. On OK it sets every ticked room to temporary
 * mode until the given date, locally and through one backend request per room. The date string and
 * edited room come through the two-argument constructor and are also stored as arguments, which
 * onCreateView reads back when the screen is rebuilt. onCreateView builds the list,
 * onActivityCreated wires the back and OK buttons, and OK then closes the overlay fragments.
 */
package com.elneren.common.controller;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.elneren.common.R;
import com.elneren.common.adapter.HolidayListAdapter;
import com.elneren.common.backend.ApiClient;
import com.elneren.common.model.Room;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class HolidayRoomChooserFragment extends Fragment implements
        View.OnClickListener {

    private static final String HOLIDAY_DATE_KEY = "holidayDate";
    private static final String ROOM_CHANGES_KEY = "roomChanges";

    private String holidayDate;

    private MainActivity mainActivity;

    private ViewGroup rootView;

    private Room roomChanges;

    private ListView holidayRoomListView;

    /**
     * The fragment manager recreates the chooser with this constructor; onCreateView then takes
     * holidayDate and roomChanges from the arguments that the two-argument one set.
     */
    public HolidayRoomChooserFragment() {
    }

    public HolidayRoomChooserFragment(String holidayDate, Room roomChanges) {
        this.holidayDate = holidayDate;
        this.roomChanges = roomChanges;
        Bundle arguments = new Bundle();
        arguments.putString(HOLIDAY_DATE_KEY, holidayDate);
        // The room is stored as JSON so it fits into a string argument.
        arguments.putString(ROOM_CHANGES_KEY, new Gson().toJson(roomChanges));
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // mainActivity must be set before drawRooms, which reads the app's rooms through it.
        mainActivity = MainActivity.getMainActivity().get();
        if (savedInstanceState != null) {
            // Taken from the arguments only when the screen is rebuilt; otherwise the constructor
            // has already set both fields.
            holidayDate = getArguments().getString(HOLIDAY_DATE_KEY);
            roomChanges = new Gson().fromJson(getArguments().getString(ROOM_CHANGES_KEY), Room.class);
        }
        rootView = (ViewGroup) inflater.inflate(
                R.layout.holiday_room_chooser_content, container, false);

        drawRooms();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initElements();
    }

    private void initElements() {

        Button backButton = (Button) rootView
                .findViewById(R.id.holiday_room_back_button);
        Button okButton = (Button) rootView
                .findViewById(R.id.holiday_room_ok_button);
        backButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

    }

    /**
     * Rooms that are switching actors or have an open window are left out of the list.
     */
    public void drawRooms() {
        holidayRoomListView = (ListView) rootView
                .findViewById(R.id.holyday_room_listview);

        ArrayList<Room> tempRooms = new ArrayList<Room>();

        for (Room room : mainActivity.getMainFragment().getApp().getRooms()) {
            if (!(room.isSwitchingActor())) {
                if (!(room.isWindowOpen())) {
                    tempRooms.add(room);
                }
            }
        }

        HolidayListAdapter holidayListAdapter = new HolidayListAdapter(
                mainActivity, tempRooms);
        holidayRoomListView.setAdapter(holidayListAdapter);

    }

    @Override
    public void onClick(View v) {

        int i = v.getId();
        if (i == R.id.holiday_room_ok_button) {

            HolidayListAdapter adapter = (HolidayListAdapter) holidayRoomListView
                    .getAdapter();
            // Each row's room is applied only when its checkbox flag is set. The room list adapter
            // is notified once for each ticked room.
            for (int counter = 0; counter < holidayRoomListView.getAdapter()
                    .getCount(); counter++) {

                Log.i("### dev",
                        "ID : "
                                + adapter.getRowItems().get(counter).getId());
                Room room = adapter.getRowItems().get(counter);
                if (room.isCheckBoxChecked()) {
                    room.setControlMode("Temporary");
                    // The local room takes the copy's temperature, while the request sends the
                    // stored holiday temperature. In the per-house flow both come from the same
                    // preference value.
                    room.setPointTemperature(roomChanges.getPointTemperature());
                    mainActivity.getMainFragment().getRoomAdapter()
                            .notifyDataSetChanged();
                    requestSetRoomToHoliday(room);
                }
            }
            // Runs as soon as all requests have been started, without waiting for their responses.
            mainActivity.removeAllOverlayFragments();

        } else if (i == R.id.holiday_room_back_button) {
            FragmentManager fragmentManager = mainActivity
                    .getSupportFragmentManager();
            // Back removes only the chooser, leaving the per-house screen beneath it.
            fragmentManager.beginTransaction().remove(this).commit();
        }

    }

    /**
     * Each request runs asynchronously. Success restarts timed polling, and failure is only logged
     * while the local room keeps its change.
     */
    private void requestSetRoomToHoliday(final Room room) {

        float currentHolidayTemp = mainActivity.getSharedPreferencesHelper()
                .getHolidayTemperature();

        ApiClient.setRoomTemporaryMode(room.getId(), currentHolidayTemp,
                holidayDate, mainActivity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {
                        Log.i("### dev",
                                "requestSetRoomToTemporary, response >> "
                                        + new String(response));
                        Log.i("### dev",
                                "requestSetRoomToTemporary, statusCode >> "
                                        + statusCode);
                        mainActivity.getPollingThread().restartTimedPolling();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] response, Throwable e) {
                        Log.e("### dev",
                                "requestSetRoomToTemporary, onFailure , statusCode >> "
                                        + statusCode);
                        Log.e("### dev",
                                "requestSetRoomToTemporary, onFailure >> " + e);
                    }
                });
    }
}
