/*
 * Schedules repeated cube state updates on MainActivity through an Android Handler, lengthening
 * the gap between polls along the configured interval list. The Thread object is only posted to
 * the handler as a Runnable, so each poll runs on the thread whose looper the handler was created
 * on. Each run queues its next run before polling, and stopHandlerThread ends the chain by
 * clearing the flag and removing the pending post.
 */
package com.elneren.common.backend;

import android.os.Handler;
import android.util.Log;

import com.elneren.common.controller.MainActivity;
import com.elneren.common.model.Configuration;

public class PollingThread {

    private final Handler handler = new Handler();
    private Thread thread;
    /**
     * Poll delays in milliseconds; the array must be non-empty because pollTimes[0] is read on
     * start.
     */
    private int[] pollTimes;
    private int pollCounter;

    private MainActivity mainActivity;
    private boolean isRunning;

    public PollingThread(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        pollTimes = Configuration.getConfigPeriodicPollsInMillis();
    }

    public void startPollingMaxCubeState(){
        isRunning = true;

        if(thread == null){
            thread = new Thread(){
                @Override
                public void run(){
                    if (isRunning) {
                        // With intervals {1000, 2000, 5000}, the first run at 1000 ms reposts
                        // after 1000, then 2000, then 5000 for every later poll, since the counter
                        // is held at the last index.
                        handler.postDelayed(this, pollTimes[pollCounter]);

                        Log.d("### dev", "poll time >> " + pollTimes[pollCounter]);

                        mainActivity.performCubeStateUpdate();
                        pollCounter++;

                        // stay on the last poll interval once all are used up
                        if(pollCounter > pollTimes.length - 1){
                            pollCounter--;
                        }
                    }
                }
            };
        }

        handler.postDelayed(thread, pollTimes[0]);
    }

    public void restartTimedPolling(){
        // The next run reschedules with the first interval, so the gaps grow from the start again.
        pollCounter = 0;
    }

    public void stopHandlerThread() {
        isRunning = false;
        handler.removeCallbacks(thread);

        Log.i("### dev", "polling handler.removeCallbacks");
    }

    public boolean isRunning(){
        return isRunning;
    }

    public void destroy() {
        try {
            if(thread!= null){
                thread.join();
            }
            Log.w("### dev", "polling thread.join(), called");

        } catch (InterruptedException e) {
            Log.e("### dev", "polling InterruptedException, thread.join() >> ", e);
        }
    }
}
