/*
 * Carries one song between screens as a Parcelable: writeToParcel flattens the four fields and
 * CREATOR rebuilds them through the Parcel constructor, which is how getParcelableExtra in the
 * ringtone editor gets its copy.
 */
package com.calnerel.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The song handed to the ringtone editor: its name, file path, LRC name and duration in ms.
 */
public class MusicInfo implements Parcelable {
    private String musicName;
    private String musicPath;
    private String lrc;
    /**
     * Milliseconds; the ringtone editor divides it by 1000 for its seek bars and scales byte
     * offsets by it.
     */
    private int duration;

    public MusicInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes (name, path, lrc, then duration); changing
     * one side alone shifts every later field.
     */
    protected MusicInfo(Parcel in) {
        musicName = in.readString();
        musicPath = in.readString();
        lrc = in.readString();
        duration = in.readInt();
    }

    public static final Creator<MusicInfo> CREATOR = new Creator<MusicInfo>() {
        @Override
        public MusicInfo createFromParcel(Parcel in) {
            return new MusicInfo(in);
        }

        @Override
        public MusicInfo[] newArray(int size) {
            return new MusicInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(musicName);
        dest.writeString(musicPath);
        dest.writeString(lrc);
        dest.writeInt(duration);
    }

    public String getMusicName() {
        return musicName;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    public String getLrc() {
        return lrc;
    }

    public void setLrc(String lrc) {
        this.lrc = lrc;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
