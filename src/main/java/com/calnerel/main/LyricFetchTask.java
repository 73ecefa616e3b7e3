package com.calnerel.main;

import android.os.Handler;
import android.os.Message;

import com.calnerel.entity.LyricInfo;
import com.calnerel.lyric.LyricLoader;

/**
 * Fetches one song's lyrics off the main thread and hands them to the handler: the song's LRC
 * file when it names one, else the match service's pick for the duration.
 */
public class LyricFetchTask implements Runnable {
    private final Handler handler;
    private final String lrc;
    private final String duration;
    private final String lrcList;
    private final String app;
    private volatile boolean cancelled = false;

    /**
     * Asks the match service for a lyric of this duration (in seconds) that is not in lrcList.
     */
    public LyricFetchTask(Handler handler, String duration, String lrcList, String app) {
        this.handler = handler;
        this.lrc = null;
        this.duration = duration;
        this.lrcList = lrcList;
        this.app = app;
    }

    /**
     * Fetches the named LRC file of the app, falling back to its cached copy.
     */
    public LyricFetchTask(Handler handler, String lrc, String app) {
        this.handler = handler;
        this.lrc = lrc;
        this.duration = null;
        this.lrcList = null;
        this.app = app;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        LyricInfo info = lrc != null
                ? LyricLoader.loadLyric(LyricLoader.appDir, lrc, app)
                : LyricLoader.loadLyricOnline(duration, lrcList, app);
        if (cancelled) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.obj = info;
        handler.sendMessage(msg);
    }
}
