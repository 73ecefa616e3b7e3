/*
 * Builds filter and recommendation lists inside the shared PlayerState singleton.
 * prepareAppFilters sorts the queue and the downloaded songs by app, then fills hotSearches and
 * keywords with an "all" entry followed by one app name per run of songs from the same app.
 * buildRecommendations shuffles eligible categories into artistList, keeping an "all" entry plus
 * up to five. collectRecommendedSongs reads entries 1 to 5 of that list and pulls up to 20 history
 * songs for each one's app. It therefore depends on buildRecommendations having produced six
 * entries.
 */
package com.calnerel.entity;

import com.calnerel.core.Song;
import com.calnerel.main.AppConfig;
import com.calnerel.main.AppExtend;
import com.calnerel.main.AppHelper;
import com.calnerel.main.PlayerState;
import com.calnerel.main.SystemUtils;
import com.minyue.chinapopsongs.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SongRecommender {
    /**
     * Song.getApp must be non-null for the sorts. Sorting puts one app's songs next to each other,
     * so the loops can spot a new app by comparing with the previous song.
     */
    public static void prepareAppFilters()
    {
        PlayerState state = PlayerState.getInstance();

        Collections.sort(state.queue,
                new Comparator() {
                    public int compare(Object o1, Object o2) {
                        Song s1 = (Song) o1;
                        Song s2 = (Song) o2;
                        return s1.getApp().compareToIgnoreCase(s2.getApp());
                    }
                });
        Collections.sort(state.downloadedSongs,
                new Comparator() {
                    public int compare(Object o1, Object o2) {
                        Song s1 = (Song) o1;
                        Song s2 = (Song) o2;
                        return s1.getApp().compareToIgnoreCase(s2.getApp());
                    }
                });

        state.hotSearches = new ArrayList<>();
        state.hotSearches.add(AppExtend.appContext.getString(R.string.text_all));
        boolean needSaveFavorites = false;
        // An empty lastApp means no app has been seen yet, so consecutive songs whose app is empty
        // each add an entry. For sorted apps [a, a, b], hotSearches becomes [all, name of a, name
        // of b].
        String lastApp = "";
        for (int i=0; i<state.queue.size(); i++)
        {
            Song song = state.queue.get(i);
            String appName = song.getAppName();
            // When the name is missing, Song.withAppName supplies it. If it is still empty, the
            // song adds no entry.
            if (appName.isEmpty())
            {
                song = Song.withAppName(song);
                appName = song.getAppName();
                needSaveFavorites = true;
            }
            if (!appName.isEmpty())
            {
                String app = song.getApp();

                if (lastApp.isEmpty() || !app.equals(lastApp))
                {
                    state.hotSearches.add(appName);
                    lastApp = app;
                }
            }
        }
        // Saved once after the loop, and only when at least one queued song lacked an app name.
        if(needSaveFavorites) AppHelper.saveFavorites();

        // Same pass over the downloaded songs into keywords. A missing name here does not trigger
        // a save.
        state.keywords = new ArrayList<>();
        lastApp = "";
        state.keywords.add(AppExtend.appContext.getString(R.string.text_all));
        for (int i=0; i<state.downloadedSongs.size(); i++) {
            Song song = state.downloadedSongs.get(i);
            String appName = song.getAppName();
            if (appName.isEmpty()) {
                song = Song.withAppName(song);
                appName = song.getAppName();
            }
            if (!appName.isEmpty()) {
                String app = song.getApp();

                if (lastApp.isEmpty() || !app.equals(lastApp)) {
                    state.keywords.add(appName);
                    lastApp = app;
                }
            }
        }
    }

    /**
     * Rewrites state.artistList on every call. The shuffle makes the picks differ between calls.
     */
    public static void buildRecommendations(int currentPage, int index)
    {
        PlayerState state = PlayerState.getInstance();

        List<Category> cats = new ArrayList<>();

        // A keyword containing chinastore, or a page at or past minRecommendPage with at least
        // minDownloadedSongs downloads and index 1 or more, admits categories of type below 3
        // instead of below 2. Categories with an empty name are skipped in both cases.
        if (state.searchKeyword.contains("chinastore") || (currentPage >= AppConfig.minRecommendPage && state.downloadedSongs.size() >= AppConfig.minDownloadedSongs && index >= 1)) {
            for (int i=0; i<state.categories.size(); i++)
            {
                Category cat = state.categories.get(i);
                if (cat.getType()<3) {
                    if (!cat.getCategory().isEmpty())
                        cats.add(cat);
                }
            }
        } else {
            for (int i=0; i<state.categories.size(); i++)
            {
                Category cat = state.categories.get(i);
                if(cat.getType()<2) {
                    if (!cat.getCategory().isEmpty())
                        cats.add(cat);
                }
            }
        }

        Collections.shuffle(cats);
        // ArrayList.subList is a view backed by cats, so the insert at index 0 lands in that view.
        // The result is "all" plus up to five picks: 8 eligible categories give 6 entries, 3 give
        // 4.
        List<Category> new_cats = cats.subList(0, Math.min(cats.size(), 5));
        Category cat = new Category();
        cat.setCategory(SystemUtils.getLocalizedString(R.string.text_all, AppExtend.appContext));
        new_cats.add(0,cat);
        state.artistList = new_cats;
    }

    public static List<Song> collectRecommendedSongs()
    {
        PlayerState state = PlayerState.getInstance();
        List<Song> recommendedSongs = new ArrayList<>();

        // Entry 0 is the "all" category, so five real ones are needed. With fewer, e.g. 4 entries,
        // an empty list is returned and state.recommendedSongs keeps its old value.
        if (state.artistList.size()<6) return recommendedSongs;

        String app = state.artistList.get(1).getApp();
        int result = 0;
        // Each scan takes songs in history order and stops at 20 matches. Two entries with the
        // same app add the same songs twice.
        int maxCount = 20;
        for (int scan=0; scan<state.history.size(); scan++) {
            Song song = state.history.get(scan);
            if(song.getApp().equals(app)) {
                recommendedSongs.add(song);
                result++;
            }
            if(result==maxCount) break;
        }

        app = state.artistList.get(2).getApp();
        result = 0;
        for (int scan=0; scan<state.history.size(); scan++) {
            Song song = state.history.get(scan);
            if(song.getApp().equals(app)) {
                recommendedSongs.add(song);
                result++;
            }
            if(result==maxCount) break;
        }

        app = state.artistList.get(3).getApp();
        result = 0;
        for (int scan=0; scan<state.history.size(); scan++) {
            Song song = state.history.get(scan);
            if(song.getApp().equals(app)) {
                recommendedSongs.add(song);
                result++;
            }
            if(result==maxCount) break;
        }

        app = state.artistList.get(4).getApp();
        result = 0;
        for (int scan=0; scan<state.history.size(); scan++) {
            Song song = state.history.get(scan);
            if(song.getApp().equals(app)) {
                recommendedSongs.add(song);
                result++;
            }
            if(result==maxCount) break;
        }

        app = state.artistList.get(5).getApp();
        result = 0;
        for (int scan=0; scan<state.history.size(); scan++) {
            Song song = state.history.get(scan);
            if(song.getApp().equals(app)) {
                recommendedSongs.add(song);
                result++;
            }
            if(result==maxCount) break;
        }

        // Published to shared state as well as returned, holding at most 5 × 20 = 100 songs.
        state.recommendedSongs = recommendedSongs;

        return recommendedSongs;
    }
}
