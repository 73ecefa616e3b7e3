/*
 * A titled span of time whose duration is derived from its start and end when the end is set.
 */
package com.calnerel.entity;

import java.io.Serializable;

public class TimeSegment implements Serializable {

    private String title;
    private long startTime;
    private long endTime;
    private long duration;

    public TimeSegment() {

    }

    public TimeSegment(String title, long startTime) {

        this.title = title;
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Duration is recomputed only for an end above 0, using the current start: start 1000 and end
     * 4500 give 3500. Set the start first, because changing it later leaves the duration as it
     * was, and an end of 0 keeps the old duration.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
        if (endTime > 0) {
            this.duration = endTime - startTime;
        }
    }

    public long getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
