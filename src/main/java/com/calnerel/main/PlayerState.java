/*
 * Holds the process-wide state as one lazily created object whose public fields any class reads
 * and writes directly. Lists start empty and strings start as "", so none of them is null at
 * creation. The AppTest base class clears the instance through reflection so each test starts from
 * a new object.
 */
package com.calnerel.main;

import android.content.Context;
import android.graphics.Typeface;

import com.calnerel.core.Song;
import com.calnerel.entity.AdConfig;
import com.calnerel.entity.Category;
import com.calnerel.entity.ServerEntity;
import com.calnerel.entity.User;
import com.calnerel.entity.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's shared state: one instance for the whole process, read and written by the activities,
 * the requests and the helpers.
 */
public class PlayerState {

    public enum PlayStatus {PLAYING, PREPARING, STOPPED}

    private static PlayerState instance;

    /**
     * Synchronized so two threads calling first at once cannot each create an instance; the lock
     * covers only this creation, not the fields.
     */
    public static synchronized PlayerState getInstance() {
        if (instance == null) {
            instance = new PlayerState();
        }
        return instance;
    }

    /**
     * No font file ships with the app, so the logo uses a system typeface.
     */
    public static Typeface loadTypeface(Context context) {
        // Always a bold serif system face, whatever the context passed.
        return Typeface.create(Typeface.SERIF, Typeface.BOLD);
    }

    public AdConfig settings;
    /** Null until the launch picks a server; PlayerActivity sets one up when started alone. */
    public ServerEntity server;
    public User user = new User();
    public Version versionInfo = new Version();
    public Song currentSong;

    public List<Song> localSongs = new ArrayList<>();
    public List<Song> recentSongs = new ArrayList<>();
    public List<Song> queue = new ArrayList<>();
    public List<Song> downloadedSongs = new ArrayList<>();
    public List<Song> scannedSongs = new ArrayList<>();
    public List<Song> history = new ArrayList<>();
    public List<Song> playHistory = new ArrayList<>();
    public List<Song> recommendedSongs = new ArrayList<>();
    public List<Category> categories = new ArrayList<>();
    public List<Category> artistList = new ArrayList<>();
    public List<String> hotSearches = new ArrayList<>();
    public List<String> keywords = new ArrayList<>();

    public String statusText = "";
    public String searchKeyword = "";
    public String defaultSource = "";
    public String countryCode = "";
    public String timeZoneId = "";
    public String language = "";
    public String serverUrl = "";
    public String versionDate = "";
    public String defaultLyric = "";
    public String rawLyric = "";
    /**
     * A comma-separated list of lyric names already shown, kept equal to the displayedLRCs app
     * file as LyricTest checks; it is the list the lyric match service is asked to skip.
     */
    public String displayedLrcs = "";
    public String unsavedPlaylist = "";

    public boolean isShuffle = false;
    public boolean isOffline = false;
    public boolean isCached = false;
    public boolean isLogged = false;
    public boolean isBusy = false;
    public boolean isDownloading = false;
    public boolean isFirstRun = false;
    public boolean isLoading = false;
    public boolean isRunning = false;
    public boolean isUpdating = false;

    public int currentPage = 0;
    public int position = 0;
    public int songCount = 0;
    public int playingIndex = 0;
    public int listPageCount = 0;
    public int totalPages = 0;
    public int tickCount = 0;
    public double screenInches = 0;
}
