/*
 * Static helpers for the player's storage, preferences, date differences, server URLs and song
 * lists. Text files live in folders under external storage; when a write fails, the text is also
 * kept in default SharedPreferences under the file name, and readAppFile falls back to that copy
 * when the file yields fewer than 8 characters. Many helpers read the shared PlayerState singleton
 * to build name suffixes and URLs. The preference methods run through an instance whose context
 * sits in a static field. The package name is read from AppExtend.appContext when the class loads,
 * so that context must be set before AppHelper is first used.
 */
package com.calnerel.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.calnerel.core.Song;
import com.calnerel.entity.SettingKeys;
import com.calnerel.network.PlaylistRequest;
import com.calnerel.util.CharsetDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AppHelper {
    /**
     * Static, so each new AppHelper replaces the context that every instance and the static
     * helpers use for preferences and connectivity.
     */
    static Context appContext;
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    Activity activity;

    public AppHelper(Activity activity, Context context) {
        this.appContext = context;
        this.activity = activity;
    }

    /**
     * Evaluated once at class load; a null AppExtend.appContext at that moment makes class
     * initialization fail.
     */
    static String packageName = AppExtend.appContext.getPackageName();
    static String appFolderName = "MaoYing";

    /**
     * Builds <external storage>/Android/data/<package name>, creating missing folders, and returns
     * it with a trailing '/' so a file name can be appended directly, as readFileAt does.
     */
    public static String getPackageDataDir() {
        String fullPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + packageName;
        File dir = new File(fullPath);

        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsoluteFile() + "/";
    }

    /**
     * Same as getPackageDataDir, but the folder is named by appFolderName instead of the package
     * name.
     */
    public static String getAppDataDir(){
        String fullPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + appFolderName;
        File dir = new File(fullPath);

        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsoluteFile() + "/";
    }

    /**
     * Checks only the app data folder; a null name, a missing file or a directory all give false.
     */
    static boolean fileExists(String songFileName) {
        if (songFileName == null)
            return false;
        File file = new File(AppHelper.getAppDataDir(), songFileName);
        return file.isFile();
    }


    /**
     * Positive when date1 is later, the reverse operand order of diffDays and diffMinutes.
     */
    public static long diffMillis(Date date1, Date date2) {
        return date1.getTime() - date2.getTime();
    }

    /**
     * Positive when date2 is later. Integer division truncates, so 90,000,000 ms (25 hours) gives
     * 1, and either date being null gives 0.
     */
    public static int diffDays(Date date1, Date date2) {
        if (date1 == null || date2 == null)
            return 0;

        return (int) ((date2.getTime() - date1.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * Same rule with 60,000 ms per minute: 150,000 ms gives 2.
     */
    public static int diffMinutes(Date date1, Date date2) {
        if (date1 == null || date2 == null)
            return 0;
        return (int) ((date2.getTime() - date1.getTime()) / (60 * 1000));
    }

    /**
     * FileWriter without append replaces any existing file. On IOException the content is also
     * stored in default SharedPreferences with the file name as key, which is where readAppFile
     * looks when the file is missing or short.
     */
    public static void writeFileToAppDir(String content, String filename) {
        try (FileWriter writer = new FileWriter(new File(getAppDataDir(), filename))) {
            writer.write(content);
        } catch (IOException e) {
            Log.d("write to a file", e.toString());

            // A failed playlist write also leaves its content in unsavedPlaylist.
            if (filename.equals(PlaylistRequest.playlistFileName)) {
                PlayerState.getInstance().unsavedPlaylist = content;
            }
            new AppHelper(null, AppExtend.appContext).putString(filename, content);
        }
    }

    public static String readFileAt(String filename, String folder) {
        // A null name or missing file returns an empty string instead of throwing.
        if (filename == null || !new File(folder, filename).isFile())
            return "";
        StringBuilder builder = new StringBuilder();
        try {
            // Plain concatenation works because both folder helpers return paths ending in '/'.
            File file = new File(folder + filename);

            // The reader decodes with whatever encoding the detector reports instead of the
            // platform default.
            String charset = CharsetDetector.detectEncoding(folder+filename);

            FileInputStream inputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset));
            String line;

            // readLine drops line breaks and lines are joined with nothing between them, so two
            // lines "a" and "b" read as "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
        } catch (FileNotFoundException e) {
            // After a read error the text gathered so far is still returned.
            Log.d("Read a file", e.toString());

        } catch (IOException e) {
            Log.d("Read a file", e.toString());
        }
        String result = builder.toString();
        // A leading U+FEFF byte order mark survives decoding as a character, so it is removed and
        // the result starts with the real content.
        if (result != null && result.startsWith("\uFEFF")) {
            result = result.substring(1);
        }
        return result;
    }

    /**
     * Any result under 8 characters, including the empty string for a missing file, is replaced by
     * the preference copy that writeFileToAppDir saves on failure. That copy is itself empty when
     * none was saved.
     */
    public static String readAppFile(String filename) {
        String result = readFileAt(filename, getAppDataDir());
        if (result.length() < 8) {
            result = new AppHelper(null, AppExtend.appContext).getString(filename);
        }
        return result;
    }
    /**
     * Reads only the file; unlike readAppFile there is no preference fallback.
     */
    public static String readPackageFile(String filename) {
        return readFileAt(filename, getPackageDataDir());
    }

    /**
     * Works like writeFileToAppDir but targets the package folder, with the same playlist and
     * preference fallback on IOException.
     */
    public static void writeFileToPackageDir(String contents, String filename) {
        try (FileWriter writer = new FileWriter(new File(getPackageDataDir(), filename))) {
            writer.write(contents);
        } catch (IOException e) {
            Log.d("write to a file", e.toString());
            if (filename.equals(PlaylistRequest.playlistFileName)) {
                PlayerState.getInstance().unsavedPlaylist = contents;
            }
            new AppHelper(null, AppExtend.appContext).putString(filename, contents);
        }
    }


    /**
     * Reads an asset as UTF-8 with line breaks removed. Open or read errors are swallowed, so the
     * result is the text read so far, or an empty string.
     */
    public static String readAsset(Context context, String filename) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(filename), "UTF-8"));

            String line;
            while ((line = in.readLine()) != null) {
                stringBuilder.append(line);
            }

        } catch (IOException ignored) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return stringBuilder.toString();
    }


    /**
     * Decodes with the platform default charset and, unlike readAsset, returns null when reading
     * fails.
     */
    public static String readRawResource(Context context, int resId) {
        InputStream inputStream = context.getResources().openRawResource(resId);

        BufferedReader in =
                new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder buf = new StringBuilder();
        String line;
        try {
            while ((line = in.readLine()) != null) buf.append(line);
            in.close();

        } catch (Exception e) {
            Log.e("Stubs", "Unable to read stub data from file", e);
            return null;
        }
        return buf.toString();
    }


    /**
     * Gives "_" plus PlayerState.statusText, or an empty string when statusText is empty, so "en"
     * gives "_en". statusText must not be null.
     */
    public static String getUserSuffix() {
        PlayerState state = PlayerState.getInstance();
        String suffix = "";
        if (state.statusText.equals("")) {
            suffix = "";
        } else {
            suffix = "_" + state.statusText;
        }
        return suffix;
    }


    /**
     * Like getUserSuffix, but statusText counts only if settings.getLrcLangs() contains it; an
     * unlisted value yields an empty suffix.
     */
    public static String getValidUserSuffix() {
        PlayerState state = PlayerState.getInstance();
        String suffix = "";
        if (state.settings.getLrcLangs() != null && state.settings.getLrcLangs().contains(state.statusText)) {
            suffix = state.statusText;
        }
        if (suffix.equals("")) {
            suffix = "";
        } else {
            suffix = "_" + suffix;
        }
        return suffix;
    }

    /**
     * Starts from the same "_statusText" suffix as getUserSuffix.
     */
    public static String getPlaylistSuffix(int totalPlayedDays, int firstRunDays) {
        PlayerState state = PlayerState.getInstance();
        String suffix = "";
        if (state.statusText.equals("")) {
            suffix = "";
        } else {
            suffix = "_" + state.statusText;
        }

        new AppHelper(null, AppExtend.appContext).getInt2(SettingKeys.ringToneCountKey);
        // "_2day" is appended only when isTwoDays() is on and at least one test holds: fewer than
        // 2 played days, a queue shorter than maxRetries, or fewer first-run days than
        // intervalDays. With statusText "en" and totalPlayedDays 1, the result is "_en_2day".
        if (state.settings.isTwoDays() && (totalPlayedDays < 2 || state.queue.size() < EntityParser.maxRetries || firstRunDays < EntityParser.intervalDays)) {
            suffix = suffix + "_2day";
        }
        return suffix;
    }

    /**
     * commit() writes synchronously before returning; the static helpers create throwaway
     * instances only to reach these preference methods.
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.appContext).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.appContext);
        return settings.getString(key, "");
    }

    void putInt(String key, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.appContext).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Missing keys read as 0, the same default getLong2 uses.
     */
    int getInt2(String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.appContext);
        return settings.getInt(key, 0);
    }

    void putLong(String key, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.appContext).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Returns 0 without touching preferences when no context is set, which getDateOrInit treats as
     * never saved.
     */
    long getLong2(String key) {
        if(appContext == null)
            return 0;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.appContext);
        return settings.getLong(key, 0);
    }

    public Date getFirstRunDate() {
        return getDateOrInit("FirstRunDate");
    }

    public void saveCurrentTime(String key) {
        Date currentTime = new Date(System.currentTimeMillis());
        putLong(key, currentTime.getTime());
    }

    /**
     * A stored 0 counts as never saved, so the first call stores the current time. Later calls
     * return that stored instant, which keeps FirstRunDate fixed after the first run.
     */
    public Date getDateOrInit(String key) {
        if (getLong2(key) == 0) {
            saveCurrentTime(key);
            return new Date();
        } else {
            return new Date(getLong2(key));
        }
    }

    /**
     * Returns false when there is no active network, and also when one is active but not
     * connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits. A byte 0x0a becomes
     * "a" from toHexString and is padded to "0a", so the result is always 64 characters; checked
     * exceptions are rethrown unchecked.
     */
    public static String sha256(String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }



    /**
     * "xfchina" is tested first, so a keyword containing both markers gets "_china"; neither
     * marker gives an empty suffix.
     */
    public static String getChannelSuffix(){
        String suffix = "";
        if(PlayerState.getInstance().searchKeyword.contains("xfchina")){
            suffix = "_china";
        } else if(PlayerState.getInstance().searchKeyword.contains("maoying")){
            suffix = "_maoying";
        }

        return suffix;
    }

    /**
     * The path is Product/app/<source>/<filePrefix><source>_Playlist<suffix>.json and is joined to
     * the server URL with no separator. Sources whose name contains "news" in any case use the
     * fixed host instead.
     */
    public static String getPlaylistUrl(int totalPlayedDays, int firstRunDays){
        PlayerState state = PlayerState.getInstance();
        String playlistName = "Product/app/" + state.defaultSource + "/" + EntityParser.filePrefix + state.defaultSource + "_" + "Playlist"
                + getPlaylistSuffix(totalPlayedDays, firstRunDays) + ".json";
        String serverUrl = state.server.getServerURL();
        String url = serverUrl + playlistName;
        if(state.defaultSource.toLowerCase().contains("news")){
            url = "http://news-server.example/" + playlistName;
        }
        return url;
    }

    public static String getVersionsUrl(){
        PlayerState state = PlayerState.getInstance();
        // For the china channel this appends "android_china/versions.json" to the server URL.
        String versionsPath = "android" + getChannelSuffix() + "/versions" + ".json";
        return state.server.getServerURL() + versionsPath;
    }

    /**
     * Write playhistory as a file
     */
    public static void savePlayHistory(){
        // Nothing is written when there are no downloaded songs or no network; the songs are
        // copied into a new list before Gson serializes it.
        PlayerState state = PlayerState.getInstance();
        if(state.downloadedSongs.size() > 0 && new AppHelper(null, AppExtend.appContext).isNetworkAvailable()) {
            Gson gson = new Gson();
            List<Song> listSong = new ArrayList<Song>();
            listSong.addAll(state.downloadedSongs);
            String historyJson = gson.toJson(listSong);
            writeFileToAppDir(historyJson, "PlayHistorylist.json");
        }

    }
    /**
     * Write favorites as a file
     */
    public static void saveFavorites(){
        PlayerState state = PlayerState.getInstance();
        // Same rule as savePlayHistory, applied to the queue and Favorite.json.
        if(state.queue.size() > 0 && new AppHelper(null, AppExtend.appContext).isNetworkAvailable()) {
            Gson gson = new Gson();
            List<Song> listSong = new ArrayList<Song>();
            listSong.addAll(state.queue);
            String favoriteJson = gson.toJson(listSong);
            writeFileToAppDir(favoriteJson, "Favorite.json");
        }
    }

    /**
     * The current resources' locale, e.g. "zh_CN" or "en".
     */
    public static String getLanguageCode() {
        return AppExtend.appContext.getResources().getConfiguration().locale.toString();
    }

    public static  String unsafeChars = "';:@,/%#";

    /**
     * Sets the cached flag first, then keeps songs whose file exists in the app folder and sorts
     * them by getApp() in descending order. Each app is recorded once in hotSearches: apps B, A, B
     * give songs ordered B, B, A and hotSearches [B, A].
     */
    public static List<Song> filterAndSortSongs(List<Song> songsFromJson) {
        PlayerState.getInstance().isCached = true;

        List<Song> newSongs = new ArrayList<Song>();
        // Walking backwards leaves the kept songs in reverse input order; Collections.sort is
        // stable, so songs of one app keep that reversed order.
        for (int i = songsFromJson.size() - 1; i >= 0; i--) {
            Song song = songsFromJson.get(i);
            if (AppHelper.fileExists(song.getFileName())) {
                newSongs.add(song);
            }
        }
        // getApp() must be non-null for every kept song or the comparison throws.
        Collections.sort(newSongs, new Comparator() {
            @Override
            public int compare(Object s1, Object s2) {
                String artist1 = ((Song) s1).getApp();
                String artist2 = ((Song) s2).getApp();
                return artist2.compareTo(artist1);
            }
        });
        String app = "";
        List<String> hotSearches = new ArrayList<String>();
        for (int i = 0; i < newSongs.size(); i++) {
            Song song = newSongs.get(i);
            String currentApp = song.getApp();
            // Equal apps are adjacent after sorting, so comparing with the previous app is enough
            // to skip duplicates.
            if (app.isEmpty() || !app.equals(currentApp)) {
                hotSearches.add(currentApp);
                app = currentApp;
            }
        }
        PlayerState.getInstance().hotSearches = hotSearches;
        return newSongs;
    }



}
