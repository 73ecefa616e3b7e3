/*
 * Turns lyric sources into LyricInfo objects. loadLyric removes spaces from the title and tries
 * LyricUtil.downloadLyrics first. If that yields no lines, it falls back to title.lrc under
 * cachePath. loadLyricOnline asks LyricUtil.fetchLyricsFromService, passing the duration and lrc
 * list. Both compute the total duration from the last line. When nothing is found, both leave
 * lines unset.
 */
package com.calnerel.lyric;

import com.calnerel.entity.LyricInfo;
import com.calnerel.entity.TimeSegment;
import com.calnerel.main.AppHelper;

import java.util.List;

public class LyricLoader {
    public final static String appDir = AppHelper.getAppDataDir();
    public final static String baseDir = appDir + "base/";

    public static LyricInfo loadLyric(final String cachePath, String title, String app){
        List<TimeSegment> lineList;
        // The space-free title names the .lrc file for both the download and the cache lookup, and
        // becomes the stored title.
        title = title.replaceAll(" ","");
        lineList = LyricUtil.downloadLyrics(title + ".lrc", title, app);
        if (lineList.size() == 0)
            lineList = LyricUtil.loadLyricsFromFile(cachePath + title + ".lrc", title);

        LyricInfo lyricInfo = new LyricInfo();
        if (lineList!=null && lineList.size()>0)
        {
            TimeSegment lastLine = lineList.get(lineList.size() - 1);
            // Total length is the last line's start plus its duration, e.g. 180000 + 4000 =
            // 184000, in the same units as the line times.
            lyricInfo.setDuration(lastLine.getStartTime() + lastLine.getDuration());
            lyricInfo.setLines(lineList);
            lyricInfo.setTitle(title);
        }
        // Marked parsed even when no lines were found. loadLyricOnline never sets the flag, nor a
        // title.
        lyricInfo.setParsed(true);
        return lyricInfo;
    }

    public static LyricInfo loadLyricOnline(String duration, String lrcList, String app){
        List<TimeSegment> lineList = LyricUtil.fetchLyricsFromService(app, duration, lrcList);
        LyricInfo lyricInfo = new LyricInfo();
        if (lineList!=null && lineList.size()>0)
        {
            TimeSegment lastLine = lineList.get(lineList.size() - 1);
            lyricInfo.setDuration(lastLine.getStartTime() + lastLine.getDuration());
            lyricInfo.setLines(lineList);
        }
        return lyricInfo;
    }
}
