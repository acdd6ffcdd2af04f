/*
 * Holds the cube's last-ping timestamp as the raw string plus an outdated flag, and parses the
 * string into a Date only on request.
 */
package com.elneren.common.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CubeLastPing {

    private boolean outdated;

    private String date;

    public String getDateString() {
        return date;
    }

    /**
     * Builds a new formatter on each call; on a ParseException it logs and returns null, so
     * callers must handle a null Date.
     */
    public Date getDate() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSzzz");
        Date cubeDate = null;

        try {
            cubeDate = sdf.parse(date);

        } catch (ParseException e) {
            Log.e("### dev", "error on parsing date >>" + e);
        }

        return cubeDate;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isOutdated() {
        return outdated;
    }

    public void setOutdated(boolean outdated) {
        this.outdated = outdated;
    }
}
