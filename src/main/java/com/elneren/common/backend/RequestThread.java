/*
 * Once a second, asks every room that has a RoomSetting to build its request, using the same
 * self-rescheduling Handler loop as the polling class. startRequestThread sets the flag and posts
 * the first run; stopHandlerThread clears the flag and removes the pending post.
 */
package com.elneren.common.backend;

import android.os.Handler;
import android.util.Log;

import com.elneren.common.controller.MainActivity;
import com.elneren.common.model.App;
import com.elneren.common.model.Room;
import com.elneren.common.model.RoomSetting;

public class RequestThread {
    public static final int ONE_SECOND_IN_MILLIS = 1000;
    private final Handler handler = new Handler();

    private Thread thread;
    private MainActivity mainActivity;
    private boolean isRunning;

    public RequestThread(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void startRequestThread(){
        isRunning = true;

        if (thread == null) {
            thread = new Thread() {
                @Override
                public void run() {

                    if (isRunning) {
                        // Each run queues the next one a second later. After stopHandlerThread, a
                        // run that is already queued sees the cleared flag and ends without
                        // reposting.
                        handler.postDelayed(this, ONE_SECOND_IN_MILLIS);
                        checkForRequests();
                    }

                }
            };
        }

        handler.postDelayed(thread, ONE_SECOND_IN_MILLIS);
    }

    private void checkForRequests() {
        // Requires getMainFragment to return a fragment; a null App skips this round, and rooms
        // without a RoomSetting are passed over.
        App app = mainActivity.getMainFragment().getApp();

        if (app != null) {
            for (Room room : app.getRooms()) {
                RoomSetting roomSetting = room.getRoomSetting();
                if (roomSetting != null) {
                    roomSetting.buildRequest();
                }
            }
        }
    }

    public void stopHandlerThread() {
        isRunning = false;
        handler.removeCallbacks(thread);

        Log.i("### dev", "request handler.removeCallbacks");
    }

    public boolean isRunning(){
        return isRunning;
    }

    public void destroy() {
        try {
            if (thread != null) {
                thread.join();
            }
            Log.w("### dev", "request thread.join(), called");

        } catch (InterruptedException e) {
            Log.e("### dev", "request InterruptedException, thread.join() >> ", e);
        }
    }
}
