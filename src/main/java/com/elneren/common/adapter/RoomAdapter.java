/*
 * Builds one list row per Room, showing its name and its actual and set-point temperatures, and
 * passes the room to RoomLayout for its errors, mode, windows and device state. The adapter also
 * listens for house mode changes and answers them by asking the list to rebuild every row. The
 * next getView calls then draw each row with the new mode.
 */
package com.elneren.common.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elneren.common.R;
import com.elneren.common.model.Room;
import com.elneren.common.view.HouseLayout;
import com.elneren.common.view.RoomLayout;

import java.util.List;

public class RoomAdapter extends BaseAdapter implements HouseLayout.OnHouseModeChangedListener{

    private Context context;
    private List<Room> rowItems;

    public RoomAdapter(Context context, List<Room> items) {
        this.context = context;
        rowItems = items;
    }

    @Override
    public int getCount() {
        return rowItems.size();
    }

    @Override
    public Object getItem(int i) {
        return rowItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return rowItems.indexOf(getItem(i));
    }

    /**
     * Only swaps the list reference; the ListView shows the new rooms once notifyDataSetChanged is
     * called.
     */
    public void setRowItems(List<Room> rowItems) {
        this.rowItems = rowItems;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A new row is inflated on every call and convertView is ignored, so no view state from
        // another room carries over.
        convertView = inflater.inflate(R.layout.room, parent, false);

        // initialize container
        RoomLayout roomLayout = (RoomLayout) convertView.findViewById(R.id.room_layout);
        TextView roomTitleTV = (TextView) convertView.findViewById(R.id.room_title_tv);
        TextView roomActualTemperatureTV = (TextView) convertView.findViewById(R.id.room_actual_temperature_tv);
        TextView roomPointTemperatureTV = (TextView) convertView.findViewById(R.id.room_point_temperature_tv);

        Room item = (Room) getItem(pos);

        // set room and errors
        roomLayout.initRoomAndErrors(item);

        // set TextViews
        roomTitleTV.setText(item.getName());
        // Switching-actor rooms get the switch display and leave the set-point text at the
        // layout's default; other rooms clear the switch state and show their set-point
        // temperature.
        if(item.isSwitchingActor()){
            roomLayout.setSwitchForRoom();
            roomLayout.showSwitchingActor();
        }else{
            roomLayout.resetSwitchingActor();
            roomPointTemperatureTV.setText(item.getPointTemperatureString());
        }
        // The actual temperature is shown for both kinds of room.
        roomActualTemperatureTV.setText(item.getActualTemperatureString());

        // set mode and show container
        roomLayout.setModeForRoom();
        roomLayout.showContainer();

        // prepare and set window views
        roomLayout.updateWindowViews();

        roomLayout.checkForNoDevices();

        return convertView;
    }

    @Override
    public void onHouseModeChanged() {
        Log.i("### dev", "houseModeChanged");
        // Makes the list call getView again for every visible row, so each one picks up the new
        // house mode.
        notifyDataSetChanged();
    }
}
