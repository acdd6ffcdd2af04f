/*
 * Shows each Room as a row with its name and a checkbox, and writes every checkbox click back into
 * that Room. Each row is inflated fresh and its checkbox is set from the Room's stored flag, so a
 * selection survives rows scrolling away, and callers read the choices back from the same list
 * through getRowItems.
 */
package com.elneren.common.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elneren.common.R;
import com.elneren.common.model.Room;

import java.util.List;

public class HolidayListAdapter extends BaseAdapter {

    private Context context;
    private List<Room> rowItems;

    public HolidayListAdapter(Context context, List<Room> items) {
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
        // The id is the position of the first element equal to this one, so for distinct rooms it
        // matches the position.
        return rowItems.indexOf(getItem(i));
    }

    /**
     * Returns the list the adapter was built with, whose rooms carry the flags set by the checkbox
     * listener.
     */
    public List<Room> getRowItems() {
        return rowItems;
    }

    @Override
    public View getView(final int boxPos, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final Room item = (Room) getItem(boxPos);
        convertView = mInflater.inflate(R.layout.holiday_room_picker, parent, false);

        TextView roomNameTV = (TextView) convertView.findViewById(R.id.holiday_room_name);
        roomNameTV.setText(item.getName());

        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.holiday_room_box);
        checkBox.setChecked(item.isCheckBoxChecked());

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storing the state in the Room lets the next getView for this position restore
                // it.
                item.setCheckBoxChecked(checkBox.isChecked());

                if(checkBox.isChecked()){
                    Log.i("### dev", "is checked Pos: " + boxPos);
                }else{
                    Log.i("### dev", "NOT checked" + boxPos);
                }
            }
        });

        return convertView;
    }

}
